/*
 * Builds the first project wizard page: a name field, a default-location checkbox with directory
 * and browse controls, then the subclass's own settings. Name or directory edits and checkbox
 * toggles rerun validatePage, which reports the first problem and sets page completeness. Before
 * the controls exist, the getters fall back to an empty name and the default location.
 */
package com.pelviza.dpdev.build.ui.wizards.pages;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * First page of the DPDev project wizards: the project name and where the project folder goes,
 * followed by the settings of the project type.
 */
public abstract class AbstractNameLocationPage extends WizardPage {

	/**
	 * Protected so subclasses can reach the name widget. It stays null until createControl runs,
	 * which getProjectName allows for.
	 */
	protected Text projectNameField;

	private Button useDefaultButton;
	private Text locationField;
	private Button browseButton;

	public AbstractNameLocationPage(String pageName) {
		super(pageName);
	}

	/**
	 * Adds the controls of the project type below the name and location.
	 */
	protected abstract void createProjectAdditionalSettingsGroup(Composite parent);

	/**
	 * @return the help context id of the page.
	 */
	protected abstract String getHelpContext();

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// One listener is shared by both text fields, so a change in either revalidates the whole
		// page rather than only that field.
		ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePage());
			}
		};

		Composite nameGroup = new Composite(composite, SWT.NONE);
		nameGroup.setLayout(new GridLayout(2, false));
		nameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(nameGroup, SWT.NONE).setText("Project name:");
		projectNameField = new Text(nameGroup, SWT.BORDER);
		projectNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group locationGroup = new Group(composite, SWT.NONE);
		locationGroup.setText("Project contents");
		locationGroup.setLayout(new GridLayout(3, false));
		locationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		useDefaultButton = new Button(locationGroup, SWT.CHECK);
		useDefaultButton.setText("Use default location");
		useDefaultButton.setSelection(true);
		useDefaultButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(locationGroup, SWT.NONE).setText("Directory:");
		locationField = new Text(locationGroup, SWT.BORDER);
		locationField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Filled before the modify listener is attached below, so this initial text triggers no
		// validation.
		locationField.setText(Platform.getLocation().toOSString());
		browseButton = new Button(locationGroup, SWT.PUSH);
		browseButton.setText("Browse...");
		// Starts disabled because the checkbox starts selected; the two must stay in step or a
		// typed path would be silently ignored.
		setLocationEnabled(false);
		useDefaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (useDefaultButton.getSelection())
					locationField.setText(Platform.getLocation().toOSString());
				setLocationEnabled(!useDefaultButton.getSelection());
				setPageComplete(validatePage());
			}
		});
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				// The chooser opens at the current text. Cancelling returns null and leaves the
				// field unchanged; otherwise setText fires the validator.
				dialog.setFilterPath(locationField.getText());
				String folder = dialog.open();
				if (folder != null)
					locationField.setText(folder);
			}
		});
		projectNameField.addModifyListener(validator);
		locationField.addModifyListener(validator);

		createProjectAdditionalSettingsGroup(composite);

		// Computes completeness from the starting state, so an empty name leaves the page
		// incomplete. The error that call sets is then cleared.
		setPageComplete(validatePage());
		// The first check shows no error until the user types.
		setErrorMessage(null);
		setMessage(null);
		Dialog.applyDialogFont(composite);
		setControl(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, getHelpContext());
	}

	private void setLocationEnabled(boolean enabled) {
		locationField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}

	/**
	 * Checks the project name and location and shows the first problem.
	 * 
	 * @return true if both are valid.
	 */
	protected boolean validatePage() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String name = getProjectName();
		// Checks run in order: empty name, name syntax, name already in use, then location. Each
		// returns at its first failure, so only one message shows at a time.
		if (name.length() == 0) {
			setErrorMessage("Project name must be specified");
			return false;
		}
		IStatus nameStatus = workspace.validateName(name, IResource.PROJECT);
		if (!nameStatus.isOK()) {
			setErrorMessage(nameStatus.getMessage());
			return false;
		}
		// Uses the trimmed name, so " demo " collides with an existing project named demo.
		if (workspace.getRoot().getProject(name).exists()) {
			setErrorMessage("A project with that name already exists in the workspace.");
			return false;
		}
		// The directory is checked only when the default is off. A relative entry such as "work"
		// fails isAbsolute, while an absolute path passes even if it does not exist yet.
		if (!useDefaultLocation()) {
			String location = locationField.getText().trim();
			if (location.length() == 0 || !new File(location).isAbsolute()) {
				setErrorMessage("Project location directory must be specified");
				return false;
			}
		}
		setErrorMessage(null);
		return true;
	}

	public String getProjectName() {
		return projectNameField == null ? "" : projectNameField.getText().trim();
	}

	/**
	 * @return the folder that holds the project folder: the workspace location by default.
	 */
	public IPath getLocationPath() {
		// With the default on, the text field is ignored and the workspace location is returned,
		// whatever the field shows.
		if (useDefaultLocation())
			return Platform.getLocation();
		return new Path(locationField.getText().trim());
	}

	public boolean useDefaultLocation() {
		return useDefaultButton == null || useDefaultButton.getSelection();
	}
}
