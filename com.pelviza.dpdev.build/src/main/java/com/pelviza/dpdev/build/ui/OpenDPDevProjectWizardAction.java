/*
 * Lets an intro page open the new Python application project wizard. run only posts a task to the
 * display of the active workbench window, so the wizard is built and shown later on the UI thread.
 * The task initialises the wizard with an empty selection, opens it in a dialog sized 450 by 500,
 * and reports success through notifyResult.
 */
package com.pelviza.dpdev.build.ui;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.ui.wizards.DpDevPythonProject;

import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenDPDevProjectWizardAction extends Action implements
		IIntroAction {

	@Override
	public void run(IIntroSite site, Properties params) {

		Runnable r = new Runnable(){
			
			@Override
			public void run() {
				DpDevPythonProject wizard = new DpDevPythonProject();
                wizard.init(PlatformUI.getWorkbench(), new StructuredSelection());
        
                try{
	                WizardDialog dialog = new WizardDialog(DpDevBuildPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
	                dialog.create();
	                dialog.setPageSize(450, 500);
	                int result = dialog.open();
	                // A return code of 0 is Window.OK, meaning the user finished the wizard;
	                // cancelling reports false.
	                notifyResult(result == 0);
                } catch (Exception e){
                	// Errors while building or opening the dialog are logged, and no result is
                	// reported.
                	DpDevBuildPlugin.logError("Digi Python Application Project Wizard", e);
                }
			}
		};

		// Launch the wizard asynchronously.
		Shell currentShell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		currentShell.getDisplay().asyncExec(r);
	}
}
