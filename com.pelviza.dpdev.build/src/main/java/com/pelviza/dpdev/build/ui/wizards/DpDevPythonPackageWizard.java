/*
 * Adapts the PyDev new-package wizard with its own window and page title, a shared page image and
 * a help context. The init, addPages and createPageControls overrides call the parent first and
 * then apply their change. doCreateNew lets the parent create the package but returns null instead
 * of the parent's file.
 */
package com.pelviza.dpdev.build.ui.wizards;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.python.pydev.ui.wizards.files.PythonPackageWizard;

/**
 * A Wizard for creating a new Python package. 
 *
 */
public class DpDevPythonPackageWizard extends PythonPackageWizard {

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		super.init(workbench, selection);

		setWindowTitle("New Python Package");
	}
	
	@Override
	protected IFile doCreateNew(IProgressMonitor monitor) throws CoreException {
		super.doCreateNew(monitor);
		
		return null;
	}
	
	@Override
	public void addPages() {
		super.addPages();
		// Index 0 exists only after super.addPages has filled the page list.
		getPages()[0].setTitle("New Python Package");
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		
		addHelpContext(pageContainer);
	}

	@Override
	public Image getDefaultPageImage() {
		return DpDevBuildUIImages.getImage("IMG_WIZ_COMMON_PYTHON");
	}

	/**
	 * Add context sensitive help to the specified control.
	 * 
	 * @param parent Control to add context sensitive help.
	 */
	protected void addHelpContext(Composite parent) {
		// This help ID differs from the module wizard's, so each wizard points to its own help
		// topic.
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.build.package_wizard");
	}
}
