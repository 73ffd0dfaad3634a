/*
 * View action that opens the properties dialog for the project last selected in a view. init
 * stores the view's shell, and selectionChanged records a project whenever the first selected
 * element is one. run then chooses the first page by project nature and shows it together with the
 * two PyDev pages.
 */
package com.pelviza.dpdev.build.ui;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenPropertiesAction implements IViewActionDelegate {
	
	private IProject project;
	
	private Shell shell;
	
	@Override
	public void run(IAction action) {
		// Nothing happens until a project has been selected at least once.
		if (project != null) {
			String[] pages = new String[3];
			try {
				// Projects with the Python application nature open on the application page; every
				// other project opens on the Dia page.
				if(project.hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature()))
                    pages[0] = "com.pelviza.dpdev.build.properties.DigiPythonAppProperty";
				else
					pages[0] = "com.pelviza.dpdev.build.properties.DigiDIAProperty";
				pages[1] = "org.python.pydev.ui.pyProjectPythonDetails";
				pages[2] = "org.python.pydev.ui.pyProjectProperties";
				// The pages array both limits the dialog to these three pages and names pages[0]
				// as the page shown first.
				PreferenceDialog dialog =  PreferencesUtil.createPropertyDialogOn(shell, project, pages[0], pages, null);
				if(dialog != null)
				{
					dialog.open();
				}
			}
			catch(CoreException e) { e.printStackTrace(); }
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return;
		
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.getFirstElement() instanceof IProject) {
			// A selection whose first element is not a project leaves the previous project in
			// place.
			project = (IProject) sel.getFirstElement();
		}
	}

	@Override
	public void init(IViewPart view) {
		shell = view.getSite().getShell();
	}

}
