/*
 * Validates the project chosen for a DIA launch, once the superclass checks pass. The name must be
 * non-blank, and the project must exist, be open and carry the DIA nature. Each failed check sets
 * its own error message and returns false, and success clears both messages.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.launch.tabs.AbstractProjectBlock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class DIAProjectBlock extends AbstractProjectBlock {

	public DIAProjectBlock() {}
	
	@Override
	protected String getProjectNature() {
		return DpDevBuildPlugin.getDigiPythonDIAProjectNature();
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		boolean result = super.isValid(launchConfig);
		if (!result)
			return result;
		// Because of the trim, a name made only of spaces counts as not specified.
		final String projectName = fProjectText.getText().trim();
		if (projectName == null || projectName.length() == 0) {
			setErrorMessage("Project not specified, please select an DIA project");
			return false;
		}
		// The workspace root returns a handle even for a name with no project behind it, which is
		// why existence is checked next.
		IProject projectFile = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (projectFile != null && projectFile.exists()) {
			if (!projectFile.isOpen()) {
				setErrorMessage("Project must be opened");
				return false;
			}
			// A failure while reading the nature is reported the same way as a project that lacks
			// the nature.
			try {
				if (!projectFile.hasNature(getProjectNature())) {
					setErrorMessage("Invalid project, project must be an DIA Project");
					return false;
				}
			} catch (CoreException e) {
				setErrorMessage("Invalid project, project must be an DIA Project");
				return false;
			}
			
			setErrorMessage(null);
			setMessage(null);
			return true;
		} else {
			setErrorMessage("Project does not exist");
			return false;
		}
	}

}
