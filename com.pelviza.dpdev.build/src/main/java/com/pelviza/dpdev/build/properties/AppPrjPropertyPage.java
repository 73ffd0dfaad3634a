/*
 * Edits the settings of a Python application project and adds a main-module field on top of the
 * shared page logic. createContents creates the project descriptor before the inherited page is
 * built, so the inherited loading of saved values reads from it, and initSavedValues then adds the
 * stored entry point. checkState runs on every edit of the module field. performApply stores the
 * entry point after the inherited values and copies it into the project's launch configurations.
 */
package com.pelviza.dpdev.build.properties;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.python.pydev.core.docutils.StringUtils;
import org.python.pydev.ui.dialogs.PythonModulePickerDialog;

/**
 * <p>
 * Digi dpdev project Properties page.
 * </p>
 *
 */
public class AppPrjPropertyPage extends AbstractPrjPropertyPage{
	//---------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------

	/**
	 * Validates the main module and the remote configuration settings.
	 */
	@Override
	public boolean checkState() {
		// The empty check comes first, so a blank field gets its own message instead of reaching
		// getMainFile, which returns null for empty text.
		String location = fMainFileText.getText();

		if (location.equals("")) {
			setErrorMessage(StringUtils.format("Please specify the project main module file"));
			return false;
		}

		IFile module = getMainFile();
		if (module != null) {
			if (!module.exists()) {
				setErrorMessage(StringUtils.format("The file \"%s\" does not exist.", module.getFullPath().toOSString()));
				return false;
			}
			// A file with no extension returns null here, so it is rejected before
			// equalsIgnoreCase can be called; "Main.PY" is accepted.
			if (module.getFileExtension() == null || !module.getFileExtension().equalsIgnoreCase("py")) {
				setErrorMessage(StringUtils.format("The file \"%s\" is not a Python file. Please specify the project main Python module", module.getFullPath().toOSString()));
				return false;
			}
			// Validate the remote configuration page.
			if (!remoteConfigControl.validatePage()) {
				setErrorMessage(remoteConfigControl.getErrorMessage());
				return false;
			}
			// Both the message and the error are cleared so a message left by an earlier failed
			// check does not stay on a now valid page.
			setMessage(null);
			setErrorMessage(null);
			return true;
		}  else {
			setErrorMessage(StringUtils.format("The selected project is not valid"));
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#initSavedValues()
	 */
	@Override
	protected void initSavedValues() {
		// The descriptor is not null here because createContents sets it before the inherited
		// createContents calls this method. The entry point is read only when it is present and
		// not empty; otherwise mainFile keeps its previous value.
		super.initSavedValues();
		// Retrieve the main file information.
		if ((descriptor.getProjectValue("entry_point") != null) &&
				(descriptor.getProjectValue("entry_point").length() > 0))
			mainFile = project.getFile(descriptor.getProjectValue("entry_point"));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		project = (IProject) getElement();
		// This must run before super.createContents; otherwise the inherited code would find no
		// descriptor and fall back to defaults.
		descriptor = new PythonAppPrjDescriptor(project);
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.build.python_project_properties");
		return super.createContents(parent);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#getMainFile()
	 */
	@Override
	protected IFile getMainFile() {
		IFile file = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The project is looked up again by name in the workspace root, and the text is resolved
		// relative to it.
		IProject prj = root.getProject(project.getName());
		if (!fMainFileText.getText().equals("")) {
			if (prj == null)
				return null;
			else {
				if (!fMainFileText.getText().startsWith("/"))
					file = prj.getFile(fMainFileText.getText());
				else
					file = prj.getFile("/" + fMainFileText.getText());
			}
		}
		return file;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#getMainFileGroupName()
	 */
	@Override
	protected String getMainFileGroupName() {
		return "Project Main Module";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#getSelectionDialog(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected ElementTreeSelectionDialog getSelectionDialog(Shell parent) {
		return new PythonModulePickerDialog(parent, "Main Module", "Choose Python module which starts execution", project);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#createAdditionalSettings(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createAdditionalSettings(Composite parent) {
		// There are no additional settings.
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.properties.AbstractPrjPropertyPage#performApply()
	 */
	@Override
	protected void performApply() {
		super.performApply();
		if (isValid()) {
			// Add the entry point property.
			String oldMainFile = descriptor.getProjectValue("entry_point");
			// The text is trimmed before it is compared and stored. For example, a stored
			// "main.py" and a typed " main.py " are equal after trimming and do not force a build.
			String currentMainFile = fMainFileText.getText().trim();
			if (!currentMainFile.equals(oldMainFile)) 
				descriptor.setPropertyForSession("forceBuild", "true");
			// The entry point is stored even when unchanged. The refresh below writes the same
			// value into the launch configurations of that type.
			descriptor.setProjectValue("entry_point", currentMainFile);
			// Update the selected project launch configuration. 
			DpDevBuildPlugin.refreshLaunchConfigurations(project, 
					new String[] {"com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration"},
					new String[] {"com.pelviza.dpdev.debug.ATTR_MAIN_MODULE"}, 
					new String[] {currentMainFile});
		}
	}
}
