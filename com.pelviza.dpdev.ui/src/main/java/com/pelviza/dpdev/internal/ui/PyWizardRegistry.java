package com.pelviza.dpdev.internal.ui;

import com.pelviza.dpdev.ui.DpDevUIPlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * The DPDev "new" wizards (category {@link DpDevUIPlugin#PYWIZARD_CATEGORY_ID} of the workbench's
 * new wizard registry) sorted by kind, each wrapped in an action that opens it.
 */
public class PyWizardRegistry {

	/** The workbench's own new folder wizard. */
	private static final String FOLDER_WIZARD_ID = "org.eclipse.ui.wizards.new.folder"; //$NON-NLS-1$

	/**
	 * These values are only compared between getKind and getWizardActions, so they just need to be
	 * distinct.
	 */
	private static final int PROJECT = 0, FILE = 1, FOLDER = 2, PACKAGE = 3;

	private PyWizardRegistry() {
	}

	public static IAction[] getProjectWizardActions() {
		return getWizardActions(PROJECT);
	}

	public static IAction[] getFileWizardActions() {
		return getWizardActions(FILE);
	}

	public static IAction[] getFolderWizardActions() {
		return getWizardActions(FOLDER);
	}

	public static IAction[] getPackageWizardActions() {
		return getWizardActions(PACKAGE);
	}

	private static IAction[] getWizardActions(int kind) {
		ArrayList<IAction> actions = new ArrayList<IAction>();
		// The category is looked up on every call. If it is missing, there are no category wizards
		// and only the folder kind can still get an entry.
		IWizardCategory category = PlatformUI.getWorkbench().getNewWizardRegistry().findCategory(DpDevUIPlugin.PYWIZARD_CATEGORY_ID);
		if (category != null) {
			for (IWizardDescriptor wizard : category.getWizards()) {
				if (getKind(wizard) == kind)
					actions.add(new OpenWizardAction(wizard));
			}
		}
		// Because it is appended last, the workbench folder wizard comes first only when the
		// category has no folder wizards of its own.
		if (kind == FOLDER) {
			IWizardDescriptor folder = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(FOLDER_WIZARD_ID);
			if (folder != null)
				actions.add(new OpenWizardAction(folder));
		}
		return actions.toArray(new IAction[actions.size()]);
	}

	/**
	 * Project wizards are the ones the registry marks as such; the others are package or folder
	 * wizards by their ids, file wizards otherwise.
	 */
	private static int getKind(IWizardDescriptor wizard) {
		// The tag check runs first, so a project-tagged wizard whose id ends in Package still
		// counts as PROJECT.
		if (isProjectWizard(wizard))
			return PROJECT;
		String id = wizard.getId();
		// The suffix match is case-sensitive. An id such as a.NewPackage gives PACKAGE, while
		// a.newpackage falls through to FILE.
		if (id.endsWith("Package")) //$NON-NLS-1$
			return PACKAGE;
		if (id.endsWith("Folder")) //$NON-NLS-1$
			return FOLDER;
		return FILE;
	}

	private static boolean isProjectWizard(IWizardDescriptor wizard) {
		for (String tag : wizard.getTags()) {
			if ("project".equals(tag)) //$NON-NLS-1$
				return true;
		}
		return false;
	}

	/**
	 * Opens a wizard on the active window's selection.
	 */
	private static class OpenWizardAction extends Action {

		private final IWizardDescriptor wizard;

		OpenWizardAction(IWizardDescriptor wizard) {
			super(wizard.getLabel(), wizard.getImageDescriptor());
			this.wizard = wizard;
			setToolTipText(wizard.getDescription());
		}

		@Override
		public void run() {
			// The window is read when the action runs, not when it is built, so the wizard opens
			// in the window that is active at that moment.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			try {
				IWorkbenchWizard workbenchWizard = wizard.createWizard();
				ISelection selection = window.getSelectionService().getSelection();
				// A selection that is not structured is replaced by the empty structured
				// selection, because init accepts only that type.
				workbenchWizard.init(PlatformUI.getWorkbench(), selection instanceof IStructuredSelection
						? (IStructuredSelection) selection : StructuredSelection.EMPTY);
				new WizardDialog(window.getShell(), workbenchWizard).open();
			} catch (CoreException e) {
				// A CoreException from createWizard is logged, and then no dialog opens.
				DpDevUIPlugin.logError("Could not open wizard " + wizard.getId(), e);
			}
		}
	}
}
