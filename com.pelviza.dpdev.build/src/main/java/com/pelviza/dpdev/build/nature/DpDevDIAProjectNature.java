package com.pelviza.dpdev.build.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature associated with DP Dev DIA projects.
 */
public class DpDevDIAProjectNature extends AbstractfDpDevProjectNature {

	public static final String D_NATURE_ID = "com.pelviza.dpdev.build.DpDevDIAPrjNature";

	//  DIA builder.
	public static final String BUILDER_ID = "com.pelviza.dpdev.build.DIABuilder";

	public DpDevDIAProjectNature() {
		super();
	}

	public DpDevDIAProjectNature(IProject project) {
		super(project);
	}

	/**
	 * Method to add the nature to an existing project.
	 */
	public static void addDIANature(IProject project, IProgressMonitor mon) throws CoreException {
		addNature(project, D_NATURE_ID, mon);
	}

	/**
	 * Method to remove the nature from an existing project.
	 */
	public static void removeDIANature(IProject project, IProgressMonitor mon) throws CoreException {
		removeNature(project, D_NATURE_ID, mon);
	}

	@Override
	public void deconfigure() throws CoreException {
		super.deconfigure();
		removeFromBuildSpec(getProject(), BUILDER_ID, null);
	}

	@Override
	public void configure() throws CoreException {
		super.configure();
		addBuilderToProject(fProject);
	}

	/**
	 * Adds the DIA builder first in the project's list of builders.
	 */
	@Override
	protected void addBuilderToProject(IProject project) throws CoreException {
		addBuilderFirst(project, BUILDER_ID);
	}
}
