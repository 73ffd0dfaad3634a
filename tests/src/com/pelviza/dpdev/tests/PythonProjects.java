package com.pelviza.dpdev.tests;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;

/** Drives the New DPDev Python application project wizard as the workbench opens it. */
public final class PythonProjects {

	static final String WIZARD_ID = "com.pelviza.dpdev.build.wizards.DpDevPythonProject";
	static final String APP_NATURE = "com.pelviza.dpdev.build.DpDevPythonPrjNature";

	private PythonProjects() {
	}

	/** The wizard of the newWizards registration, open in a dialog that does not block. */
	public static WizardDialog open() throws Exception {
		return UI.sync(() -> {
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID).createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	/** Types the project name into the first page. */
	public static void name(WizardDialog dialog, String name) throws Exception {
		UI.sync(() -> {
			UI.find(dialog.getShell(), Text.class, null).setText(name);
			return null;
		});
	}

	/** Presses a button of the dialog, such as "&Next >" or "&Finish". */
	public static void press(WizardDialog dialog, String label) throws Exception {
		UI.sync(() -> {
			UI.click(UI.find(dialog.getShell(), Button.class, label));
			return null;
		});
	}

	/** On the remote device page, picks the named configuration from the list. */
	public static void device(WizardDialog dialog, String configuration) throws Exception {
		UI.sync(() -> {
			Shell shell = dialog.getShell();
			Button current = UI.find(shell, Button.class, "Use Current Remote Device");
			Button specific = UI.find(shell, Button.class, "Select Specific Remote Device");
			current.setSelection(false);
			specific.setSelection(true);
			UI.click(current);
			UI.click(specific);
			Table table = UI.find(shell, Table.class, null);
			for (TableItem item : table.getItems()) {
				if (item.getText().equals(configuration)) {
					table.setSelection(item);
					table.notifyListeners(SWT.Selection, null);
				}
			}
			return null;
		});
	}

	/** A new Python application project made through the whole wizard with the device's configuration. */
	public static IProject create(String name, String configuration) throws Exception {
		WizardDialog dialog = open();
		name(dialog, name);
		press(dialog, "&Next >");
		device(dialog, configuration);
		press(dialog, "&Next >");
		press(dialog, "&Finish");
		return created(name);
	}

	/** Waits for the project's preparation job to give it the application nature. */
	public static IProject created(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !(project.isOpen() && project.hasNature(APP_NATURE))) {
			Thread.sleep(200);
		}
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return project;
	}
}
