/*
 * Project selection for Python application launches. isValid adds to the base check: the trimmed
 * project name must be non-empty and must name an existing, open workspace project that carries
 * the Digi Python application nature. Each failure sets its own error message and returns false,
 * while success clears both messages.
 */
package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.launch.tabs.AbstractProjectBlock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Project selection block.
 */
public class ProjectBlock extends AbstractProjectBlock {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractProjectBlock#getProjectNature()
	 */
	protected String getProjectNature() {
		return DpDevBuildPlugin.getDigiPythonAppProjectNature();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractProjectBlock#isValid(org.eclipse
	 * .debug.core.ILaunchConfiguration)
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {

		boolean result = super.isValid(launchConfig);
		if (!result)
			return false;

		String projectName = fProjectText.getText().trim();
		if (projectName == null || projectName.length() == 0) {
			setErrorMessage("Project not specified, please specify a Digi Python Application project");
			return false;
		}
		// The workspace root returns a handle whether or not the project exists, so existence is
		// checked separately.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project != null && project.exists()) {
			if (!project.isOpen()) {
				setErrorMessage("Project must be opened");
				return false;
			}
			try {
				// hasNature is reached only after the project is known to exist and be open, and a
				// CoreException from it is reported the same way as a missing nature.
				if (!project.hasNature(getProjectNature())) {
					setErrorMessage("Invalid project, project must be a Digi Python Application Project");
					return false;
				}
			} catch (CoreException e) {
				setErrorMessage("Invalid project, project must be a Digi Python Application Project");
				return false;
			}
			setErrorMessage(null);
			setMessage(null);
			return true;

		}
		setErrorMessage("Project does not exist");
		return false;
	}
}
