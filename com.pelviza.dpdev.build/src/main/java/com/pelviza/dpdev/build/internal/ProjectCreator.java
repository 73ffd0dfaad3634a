package com.pelviza.dpdev.build.internal;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.nature.DpDevDIAProjectNature;
import com.pelviza.dpdev.build.nature.DpDevPythonProjectNature;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.ui.filetypes.FileTypesPreferencesPage;
import org.python.pydev.ui.wizards.project.IWizardNewProjectNameAndLocationPage;
import org.python.pydev.ui.wizards.project.PythonProjectWizard;

/**
 * Creates a PyDev project by filling in PyDev's new-project wizard in code, without opening it,
 * then schedules a workspace job that turns it into a Digi Python or iDigi Dia project.
 */
public class ProjectCreator {

	/**
	 * Set by createProject and read later by the scheduled preparation job, so one instance should
	 * create one project at a time; a second call replaces the value the pending job will use.
	 */
	private IProject project;
	
	/**
	 * Constructor.
	 */
	public ProjectCreator() {
	}

	/**
	 * Creates the project with the given name.
	 * 
	 * @param projectName The project name.
	 * @param projectLocation Path to the project or <code>null</code> if not saved
	 * on local file system.
	 * @param useDefaultLocation Only useful if parameter <code>projectLocation</code>
	 * indicates a path in a locally mounted file system. <code>true</code> to use
	 * default location of the project or <code>false</code> otherwise.
	 * @param shell The shell.
	 * @param type The kind of project.
	 * @param grammarVersion The grammar version.
	 * @param interpreter The interpreter.
	 * @param monitor The progress monitor.
	 * 
	 * @return The created project.
	 */
	public IProject createProject(final String projectName, 
								  final String projectLocation,
								  final boolean useDefaultLocation,
								  final Shell shell,
								  final String type, 
								  final String grammarVersion,
								  final String interpreter,
								  final IProgressMonitor monitor) {
		
		// SWT widgets may only be touched on the display thread; syncExec blocks until the
		// runnable ends, so the field read at the return already holds the new project.
		shell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				CustomPythonProjectWizard wizard = new CustomPythonProjectWizard();
				wizard.init(DpDevBuildPlugin.getDefault().getWorkbench(), null);
				WizardDialog dialog = new WizardDialog(wizard.getShell(), wizard);
				// Pages build their controls only in create(), and configureWizard walks those
				// controls, so this must come first.
				dialog.create();
				try {
					// The page is always the first one; its controls are located by position and label
					// text below.
					configureWizard(projectName, projectLocation, useDefaultLocation, 
									grammarVersion, interpreter, wizard.getPages()[0], wizard, type);
					monitor.worked(1);
					// The dialog is never opened; it exists only to host the page controls the wizard
					// reads when finishing.
					dialog.setBlockOnOpen(false);
					wizard.performFinish();
				
					// Get the new project created
					project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
					if (!project.exists()) {
						DpDevBuildPlugin.logError("Error during the creation of new project", null);
						return;
					}
					// add the PyDev project nature
					try {
					    // For a grammar version such as "2.6" the nature gets "python 2.6", and the
					    // source folder is the project's "src", e.g. "/MyProj/src".
					    PythonNature.addNature(project, null, "python " + grammarVersion,
					    		project.getFolder("src").getFullPath().toString(), null, interpreter, null);
					
					} catch (CoreException e) {
						DpDevBuildPlugin.logError("Error during the creation of new Python Application project", e);
					}
				
					// Prepare the new project
					prepareProject(type);
				
				} finally {
					dialog.close();
				}
			}
		});
		return project;
	}

	/**
	 * Schedules the job that converts the created project to a DPDev project.
	 * 
	 * @param type The kind of project.
	 */
	private void prepareProject(String type) {
		WorkspaceJob prepareProjectJob = null;
		
		// Only these two type ids schedule a job; any other type leaves the project as PyDev
		// created it.
		if (type.equals("com.pelviza.dpdev.project.python")) {
			prepareProjectJob = new WorkspaceJob("prepareProject") {
				public IStatus runInWorkspace(IProgressMonitor monitor)
						throws CoreException {
					monitor.beginTask("Preparing Digi Python project", 1);
					
					preparePythonProject(new SubProgressMonitor(monitor, 1));
					
					return Status.OK_STATUS;
				}
			};
		} else if (type.equals("com.pelviza.dpdev.project.dia")) {
			prepareProjectJob = new WorkspaceJob("prepareProject") {
				public IStatus runInWorkspace(IProgressMonitor monitor)
						throws CoreException {
					monitor.beginTask("Preparing iDigi Dia project", 10);
					
					prepareDiaProject(new SubProgressMonitor(monitor, 10));
					
					return Status.OK_STATUS;
				}
			};
		}
		
		// Schedule job.
		if (prepareProjectJob != null)
			prepareProjectJob.schedule();
	}
	
	/**
	 * Method called to prepare a Digi Python project.
	 * 
	 * @param monitor the progress monitor.
	 */
	private void preparePythonProject(IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// The Python nature added in createProject must already be on the project for this lookup.
		IPythonPathNature pythonPathNature;
		// Add the Digi Python nature
		try {
			DpDevPythonProjectNature.addPNature(project, 
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error during the creation of new Python Application project", e);
		}
		pythonPathNature = PythonNature.getPythonPathNature(project);
		
		// Include the source path instead of the project
		String externalSourcePath = DPDevPlugin.getDefault().getDPDevDirPreference().replace("/", File.separator) + 
				"Python_Apps" + File.separator + "debug_sources";

		// create the default descriptor
		PythonAppPrjDescriptor descriptor = new PythonAppPrjDescriptor(project);
		if (descriptor != null) {
			descriptor.setProjectValue("compile_sources", "true");
		}
		descriptor.setProjectValue("remove_docstrings", "true");

		try {
			pythonPathNature.setProjectExternalSourcePath(externalSourcePath);
		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error setting the external source path of the Python Application project", e);
		}
		
		monitor.worked(1);
	}
	
	/**
	 * Method called to prepare an iDigi Dia project.
	 * 
	 * @param monitor the progress monitor.
	 */
	private void prepareDiaProject(IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		try {
			// Add the iDigi Dia nature 
			DpDevDIAProjectNature.addDIANature(project, 
					new SubProgressMonitor(monitor, 1));
			
			// Remove src folder from python path
			removeSourceFolder(project, "src", new SubProgressMonitor(monitor, 1));
			// Create new folders and add them to python path
			createListCustomSourceFolder(project,
					new String[]{"custom_devices", "custom_presentations", "custom_loggers", "custom_services"}, 
					new SubProgressMonitor(monitor, 4));
			
			// Create the python init file in each custom_* folder.
			createCustomFile(project.getFolder("custom_devices"), 
					"__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension(), 
					new SubProgressMonitor(monitor, 1));
			createCustomFile(project.getFolder("custom_presentations"), 
					"__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension(), 
					new SubProgressMonitor(monitor, 1));
			createCustomFile(project.getFolder("custom_loggers"), 
					"__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension(), 
					new SubProgressMonitor(monitor, 1));
			createCustomFile(project.getFolder("custom_services"), 
					"__init__" + FileTypesPreferencesPage.getDefaultDottedPythonExtension(), 
					new SubProgressMonitor(monitor, 1));

			monitor.worked(1);
			
			IPythonPathNature pythonPathNature = PythonNature.getPythonPathNature(project);
			
			// Include the source path instead of the project
			String externalSourcePath = DPDevPlugin.getDefault().getDPDevDirPreference().replace("/", File.separator) + 
					"Python_Apps" + File.separator + "debug_sources";

			// create the default descriptor
			DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
			if (descriptor != null) {
				descriptor.setProjectValue("compile_sources", "true");
			}
			descriptor.setProjectValue("remove_docstrings", "true");

			try {
				pythonPathNature.setProjectExternalSourcePath(externalSourcePath);
			} catch (CoreException e) {
				DpDevBuildPlugin.logError("Error setting the external source path of the iDigi Dia project", e);
			}
			
			monitor.worked(1);

		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error during the creation of new iDigi Dia project", e);
		}
	}
	
	
	/**
	 * Configures the initial project wizard.
	 * 
	 * @param projectName The project name.
	 * @param projectLocation Path to the project or <code>null</code> if not saved
	 * on local file system.
	 * @param useDefaultLocation Only useful if parameter <code>projectLocation</code>
	 * indicates a path in a locally mounted file system. <code>true</code> to use
	 * default location of the project or <code>false</code> otherwise.
	 * @param grammarVersion The grammar version.
	 * @param interpreter The interpreter.
	 * @param wizardPage The wizard page to configure.
	 * @param wizard The wizard.
	 * @param type The type of project.
	 */
	private void configureWizard(final String projectName, 
								 final String projectLocation,
								 final boolean useDefaultLocation,
								 final String grammarVersion,
								 final String interpreter,
								 final IWizardPage wizardPage,
								 final PythonProjectWizard wizard,
								 final String type) {

		// Everything here depends on the exact layout of PyDev's page: child 0 holds the name,
		// child 1 the location, child 2 the details, and children 3 to 5 the PYTHONPATH choices.
		if (type.equals("com.pelviza.dpdev.project.python") || type.equals("com.pelviza.dpdev.project.dia")) {
			Text projectNameText;
			Button defaultButton;
			Text locationText;
			Combo grammarVersionCombo;
			Combo interpreterCombo;
			Button addToPythonPath;
			Button createSrc;
			Button dontConfigurePythonPath;
	
			IWizardNewProjectNameAndLocationPage page = (IWizardNewProjectNameAndLocationPage)wizardPage;
			// Get the top right container of wizard
			Composite container = (Composite)page.getControl();
			Control[] pageControl = container.getChildren();
			
			// Set default name for project
			Control[] nameControl = ((Composite)pageControl[0]).getChildren();
			for (int i = 0; i < nameControl.length; i++) {
				if (nameControl[i] instanceof Text) {
					projectNameText = (Text)nameControl[i];
					projectNameText.setText(projectName);
					break;
				}
			}
			
			// Set default location for project
			Control[] locationControl = ((Composite)pageControl[1]).getChildren();
			for (int i = 0; i < locationControl.length; i++) {
				if (locationControl[i] instanceof Button) {
					defaultButton = (Button)locationControl[i];
					// Label texts include the SWT mnemonic '&', so they must match character for
					// character.
					if (defaultButton.getText().equals("Use &default")) {
						defaultButton.setSelection(useDefaultLocation);
						// Setting the selection in code fires no event, so listeners are notified
						// by hand to let the page update the state the wizard uses.
						defaultButton.notifyListeners(SWT.Selection,new Event());
					}
				} else if (useDefaultLocation == false && projectLocation != null &&
							locationControl[i] instanceof Text) {
					locationText = (Text)locationControl[i];
					locationText.setText(projectLocation);
				}
			}
			
			// Set the project details
			Control[] detailsControl = ((Composite)pageControl[2]).getChildren();
			Control[] detailsContents = ((Composite)detailsControl[1]).getChildren();
			for (int i = 0; i < detailsContents.length; i++) {
				if (detailsContents[i] instanceof Group) {
					Control[] typeControl = ((Group)detailsContents[i]).getChildren();
					for (int j = 0; j < typeControl.length; j++) {
						// Check for project type controls
						if (typeControl[j] instanceof Button) {
							if (((Button)typeControl[j]).getText().equals("Python")) {
								((Button)typeControl[j]).setSelection(true);
							} else if (((Button)typeControl[j]).getText().equals("Jython")) {
								((Button)typeControl[j]).setSelection(false);
							} else if (((Button)typeControl[j]).getText().equals("Iron Python")) {
								((Button)typeControl[j]).setSelection(false);
							}
						}
					}
					
				} else if (detailsContents[i] instanceof Combo &&
						   detailsContents[i+1] instanceof Label) {
					grammarVersionCombo = (Combo)detailsContents[i];
					for (int k = 0; k < grammarVersionCombo.getItemCount(); k++) {
						if (grammarVersionCombo.getItem(k).equals(grammarVersion)) {
							grammarVersionCombo.select(k);
							break;
						}
					}
				} else if (detailsContents[i] instanceof Combo &&
						   detailsContents[i+1] instanceof Link) {
					// Configuring interpreter
					interpreterCombo = (Combo)detailsContents[i];
					interpreterCombo.setVisible(true);
					for (int k = 0; k < interpreterCombo.getItemCount(); k++) {
						if (interpreterCombo.getItem(k).equals(interpreter)) {
							interpreterCombo.select(k);
							break;
						}
					}
				}// End if
			}// End for

			// Uncheck PYTHONPATH addition
			if (pageControl[3] instanceof Button &&
					((Button)pageControl[3]).getText().equals("&Add project directory to the PYTHONPATH?")) {
				addToPythonPath = ((Button)pageControl[3]);
				addToPythonPath.setSelection(false);
				addToPythonPath.notifyListeners(SWT.Selection,new Event());
			}
			// Check create folder
			if ((pageControl[4] instanceof Button) &&
					((Button)pageControl[4]).getText().equals("Cr&eate 'src' folder and add it to the PYTHONPATH?")) {
				createSrc = ((Button)pageControl[4]);
				// Python projects get PyDev's "src" folder; Dia projects build their own custom_*
				// folders after creation.
				createSrc.setSelection(type.equals("com.pelviza.dpdev.project.python"));
				createSrc.notifyListeners(SWT.Selection,new Event());
			}
			// Uncheck don't configure
			if ((pageControl[5] instanceof Button) &&
					((Button)pageControl[5]).getText().equals("Don't configure PYTHONPATH (to be done &manually later on)")) {
				dontConfigurePythonPath = ((Button)pageControl[5]);
				// Only Dia projects skip PyDev's PYTHONPATH setup, since their source folders are
				// added later by prepareDiaProject.
				dontConfigurePythonPath.setSelection(type.equals("com.pelviza.dpdev.project.dia"));
				dontConfigurePythonPath.notifyListeners(SWT.Selection,new Event());
			}
		}
	}

	/**
	 * Remove the folder from the python path
	 * initial folder: folderName
	 * 
	 * @param project the project
	 */
	public void removeSourceFolder(IProject project, String folderName, IProgressMonitor monitor) throws CoreException {
		IPythonPathNature pathNature;
		pathNature = PythonNature.getPythonPathNature(project);
		if(pathNature == null){
			// A project without the Python nature gets it with default settings, so the path
			// nature can be read.
			IPythonNature nature = PythonNature.addNature(project, monitor, null, null, null, null, null);
			pathNature = nature.getPythonPathNature();
			if (pathNature == null) {
				throw new RuntimeException("Unable to add the nature to the selected project.");
			}
		}
		
		// Clear the project source path.
		pathNature.setProjectSourcePath(null);
		IFolder folder = project.getFolder(folderName);
		if (!folder.exists()){
			return;
		}
		
		String folderPath = folder.getProjectRelativePath().toString();
		
		String curr = DPDevPlugin.completePath(pathNature.getProjectSourcePath(true));
		
		// Delete folder
		folder.delete(true, false, monitor);
		
		// Source paths are '|'-separated, so the match only counts when it is a whole entry;
		// otherwise "src" would match inside "src2".
		int index = curr.indexOf(folderPath);
		if (index == -1)
			return;
		
		    //we have to do this just some of cases (careful with very similar folder names, as src and src2).
		if (       (index == 0 && curr.length() == folderPath.length())
				|| (index == 0 && curr.charAt(folderPath.length()) == '|')
				|| (index > 0 && curr.charAt(index-1) == '|' && curr.length() == index + folderPath.length())
				|| (index > 0 && curr.charAt(index-1) == '|' && curr.charAt(index + folderPath.length()) == '|')) {
			// Example: curr "lib|src", folderPath "src": index 4, preceded by '|' and ending the
			// string, so the result is "lib|".
			String finalCurr = curr.substring(0, index);
			if (curr.length() > index + folderPath.length()) {
				finalCurr += curr.substring(index + folderPath.length());
			}
			pathNature.setProjectSourcePath(finalCurr);
			PythonNature.getPythonNature(project).rebuildPath();
		}
	}
	
	/**
	 * Create folder and adds it to path.
	 * 
	 * @param project the project
	 * @param folderName the name of the folder to be created
	 */
	public void createCustomSourceFolder(IProject project, String folderName, IProgressMonitor monitor) throws CoreException {
		createListCustomSourceFolder(project, new String[]{folderName}, monitor);
	}
	
	
	/**
	 * Create folders and adds them to path.
	 * 
	 * @param project the project
	 * @param folderNames the names of the folders to be created
	 */
	public void createListCustomSourceFolder(IProject project, String[] folderNames, IProgressMonitor monitor) throws CoreException {
		if(monitor == null){
			monitor = new NullProgressMonitor();
		}
		IPythonPathNature pathNature;
		pathNature = PythonNature.getPythonPathNature(project);
		if(pathNature == null){
			IPythonNature nature = PythonNature.addNature(project, monitor, null, null, null, null, null);
			pathNature = nature.getPythonPathNature();
			if(pathNature == null){
				throw new RuntimeException("Unable to add the nature to the selected project.");
			}
		}
		
		// Add the source folders.
		String newPath = "";
		// Existing folders are kept; folders that still do not exist after create() are left out
		// of the path.
		for (int i = 0; i < folderNames.length; i++) {
			IFolder folder = project.getFolder(folderNames[i]);
			if (!folder.exists()) {
				folder.create(true, true, monitor);
			}
			if (folder.exists()) {
				// Every entry ends in '|', so newPath is either empty or ends with the separator.
				newPath += folder.getFullPath().toString() + "|";
			}
		}
		
		String curr = pathNature.getProjectSourcePath(true);
		if (curr == null) {
			curr = "";
		}
		
		// One trailing separator is dropped before appending. Example: curr "/p/a|", newPath
		// "/p/x|/p/y|" gives "/p/a|/p/x|/p/y|".
		if(curr.endsWith("|")){
			curr = curr.substring(0, curr.length()-1);
		}
		if(curr.length() > 0){
			curr += "|" + newPath;
		} else {
			curr = newPath;
		}
		pathNature.setProjectSourcePath(curr);
		// The interpreter path is rebuilt so PyDev picks up the new source folders.
		PythonNature.getPythonNature(project).rebuildPath();
		// Reports one tick no matter how many folders were created.
		monitor.worked(1);
	}
	
	/**
	 * Create an empty file if it does not exist yet.
	 * @param parent the folder in which to place the file
	 * @param fileName the name of file in parent folder
	 * @throws CoreException 
	 */
	public void createCustomFile(IFolder parent, String fileName, IProgressMonitor monitor) throws CoreException {
		// A missing parent folder is skipped, so a folder that was not created never gets its init
		// file.
		if(parent == null || !parent.exists()){
			return;
		}
		IFile file = parent.getFile(new Path(fileName));
		if(!file.exists()){
			// The file is created empty; an existing file is never overwritten.
			file.create(new ByteArrayInputStream(new byte[0]), true, monitor);
		}
	}

	private class CustomPythonProjectWizard extends PythonProjectWizard {
		public CustomPythonProjectWizard() {
			super();
		}
		
		@Override
		public boolean performFinish() {
			// Creates the project from the values the page controls now hold and returns true even
			// if creation failed.
			super.createNewProject(new Object[0]);
			//wait to finish creation
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			return true;
		}
	}
}
