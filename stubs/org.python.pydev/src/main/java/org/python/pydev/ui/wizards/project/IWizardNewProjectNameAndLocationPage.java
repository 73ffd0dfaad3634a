/* Stand-in for PyDev's IWizardNewProjectNameAndLocationPage, written for DPDev: only the members DPDev calls. */
package org.python.pydev.ui.wizards.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The first page of the PyDev project wizard: project name, location, project type, grammar,
 * interpreter and PYTHONPATH choice. Its getters read the page's controls, so they must be called
 * on the display thread.
 */
public interface IWizardNewProjectNameAndLocationPage extends IWizardPage {

	/** The project directory itself goes on the PYTHONPATH. */
	int PYTHONPATH_PROJECT_DIR = 0;

	/** A "src" folder is created and goes on the PYTHONPATH. */
	int PYTHONPATH_SRC_FOLDER = 1;

	/** The PYTHONPATH is left empty. */
	int PYTHONPATH_NONE = 2;

	/**
	 * @return the project name as typed, trimmed.
	 */
	String getProjectName();

	/**
	 * @return the handle of the project to create (it may not exist yet).
	 */
	IProject getProjectHandle();

	/**
	 * @return the chosen directory, or null for the default location in the workspace.
	 */
	IPath getLocationPath();

	/**
	 * @return the nature version, such as "python 2.7", "jython 2.7" or "ironpython 2.7".
	 */
	String getProjectType();

	/**
	 * @return the chosen interpreter name, or "Default" for the first configured interpreter.
	 */
	String getProjectInterpreter();

	/**
	 * @return {@link #PYTHONPATH_PROJECT_DIR}, {@link #PYTHONPATH_SRC_FOLDER} or
	 *         {@link #PYTHONPATH_NONE}.
	 */
	int getPythonpathConfiguration();
}
