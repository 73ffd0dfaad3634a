package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.internal.DpDevMessages;
import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 *	This class allows you to enter all the required information for 
 *  creating a new DIA project. You can enter the project name and 
 *  select the DIA Software installation directory.  
 *
 */
public class DIANameLocationPage extends AbstractNameLocationPage {

	protected static final String SELECT_ONE = "<Select one>";
	
	public final static String PAGE_TITLE = "iDigi Dia Project";
	public final static String PAGE_DESCRIPTION = "Create a new iDigi Dia Project";
	
	// VARIABLES.
	private Text ymlFileField;
	private Label fileLabel;
	private Label extensionLabel;
	
	private Button useDefaultDiaVersionButton;
	private Button diaVersionButton;
	private Button diaDirButton;
	/**
	 * Because the combo is read-only, its entries are only the listed names, which indexOf
	 * compares against.
	 */
	private Combo diaCombo;
	private Text diaDirField;
	private Button diaDirBrowse;
	
	private Button useDefaulYmlButton;
	private Button autoContainedProject;
	
	/**
	 * These starting values are replaced in initDiaSettings, which reads them from the plugin.
	 */
	private boolean validDefaultValues = true;
	private boolean defaultDiaVersion = true;
	private boolean useDiaVersion = true;
	private boolean defaultYmlFile = true;
	private boolean isAutoContained = false;
	
	private String diaPath;

	/**
	 * Creates the page. When title or description is null, the
	 * default page title or description is used.
	 */
	public DIANameLocationPage(String pageName, String title, String description) {
		super(pageName);
		
		if(title != null)
			setTitle(title);
		else
			setTitle(PAGE_TITLE);
				
		if(description != null)
			setDescription(description);
		else 
			setDescription(PAGE_DESCRIPTION);
	}

	@Override
	protected void createProjectAdditionalSettingsGroup(Composite parent) 
	{
		// Controls are added in call order, so the Dia group appears above the advanced settings.
		createDiaSelectionGroup(parent);
		
		createProjectConfiFileGroup(parent);
		
		// Two empty labels pad the space below the groups.
		for(int i=0;i<2;i++)
			createBlankSpace(parent);
	}
	
	// Creates all the Dia Selection group.
	private void createDiaSelectionGroup(Composite parent) 
	{
		GridData data;
		
		Font font = parent.getFont();
		
		Group diaSettingsGroup = new Group(parent, SWT.NONE);
		diaSettingsGroup.setText("iDigi Dia settings");
		diaSettingsGroup.setLayout(new GridLayout(3, false));
		diaSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		diaSettingsGroup.setFont(font);
		
		Composite composite = new Composite(diaSettingsGroup, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(3, false));
		composite.setFont(font);

		// Create the Use Default Dia Version checkbox.
		useDefaultDiaVersionButton = new Button(composite, SWT.CHECK);
		useDefaultDiaVersionButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		useDefaultDiaVersionButton.setText("Use default iDigi Dia version");
		useDefaultDiaVersionButton.setSelection(true);
		useDefaultDiaVersionButton.addSelectionListener(new SelectionAdapter() {					
			public void widgetSelected(SelectionEvent e){	
				
				defaultDiaVersion = useDefaultDiaVersionButton.getSelection();
				if (defaultDiaVersion) {
					// Going back to the default reloads the plugin's stored mode and path, so any
					// manual choice is dropped.
					useDiaVersion = DPDevPlugin.getDefault().getDiaVersionSelection();
					diaPath = DPDevPlugin.getDefault().getDigiDIADir();
				} else {
					
					// This reads the radio and combo state before refreshDiaSettings rewrites
					// those widgets from the stored flags.
					diaPath = getDiaPath();
				}
				
				refreshDiaSettings();
				setPageComplete(validatePage());
			}
		});

		// Create the Use IDE Dia Version radio button.
		diaVersionButton = new Button(composite, SWT.RADIO | SWT.LEFT);
	    diaVersionButton.setText("Select an iDigi Dia version:");
	    diaVersionButton.setEnabled(false);
		data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		data.horizontalIndent = 20;
		diaVersionButton.setLayoutData(data);
		diaVersionButton.addSelectionListener(new SelectionAdapter() {					
			public void widgetSelected(SelectionEvent e){	
				useDiaVersion = diaVersionButton.getSelection();
				diaPath = getDiaPath();
				refreshDiaSettings();
				setPageComplete(validatePage());
			}
		});
		
		// Create the IDE Dia Version Combo.
		diaCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		diaCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		diaCombo.setEnabled(false);
		diaCombo.addSelectionListener(new SelectionAdapter() {					
			public void widgetSelected(SelectionEvent e){					
				setPageComplete(validatePage());
			}
		});
		
		// Create the Dia Directory radio button.
		diaDirButton = new Button(composite, SWT.RADIO | SWT.LEFT);
		diaDirButton.setText("iDigi Dia Path:");
		data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		data.horizontalIndent = 20;
		diaDirButton.setLayoutData(data);
		diaDirButton.setEnabled(false);

		// Create the Dia directory field.
		diaDirField = new Text(composite, SWT.LEFT | SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		diaDirField.setLayoutData(data);
		diaDirField.setEnabled(false);
		diaDirField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePage());
			}
		});
		
		// Create the Dia directory Browse button.
		diaDirBrowse = new Button(composite, SWT.PUSH);
		diaDirBrowse.setText("&Browse ...");
		setButtonLayoutData(diaDirBrowse);
		diaDirBrowse.setEnabled(false);
		diaDirBrowse.addSelectionListener(new SelectionAdapter() {					
			public void widgetSelected(SelectionEvent e){	
				DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dirDialog.setMessage("Select iDigi Dia Path");
				dirDialog.setFilterPath(diaDirField.getText());
						
				String path = dirDialog.open();
				// A cancelled dialog returns null and leaves the field unchanged, but the page is
				// still revalidated.
				if ((path != null) && (path.length() != 0)) {
					// On Windows the field stores the chosen directory with forward slashes.
					if (WorkbenchPlugin.isWindows()) {
						diaDirField.setText(dirDialog.getFilterPath().replace('\\', '/'));
					}else {
						diaDirField.setText(path);
					}
				}
				setPageComplete(validatePage());
			}
		});

		// This has to run after every Dia widget exists, because refreshDiaSettings touches each
		// of them.
		initDiaSettings();		
	}

	/**
	 *  Create iDigi Dia project configuration file group.
	 *  Contains:
     *  	use default file name - button selection
     *  	yml file name - text field
     *  	yml file extension - label
     *  	isAutoContained - button selection.
	 * */
	private void createProjectConfiFileGroup(Composite parent)
	{	
		GridData data;
		Font font = parent.getFont();
		
		// group: "Advanced project settings".
		Group projectGroup = new Group(parent, SWT.NONE);
		projectGroup.setText("Advanced project settings");
		projectGroup.setLayout(new GridLayout(3, false));
		projectGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		projectGroup.setFont(font);
		
		Composite composite = new Composite(projectGroup, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(3, false));

		// checkbox: "use default configuration file name"
		useDefaulYmlButton = new Button(composite, SWT.CHECK);
		data = new GridData(SWT.FILL,SWT.CENTER,true,false);
		data.horizontalSpan = 3;
		useDefaulYmlButton.setLayoutData(data);
		useDefaulYmlButton.setText("Use default configuration file name");
		useDefaulYmlButton.setSelection(true);
		useDefaulYmlButton.addSelectionListener(new SelectionAdapter() {					
			@Override
			public void widgetSelected(SelectionEvent e) {	
				defaultYmlFile = useDefaulYmlButton.getSelection();
				
				fileLabel.setEnabled(!defaultYmlFile);
				ymlFileField.setEnabled(!defaultYmlFile);
				extensionLabel.setEnabled(!defaultYmlFile);
				
				// Checking the box again restores the default name and drops any custom entry.
				if(defaultYmlFile == true)
					ymlFileField.setText(DpDevMessages.YML_DEFAULT_FILE_NAME);
				
				setPageComplete(validatePage());
			}
		});
					
		// label:"File name:"
		fileLabel = new Label(composite, SWT.NONE);		
		fileLabel.setFont(font);
		fileLabel.setText("File name:");
		data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.horizontalIndent = 20;
		fileLabel.setLayoutData(data);								
		fileLabel.setEnabled(false);
		
		// Text: yml file name.		
		ymlFileField = new Text(composite, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 150;
		ymlFileField.setLayoutData(data);
		ymlFileField.setFont(font);	
		ymlFileField.setEnabled(false);
		// The text is set before the modify listener is added, so no validation runs here.
		ymlFileField.setText(DpDevMessages.YML_DEFAULT_FILE_NAME);
		ymlFileField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {			
				setPageComplete(validatePage());
			}
		});
		
		// Label: ".yml" file extension. 
		extensionLabel = new Label(composite, SWT.RIGHT);
		// The extension is shown only as a label, so the field holds the file name without ".yml".
		extensionLabel.setText(" .yml");
		extensionLabel.setEnabled(false);
		
		// checkbox: autoContainedProject
		autoContainedProject = new Button(composite, SWT.CHECK);
		autoContainedProject.setText("Include iDigi Dia source code in project");
		autoContainedProject.setSelection(false);						
		autoContainedProject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		autoContainedProject.addSelectionListener(new SelectionAdapter() {					
			public void widgetSelected(SelectionEvent e){	
				isAutoContained = autoContainedProject.getSelection();								
				setPageComplete(validatePage());
			}
		});
	}
	
	/**
	 * Create a blank space.
	 * @param parent
	 */
	private void createBlankSpace(Composite parent)
	{			
		Label blank = new Label(parent, SWT.NONE);
		blank.setText("");
	}
	
	/**
	 * Get the name of the yml file for this dia project
	 * @return the name of the yml file
	 */
	public String getYmlFileName(){
		return getProjectYmlFileFieldValue();
	}
	
	/**
	 * Get the yml file name as written in the Text field
	 * @return the yml file name
	 */
	private String getProjectYmlFileFieldValue() 
	{
		// Before createProjectConfiFileGroup has run there is no field, and callers get an empty
		// name.
		if (ymlFileField == null) { 
			return ""; //$NON-NLS-1$
		}
		// Surrounding whitespace is removed from the returned name.
		return ymlFileField.getText().trim();
	}
	
	/**
	 * Get the flag for isAutoContained
	 * @return isAutoContained
	 */
	public boolean isAutoContainedProject()
	{
		return isAutoContained;
	}
	
	/**
	 * Gets the path of the selected Dia directory.
	 * 
	 * @return The selected Dia directory.
	 */
	protected String getDiaPath() {
		// Check first if we are using default IDE Dia Version.
		if (useDefaultDiaVersionButton.getSelection() && useDefaultDiaVersionButton.isEnabled()) {
			return DPDevPlugin.getDefault().getDigiDIADir();
		}

		// Check if we are using selected IDE Dia Version.
		if (diaVersionButton.getSelection()) {
			int index = diaCombo.getSelectionIndex();
			
			if (index < 0)
				index = 0;
			
			return DPDevPlugin.getDiaDirectory(DPDevPlugin.getDefault().getDPDevDirPreference(), diaCombo.getItem(index));
		}

		// User defined Dia Version.
		return diaDirField.getText().trim();
	}
	
	/**
	 * Gets the selected iDigi Dia path.
	 * 
	 * @return selected iDigi Dia path
	 */
	public String getSelectedDiaPath() {
		// diaPath is the value last stored by validatePage or the selection handlers, not a fresh
		// read of the widgets.
		return DPDevPlugin.completePath(diaPath);
	}
	
	/**
	 * Gets the flag that indicates if the default Dia version
	 * is used.
	 * 
	 * @return true if default, false otherwise.
	 */
	public boolean getUseDefaultDia() {
		return defaultDiaVersion;
	}
	
	/**
	 * Gets the flag that indicates if the preferences selection 
	 * has a selected dia version.
	 * 
	 * @return true if there's a selected Dia version, false otherwise.
	 */
	public boolean getUseDiaVersion() {
		// While the default is used, the mode comes from the plugin preference at the time of the
		// call, not from the radios.
		if (getUseDefaultDia()) 
			return DPDevPlugin.getDefault().getDiaVersionSelection();
		
		return useDiaVersion;
	}
	
	/**
	 * Refresh all stored Dia settings.
	 */
	private void refreshDiaSettings() {
		
		useDefaultDiaVersionButton.setEnabled(validDefaultValues);
		useDefaultDiaVersionButton.setSelection(defaultDiaVersion);
		
		// Clearing the path stops an invalid default from showing up in the field or the combo.
		if (!validDefaultValues) 
			diaPath = "";
		
		diaVersionButton.setEnabled(!defaultDiaVersion);
		diaDirButton.setEnabled(!defaultDiaVersion);

		// The two radios are always set opposite to each other, with useDiaVersion deciding which
		// one is on.
		diaVersionButton.setSelection(useDiaVersion);
		diaDirButton.setSelection(!useDiaVersion);

		// The combo is active only in version mode, and the field and Browse button only in
		// directory mode. While the default is used all three are disabled.
		diaCombo.setEnabled(!defaultDiaVersion && useDiaVersion);
		diaDirField.setEnabled(!defaultDiaVersion && !useDiaVersion);
		diaDirBrowse.setEnabled(!defaultDiaVersion && !useDiaVersion);
		
		// Get the installed Dia versions.
		ArrayList<String> diaVersions = DPDevPlugin.getDiaInstalledVersions(DPDevPlugin.getDefault().getDPDevDirPreference());
		// Populate Dia combo list.
		diaCombo.removeAll();
		// The placeholder is always item 0, so index 0 means that no installed version was picked.
		// The installed versions follow from index 1.
		diaCombo.add(SELECT_ONE);
		if (diaVersions != null)
			for (int i = 0; i< diaVersions.size(); i++)
				diaCombo.add(diaVersions.get(i));
		
		// SWT Text.setText rejects null, so a missing path becomes an empty string.
		if (diaPath == null) 
			diaPath = "";

		if (!useDiaVersion)
			diaDirField.setText(diaPath);
		else
			updateDiaSelection(diaPath);
	}
	
	/**
	 * Initializes all Dia settings.
	 */
	private void initDiaSettings() {
		// Load default Dia path and version.
		diaPath = DPDevPlugin.getDefault().getDigiDIADir();
		useDiaVersion = DPDevPlugin.getDefault().getDiaVersionSelection();
		
		// The default checkbox can only be used when the plugin's default path validates. No error
		// message is set here because showError is false.
		validDefaultValues = validateDiaPath(diaPath, false);
		// When the defaults are invalid the page starts in manual mode, and refreshDiaSettings
		// disables the default checkbox.
		defaultDiaVersion = validDefaultValues;
		
		// Refresh all Dia settings.
		refreshDiaSettings();
		
	}
	
	/**
	 * Updates the combo box selection that matches given IDE Dia path.
	 * 
	 * @param diaPath The IDE Dia path.
	 */
	private void updateDiaSelection(String diaPath) {

		// Update only when required.
		if (!diaVersionButton.getSelection())
			return;
		
		String[] diaVersions = diaCombo.getItems();
		if (diaVersions == null || diaVersions.length == 0)
			return;
		
		// Check the trivial case. Only one entry.
		if (diaVersions.length == 1) {
			diaCombo.select(0);
			return;
		}
		
		// Look for the Dia Version for the path.
		String version = DPDevPlugin.getDiaVersion(diaPath);
			
		// Check if the item was found.
		int index = -1;
		if (version != null)
			index = diaCombo.indexOf(version);
		
		// Select.
		if (index != -1)
			diaCombo.select(index);
		else 
			diaCombo.select(0);
	}
	
	/**
	 * Validates the selected iDigi Dia path, empty folder or non-existing folder 
	 * is considered invalid.
	 * 
	 * @param diaPath The Dia path to validate.
	 * @param showError Show error message.
	 * 
	 * @return true if valid dia path, false otherwise.
	 */
	private boolean validateDiaPath(String diaPath, boolean showError) {

		// Checks run in order: empty, then existing directory, then path syntax, then Dia
		// directory content. Only the first failure sets a message.
		if ((diaPath == null) || (diaPath.length() < 1)) {
			if (showError) {
				// In version mode the message names the combo entry, and in directory mode it
				// names the typed path.
				if (diaVersionButton.getSelection()) {
					setErrorMessage("Select an iDigi Dia version.");
				} else {
					setErrorMessage("iDigi Dia path must be specified.");
				}
			}
			
			return false;
		}

		File file = new File(diaPath);
		if (!file.exists() || !file.isDirectory()) {
			if (showError) {
				if (diaVersionButton.getSelection()) {
					if (diaCombo.getSelectionIndex() > 0) {
						setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
					} else {
						setErrorMessage("Select an iDigi Dia version.");
					}
				} else {
					setErrorMessage(diaPath + " is not an existing directory.");
				}
			}
			
			return false;
		}

		IPath path = new Path("");
		if (!path.isValidPath(diaPath)) {
			if (showError) {
				if (diaVersionButton.getSelection()) {
					setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
				} else {
					setErrorMessage(diaPath + " is not an existing directory.");
				}
			}
			
			return false;
		}
		
		if (!DPDevPlugin.isDiaDirectory(diaPath)) {
			if (showError) {
				if (diaVersionButton.getSelection()) {
					setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
				} else {
					setErrorMessage(diaPath + " is not an iDigi Dia directory.");
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected boolean validatePage() 
	{		
		// If the base page validation fails, its message is left in place and no Dia checks run.
		boolean valid = super.validatePage();
		
		if (!valid)
			return valid;
					
		// Validate the Dia path and version.
		diaPath = getDiaPath();
		if (!validateDiaPath(diaPath, true))
			return false;
	
		// A non-empty configuration file name is required. On success both the error and the info
		// message are cleared.
		if((ymlFileField.getText() != null) && !ymlFileField.getText().trim().equals(""))
		{
			setErrorMessage(null);
			setMessage(null);
			return true;
		}else{
			setErrorMessage("Project yml configuration file not declared");
			return false;
		}
	}

	@Override
	protected String getHelpContext() {		
		return "com.pelviza.dpdev.build.dia_name";
	}

}
