/*
 * Adapts the PyDev new-module wizard with a fixed window and page title, a shared page image and a
 * help context. The init, addPages and createPageControls overrides run the parent version first,
 * then apply their own change.
 */
package com.pelviza.dpdev.build.ui.wizards;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.python.pydev.ui.wizards.files.PythonModuleWizard;

/**
 * A Wizard for creating a new Python module. 
 *
 */
public class DpDevPythonModuleWizard extends PythonModuleWizard {

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		super.init(workbench, selection);
		
		setWindowTitle("New Python Module");
	}
	
	@Override
	public void addPages() {
		super.addPages();
		// This only works after super.addPages has filled the page list, and index 0 assumes the
		// parent added at least one page.
		getPages()[0].setTitle("New Python Module");
	}
	
	@Override
	public Image getDefaultPageImage() {
		return DpDevBuildUIImages.getImage("IMG_WIZ_COMMON_PYTHON");
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		
		// The help context is attached once the parent has built the page controls inside this
		// container.
		addHelpContext(pageContainer);
	}
	
	/**
	 * Add context sensitive help to the specified control.
	 * 
	 * @param parent Control to add context sensitive help.
	 */
	protected void addHelpContext(Composite parent) {
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.build.module_wizard");
	}
}
