/*
 * Edits the main-module attribute of a Python application launch. initializeFrom loads the stored
 * module path, and when none is stored but a project name is known, it falls back to the project's
 * entry-point file. performApply writes the trimmed text back, and setDefaults seeds the attribute
 * from the entry point. isValid builds on the base check and then requires a non-empty path that
 * resolves to an existing file.
 */
package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.python.pydev.core.docutils.StringUtils;
import org.python.pydev.ui.dialogs.PythonModulePickerDialog;

public class MainBlock extends AbstractMainBlock {

	public MainBlock(String name) {
		super(name);
	}

	@Override
	protected ElementTreeSelectionDialog getDialog(Shell parent, String title,
			IProject project) {
		// The title argument is ignored; the dialog title comes from getName(), for example "Main
		// Module" when the Python main tab builds this block.
		return new PythonModulePickerDialog(parent, getName(),
				"Choose Python module which starts execution", project);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#initializeFrom(org
	 * .eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {

		super.initializeFrom(configuration);

		// Cleared first so that a failed attribute read leaves the field empty instead of holding
		// a previous configuration's value.
		fileName = "";
		try {
			fileName = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", "");
		} catch (CoreException e) {
			// Just initialize to empty
		}

		// With no stored module and a non-empty project name, the field shows that project's entry
		// point. This value is not written to the configuration until performApply.
		if ((fileName == null || fileName.length() == 0) &&
				(fProjectName != null && fProjectName.length() != 0)) {

			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(fProjectName);

			fileName = getMainFileRelativePath(project);
		}

		fText.setText(fileName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#performApply(
	 * org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {

		super.performApply(configuration);

		// Trimmed before storing, so "  app.py " is saved as "app.py".
		String value = fText.getText().trim();

		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#setDefaults(org.
	 * eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {

		super.setDefaults(configuration);

		// Uses whatever fProjectName holds at call time; with no project name the attribute is
		// left unset.
		initializeMainModule(fProjectName, configuration);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#isValid(org.eclipse
	 * .debug.core.ILaunchConfiguration)
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {

		boolean result = super.isValid(launchConfig);
		if (result) {
			String location = fText.getText();
			// Null and empty text both fail with the same message, before any file lookup is
			// tried.
			if (location == null) {
				setErrorMessage(StringUtils.format(
						"Selected project has not main module file"));
				return false;
			}
			if (location.length() == 0) {
				setErrorMessage(StringUtils.format(
						"Selected project has not main module file"));
				return false;
			}

			// getCurrentFile comes from the base block. A null result is reported as an invalid
			// project, while a handle to a missing file is reported as a missing file.
			IFile module = getCurrentFile();
			if (module != null) {
				if (!module.exists()) {
					setErrorMessage(StringUtils.format(
							"File \"%s\" does not exist.",
							module.getFullPath().toOSString()));
					return false;
				}
				// Everything seems alright.
				setMessage(null);
				setErrorMessage(null);
				return true;
			} else {
				setErrorMessage(StringUtils
						.format("Selected project is not valid"));
				return false;
			}
		}
		// Reached only when the base check failed; no message is set here.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#getProjectNature()
	 */
	protected String getProjectNature() {
		return DpDevBuildPlugin.getDigiPythonAppProjectNature();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.dpdev.debug.launch.tabs.AbstractMainBlock#getMainFileRelativePath
	 * (org.eclipse.core.resources.IProject)
	 */
	protected String getMainFileRelativePath(IProject project) {
		// Returns the entry-point path relative to the project in OS form, for example
		// "src/main.py" on Unix or "src\main.py" on Windows. A missing project, a missing entry
		// point or an entry point that is not a file gives "".
		if (project != null && project.exists()) {
			IFile entryPointFile = DpDevBuildPlugin.getEntryPointResource(project);
			if (entryPointFile != null && entryPointFile.exists() && entryPointFile.getType() == IResource.FILE)
				return entryPointFile.getProjectRelativePath().toOSString();
			else
				return "";
		}
		return "";
	}

	/**
	 * Initializes the default value of the main module based on the given
	 * project.
	 * 
	 * @param prjName
	 *            The name of the project to initialize the main module.
	 * @param config
	 *            The working copy of launch configuration to be updated.
	 */
	protected void initializeMainModule(String prjName,
			ILaunchConfigurationWorkingCopy config) {

		// Left null when no project name is given, and in that case the configuration is
		// untouched.
		fileName = null;

		if (prjName != null && prjName.length() > 0) {

			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(prjName);

			fileName = getMainFileRelativePath(project);

			// Written even when it is "", so a project without an entry point stores an empty
			// module path.
			config.setAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", fileName);
		}
	}
}
