package com.pelviza.dpdev.build.properties;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.ui.YMLFilePickerDialog;
import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.core.docutils.StringUtils;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * This class implements a property page for DPDev projects.
 */
public class DIAPrjPropertyPage extends AbstractPrjPropertyPage {

	// Constants.
	protected final static String SELECT_ONE = "<Select one>";

	// Variables.
	private Button diaVersionButton;
	private Button diaDirButton;
	private Combo diaCombo;
	private Text diaDirField;
	private Button diaDirBrowse;
	private boolean isAutocontained;

	private boolean useDiaVersion;
	private String diaPath;
	
	// Variables.
	private boolean canApply = true;

	/**
	 * Called when the page is created. This method must initialize it with
	 * default values and use the given project dir on the page.
	 */
	protected void initDefaults() {
		super.initDefaults();
		
		diaPath = DPDevPlugin.getDefault().getDigiDIADir();
		useDiaVersion = DPDevPlugin.getDefault().getDiaVersionSelection();
	}
	
	/**
	 * Called when the page is re-created, but not the first time.
	 */
	protected void initSavedValues() {
		super.initSavedValues();
		
		// Saved project values replace the plug-in defaults set in initDefaults. Autocontained
		// projects have no iDigi Dia group, so they are skipped.
		if (!isAutocontained)
			initDiaSettings();
	}
	
	protected void createAdditionalSettings(Composite parent) {
		project = (IProject)getElement();
		descriptor = new DIAPrjDescriptor(project);
		// Get main project file. 
		if (descriptor.getProjectValue("configuration_file") != null && 
				descriptor.getProjectValue("configuration_file").length() > 0)
			mainFile = project.getFile(descriptor.getProjectValue("configuration_file"));
		
		// A missing property parses as false. Such projects are treated as not autocontained and
		// get the iDigi Dia group.
		isAutocontained = Boolean.parseBoolean(descriptor.getProjectValue("autocontained_project"));
		if (!isAutocontained) {
			createDiaSelectionGroup(parent);
		}
	}
	
	/**
	 * Creates the controls on the page.
	 * 
	 * @param parent The parent component of the controls.
	 */
	protected Control createContents(Composite parent) {
		
		super.createContents(parent);

		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, 
				"com.pelviza.dpdev.build.dia_project_properties");

		return parent;
	}
	
	
	/**
	 * Creates the contents of the Dia Generation control customization group. This group is not 
	 * always shown, so create it in a method separate to {@link #createContents(Composite)} method.
	 * 
	 * @param parent The parent Composite.
	 */
	private void createDiaSelectionGroup(Composite parent) {
		Font font = parent.getFont();

		/* Group label. */
		Group diaSettingsGroup = new Group(parent, SWT.NONE);
		diaSettingsGroup.setText("iDigi Dia settings");
		diaSettingsGroup.setLayout(new GridLayout(3, false));
		diaSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		diaSettingsGroup.setFont(font);
		
		Composite composite = new Composite(diaSettingsGroup, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(3, false));
		composite.setFont(font);
		
		diaVersionButton = new Button(composite, SWT.RADIO | SWT.LEFT);
		diaVersionButton.setText("Select an iDigi Dia version:");
		diaVersionButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		diaVersionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selecting the path radio also deselects this one, and SWT sends this listener an
				// event for that too. That is why the path radio has no listener of its own: this
				// one reads the new state in both cases.
				useDiaVersion = diaVersionButton.getSelection();
				// Passing false means switching by hand never forces the page back into path mode.
				refreshDiaSettings(false);
				setValid(checkState());
			}
		});
		
		diaCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		diaCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		diaCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setValid(checkState());
			}
		});
		
		diaDirButton = new Button(composite, SWT.RADIO | SWT.LEFT);
		diaDirButton.setText("iDigi Dia Path:");
		diaDirButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		diaDirField = new Text(composite, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		diaDirField.setLayoutData(data);
		diaDirField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setValid(checkState());				
			}
		});
		
		diaDirBrowse = new Button(composite, SWT.PUSH);
		diaDirBrowse.setText("&Browse ...");
		setButtonLayoutData(diaDirBrowse);
		diaDirBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Configure the file browser dialog.
				DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), 
						SWT.OPEN);
				dirDialog.setMessage("Select iDigi Dia Path");
				dirDialog.setFilterPath(diaDirField.getText());

				// Open the dialog.
				String path = dirDialog.open();

				// Put the selected path in the iDigi Dia path field.
				if (path != null && path.length() != 0) {
					if (WorkbenchPlugin.isWindows())
						// Convert into a UNIX-formatted path.
						diaDirField.setText(dirDialog.getFilterPath().replace('\\', '/')); 
					else
						diaDirField.setText(path);
				}		
				
				setValid(checkState());
			}
		});
	}


	private void refreshDiaSettings(boolean force) {
		
		// Selected configuration.
		diaVersionButton.setSelection(useDiaVersion);
		diaDirButton.setSelection(!useDiaVersion);
		
		diaCombo.setEnabled(useDiaVersion);
		diaDirField.setEnabled(!useDiaVersion);
		diaDirBrowse.setEnabled(!useDiaVersion);
		
		// iDigi Dia versions.
		ArrayList<String> diaVersions = DPDevPlugin.getDiaInstalledVersions(
				DPDevPlugin.getDefault().getDPDevDirPreference());
		
		diaCombo.removeAll();
		// The placeholder is always at index 0, so installed versions start at index 1.
		diaCombo.add(SELECT_ONE);
		if (diaVersions != null) {
			for (int i=0; i < diaVersions.size(); i++)
				diaCombo.add(diaVersions.get(i));
		}
				
		// Select the dia version and path.
		if (diaPath == null)
			diaPath = "";
		
		if (!useDiaVersion) 
			diaDirField.setText(diaPath);
		else
			updateDiaSelection(diaPath, force);
	}
	
	
	private void initDiaSettings() {
		diaPath = descriptor.getProjectValue("Dia_path");		
		// A missing use_Dia_version parses as false, so the page starts in path mode.
		useDiaVersion = Boolean.parseBoolean(descriptor.getProjectValue("use_Dia_version"));
	}

	private void updateDiaSelection(String diaPath, boolean force) {

		// refreshDiaSettings sets the radio state from useDiaVersion just before calling this, so
		// in that flow the check follows useDiaVersion.
		if (!diaVersionButton.getSelection())
			return;
		
		String[] diaVersions = diaCombo.getItems();
		if (diaVersions == null || diaVersions.length == 0) {
			return;
		}
		
		// Only the placeholder entry is in the list: select it.
		if (diaVersions.length == 1) {
			diaCombo.select(0);
			return;
		}
		
		String version = DPDevPlugin.getDiaVersion(diaPath);
		int index = -1;
		if (version != null) {
			index = diaCombo.indexOf(version);
		}
				
		// Make sure the iDigi Dia version corresponds to the selected path.
		if (index != -1) {
			String dDir = DPDevPlugin.getDiaDirectory(DPDevPlugin.getDefault().getDPDevDirPreference(), version);
			// The version found for the path is used only if its install directory is this same
			// path. Otherwise the combo falls back to the placeholder.
			if (new File(dDir).equals(new File(diaPath))) {
				diaCombo.select(index);
			} else {
				// Path and version do not match.
				index = -1;
			}
		}
		
		// If version is not valid, select the first one in the list and load a local environment
		// if the selected path is a valid iDigi Dia directory (only once, when the page is opened).
		if (index == -1) {
			// The force flag is true only on the call from loadPageValues, so this fallback runs
			// once, when the page opens. A saved path that is an iDigi Dia directory but matches
			// no installed version switches the page to path mode. The nested call passes false,
			// so it cannot reach this branch again.
			if (force && DPDevPlugin.isDiaDirectory(diaPath)) {
				useDiaVersion = false;
				refreshDiaSettings(false);
			} else
				diaCombo.select(0);
		}
	}

	/**
	 * Returns the selected iDigi Dia path. The path can be given by the selected iDigi Dia version or
	 * using a path to a directory on the user's file system.
	 * 
	 * @return The selected iDigi Dia path.
	 */
	protected String getDiaPath() {
		if (diaVersionButton.getSelection()) {
			int index = diaCombo.getSelectionIndex();
			// With nothing selected, index 0 is used. That is the placeholder, so the returned
			// path is built from SELECT_ONE rather than from a version.
			if (index < 0)
				index = 0;
			return DPDevPlugin.getDiaDirectory(DPDevPlugin.getDefault().getDPDevDirPreference(), 
					diaCombo.getItem(index));
		} else
			return diaDirField.getText().trim();
	}

	@Override
	protected void loadPageValues() {
		
		super.loadPageValues();
				
		if (!isAutocontained)
			refreshDiaSettings(true);
	}
	
	/**
	 * Returns the project file given in the main file field, or {@code null} if the field is empty.
	 */
	protected IFile getMainFile() {
		IFile file = null;
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject prj = root.getProject(project.getName());
		
		// be sure only to return valid main files
		if (!fMainFileText.getText().equals("")) {
			// it is not necessary to check if the file exists
			if (prj == null)
				return null;

			if (!fMainFileText.getText().startsWith("/")) // relative path
				file = prj.getFile(fMainFileText.getText());
			else
				file = prj.getFile("/" + fMainFileText.getText()); //$NON-NLS-1$
		}

		return file;
	}
	

	/**
	 * Apply all the internal values to the properties. This method is also called from
	 * {@link #performOk()}.
	 */
	protected void performApply() {
		super.performApply();
		
		if (isValid()) {
			canApply = true;
			String oldMainFile = descriptor.getProjectValue("configuration_file");
			String oldDiaDir = descriptor.getProjectValue("Dia_path");
			
			String currentMainFile = fMainFileText.getText().trim();
			// These defaults apply to autocontained projects: the project location itself serves
			// as the iDigi Dia directory.
			String currentDiaDir = descriptor.getProject().getLocation().toOSString();
			String diaVersion = DPDevPlugin.getDiaVersion(currentDiaDir);
			
			boolean currentUseDiaVersion = false;
			if (!isAutocontained) {
				currentUseDiaVersion = diaVersionButton.getSelection();
				currentDiaDir = getDiaPath();
				diaVersion = DPDevPlugin.getDiaVersion(getDiaPath());
			}
			
			String selectedConfig = remoteConfigControl.getSelectedRemoteConfigName();
			String deviceType = "";
			// If the remote configuration cannot be read, deviceType stays empty and the platform
			// check below does not reject the apply.
			try {
				deviceType = RemoteConfigurationHandler.getRemoteConfiguration(selectedConfig).getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
			} catch (CoreException e) {
			}
			
			// USB/UART platforms cannot be used with iDigi Dia versions starting with 1.1 or 1.2.
			// Clearing canApply makes performOk return false, so the dialog stays open and nothing
			// is saved.
			if (DPDevPlugin.isUsbUartDeviceName(deviceType) && diaVersion != null &&
					(diaVersion.startsWith("1.2") || diaVersion.startsWith("1.1"))) {
				MessageDialog.openError(this.getShell(), "Configuration incompatibility",
						"Selected platform is not supported by iDigi Dia " + 
						diaVersion + " version.");
				canApply = false;
			}
			
			if (canApply) {
				/* Force a project build if the main file or the dia path has changed. */
				if ((isAutocontained && !currentMainFile.equals(oldMainFile)) || 
						(!isAutocontained && 
								 (!currentMainFile.equals(oldMainFile) || oldDiaDir == null ||
								  !new File(currentDiaDir).toString().equals(new File(oldDiaDir).toString())))) {
					descriptor.setPropertyForSession("forceBuild", "true");
				}
	
				descriptor.setProjectValue("configuration_file", currentMainFile);
				if (!isAutocontained) {
					updateDiaExternalLibraries(oldDiaDir, currentDiaDir);
					descriptor.setProjectValue("use_Dia_version", 
							currentUseDiaVersion + "");
					descriptor.setProjectValue("Dia_path", currentDiaDir);
				}
				
				// Refresh the arguments for any launch configurations of this project
				DpDevBuildPlugin.refreshLaunchConfigurations(project, new String[] {
						"com.pelviza.dpdev.debug.DigiDIALaunchConfiguration",
						"com.pelviza.dpdev.debug.LocalDIALaunchConfiguration"}, 
						new String[] {"com.pelviza.dpdev.debug.ATTR_YML_FILE"}, new String[] {currentMainFile});
			}
		}
	}
	
	private void updateDiaExternalLibraries(String oldDiaDir, String currentDiaDir) {
		
		// Nothing changes when the directory is the same. Otherwise the old directory's tools, src
		// and lib entries are replaced by the new ones.
		if (oldDiaDir != null && oldDiaDir.equals(currentDiaDir))
			return;
		
		try {
			String externalSourcePath = "";
			String[] paths = DPDevPlugin.getProjectExternalSourcePaths(project);
			
			// remove the old paths
			String oldDiaPath = DPDevPlugin.completePath(oldDiaDir == null ? currentDiaDir : oldDiaDir).replace("/", File.separator);
			// Entries that start with the old directory followed by tools, src or lib are dropped,
			// and all others are kept, joined by "|". For example, if oldDiaPath is "/opt/dia/",
			// then "/opt/dia/src" is dropped and "/home/x/lib" is kept.
			for (int i=0; i< paths.length; i++) {
				if (!paths[i].trim().startsWith(oldDiaPath + "tools") && 
						!paths[i].trim().startsWith(oldDiaPath + "src") && 
						!paths[i].trim().startsWith(oldDiaPath + "lib")) {
					externalSourcePath += paths[i] + "|";
				}
			}
			// The trailing separator is removed here because the append below adds its own leading
			// "|".
			if (externalSourcePath.endsWith("|"))
				externalSourcePath = externalSourcePath.substring(0, externalSourcePath.length() -1);
			
			String diaPath = DPDevPlugin.completePath(currentDiaDir).replace("/", File.separator);
			// For example, with "A" kept and diaPath "D/", the result is "A|D/tools|D/src|D/lib".
			// If nothing was kept, the string starts with "|".
			externalSourcePath += "|" + diaPath + "tools" + "|" + diaPath + "src" + "|" + diaPath + "lib";
			
			// update the external libraries
			IPythonPathNature pythonPathNature = PythonNature.getPythonPathNature(project);
			// A CoreException leaves the external source path unchanged, and the apply still
			// continues.
			pythonPathNature.setProjectExternalSourcePath(externalSourcePath);
		} catch (CoreException e) {
		}
	}

	protected String getMainFileGroupName() {
		return "Project YML Configuration File";
	}

	protected ElementTreeSelectionDialog getSelectionDialog(Shell shell) {
		return new YMLFilePickerDialog(shell, "YML Configuration File", 
				"Choose a YML Configuration file", project);
	}

	/**
	 * Checks the state of the page (mainly used for setError)
	 * 
	 * @return true if no parameters are missing
	 */
	public boolean checkState() {
		String location = fMainFileText.getText();
		if (location.equals("")) { //$NON-NLS-1$
			setErrorMessage(StringUtils.format("Please specify the project yml configuration file")); //$NON-NLS-1$
			return false;
		}
		
		IFile ymlFile = getMainFile();
		if(ymlFile != null){
            if(!ymlFile.exists()){
                setErrorMessage(StringUtils.format("The file \"%s\" does not exist.", ymlFile.getFullPath().toOSString())); //$NON-NLS-1$
                return false;
            }
            
            if(ymlFile.getFileExtension() == null || !ymlFile.getFileExtension().equalsIgnoreCase("yml")){
                setErrorMessage(StringUtils.format("The file \"%s\" is not a YML file." +
                		" Please specify the project YML configuration file", ymlFile.getFullPath().toOSString())); //$NON-NLS-1$
                return false;
            }
            
            String diaP = "";
            if (!isAutocontained) {
                // checkState can run before the iDigi Dia widgets exist, and the null check keeps
                // it from touching them then.
                if (diaVersionButton != null) {
                	diaP = getDiaPath();
                	if (!validateDiaPath(diaP))
                		return false;
                }
            }
            
            // The remote configuration is checked last, so file and iDigi Dia errors are reported
            // first.
            if (!remoteConfigControl.validatePage()) {
            	setErrorMessage(remoteConfigControl.getErrorMessage());
            	return false;
            }
            
			setMessage(null);
            setErrorMessage(null);
            return true;
        }else{
        	setErrorMessage(StringUtils.format("The selected project is not valid")); //$NON-NLS-1$
        	return false;
        }
    }
	
	/**
	 * Checks that the given iDigi Dia path is a valid iDigi Dia directory.
	 * 
	 * @return {@code true} if the path is a valid iDigi Dia directory, {@code false} otherwise.
	 */
	private boolean validateDiaPath(String diaPath) {
		if (diaPath == null || diaPath.length() < 1) {
			if (diaVersionButton.getSelection())
				setErrorMessage("Select an iDigi Dia version.");
			else
				setErrorMessage("iDigi Dia path must be specified.");
			return false;
		}
		
		File file = new File(diaPath);
		if (!file.exists() || !file.isDirectory()) {
			if (diaVersionButton.getSelection()) {
				// The index is -1 when no combo entry is selected.
				if (diaCombo.getSelectionIndex() > -1)
					setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + 
							" is not a valid iDigi Dia version.");
				else
					setErrorMessage("Select an iDigi Dia version.");
			} else
				setErrorMessage(diaPath + " is not an existing directory.");
			return false;
		}

		// This checks only the syntax of the path string; existence was checked above.
		IPath path = new Path("");
		if (!path.isValidPath(diaPath)) {
			if (diaVersionButton.getSelection()) {
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + 
						" is not a valid iDigi Dia version.");
			} else
				setErrorMessage(diaPath + " is not an existing directory.");
			return false;
		}
		
		if (!DPDevPlugin.isDiaDirectory(diaPath)) {
			if (diaVersionButton.getSelection()) {
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + 
						" is not a valid iDigi Dia version.");
			} else 
				setErrorMessage(diaPath + " is not an iDigi Dia directory.");
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {
		// performApply sets canApply, and a false value keeps the preference dialog open.
		performApply();
		return canApply;
	}
}
