/* Stand-in for PyDev's base of the new-module/new-package wizards, written for DPDev. */
package org.python.pydev.ui.wizards.files;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.python.pydev.core.log.Log;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.ui.filetypes.FileTypesPreferencesPage;

/**
 * Base of the wizards that create Python files: one {@link PythonNewFilePage}; finishing runs
 * {@link #doCreateNew(IProgressMonitor)} as a workspace operation and then selects and opens the
 * file it returns (nothing is opened when it returns null).
 */
public abstract class AbstractPythonWizard extends Wizard implements INewWizard {

	protected IWorkbench workbench;
	protected IStructuredSelection selection;
	protected PythonNewFilePage filePage;

	protected AbstractPythonWizard() {
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	@Override
	public void addPages() {
		filePage = createPage();
		addPage(filePage);
	}

	/**
	 * @return the page of this wizard, built with {@link #selection}.
	 */
	protected abstract PythonNewFilePage createPage();

	/**
	 * Creates the file or package from the page's values. Runs in a workspace operation on the
	 * display thread.
	 *
	 * @return the file to open, or null to open nothing.
	 */
	protected abstract IFile doCreateNew(IProgressMonitor monitor) throws CoreException;

	@Override
	public boolean performFinish() {
		final IFile[] created = new IFile[1];
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				created[0] = doCreateNew(monitor);
			}
		};
		try {
			getContainer().run(false, true, operation);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			Log.log(cause);
			IStatus status = cause instanceof CoreException ? ((CoreException) cause).getStatus()
					: new Status(IStatus.ERROR, PydevPlugin.getPluginID(), String.valueOf(cause.getMessage()), cause);
			ErrorDialog.openError(getShell(), "Error", "Unable to create the Python resource.", status);
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		if (created[0] != null) {
			openFile(created[0]);
		}
		return true;
	}

	private void openFile(IFile file) {
		IWorkbench wb = workbench != null ? workbench : PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		BasicNewResourceWizard.selectAndReveal(file, window);
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			try {
				IDE.openEditor(page, file, true);
			} catch (PartInitException e) {
				Log.log(e);
			}
		}
	}

	/**
	 * Creates the folders of a dotted package under the source folder, each with an empty
	 * __init__ module when it has none. Existing folders and modules are kept.
	 *
	 * @param dottedPackage "" for the source folder itself.
	 * @return the folder of the innermost package, or the source folder for "".
	 */
	protected static IContainer createPackages(IContainer sourceFolder, String dottedPackage, IProgressMonitor monitor) throws CoreException {
		IContainer current = sourceFolder;
		if (dottedPackage == null || dottedPackage.length() == 0) {
			return current;
		}
		for (String part : dottedPackage.split("\\.")) {
			IFolder folder = current.getFolder(new Path(part));
			if (!folder.exists()) {
				folder.create(true, true, monitor);
			}
			createEmptyFile(folder.getFile(new Path("__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension())), monitor);
			current = folder;
		}
		return current;
	}

	/**
	 * Creates the file empty unless it exists.
	 */
	protected static void createEmptyFile(IFile file, IProgressMonitor monitor) throws CoreException {
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, monitor);
		}
	}
}
