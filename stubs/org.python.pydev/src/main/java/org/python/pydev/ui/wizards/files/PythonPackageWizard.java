/* Stand-in for PyDev's PythonPackageWizard, written for DPDev: only the members DPDev calls. */
package org.python.pydev.ui.wizards.files;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.ui.filetypes.FileTypesPreferencesPage;

/**
 * Creates a (dotted) package in a source folder: one folder per name part, each with an empty
 * __init__ module. The innermost __init__ module is opened.
 */
public class PythonPackageWizard extends AbstractPythonWizard {

	public PythonPackageWizard() {
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setWindowTitle("Pydev Package");
	}

	@Override
	protected PythonNewFilePage createPage() {
		return new PythonNewFilePage("Create a new Python package", false, selection);
	}

	/**
	 * @return the __init__ module of the innermost package.
	 */
	@Override
	protected IFile doCreateNew(IProgressMonitor monitor) throws CoreException {
		IContainer sourceFolder = filePage.getSourceFolder();
		if (sourceFolder == null) {
			throw new CoreException(new Status(IStatus.ERROR, PydevPlugin.getPluginID(), "The source folder does not exist."));
		}
		IContainer pkg = createPackages(sourceFolder, filePage.getName(), monitor);
		return pkg.getFile(new Path("__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension()));
	}
}
