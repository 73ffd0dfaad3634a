/*
 * Fetches the firmware of the remote device chosen on the wizard's remote configuration page,
 * shows its details, and lets the user pick a Python interpreter whose major.minor version becomes
 * the page's grammar version. When the page becomes visible, setVisible compares a renamed copy of
 * the chosen configuration with the one stored in config and calls refresh only when they differ.
 * refresh fetches firmware under a progress dialog, rebuilds baseComposite from scratch, and
 * auto-selects an interpreter matching the firmware's Python version. The fields deviceFirmware,
 * firmwareError, interpretersExist, interpreterValue and grammarVersionValue are written by these
 * steps and read by validatePage, which decides page completeness. The interpreter error state is
 * carried by the dark red foreground of selectedInterpreterLabel.
 */
package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.plugin.PydevPlugin;

/**
 * Registers itself as a page changing listener on the wizard dialog in createControl and removes
 * itself in dispose; handlePageChanging has an empty body.
 */
public class FirmwarePage extends WizardPage implements IPageChangingListener {
	
	public static final String PAGE_TITLE = "Remote Device's Information";
    public static final String PAGE_DESCRIPTION = "Information about Remote Device and Python Interpreter";
	public static final String REMOTE_CONFIG_PAGE_NAME = "Remote Device";
	
	/**
	 * Appended to the name of the copy kept in config, so getRealRemoteConfiguration can strip it
	 * and look up the stored configuration by its original name.
	 */
	private static final String CONFIG_NAME_SUFFIX = "_stored_CONF_firmware_WIZARD_page";
	
	/**
	 * Copy of the configuration last used to fetch firmware; null until the page is first shown,
	 * and compared in setVisible to decide whether a refresh is needed.
	 */
	private IRemoteConfiguration config;
	
	private String helpContext = null;

	private Composite mainComposite;
	private Composite baseComposite;
	
	/**
	 * Null when the fetch failed or has not run; it selects between the firmware info group and
	 * the error group, and autoSelectPythonInterpreter does nothing while it is null.
	 */
	private Firmware deviceFirmware;
	/**
	 * Set by updatePythonInterpreters from whether the interpreter manager lists any interpreter;
	 * validatePage rejects the page while it is false.
	 */
	private boolean interpretersExist = false;
	/**
	 * Error text from connection validation or the devices manager; null or empty means no error,
	 * and createFirmwareErrorComposite shows it only when non-empty.
	 */
	private String firmwareError = "";
	
	private Label interpreterLabel;
    private Label selectedInterpreterLabel;
	private Link interpreterNoteText;
    
	private Combo interpretersChoice;
	/**
	 * Major.minor string derived in updatePythonValues, for example "2.7" from "2.7.3"; it keeps
	 * its old value when no version can be read.
	 */
	private String grammarVersionValue;
	private String interpreterValue;
	
	/**
	 * Created only when firmware was retrieved, so every use outside that path checks for null or
	 * disposal.
	 */
	private Button forcePythonSelection;
	private Button refreshButton;
	private Group pythonGroup;
	
	/**
	 * Both fonts are built in createControl and released in dispose.
	 */
	private Font boldFont;
	private Font italicFont;

		
    public FirmwarePage(String pageName, String title, String description) {
        this(pageName, title, description, null);
    } 
       

    /**
     * A null title or description falls back to the page constants; the page starts incomplete
     * until validatePage passes.
     */
    public FirmwarePage(String pageName, String title, String description, String helpContext) {
        super(pageName);
        this.helpContext = helpContext;
        
        if(title != null)
            setTitle(title);
        else
            setTitle(PAGE_TITLE);
        
        if(description != null)
            setDescription(description);
        else
            setDescription(PAGE_DESCRIPTION);
        
        setPageComplete(false);
    }
	
    public void createControl(Composite parent) {        
        initializeDialogUnits(parent);
        
        FontData fd;
        // Each font copies the first FontData of the parent's font with only its style changed.
        fd = parent.getFont().getFontData()[0]; fd.setStyle(SWT.BOLD);
        boldFont = new Font(DPDevPlugin.getStandardDisplay(), fd);
        fd = parent.getFont().getFontData()[0]; fd.setStyle(SWT.ITALIC);
        italicFont = new Font(DPDevPlugin.getStandardDisplay(), fd);
        
        mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayout(new GridLayout());
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mainComposite.setFont(parent.getFont());
		
		// baseComposite starts empty; its contents are built by refresh, which setVisible triggers
		// the first time the page is shown.
		createBaseComposite(mainComposite);
		setControl(mainComposite);
        
        addHelpContext(helpContext, mainComposite);
        
        ((WizardDialog)getContainer()).addPageChangingListener(this);
    }
	
	/**
	 * The group has two columns: the override checkbox row (only when firmware exists), then the
	 * label and read-only combo, then a full-width link; it ends by filling the combo and deriving
	 * values from the selection.
	 */
	private void createPythonSelectionComposite(Composite parent) {
		
		// Python interpreter group 
		pythonGroup = new Group(parent, SWT.NONE);
		pythonGroup.setText("Python settings");
		pythonGroup.setLayout(new GridLayout(2, false));
		pythonGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				
		if (deviceFirmware != null) {
			createSelectedInterpreterComposite(pythonGroup, 2);
		}
		interpreterLabel = new Label(pythonGroup, SWT.NONE);
		interpreterLabel.setText("Interpreter: ");
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		interpreterLabel.setLayoutData(gd);
		interpretersChoice = new Combo(pythonGroup, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		interpretersChoice.setLayoutData(gd);
		interpretersChoice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {							
				// Re-derives interpreterValue and the grammar version from the new choice before
				// revalidating, because validatePage reads both.
				updatePythonValues();
                setPageComplete(validatePage());				
			}
		}); 
		interpreterNoteText = new Link(pythonGroup, SWT.LEFT | SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		interpreterNoteText.setLayoutData(gd);
        interpreterNoteText.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Opens the interpreter preference page by its id; afterwards the list is
                // reloaded, values re-derived and auto selection re-run, since interpreters may
                // have been added or removed there.
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "org.python.pydev.ui.pythonpathconf.interpreterPreferencesPagePython", null, null);
                dialog.open();
    			updatePythonInterpreters();
    			updatePythonValues();
    			autoSelectPythonInterpreter();
                setPageComplete(validatePage());
            }
            
        });
		
		// updatePythonInterpreters must come first because updatePythonValues reads
		// interpretersExist and the combo text it sets.
		updatePythonInterpreters();
		updatePythonValues();
	}
		
	/**
	 * Lays out rows of a bold caption and a wrapping value in two columns; the description row
	 * appears only for a non-empty description, the minimum version row only when support is
	 * reported, and the release notes link only for an existing regular file.
	 */
	private void createFirmwareInfoComposite(Composite parent) {
		Group firmwareGroup = new Group(parent, SWT.NONE);
		firmwareGroup.setLayout(new GridLayout(2, false));
		firmwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		firmwareGroup.setText("Firmware Information");
				
		Label versionLabel = new Label(firmwareGroup, SWT.NONE);
		versionLabel.setText("Version: ");
        versionLabel.setFont(boldFont);
		Label versionValue = new Label(firmwareGroup, SWT.WRAP);
		versionValue.setText(deviceFirmware.getVersion());
		if (deviceFirmware.getDescription() != null && deviceFirmware.getDescription().length() > 0) {
			Label descLabel = new Label(firmwareGroup, SWT.NONE);
			descLabel.setText("Description: ");
            descLabel.setFont(boldFont);
			Label descValue = new Label(firmwareGroup, SWT.WRAP);
			descValue.setText(deviceFirmware.getDescription());
		}		
		Label pythonVersionLabel = new Label(firmwareGroup, SWT.NONE);
		pythonVersionLabel.setText("Python Version: ");
        pythonVersionLabel.setFont(boldFont);
		Label pythonVersionValue = new Label(firmwareGroup, SWT.WRAP);
		pythonVersionValue.setText(deviceFirmware.getPythonVersion());
		Label supportsDebugLabel = new Label(firmwareGroup, SWT.NONE);
		supportsDebugLabel.setText("Debug Support: ");
        supportsDebugLabel.setFont(boldFont);
		Label supportDebugValue = new Label(firmwareGroup, SWT.WRAP);
		if (deviceFirmware.supportsDebug()) {
			supportDebugValue.setText("Yes");			
		} else {
			supportDebugValue.setText("No");
		}				
		Label supportsDiaLabel = new Label(firmwareGroup, SWT.NONE);
		supportsDiaLabel.setText("iDigi Dia Support: ");
        supportsDiaLabel.setFont(boldFont);
		Label supportDiaValue = new Label(firmwareGroup, SWT.WRAP);
		if (deviceFirmware.supportsDia()) {
			supportDiaValue.setText("Yes");
			Label minDiaLabel = new Label(firmwareGroup, SWT.NONE);
			minDiaLabel.setText("Min. iDigi Dia Version: ");
            minDiaLabel.setFont(boldFont);
			Label minDiaValue = new Label(firmwareGroup, SWT.WRAP);
			minDiaValue.setText(deviceFirmware.getMinDiaVersion());
		} else {
			supportDiaValue.setText("No");
		}		
		File releaseNotesFile = deviceFirmware.getReleaseNotesFile();
		if (releaseNotesFile != null && releaseNotesFile.exists() && releaseNotesFile.isFile()) {
			Link releaseNotes = new Link(firmwareGroup, SWT.BOTTOM);
			releaseNotes.setText("<a>Release notes</a>");
			releaseNotes.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));			
			releaseNotes.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// openReleaseNotes returning false produces an error dialog naming the
					// firmware version.
					if (!deviceFirmware.openReleaseNotes()) {
						MessageDialog.openError(
								getShell(),
								new StringBuilder("Error opening ").append(deviceFirmware.getVersion()).append(" Firmware Release Notes").toString(),
	                    		new StringBuilder("There was an error opening ").append(deviceFirmware.getVersion()).append(" Firmware Release Notes. ")
	                    			.append(deviceFirmware.getVersion()).append(" Firmware Release Notes file may not exist.").toString());
					}
				}   			
	    	 });
		}		
				
		createRefreshButtonComposite(firmwareGroup, 2);
        
        // Added an empty label (used for separation between elements)
        selectedInterpreterLabel = new Label(firmwareGroup, SWT.WRAP);
        // Two newlines reserve vertical space until setInterpreterError writes a message here.
        selectedInterpreterLabel.setText("\n\n");
        selectedInterpreterLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));       
        selectedInterpreterLabel.setFont(boldFont);
	}
	
	/**
	 * Built with zero margins as a fresh container on each refresh; the old one must be disposed
	 * first so only one is shown in mainComposite.
	 */
	private void createBaseComposite(Composite parent) {
		baseComposite = new Composite(parent, SWT.NONE);	
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0; 
		layout.marginWidth = 0;
        baseComposite.setLayout(layout);
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		baseComposite.update();
		baseComposite.layout();
		baseComposite.redraw();
	}
	
	/**
	 * One-column error group: a fixed dark red message, then the italic detail from firmwareError
	 * when present, a spacer and the refresh row.
	 */
	private void createFirmwareErrorComposite(Composite parent) {		
		Group firmGroup = new Group(parent, SWT.NONE);
		firmGroup.setText("Firmware Information");
		firmGroup.setLayout(new GridLayout(1, false));
		firmGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label errorLabel = new Label(firmGroup, SWT.WRAP);
		errorLabel.setText("There was an error retrieving remote device's firmware and " +
				"could not determine which Python Interpreter version should be used.\n\nPlease, configure it manually.\n");
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		errorLabel.setForeground(DpDevBuildPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_DARK_RED));
        errorLabel.setFont(boldFont);
        
        if(firmwareError != null && firmwareError.length() > 0) {
        	Label detailError = new Label(firmGroup, SWT.WRAP);
        	detailError.setText(new StringBuilder("\n").append(firmwareError).append("\n").toString());
        	detailError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        	detailError.setForeground(DpDevBuildPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_DARK_RED));
            detailError.setFont(italicFont);
        }
        
        // Empty label used as a spacer before the refresh row.
        new Label(firmGroup, SWT.NONE);
        
        createRefreshButtonComposite(firmGroup, 1);
	}
	
	/**
	 * The checkbox starts unchecked; checking enables the interpreter controls for a manual
	 * choice, unchecking disables them and re-runs auto selection to restore the detected
	 * interpreter.
	 */
	private void createSelectedInterpreterComposite(Composite parent, int numColumns) {
		Composite interpreterComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0; 
		interpreterComp.setLayout(layout);
		interpreterComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, numColumns, 1));
		forcePythonSelection = new Button(interpreterComp, SWT.CHECK | SWT.BOTTOM);
		forcePythonSelection.setText("Override detected Python Interpreter");
		forcePythonSelection.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		forcePythonSelection.setSelection(false);
		forcePythonSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enablePythonGroup(forcePythonSelection.getSelection());
				if (!forcePythonSelection.getSelection()) {
					autoSelectPythonInterpreter();
				}
                setPageComplete(validatePage());
			}   			
    	 });				
	}
	
	/**
	 * The refresh row spans numColumns of the parent grid, so it fills a full row in both the
	 * two-column info group and the one-column error group.
	 */
	private void createRefreshButtonComposite(Composite parent, int numColumns) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0; 
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, numColumns, 1));
		
		Label refreshLabel = new Label(comp, SWT.NONE);
		refreshLabel.setText("Click \"Refresh\" button to attempt to reload firmware information.");
		refreshLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
		
		refreshButton = new Button(comp, SWT.PUSH);
		refreshButton.setText("Refresh");
		
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
	            setPageComplete(validatePage());
			}					
		});
		GridData data = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        // The button width is the larger of 61 horizontal dialog units and its natural width; if
        // 61 units come to 92 pixels and the text needs 70, the hint is 92.
        int widthHint = convertHorizontalDLUsToPixels(61);
        Point minSize = refreshButton.computeSize(-1, -1, true);
        data.widthHint = Math.max(widthHint, minSize.x);
		refreshButton.setLayoutData(data);
	}
		
	/**
	 * Replaces the combo items with the configured interpreter names and tries to keep the
	 * previous choice; if that name is no longer listed the read-only combo stays unselected
	 * (index -1) and the first item is selected.
	 */
	private void updatePythonInterpreters() {
		IInterpreterManager interpreterManager = PydevPlugin.getPythonInterpreterManager();
		IInterpreterInfo[] interpretersInfo = interpreterManager.getInterpreterInfos();
		String oldInterpreter = interpretersChoice.getText();
		// With no interpreters the combo is hidden and the link text becomes a prompt to configure
		// one.
		if (interpretersInfo.length > 0) {
			interpretersExist = true;
			ArrayList<String> interpretersWithDefault = new ArrayList<String>();
			
			for (IInterpreterInfo info : interpretersInfo) {
				interpretersWithDefault.add(info.getName());
			}
			interpretersChoice.setItems(interpretersWithDefault.toArray(new String[0]));
			interpretersChoice.setVisible(true);
			interpreterNoteText.setText("<a>Click here to configure an interpreter not listed.</a>");
			if (oldInterpreter != null && oldInterpreter.length() > 0) {
				interpretersChoice.setText(oldInterpreter);
			}
			if (interpretersChoice.getSelectionIndex() == -1 && interpretersChoice.getItemCount() > 0) {
				interpretersChoice.select(0);
			}
		} else {
			interpretersExist = false;
			interpretersChoice.setVisible(false);
			interpreterNoteText.setText("<a>Please configure an interpreter in the related preferences before proceeding.</a>");
		}		
	}
	

	/**
	 * Reads the combo text into interpreterValue, asks the plugin for that interpreter's version,
	 * and keeps the first two dot-separated parts: "2.7.3" gives "2.7", "3" gives "3.0".
	 */
	private void updatePythonValues() {
		if (!interpretersExist) {
			return;
		}
		interpreterValue = interpretersChoice.getText();		
		String interpreterVersion = 
				DPDevPlugin.getDefault().getPythonVersion(interpreterValue);
		// A null or empty version leaves grammarVersionValue at its previous value.
		if (interpreterVersion == null || interpreterVersion.length() == 0) {
			return;
		}
		// The dot is escaped because split takes a regular expression; a version of only dots such
		// as "..." splits to an empty array, handled by case 0.
		String[] values = interpreterVersion.split("\\.");
		switch(values.length) {
		case 0: return;
		case 1: grammarVersionValue = new StringBuilder(values[0]).append(".0").toString(); break;
		default: grammarVersionValue = new StringBuilder(values[0]).append(".").append(values[1]).toString(); 
		}
	}
	
	/**
	 * Picks the first listed interpreter whose trimmed version starts with the firmware's trimmed
	 * Python version, so firmware "2.6" matches "2.6.1". On a match the combo is set and the error
	 * state cleared; otherwise an error is shown and the override is forced on and locked so the
	 * user must choose manually.
	 */
	private void autoSelectPythonInterpreter() {
		if (deviceFirmware == null) {
			return;
		}
		String pythonVersion = deviceFirmware.getPythonVersion();
		
		IInterpreterManager interpreterManager = PydevPlugin.getPythonInterpreterManager();
		IInterpreterInfo[] interpretersInfo = interpreterManager.getInterpreterInfos();
		boolean found = false;
		String interpreterName = null;
		for (int i = 0; i < interpretersInfo.length; i++) {
			String readVersion = interpretersInfo[i].getVersion();
			if (readVersion.trim().equals(pythonVersion.trim()) || 
					readVersion.trim().startsWith(pythonVersion.trim())) {
				found = true;
				interpreterName = interpretersInfo[i].getName();
				break;
			}
		}
		if (found) {
			interpretersChoice.setText(interpreterName);
			updatePythonValues();
			removeError();
		} else {
			setInterpreterError(new StringBuilder("Required Python Interpreter version ")
								.append(pythonVersion).append(" was not found. Please, " +
										"configure the Python Interpreter manually.").toString());
			forcePythonSelection.setEnabled(false);
			forcePythonSelection.setSelection(true);
			enablePythonGroup(true);
		} 
        setPageComplete(validatePage());
	}
	
	private void removeError() {
		selectedInterpreterLabel.setText("");
        forcePythonSelection.setEnabled(true);
	    forcePythonSelection.setSelection(false);
	    enablePythonGroup(false);
	}

	/**
	 * Resets firmware state, then runs the fetch in a forked, non-cancelable progress operation;
	 * syncExec plus the blocking progress service mean the method returns only after the runnable
	 * has written deviceFirmware and firmwareError.
	 */
	private void retrieveDeviceFirmware() {
		firmwareError = "";
		deviceFirmware = null;
		
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {			
			@Override
			public void run(IProgressMonitor monitor) {
				monitor.beginTask("Retrieving remote device firmware information...", IProgressMonitor.UNKNOWN);

		    	// validateConnection returns error text; firmware is requested only when that text
		    	// is null or empty, and a null firmware takes its error message from the devices
		    	// manager.
		    	firmwareError = DPDevPlugin.getRemoteConfigurationHandler().validateConnection(
		    			getRealRemoteConfiguration(config), 1, new SubProgressMonitor(monitor, 1));
		    	if (firmwareError == null || firmwareError.length() == 0) {
		    		deviceFirmware = DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(
		    				getRealRemoteConfiguration(config));
		        	if (deviceFirmware == null) {
		        		firmwareError = DPDevPlugin.getDefault().getDevicesManager().getErrorMessage();
		        	}
		    	}
		    	try {
		    		// Keeps the progress task open for two more seconds before it is marked done.
		    		Thread.sleep(2000);
				} catch (InterruptedException e) {}
				
		    	monitor.done();		    	
			}			
		};
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					PlatformUI.getWorkbench().getProgressService().run(true, false, runnable);
				} catch (InvocationTargetException e) {
					// Failures are only printed; deviceFirmware then stays null and the page shows
					// the error group.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		});
	}
	
	/**
	 * The firmware or error group is placed above the Python settings; manual interpreter controls
	 * start enabled only when there is no firmware to detect from.
	 */
	private void updateFirmwareInformation() {
		if (deviceFirmware != null) {
			createFirmwareInfoComposite(baseComposite);
		} else {
			createFirmwareErrorComposite(baseComposite);
		}
		createPythonSelectionComposite(baseComposite);
		enablePythonGroup(deviceFirmware == null);
	}
	
	/**
	 * Disposing baseComposite disposes all widgets built inside it, including those held in
	 * fields, which is why the helpers below check isDisposed.
	 */
	private void disposeBaseComposite() {
		if (baseComposite != null && !baseComposite.isDisposed()) {
			baseComposite.dispose();
		}
	}
	
	/**
	 * Each control is checked separately since it may not exist yet or may belong to a disposed
	 * baseComposite.
	 */
	private void enablePythonGroup(boolean enabled) {
		if (interpreterLabel != null && !interpreterLabel.isDisposed()) {
			interpreterLabel.setEnabled(enabled);
		}
		if (interpretersChoice != null && !interpretersChoice.isDisposed()) {
			interpretersChoice.setEnabled(enabled);
		}
		if (interpreterNoteText != null && !interpreterNoteText.isDisposed()) {
			interpreterNoteText.setEnabled(enabled);	
		}
	}
	
	/**
	 * Retrieves the remote configuration selected in the remote configuration wizard page.
	 * 
	 * @return
	 * 		The remote configuration selected.
	 */
	private IRemoteConfiguration retrieveRemoteConfiguration() {
	    // Looks up the remote configuration page by name and returns null if the wizard has none;
	    // its flag chooses between the current configuration and the one selected by name.
	    RemoteConfigPage page = (RemoteConfigPage)this.getWizard().getPage(REMOTE_CONFIG_PAGE_NAME);
	    if(page == null)
	        return null;

	    IRemoteConfiguration config = null;
	    if(page.getUseCurrentRemoteConfig())
	        config = RemoteConfigurationHandler.getCurrentConfiguration();
	    else
	        config = RemoteConfigurationHandler.getRemoteConfiguration(page.getSelectedRemoteConfigName());
	    
	    return config;
	}
	
	/**
	 * Order matters: firmware is fetched before rebuilding because the builders read
	 * deviceFirmware, and auto selection runs only after the new combo and checkbox exist.
	 */
	public void refresh() {
        setPageComplete(false);
		retrieveDeviceFirmware();
		disposeBaseComposite();
		createBaseComposite(mainComposite);
		updateFirmwareInformation();
		autoSelectPythonInterpreter();
		refreshBaseComposite();
	}
	
	/**
	 * The parent is laid out first so the new composite gets its size before its own children are
	 * laid out.
	 */
	private void refreshBaseComposite() {
		baseComposite.getParent().layout();
		baseComposite.layout(true);
		baseComposite.update();
		baseComposite.redraw();
	}
    
    /**
     * Rejects the page when no interpreter is configured, forcing the manual controls on and
     * locking the override, then rejects an empty interpreter name or grammar version; on success
     * it clears the messages and syncs the checkbox.
     */
    public boolean validatePage() {
        // Validate Python Interpreter information
        if (!interpretersExist) {
        	setErrorMessage("You must configure a Python interpreter before creating a project");
        	enablePythonGroup(true);
        	if (forcePythonSelection != null && !forcePythonSelection.isDisposed()) {
        		forcePythonSelection.setEnabled(false);
        	}
          	setInterpreterError("There is not any Python Interpreter configured");
        	return false;
        }
        if (interpreterValue == null || interpreterValue.equals("") || 
                grammarVersionValue == null || grammarVersionValue.equals("")) {
            setErrorMessage("Please select a valid Python Interpreter");
            return false;
        }

        updatePythonGroup();
        setErrorMessage(null);
        setMessage(null);
        return true;
    }

	/**
	 * Skipped while an interpreter error is shown, so a forced manual selection is not undone.
	 */
	private void updatePythonGroup() {
		if (existInterpreterError()) {
			return;
		}
		if (forcePythonSelection != null && !forcePythonSelection.isDisposed()) {
			forcePythonSelection.setEnabled(true);
			enablePythonGroup(forcePythonSelection.getSelection());
		}
	}
	
	/**
	 * The error state is recognised only by the label's foreground matching the system dark red
	 * color.
	 */
	private boolean existInterpreterError() {
		if (selectedInterpreterLabel != null && !selectedInterpreterLabel.isDisposed()) {
			return selectedInterpreterLabel.getForeground().equals(
					DpDevBuildPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		} else {
			return false;
		}
	}
	
	/**
	 * Writes the message in dark red and lays out the parent so wrapped text gets room.
	 */
	private void setInterpreterError(String error) {
		if (selectedInterpreterLabel != null && !selectedInterpreterLabel.isDisposed()) {
			selectedInterpreterLabel.setText(error);
			selectedInterpreterLabel.setVisible(true);
			selectedInterpreterLabel.setForeground(DpDevBuildPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_DARK_RED));
			selectedInterpreterLabel.update();
			selectedInterpreterLabel.getParent().layout();
		}
	}
	
    /**
     * Null until an interpreter with a readable version has been selected.
     */
    public String getGrammarVersion() {
        return grammarVersionValue;
    }
    
    /**
     * Null until updatePythonValues has run with at least one configured interpreter.
     */
    public String getInterpreter() {
        return interpreterValue;
    }
    
    /**
     * A null help context attaches nothing.
     */
    public void addHelpContext(String helpContext, Composite parent) {
        if(helpContext != null) {
            DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, helpContext);
        }
    }
    
    /**
     * Removes the listener added in createControl and releases the two fonts created there before
     * the superclass disposes the page.
     */
    public void dispose() {
        ((WizardDialog)getContainer()).removePageChangingListener(this);
        
        boldFont.dispose();
        italicFont.dispose();
        
        super.dispose();
    }
	
    public void handlePageChanging(PageChangingEvent event) {
    }

    /**
     * On each show it takes the configuration chosen on the remote configuration page and compares
     * it with config; firmware is refetched only when the name or contents differ, so returning
     * with the same choice keeps the shown data.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        
        if(visible) {
            if(mainComposite != null)
                mainComposite.setFocus();
            
            // Check if the configuration selected in the remote configuration page is the same as that 
            // already used by this page.
            // If they don't match, this page is updated to reflect the configuration selected.
            IRemoteConfiguration remoteConfig = retrieveRemoteConfiguration();
            // If copying throws, remoteConfig keeps the uncopied original, whose name lacks the
            // suffix, so the name comparison below fails and a refresh follows.
            try {
            	remoteConfig = remoteConfig.copy(
            			new StringBuilder(remoteConfig.getName()).append(CONFIG_NAME_SUFFIX).toString());			
            } catch (CoreException e) {}
            if(config == null || !config.getName().equals(remoteConfig.getName())
                    || !config.contentsEqual(remoteConfig)) {
                config = remoteConfig;
                refresh();
            }
            
            setPageComplete(validatePage());
        }
    }
    
    /**
     * Returns the argument when its name has no suffix; otherwise strips it and looks the name up,
     * for example "dev1_stored_CONF_firmware_WIZARD_page" yields index 4 and the configuration
     * named "dev1".
     */
    private IRemoteConfiguration getRealRemoteConfiguration(IRemoteConfiguration config) {
    	int index = config.getName().indexOf(CONFIG_NAME_SUFFIX);
    	if (index == -1) {
    		return config;
    	} 
    	String name = config.getName().substring(0, index);
    	return RemoteConfigurationHandler.getRemoteConfiguration(name);
    }
		
}
