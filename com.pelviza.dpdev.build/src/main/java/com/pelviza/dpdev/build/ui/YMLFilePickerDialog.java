package com.pelviza.dpdev.build.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Dialog used to select YML configuration files from a given project.
 */
public class YMLFilePickerDialog extends ElementTreeSelectionDialog {

	/**
	 * Constructor.
	 * 
	 * @param parent Parent shell.
	 * @param title Dialog title.
	 * @param message Dialog information message.
	 * @param project Project to select YML file from.
	 */
	public YMLFilePickerDialog(Shell parent, String title, String message, IProject project) {
		// Single-selection tree whose content comes from YMLFileContentProvider, with the project
		// as input.
		super(parent, new WorkbenchLabelProvider(), new YMLFileContentProvider());
		// Set dialog properties.
		setAllowMultiple(false);
		setEmptyListMessage("No YML configuration files in project " + project.getName());
		setInput(project);
		setTitle(title);
		setMessage(message);
		// Add dialog validator.
		setValidator(new ISelectionStatusValidator() {
			
			@Override
			public IStatus validate(Object[] selection) {
				// Anything other than exactly one file (an empty selection, several items, or a
				// folder) gives an error status, which keeps OK disabled.
				if (selection.length != 1 || !(selection[0] instanceof IFile)) {
					return new Status(IStatus.ERROR,
							"com.pelviza.dpdev.build",
							IStatus.ERROR,
							"No YML configuration file selected", null);
				}
				IFile ymlFile = (IFile)selection[0];
				// The OK status message names the chosen file.
				return new Status(IStatus.OK,
						"com.pelviza.dpdev.build",
						IStatus.OK,
						"YML configuration file  " + ymlFile.getName() + " selected", null);
			}
		});
	}

}
