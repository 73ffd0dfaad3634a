/* Stand-in for PyDev's PythonModuleWizard, written for DPDev: only the members DPDev calls. */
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
 * Creates an empty Python module (name + default Python extension) in a package of a source
 * folder; missing package folders get an __init__ module. The new module is opened.
 */
public class PythonModuleWizard extends AbstractPythonWizard {

	public PythonModuleWizard() {
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setWindowTitle("Pydev Module");
	}

	@Override
	protected PythonNewFilePage createPage() {
		return new PythonNewFilePage("Create a new Python module", true, selection);
	}

	@Override
	protected IFile doCreateNew(IProgressMonitor monitor) throws CoreException {
		IContainer sourceFolder = filePage.getSourceFolder();
		if (sourceFolder == null) {
			throw new CoreException(new Status(IStatus.ERROR, PydevPlugin.getPluginID(), "The source folder does not exist."));
		}
		IContainer parent = createPackages(sourceFolder, filePage.getPackage(), monitor);
		IFile file = parent.getFile(new Path(filePage.getName() + FileTypesPreferencesPage.getDefaultDottedPythonExtension()));
		createEmptyFile(file, monitor);
		return file;
	}
}
