/*
 * Provides the launch-tab block that chooses the YML configuration file for a project with the DIA
 * nature and stores it as the "ATTR_YML_FILE" launch attribute. initializeFrom loads the stored
 * path into the text field. If none is stored, it falls back to the project's own YML file.
 * performApply writes the trimmed text back, and setDefaults seeds the attribute from the current
 * project. isValid accepts the setup only when the superclass checks pass and the named file
 * exists. The methods share the inherited fileName, fProjectName and fText state.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.ui.YMLFilePickerDialog;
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

@SuppressWarnings("restriction")
public class DIAMainBlock extends AbstractMainBlock {

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name of the launch configuration
	 */
	public DIAMainBlock(String name) {
		super(name);

	}

	@Override
	protected ElementTreeSelectionDialog getDialog(Shell parent, String title, IProject project) {
		// The picker's title comes from getName(), so the title argument does not reach the
		// dialog.
		return new YMLFilePickerDialog(parent, getName(), "Choose a YML configuration file", project);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);
		// Get the previous settings. If it is first time, set default values
		fileName = "";
		try {
			fileName = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", "");
		} catch (final CoreException e) {
			// Do nothing
		}
		// First access.
		if ((fileName == null || fileName.length() == 0) && fProjectName != null && fProjectName.length() != 0)
			fileName = getMainFileRelativePath(ResourcesPlugin.getWorkspace().getRoot().getProject(fProjectName));

		// The field shows the stored path, or the project's YML path when nothing is stored and a
		// project is named, or stays empty when neither exists.
		fText.setText(fileName);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Store the changes done in the text field
		super.performApply(configuration);
		// Trimming stops spaces typed around the path from being stored and later resolved as part
		// of the file name.
		final String value = fText.getText().trim();
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_YML_FILE", value);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		// The default path is derived from whatever project name the block holds at this point.
		initializeYMLFile(fProjectName, configuration);
	}

	/**
	 * Validate if the total configuration is done correctly
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Nothing below runs when the superclass rejects the configuration, so its message stays
		// in place.
		boolean result = super.isValid(launchConfig);
		if (result) {
			final String location = fText.getText();

			if (location != null && location.length() != 0) {
				// A null file here is reported as an invalid project rather than a missing file.
				final IFile ymlFile = getCurrentFile();
				if (ymlFile != null) {
					if (!ymlFile.exists()) {
						setErrorMessage(
								StringUtils.format("File \"%s\" does not exist.", ymlFile.getFullPath().toOSString()));
						return false;
					}
					// Both messages are cleared so that an error from an earlier check does not
					// linger once the file is found.
					setMessage(null);
					setErrorMessage(null);
					return true;
				} else {
					setErrorMessage(StringUtils.format("Selected project is not valid"));
					return false;
				}
			} else {
				setErrorMessage(StringUtils.format("Selected project has not yml configuration file"));
				return false;
			}
		}
		return false;
	}

	@Override
	protected String getProjectNature() {
		return DpDevBuildPlugin.getDigiPythonDIAProjectNature();
	}

	@Override
	protected String getMainFileRelativePath(IProject project) {
		// The result is "" when the project is missing or has no existing YML file resource;
		// otherwise it is the file's project-relative path in OS form.
		String filePath = "";
		if (project == null || !project.exists()) {
			return filePath;
		}
		IFile ymlFileResource = DpDevBuildPlugin.getYmlFileResource(project);
		if (ymlFileResource != null && ymlFileResource.exists() && ymlFileResource.getType() == IResource.FILE)
			filePath =  ymlFileResource.getProjectRelativePath().toOSString();

		return filePath;
	}

	/**
	 * Stores the project's YML file path as the default in the configuration
	 * 
	 */
	protected void initializeYMLFile(String prjName, ILaunchConfigurationWorkingCopy config) {
		// With no project name, fileName stays null and the configuration attribute is left
		// untouched.
		fileName = null;
		if (prjName != null && prjName.length() > 0) {
			fileName = getMainFileRelativePath(ResourcesPlugin.getWorkspace().getRoot().getProject(fProjectName));
			config.setAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", fileName);
		}
	}

}
