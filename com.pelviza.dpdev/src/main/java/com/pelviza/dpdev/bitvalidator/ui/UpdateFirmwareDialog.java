/*
 * Shows a modal dialog that compares a device's installed firmware with the latest available one
 * and, on Start, upgrades the device while showing progress. The constructor resolves the remote
 * configuration and its handler, addContent builds the optional configuration selector, the two
 * firmware groups and a hidden progress area, and createButtonsForButtonBar adds Start and Skip,
 * with validatePage deciding whether Start is enabled. Picking another configuration reloads both
 * firmwares and revalidates. Start runs a FirmwareUpgrader in a forked operation through run,
 * where aboutToStart and stopped bracket it with cursors and the progress area, and stopped closes
 * the dialog. The result is read afterwards through getSuccess.
 */
package com.pelviza.dpdev.bitvalidator.ui;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.dpdev.bitvalidator.core.FirmwareUpgrader;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.core.VersionsComparator;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.ConfigurationSelectionControl;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.ui.Dialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Update firmware dialog.
 *
 */
public class UpdateFirmwareDialog extends Dialog {
	
	public static final int WIDTH = 550;
	public static final int HEIGHT = 450;
	public static final int MINIMUM_WIDTH = 550;
	public static final int MINIMUM_HEIGHT = 450;
	
	public static final int REDUCED_WIDTH = 420;
	public static final int REDUCED_HEIGHT = 320;
	public static final int REDUCED_MINIMUM_WIDTH = 420;
	public static final int REDUCED_MINIMUM_HEIGHT = 320;
	
	/**
	 * Internal no button ID.
	 */
	protected static final int ID_NO_BUTTON = 1025;
	/**
	 * Internal yes button ID.
	 */
	protected static final int ID_YES_BUTTON = 1026;
	
	/**
	 * The cancel button label.
	 */
	protected static final String CANCEL_LABEL = "Skip";
	/**
	 * The start button label.
	 */
	protected static final String START_LABEL = "Start";
	
	// The working flag.
	private boolean working = false;
	
	/**
	 * Starts true, so getSuccess reports true when the dialog is closed without running an update.
	 * It is set false by a failed upgrade or by an exception from run.
	 */
	private boolean success = true;
	/**
	 * When true, the configuration selector is not built and the reduced settings section is used.
	 */
	private boolean lockConfig;
	
	/**
	 * Lets the anonymous runnables in makeDialogVisible and stopped reach this dialog.
	 */
	private UpdateFirmwareDialog dialog = this;
	
	// The device current firmware.
	private Firmware currentFirmware;
	// The latest available firmware.
	private Firmware newFirmware;
	
	// The font for bold labels.
	private Font boldFont;
	
	// Buttons.
	private Button noButton;
	private Button yesButton;
	
	// Configuration.
	private IRemoteConfiguration config;
	
	/**
	 * Rebuilt whenever config changes, because refreshFirmwareValues asks it for the device type
	 * of the latest firmware.
	 */
	private RemoteConfigurationHandler handler;
	private ConfigurationSelectionControl selectionControl;
	
	// Cursors.
	private Cursor waitCursor;
	private Cursor arrowCursor;
	
	// Controls
	private Label  currentVersionValue;
	private Label  currentDescValue;
		
	private Label  newVersionValue;
	private Label  newDescValue;
	
	// Progress monitor part.
	private ProgressMonitorPart fProgressMonitorPart;

	
	public UpdateFirmwareDialog(Shell parentShell, String dialogTitle, String dialogMessage, 
			String dialogImageName, int dialogImageType) {
		// Passes a null configuration, which the main constructor replaces with the plugin's
		// current configuration, and null firmwares, which validatePage treats as blocking.
		this(parentShell, dialogTitle, dialogMessage, dialogImageName, dialogImageType, null, null, (IRemoteConfiguration) null, false);
	}
	
	/**
	 * The dialog for the device's remote configuration.
	 */
	public UpdateFirmwareDialog(Shell parentShell, String dialogTitle, String dialogMessage, 
			String dialogImageName, int dialogImageType, Firmware currentFirmware, Firmware newFirmware, IDevice device, boolean lockedConfig) {
		// Looks up the remote configuration by the device's symbolic name before delegating.
		this(parentShell, dialogTitle, dialogMessage, dialogImageName, dialogImageType, currentFirmware, newFirmware,
				com.pelviza.dpdev.RemoteConfigurationHandler.getRemoteConfiguration(device.getSymbolicName()), lockedConfig);
	}

	public UpdateFirmwareDialog(Shell parentShell, String dialogTitle, String dialogMessage, 
			String dialogImageName, int dialogImageType, Firmware currentFirmware, Firmware newFirmware, IRemoteConfiguration rConfig, boolean lockedConfig) {
		
		super(parentShell, dialogTitle, dialogMessage, dialogImageName, dialogImageType);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		
		this.config = rConfig;
		this.lockConfig = lockedConfig;
		
		// A null configuration falls back to the plugin's current one, so config is non-null
		// afterwards unless that lookup returns null.
		if (this.config == null)
			this.config = DPDevPlugin.getCurrentConfiguration();
		
		handler = new RemoteConfigurationHandler(this.config);
		
		this.currentFirmware = currentFirmware;
		this.newFirmware = newFirmware;
		
		// Create the font used in some of the labels.
		FontData[] datas = parentShell.getFont().getFontData();
		// Takes the first font data entry of the parent shell's font and makes it bold. The
		// resulting font is released by the dispose listener added in addContent.
		FontData data = datas[0];
		data.setStyle(SWT.BOLD);
		boldFont = new Font(DPDevPlugin.getStandardDisplay(), data);

	}
	
	/**
	 * Add the page content.
	 * <p>This method creates all controls in the dialog.</p>
	 *
	 */
	protected void addContent(Composite parent) {
		
		// Set banner image.
		setTitleImage(getBannerImage());
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.makeColumnsEqualWidth = true;
		composite.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		// Frees boldFont together with the content composite, since the font is created in the
		// constructor and used by labels throughout the dialog.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		
		// In locked mode only the two firmware groups appear, and config stays as it was given.
		if (!lockConfig)
			createConfigurationGroup(composite);
		
		// Create current and new firmware info.
		createCurrentFirmwareGroup(composite);
		createNewFirmwareGroup(composite);
		// Must run after both groups are created, because it writes into their value labels.
		updateFirmwareLabels();
		
		// Message label.
		String msg = "\n  Click Start button to begin firmware update process.";
		Label msgLabel = new Label(composite, SWT.WRAP);
		msgLabel.setText(msg);
		GridData textData = new GridData(SWT.FILL, 
				SWT.FILL, 
				true, false, 
				2, 1);
		msgLabel.setLayoutData(textData);
		msgLabel.setFont(boldFont);
		
		// Create progress monitor part.
		Composite progressArea = new Composite(composite, SWT.NONE);
		GridLayout progressAreaLayout = new GridLayout();
		progressAreaLayout.marginHeight = 0;
		progressAreaLayout.marginWidth = 0;
		progressArea.setLayout(progressAreaLayout);
		progressArea.setLayoutData(new GridData (SWT.FILL, 
				SWT.CENTER, 
				true, false, 
				2, 1));
		GridLayout progressMonitorLayout = new GridLayout();
		// The monitor part lives inside progressArea, which aboutToStart and stopped show and hide
		// through getParent.
		fProgressMonitorPart = new ProgressMonitorPart(progressArea, progressMonitorLayout);
		fProgressMonitorPart.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		fProgressMonitorPart.setFont(parent.getFont());
		progressArea.setVisible(false);
		
		composite.layout();
	}
	
	private void createConfigurationGroup(Composite parent) {
		// The control's validatePage is routed to deviceSelectionChanged, so a new selection
		// reloads the firmware information.
		selectionControl = new ConfigurationSelectionControl(parent, true) {
			@Override
			public boolean validatePage() {
				return deviceSelectionChanged();
			}
		};
		selectionControl.setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, true, false, 1, 2));
		// The control gets a false flag and the configuration name when config is the plugin's
		// current configuration, and a true flag with no name otherwise.
		if (config.getName().equals(DPDevPlugin.getCurrentConfigurationName()))
			selectionControl.setValues(false, config.getName());
		else
			selectionControl.setValues(true, null);
		
		if (lockConfig)
			selectionControl.disable();
	}
	
	private void createCurrentFirmwareGroup(Composite parent) {
		Group currentFirmwareGroup = new Group(parent, SWT.NONE);
		currentFirmwareGroup.setText("Current Firmware");
		currentFirmwareGroup.setLayout(new GridLayout(2, false));
		currentFirmwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label cVersionLabel = new Label(currentFirmwareGroup, SWT.NONE);
		cVersionLabel.setText("Version: ");
		cVersionLabel.setFont(boldFont);
		currentVersionValue = new Label(currentFirmwareGroup, SWT.WRAP);
		
		Label cDescLabel = new Label(currentFirmwareGroup, SWT.NONE);
		cDescLabel.setText("Description: ");
		cDescLabel.setFont(boldFont);
		currentDescValue = new Label(currentFirmwareGroup, SWT.WRAP);
		
		
		Link releaseNotesBrowse = new Link(currentFirmwareGroup, SWT.BOTTOM);
		releaseNotesBrowse.setText("<a>Release notes</a>");
		// Spans both grid columns and is anchored to the bottom of the group.
		releaseNotesBrowse.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1));
		releaseNotesBrowse.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				// A missing firmware and a failed openReleaseNotes call both produce the same
				// error box.
				if(currentFirmware == null || !currentFirmware.openReleaseNotes()){
					MessageDialog.openError(getShell(), "Error opening Release Notes", "There was an error opening firmware Release Notes. Release Notes file may not exist.");
				}

			}
		});
	}
	
	private void createNewFirmwareGroup(Composite parent) {
		Group newFirmwareGroup = new Group(parent, SWT.NONE);
		newFirmwareGroup.setText("Latest Firmware");
		newFirmwareGroup.setLayout(new GridLayout(2, false));
		newFirmwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label cVersionLabel = new Label(newFirmwareGroup, SWT.NONE);
		cVersionLabel.setText("Version: ");
		cVersionLabel.setFont(boldFont);
		newVersionValue = new Label(newFirmwareGroup, SWT.WRAP);
		
		Label cDescLabel = new Label(newFirmwareGroup, SWT.NONE);
		cDescLabel.setText("Description: ");
		cDescLabel.setFont(boldFont);
		newDescValue = new Label(newFirmwareGroup, SWT.WRAP);
		
		Link releaseNotesBrowse = new Link(newFirmwareGroup, SWT.BOTTOM);
		releaseNotesBrowse.setText("<a>Release notes</a>");
		releaseNotesBrowse.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1));
		releaseNotesBrowse.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				if(newFirmware == null || !newFirmware.openReleaseNotes()){
					MessageDialog.openError(getShell(), "Error opening Release Notes", "There was an error opening firmware Release Notes. Release Notes file may not exist.");
				}

			}
		});
	}
	
	/**
	 * Returns false only when there is no selection control. A null selection, or one naming the
	 * current config, keeps everything as it is and still returns true.
	 */
	private boolean deviceSelectionChanged() {
		if (selectionControl == null)
			return false;
		String selection = selectionControl.getSelectedRemoteConfigName();
		if (selection != null && !config.getName().equals(selection)) {
			// Swaps in the selected configuration and a matching handler before reloading, because
			// refreshFirmwareValues reads both.
			config = DPDevPlugin.getRemoteConfiguration(selection);
			handler = new RemoteConfigurationHandler(config);
			refreshFirmwareValues();
		}
		return true;
	}
	
	private void refreshFirmwareValues() {
		// The current firmware comes from the configuration, and the latest one comes from the
		// device type reported by the handler. Either may be null, which updateFirmwareLabels and
		// validatePage both handle.
		currentFirmware = DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(config);
		newFirmware = DPDevPlugin.getDefault().getDevicesManager().getLatestFirmware(handler.getDeviceType());
		updateFirmwareLabels();
		validatePage();
	}
	
	/**
	 * Shows "---" for the version and description of a firmware that is null.
	 */
	private void updateFirmwareLabels() {
		if (currentFirmware !=  null) {
			currentVersionValue.setText(currentFirmware.getVersion());
			currentDescValue.setText(currentFirmware.getDescription());
		} else {
			currentVersionValue.setText("---");
			currentDescValue.setText("---");
		}
		if (newFirmware != null) {
			newVersionValue.setText(newFirmware.getVersion());
			newDescValue.setText(newFirmware.getDescription());
		} else {
			newVersionValue.setText("---");
			newDescValue.setText("---");
		}
	}
	
	protected void initializeContent() {
		// Each time the shell is deactivated it reactivates itself and becomes visible again, so
		// the dialog stays in front.
		getShell().addShellListener(new ShellListener() {
			@Override
			public void shellIconified(ShellEvent e) {	}
			@Override
			public void shellDeiconified(ShellEvent e) { }
			@Override
			public void shellDeactivated(ShellEvent e) {
				getShell().setActive();
				getShell().setVisible(true);
				makeDialogVisible();
			}
			@Override
			public void shellClosed(ShellEvent e) { }
			@Override
			public void shellActivated(ShellEvent e) { }
		});
	}
	
	protected void createButtonsForButtonBar(Composite parent) {

		// Start is created disabled and only enabled by validatePage once all checks pass.
		yesButton = createButton(parent, ID_YES_BUTTON, START_LABEL,
				true);
		enableButton(ID_YES_BUTTON, false);
		noButton = createButton(parent, ID_NO_BUTTON,
				CANCEL_LABEL, false);
		// Called after both buttons exist, because validatePage changes yesButton.
		validatePage();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == ID_YES_BUTTON) {
			// ModalContext.run keeps this call from returning until the forked operation ends. So
			// working stays true for the whole upgrade, and Skip or closing the shell is ignored
			// during that time.
			this.working = true;
			handleUpdate();
			this.working = false;
		} else if (buttonId == ID_NO_BUTTON) {
			handleExit();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Cancels only when no update is running. Otherwise the request is dropped.
	 */
	protected void handleExit() {
		if (!working) {
			super.cancelPressed();
		}
	}
	
	/**
	 * Sends closing the window through the same guard as the Skip button.
	 */
	protected void handleShellCloseEvent() {
		handleExit();
	}

	protected void handleUpdate() {
		
		disableWidgets();
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
        	public void run(IProgressMonitor monitor) {
        		
        		// A total of -1 (IProgressMonitor.UNKNOWN) makes the progress bar indeterminate.
        		monitor.beginTask("Updating device's firmware. Please wait, this process may take several minutes", -1);
        
        		FirmwareUpgrader upgrader = new FirmwareUpgrader(newFirmware, config);

        		// Runs on the forked worker thread. The result is stored in the field so that the
        		// UI-thread runnable below and getSuccess can read it.
        		success = upgrader.startProcess(monitor);
        		
        		// Report the update result in the UI thread.
				DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
        			@Override
        			public void run() {
        				
        				if (!success) {
        					showError("Update Firmware Error", upgrader.getErrorMessage());
        				} else {
        					showInformation("Firmware update succeed!", "Device's firmware has been updated successfully");
        				}
        				
        				monitor.done();
        				// Clears working from the UI thread before the operation finishes, and
        				// enableWidgets then runs validatePage again.
        				working = false;
        				enableWidgets();
       				}
            	});

        	}
    	};
    	
    	try {
			// Exceptions from the operation are printed and count as a failed update. stopped()
			// still runs and closes the dialog.
			run(true, true, op);
		} catch (InvocationTargetException e) {
			success = false;
			e.printStackTrace();
		} catch (InterruptedException e) {
			// An interrupted run leaves success at whatever the operation last set.
			e.printStackTrace();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		
	}
	
	protected Image getBannerImage() {
		// Creates the image once and caches it in fBannerImage. If the descriptor is missing, the
		// field stays null and the lookup is retried on the next call.
		if (fBannerImage == null) {
			ImageDescriptor imgDescriptor = DPDevUIImages
					.getImageDescriptor("IMG_UPDATE_FIRMWARE_WIZBAN");
			if (imgDescriptor != null)
				fBannerImage = imgDescriptor.createImage();
		}
		
		return fBannerImage;
	}

	/**
	 * Makes current dialog visible to the user.
	 */
	private void makeDialogVisible() {
		// Runs through syncExec on the default display, so it also works when called from a non-UI
		// thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				dialog.getShell().setActive();
				dialog.getShell().setVisible(true);
			}	
		});			
	}
	
	/**
	 * Locked and unlocked dialogs keep their stored dialog settings in separate sections.
	 */
	protected String getDialogSettingsSectionName() {
		if (lockConfig)
			return "com.pelviza.dpdev.REDUCED_UPDATE_FIRMWARE_DIALOG_SECTION";
		return "com.pelviza.dpdev.UPDATE_FIRMWARE_DIALOG_SECTION";
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	private void disableWidgets() {
		yesButton.setEnabled(false);
		noButton.setEnabled(false);
	}
	
	/**
	 * Re-enables both buttons and then lets validatePage disable Start again if needed, for
	 * example when the configuration is still missing.
	 */
	private void enableWidgets() {
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				yesButton.setEnabled(true);
				noButton.setEnabled(true);
				validatePage();
			}
		});
	}
	
	/**
	 * Validates the dialog state and enables the start button only when an update can be performed.
	 */
	public void validatePage() {
		
		// The checks run in order, and the first one that fails sets its message, disables Start
		// and returns. Only when none fails is the error message cleared and Start enabled.
		if (config == null) {
			setErrorMessage("Remote configuration not specified. Please, select one.");
			yesButton.setEnabled(false);
			return;
		}
		
		if (currentFirmware == null) {
			setErrorMessage("Could not retrieve current device firmware version.");
			yesButton.setEnabled(false);
			return;
		}
		
		if (newFirmware == null) {
			setErrorMessage("Could not retrieve latest available firmware information.");
			yesButton.setEnabled(false);
			return;
		}
		
		// If both firmware installed and current firmwares are the same, should not continue.
		if (VersionsComparator.compareVersions(currentFirmware.getVersion(), newFirmware.getVersion()) == 3) {
			setErrorMessage("Device already has the latest firmware installed.");
			yesButton.setEnabled(false);
			return;
		}
		
		setErrorMessage(null);
		yesButton.setEnabled(true);

	}
	
	/**
	 * Runs the given operation in the dialog's progress monitor part if the dialog is
	 * visible, otherwise in the workbench progress service.
	 */
	public void run(boolean fork, boolean cancelable,
			IRunnableWithProgress runnable)
	throws InvocationTargetException, InterruptedException {
		// When the dialog is visible, progress is shown in the dialog's own monitor part.
		// Otherwise the workbench progress service runs the operation, and only that path uses
		// cancelable.
		if (isVisible()) {
			Control focusControl = getShell().getDisplay().getFocusControl();
			if (focusControl != null && focusControl.getShell() != getShell()) {
				focusControl = null;
			}
			
			// Shows the busy cursor and the progress area before the modal run starts.
			Object state= aboutToStart();
			try {
				ModalContext.run(runnable, fork, fProgressMonitorPart, getShell()
						.getDisplay());
			} finally {
				// Inside finally, so cursors are restored, buttons re-enabled and the dialog
				// closed even when the operation throws.
				stopped(state);
			}
		} else {
			PlatformUI.getWorkbench().getProgressService()
			.run(fork, cancelable, runnable);
		}
	}
	
	/**
	 * Does nothing when there is no shell, and always returns null as the state passed to stopped.
	 */
	private Object aboutToStart() {
		Object state = null;
		if (getShell() != null) {

			// Set the busy cursor to all shells.
			Display d = getShell().getDisplay();
			// Sets the wait cursor on every shell of the display, not only this dialog.
			waitCursor = new Cursor(d, SWT.CURSOR_WAIT);
			setDisplayCursor(waitCursor);

			// Create the arrow cursor and show the progress area.
			arrowCursor = new Cursor(d, SWT.CURSOR_ARROW);
			fProgressMonitorPart.getParent().setVisible(true);

		}
		return state;
	}
	
	/**
	 * Does the opposite of aboutToStart and then closes the dialog, so the dialog ends after any
	 * run, whether it succeeded or failed.
	 */
	private void stopped(Object savedState) {
		if (getShell() != null) {
			fProgressMonitorPart.getParent().setVisible(false);
			// Clears the cursor on every shell before disposing it, so that no shell keeps a
			// disposed cursor.
			setDisplayCursor(null);
			waitCursor.dispose();
			waitCursor = null;
			arrowCursor.dispose();
			arrowCursor = null;
			enableWidgets();
			dialog.close();
		}
	}
	
	/**
	 * Returns if the dialog is visible or not.
	 * 
	 * @return <code>true</code> if the dialog is visible, <code>false</code> otherwise.
	 */
	private boolean isVisible() {
		// False when the shell is not yet created or already disposed, which sends run to the
		// workbench progress service.
		if (getShell() != null && getShell().isVisible())
			return true;
		return false;
	}
	
	/**
	 * Sets the given cursors to all shells.
	 * 
	 * @param c The cursor to set.
	 */
	private void setDisplayCursor(Cursor c) {
		// A null cursor sets every shell back to its default cursor.
		Shell[] shells = getShell().getDisplay().getShells();
		for (int i = 0; i < shells.length; i++)
			shells[i].setCursor(c);
	}
	
}
