/* Stand-in for PyDev's PythonProjectWizard, written for DPDev: only the members DPDev calls. */
package org.python.pydev.ui.wizards.project;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.python.pydev.core.log.Log;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * The PyDev project wizard: one {@link IWizardNewProjectNameAndLocationPage}. Finishing creates
 * and opens the project at the chosen location, creates the "src" folder when asked, and gives
 * the project the Python nature with the chosen grammar, interpreter and PYTHONPATH.
 */
public class PythonProjectWizard extends Wizard implements INewWizard {

	/** The id the wizard is declared with. */
	public static final String WIZARD_ID = "org.python.pydev.ui.wizards.project.PythonProjectWizard";

	protected IWorkbench workbench;
	protected IStructuredSelection selection;
	protected IWizardNewProjectNameAndLocationPage projectPage;

	private IProject createdProject;
	private IStatus lastError;

	public PythonProjectWizard() {
		setWindowTitle("PyDev Project");
		setNeedsProgressMonitor(true);
	}

	/**
	 * @param selection may be null.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	@Override
	public void addPages() {
		projectPage = createProjectPage();
		addPage(projectPage);
	}

	/**
	 * @return the first page; its control layout is described in
	 *         {@link NewProjectNameAndLocationWizardPage}.
	 */
	protected IWizardNewProjectNameAndLocationPage createProjectPage() {
		return new NewProjectNameAndLocationWizardPage("Setting project type");
	}

	@Override
	public boolean performFinish() {
		final IProject[] result = new IProject[1];
		try {
			// Not forked: the page's controls are read on the display thread.
			getContainer().run(false, true, monitor -> result[0] = createNewProject(monitor));
		} catch (InvocationTargetException e) {
			Log.log(e.getTargetException());
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		if (result[0] == null) {
			if (lastError != null) {
				ErrorDialog.openError(getShell(), "Error", "Unable to create the PyDev project.", lastError);
			}
			return false;
		}
		IWorkbench wb = workbench != null ? workbench : PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		if (window != null) {
			BasicNewResourceWizard.selectAndReveal(result[0], window);
		}
		return true;
	}

	/**
	 * Creates the project from the values the first page's controls hold now. Must be called on
	 * the display thread, once the page controls exist. It runs synchronously: the project, its
	 * "src" folder (when chosen) and its Python nature exist when it returns.
	 *
	 * @param args optionally an IProgressMonitor first; anything else is ignored.
	 * @return the new open project, or null when it could not be created (the error is logged).
	 */
	protected IProject createNewProject(Object... args) {
		IProgressMonitor monitor = args != null && args.length > 0 && args[0] instanceof IProgressMonitor
				? (IProgressMonitor) args[0] : new NullProgressMonitor();
		lastError = null;
		IWizardNewProjectNameAndLocationPage page = projectPage;
		if (page == null || page.getControl() == null) {
			return fail("The project page has not been created.", null);
		}
		final String name = page.getProjectName();
		if (name.length() == 0) {
			return fail("No project name was given.", null);
		}
		final IProject project = page.getProjectHandle();
		if (project.exists()) {
			return fail("A project named '" + name + "' already exists.", null);
		}
		final IPath location = page.getLocationPath();
		final String version = page.getProjectType();
		final String interpreter = page.getProjectInterpreter();
		final int pythonpath = page.getPythonpathConfiguration();

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace.newProjectDescription(name);
		description.setLocation(location);
		try {
			workspace.run(m -> {
				SubMonitor sub = SubMonitor.convert(m, "Creating project " + name, 4);
				project.create(description, sub.split(1));
				project.open(sub.split(1));
				String projectPythonpath = null;
				if (pythonpath == IWizardNewProjectNameAndLocationPage.PYTHONPATH_SRC_FOLDER) {
					IFolder src = project.getFolder("src");
					if (!src.exists()) {
						src.create(true, true, sub.split(1));
					}
					projectPythonpath = src.getFullPath().toString();
				} else if (pythonpath == IWizardNewProjectNameAndLocationPage.PYTHONPATH_PROJECT_DIR) {
					projectPythonpath = project.getFullPath().toString();
				}
				sub.setWorkRemaining(1);
				PythonNature.addNature(project, sub.split(1), version, projectPythonpath, null, interpreter, null);
			}, monitor);
		} catch (CoreException e) {
			return fail("Unable to create the project '" + name + "'.", e);
		}
		createdProject = project;
		return project;
	}

	private IProject fail(String message, Throwable e) {
		lastError = e instanceof CoreException ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, PydevPlugin.getPluginID(), message, e);
		Log.log(e != null ? e : new IllegalStateException(message));
		return null;
	}

	/**
	 * @return the project the last successful {@link #createNewProject(Object...)} created, or
	 *         null.
	 */
	public IProject getCreatedProject() {
		return createdProject;
	}
}
