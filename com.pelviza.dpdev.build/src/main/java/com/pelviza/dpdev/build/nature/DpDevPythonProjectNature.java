package com.pelviza.dpdev.build.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature associated with DP Dev projects.
 * 
 */
public class DpDevPythonProjectNature extends AbstractfDpDevProjectNature {
	//---------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------
	public static final String P_NATURE_ID = "com.pelviza.dpdev.build.DpDevPythonPrjNature";

	//  Dp dev builder.
	public static final String BUILDER_ID = "com.pelviza.dpdev.build.AppBuilder";

    //---------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------
	public DpDevPythonProjectNature() {
		super();
	}

	public DpDevPythonProjectNature(IProject project) {
		super(project);
	}

	/**
	 * Method to add the nature to an existing project.
	 */
	public static void addPNature(IProject project, IProgressMonitor mon) throws CoreException {
		// Registers the nature id on the project. Eclipse then calls configure() on the new
		// nature, which adds the builder.
		addNature(project, P_NATURE_ID, mon);
	}

	/**
	 * Method to remove the nature from an existing project.
	 */
	public static void removePNature(IProject project, IProgressMonitor mon) throws CoreException {
		removeNature(project, P_NATURE_ID, mon);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.build.nature.AbstractfDpDevProjectNature#deconfigure()
	 */
	@Override
	public void deconfigure() throws CoreException {
		super.deconfigure();
		// Runs after the base class cleanup, so the builder entry is removed even though the
		// nature is being detached.
		removePBuilderSpec();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.build.nature.AbstractfDpDevProjectNature#configure()
	 */
	@Override
	public void configure() throws CoreException {
		super.configure();
		// fProject is the project this nature was bound to. A closed project is skipped by
		// addBuilderToProject.
		addBuilderToProject(fProject);
	}

	/**
	 * Remove the builder specification.
	 * 
	 * @throws CoreException
	 */
	public void removePBuilderSpec() throws CoreException {
		// No progress monitor is passed, so removal cannot be cancelled or reported.
		removeFromBuildSpec(getProject(), BUILDER_ID, null);
	}

	/**
	 * Adds our builder to the list of builders. We add ours at the beginning
	 * of the list.
	 * 
	 * @param project the project
	 * @throws CoreException eclipse exception 
	 */
    @Override
    protected void addBuilderToProject(IProject project) throws CoreException {
        addBuilderFirst(project, BUILDER_ID);
    }

}
