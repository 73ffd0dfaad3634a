/*
 * Provides an intro action that opens the samples wizard for a project type taken from the intro
 * parameters, defaulting to Python. The dialog work runs asynchronously on the display of the
 * active window's shell. The action reports whether the user finished the wizard, and it logs any
 * exception thrown while building or showing the dialog.
 */
package com.pelviza.dpdev.projects.sample.ui;

import com.pelviza.dpdev.projects.sample.DpDevPrjSamplesPlugin;
import com.pelviza.dpdev.projects.sample.ui.wizard.DPDEVSamplesWizard;

import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenDPDevProjectSampleWizardAction extends Action implements
		IIntroAction {

	public void run(IIntroSite site, Properties params) {
		String projectType;
		// Null params selects Python; params without a "projectType" entry yield null.
		if (params != null)
			projectType = (String) params.get("projectType");
		else
			projectType = DpDevPrjSamplesPlugin.PYTHON_TYPE_ID;
		// Final copy so the anonymous Runnable can capture it.
		final String fprojectType = projectType;
		Runnable r = new Runnable() {
			public void run() {
				DPDEVSamplesWizard wizard = new DPDEVSamplesWizard(fprojectType);
				wizard.init(PlatformUI.getWorkbench(),
						new StructuredSelection());

				try {
					WizardDialog dialog = new WizardDialog(DpDevPrjSamplesPlugin
							.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							wizard);

					dialog.create();
					// The page size is set after create, once the dialog's controls exist.
					dialog.setPageSize(450, 500);
					int result = dialog.open();
					
					// Reports true only when the dialog closed with OK, false on cancel.
					notifyResult(result == WizardDialog.OK);
				} catch (Exception e) {
					DpDevPrjSamplesPlugin.logError("Digi Python Application Sample Project Wizard", e);
				}
			}
		};

		Shell currentShell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		// Queues the runnable on the UI thread and returns at once, so run does not block.
		currentShell.getDisplay().asyncExec(r);
		
	}

}
