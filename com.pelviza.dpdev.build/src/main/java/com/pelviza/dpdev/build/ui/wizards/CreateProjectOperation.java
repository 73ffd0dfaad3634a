package com.pelviza.dpdev.build.ui.wizards;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;

/*******************************************************************************
 * Class responsible for create a new DpDev project.
 ******************************************************************************/
public class CreateProjectOperation implements IRunnableWithProgress {

	// Private variables.
	private String projectName;
	private String projectLocation;
	private String projectTypeID;
	private String grammarVersion;
	private String interpreter;
	private boolean useDefaultLocation;
	
	private IProject createdProject;
	
	private Wizard wizard;

	/**
	 * Constructor.
	 *  
	 * @param projectName
	 * @param projectLocation
	 * @param useDefaultLocation
	 * @param grammarVersion
	 * @param interpreter
	 * @param wizard
	 * @param projectTypeID
	 */
	public CreateProjectOperation( String projectName, String projectLocation,
			boolean useDefaultLocation, String grammarVersion, String interpreter,
			Wizard wizard, String projectTypeID) {
		this.wizard = wizard;
		this.projectName = projectName;
		this.projectTypeID = projectTypeID;
		this.useDefaultLocation = useDefaultLocation;
		this.projectLocation = projectLocation;
		this.grammarVersion = grammarVersion;
		this.interpreter = interpreter;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException{			
		// Six units in total: the creator gets 4 through a sub-monitor and 1 more is reported
		// after it, so done() closes the one unit left.
		monitor.beginTask("Creating project... ", 6);

		IProject project = generateProject(projectName, projectLocation, useDefaultLocation, grammarVersion, interpreter, projectTypeID, monitor);
		// A null result leaves createdProject as it was, so on a fresh instance
		// getCreatedProject() keeps returning null.
		if ( project != null)
			createdProject = project;
		monitor.done();
	}
	
	/**
	 * Generate a project and the necessary configuration.
	 * 
	 * @param projectName
	 * @param projectLocation
	 * @param useDefaultLocation
	 * @param grammarVersion
	 * @param interpreter
	 * @param type
	 * @param monitor
	 * @return the generated project.
	 */
	private IProject generateProject(String projectName, String projectLocation, boolean useDefaultLocation, String grammarVersion, String interpreter, String type, IProgressMonitor monitor) {
		monitor.subTask(projectName);
		// The wizard's shell is handed to the project creator, so the wizard must already have its
		// shell when the operation runs.
		Shell shell = wizard.getShell();		

		IProject project = DpDevBuildPlugin.getDpDevProjectCreator().createProject(projectName, projectLocation, useDefaultLocation, shell, type, grammarVersion, interpreter,
				new SubProgressMonitor(monitor, 4));
		monitor.worked(1);
				
		return project;
	}
	
	/**
	 * Get the created project.
	 * 
	 * @return created project <code>IProject</code>.
	 */
	public IProject getCreatedProject() {
		// Null until run() has completed with a non-null project from the creator.
		return createdProject;
	}
}
