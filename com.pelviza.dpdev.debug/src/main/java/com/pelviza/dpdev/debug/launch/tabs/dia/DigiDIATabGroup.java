/*
 * Supplies the DIA launch dialog with two tabs, the main DIA tab followed by the platform's common
 * tab, and chooses the main tab's help context from the launch mode: the debug context for debug
 * and the launch context for any other mode.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The Digi Python DIA Tabs of the launch configuration window.
 * 
 */
public class DigiDIATabGroup extends AbstractLaunchConfigurationTabGroup {
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {	
		String helpContext="";
		
		if(mode.equals("debug")) 
			helpContext = "com.pelviza.dpdev.debug.dia_debug_tab";
		else
			helpContext = "com.pelviza.dpdev.debug.dia_launch_tab";
			
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { 
				new DigiDIAMainTab(helpContext), 
				new CommonTab() 
		};

		setTabs(tabs);
	}
}
