package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import com.pelviza.dpdev.debug.launch.tabs.AbstractDigiPythonMainTab;

/**
 * Tab holding the program arguments of a Digi Python application launch, passed to dpdsrv.py on
 * the device.
 */
public class ArgumentsTab extends AbstractDigiPythonMainTab {

	public ArgumentsTab() {
		super();

		addBlock(new ProgramArgumentsBlock());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.AbstractDigiPythonMainTab#getName()
	 */
	@Override
	public String getName() {
		return "Arguments";
	}
}
