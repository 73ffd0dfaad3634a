package com.pelviza.dpdev.build.ui.wizards.pages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First page for the Python based project creation wizard. Contains the required
 * fields to perform the project creation (i.e location of the project, project name
 * and entry point file name).
 *
 */
public class NameLocationPage extends AbstractNameLocationPage {

	public static final String	PAGE_TITLE				= "Python Based Project";
	public static final String	PAGE_DESCRIPTION		= "Create a new Python based Project";
	
	private Text				entryPointField;
	private Label				fileLabel;
	private Label				extensionLabel;
	
	// Widgets.
	private Button				entryPointButton;
	
	// Variables.
	private boolean defaultEntryPoint = true;
	
	/**
	 * Creates the page with the given title and description. If {@code null}
	 * is passed, default title and description will be set.
	 * 
	 * @param pageName Page name.
	 * @param title Page title.
	 * @param description Page description.
	 */
	public NameLocationPage(String pageName, String title, String description) {
		super(pageName);
		// Set default or custom title.
		if (title != null)
			setTitle(title);
		else
			setTitle(PAGE_TITLE);
		// Set default or custom description.
		if (description != null)
			setDescription(description);
		else
			setDescription(PAGE_DESCRIPTION);
	}

	@Override
	protected void createProjectAdditionalSettingsGroup(Composite parent) {
		createProjectEntryPointGroup(parent);
		// The entry point group is built before this listener is added, so entryPointField already
		// exists when a project name edit reaches it. While the default box is checked, the field
		// mirrors the project name; once unchecked, name edits leave it alone.
		projectNameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(defaultEntryPoint)
					entryPointField.setText(projectNameField.getText());
			}
		});
	}

	/**
	 * Creates a group used to set the additional settings of the project.
	 * 
	 * @param parent The parent composite.
	 */
	private void createProjectEntryPointGroup(Composite parent)	{
		Font font = parent.getFont();

		Group projectGroup = new Group(parent, SWT.NONE);
		projectGroup.setText("Advanced project settings");
		projectGroup.setLayout(new GridLayout(1, false));
		projectGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		projectGroup.setFont(font);
		
		Composite composite = new Composite(projectGroup, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Three columns: file label, entry point field and extension label. The check box spans
		// all three.
		composite.setLayout(new GridLayout(3, false));

		entryPointButton = new Button(composite, SWT.CHECK);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 3;
		entryPointButton.setLayoutData(data);
		entryPointButton.setText("Use default main module name");
		// Starts checked to match defaultEntryPoint = true. The label, field and extension below
		// therefore start disabled, and these initial states must stay in step.
		entryPointButton.setSelection(true);
		entryPointButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Get check state of check button
				defaultEntryPoint = entryPointButton.getSelection();
				// Update UI and model.
				fileLabel.setEnabled(!defaultEntryPoint);
				entryPointField.setEnabled(!defaultEntryPoint);
				extensionLabel.setEnabled(!defaultEntryPoint);
				// Re-checking the box overwrites any name typed by hand with the current project
				// name.
				if(defaultEntryPoint)
					entryPointField.setText(projectNameField.getText());
				// Validate the page
				setPageComplete(validatePage());
			}
		});
		
		fileLabel = new Label(composite, SWT.NULL);
		fileLabel.setFont(font);
		fileLabel.setText("File name:");
		data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.horizontalIndent = 20;
		fileLabel.setLayoutData(data);
		fileLabel.setEnabled(false);
		
		entryPointField = new Text(composite, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 150;
		entryPointField.setLayoutData(data);
		entryPointField.setFont(font);
		entryPointField.setEnabled(false);
		entryPointField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Update the page status.
				setPageComplete(validatePage());
			}
		});
		
		extensionLabel = new Label(composite, SWT.RIGHT);
		// The extension is only displayed. The value returned by getEntryPointFileName does not
		// include it.
		extensionLabel.setText(" .py");
		extensionLabel.setEnabled(false);

		// Ten empty labels are added to the parent, not the group. They only pad the layout, so
		// the count has no other effect.
		for(int i = 0; i < 10; i++)
			createBlankSpace(parent);
	}
	
	/**
	 * Creates a blank space in the current parent.
	 * 
	 * @param parent The parent composite.
	 */
	private void createBlankSpace(Composite parent) {
		Label blank = new Label(parent, SWT.NULL);
		blank.setText("");
	}
	
	/**
	 * Returns the main module file name.
	 * 
	 * @return The main module file name.
	 */
	public String getEntryPointFileName() {
		return getProjectEntryPointFieldValue();
	}

	/**
	 * Returns the main module file name in the entry point field.
	 * 
	 * @return The main module file name.
	 */
	private String getProjectEntryPointFieldValue() {
		// Returns an empty name if this is called before the controls are created.
		if (entryPointField == null)
			return ""; //$NON-NLS-1$	
		// Surrounding blanks are dropped, for example "  main " gives "main".
		return entryPointField.getText().trim();
	}
	
	@Override
	protected boolean validatePage() {
		// Validate the common information.
		boolean valid = super.validatePage();
		if (!valid)
			return valid;
		
		// An empty field fails the page even when the common checks passed. This message stays
		// until a later successful validation clears it.
		if (entryPointField.getText() == null || entryPointField.getText().trim().equals("")) {
			setErrorMessage("Project entry point file not declared");
			return false;
		}
		
		setErrorMessage(null);
		setMessage(null);
		return true;
	}

	@Override
	protected String getHelpContext() {
		return "com.pelviza.dpdev.build.python_name";
	}
}
