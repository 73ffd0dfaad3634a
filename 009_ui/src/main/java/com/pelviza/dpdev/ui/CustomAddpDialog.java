package com.pelviza.dpdev.ui;

import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.addp.AddpDialog;
import com.pelviza.workbench.addp.ICreateConfig;
import com.pelviza.workbench.addp.UIImages;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * ADDP Dialog Window
 */
public class CustomAddpDialog extends AddpDialog {
	private final String CREATE_CONFIG_TOOLTIP =
		"Create a new Device Manager configuration";

	// Variables.
	private Action createConfigAction;

	private boolean createConfig;
	
	/**
	 * Creates a custom ADDP dialog that creates configurations.
	 * 
	 * @param parent The parent {@code Shell}.
	 * @param title The shell's title.
	 * @param dialogMessage The dialog's message.
	 * @param dialogDescription The dialog's description.
	 * @param iconType The dialog's icon.
	 */
	public CustomAddpDialog(Shell parent, String title, String dialogMessage,
			String dialogDescription, int iconType) {
		// Defaults to configuration-creating mode.
		this(parent, title, dialogMessage, dialogDescription, iconType, true);
	}
	
	/**
	 * Creates a new custom ADDP dialog.
	 * 
	 * @param parent The parent {@code Shell}.
	 * @param title The shell's title.
	 * @param dialogMessage The dialog's message.
	 * @param dialogDescription The dialog's description.
	 * @param dialogIconId The dialog's icon.
	 * @param createConfig {@code True} for an ADDP dialog that create 
	 *     configurations, {@code false} otherwise.
	 */
	public CustomAddpDialog(Shell parent, String title, String dialogMessage,
			String dialogDescription, int dialogIconId, boolean createConfig) {
		super(parent, title, dialogMessage, dialogDescription, dialogIconId);
		this.createConfig = createConfig;
	}
		
	/*
	 * (non-Javadoc)
	 *  @see com.pelviza.workbench.addp.AddpDialog#addContent(
	 *    org.eclipse.swt.widgets.Composite)
	 */
	protected void addContent(Composite parent) {
		// Call super method
		super.addContent(parent);
				
		// Create the 'create config' option for the context and tool options.
		if (createConfig) {
			createConfigAction = new Action(CREATE_CONFIG_TOOLTIP) { 
				public void run(){ 
					selectiDigiDevice(getSelectedDevice()); 
				} 
			};
			createConfigAction.setImageDescriptor(UIImages
					.getImageDescriptor("icons/full/etool16/new_dev_conf.gif"));
			createConfigAction.setToolTipText(CREATE_CONFIG_TOOLTIP);
			addButtonToToolbar(createConfigAction, "additions");
		} else {
			// In select mode this action is not added to the toolbar.
			createConfigAction = new Action("Select this iDigi device") {
				public void run() {
					selectiDigiDevice(getSelectedDevice());
				}
			};
			createConfigAction.setToolTipText("Select this iDigi device");
		}
		
		// The action stays disabled until updateState sees a compatible device.
		createConfigAction.setEnabled(false);
		// A double-click runs the same compatibility and warning checks as the OK button.
		addDoubleClickListener(new SelectiDigiDevice());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.addp.AddpDialog#updateState(
	 *        com.pelviza.device.core.model.IDevice)
	 */
	protected void updateState(IDevice device) {
		boolean enabled = false;
		try {
			// If the device type lookup throws, enabled stays false, so the OK button and action
			// stay disabled.
			enabled = device != null && device instanceof IDevice &&
				DPDevPlugin.getDefault().getCompatibleDevices().contains(device.getDeviceType(false, 3));
		} catch (DeviceException e) {
		}
		if (createConfig) {
			// In configuration mode, an ADDP device must also report the DIGI magic cookie. Any
			// other device passes on type compatibility alone.
			enabled = enabled && (!(device instanceof AddpDevice) 
				|| device instanceof AddpDevice 
					&& ((AddpDevice)device).getMCookie().equals(MagicCookie.DIGI));
			if (device != null) {
				createConfigAction.setToolTipText(CREATE_CONFIG_TOOLTIP + " " 
					+ device.getDeviceInfo());
			}
		}
		// The OK button and the action are always enabled or disabled together.
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
		createConfigAction.setEnabled(enabled);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.addp.AddpDialog#createButtonsForButtonBar(
	 *         org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(final Composite parent) {
		String okBtnText = "Create Configuration";
		if (!createConfig) okBtnText = "Select";
		// The OK button is added before the superclass buttons and starts disabled. updateState
		// enables it only for a compatible selection.
		createButton(parent, IDialogConstants.OK_ID, okBtnText, true).setEnabled(false);
		super.createButtonsForButtonBar(parent);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// OK skips the superclass handling, so the dialog closes only if selectiDigiDevice accepts
		// the device.
		if (buttonId == IDialogConstants.OK_ID) {
			selectiDigiDevice(getSelectedDevice());
		}
		else
			super.buttonPressed(buttonId);
	}
	
	/**
	 * Select iDigi Device command
	 */
	public class SelectiDigiDevice implements ICreateConfig {
		public void createNewConfiguration(IDevice device) {
			selectiDigiDevice(device);
		}
	}
	
	/**
	 * Selects iDigi Device
	 * 
	 * @param selectedDevice The device whose type is checked for compatibility.
	 */
	private void selectiDigiDevice(IDevice selectedDevice) {
		// In configuration mode, an ADDP device must also report the DIGI magic cookie.
		if (createConfig && selectedDevice instanceof AddpDevice
				&& !((AddpDevice)selectedDevice).getMCookie().equals(MagicCookie.DIGI)) {
			return;
		}
		String selectedDeviceType = null;
		try {
			// When the lookup throws, the type stays null, and the device is normally reported as
			// unsupported below.
			selectedDeviceType = selectedDevice.getDeviceType(false, 3);
		} catch (DeviceException e) {}
		ArrayList<String> devices = DPDevPlugin.getDefault().getCompatibleDevices();
		if (devices != null && devices.contains(selectedDeviceType)) {
			String warningMsg = 
				DPDevPlugin.getDefault().getDevicesManager().getWarningMessage(selectedDeviceType, 
				selectedDevice);
			if (warningMsg != null && warningMsg.length() > 0) {
				// The warning text marks line breaks with <br>, and the message dialog shows plain
				// text.
				warningMsg = warningMsg.replace("<br>", "\n");
				MessageDialog warningDialog = new MessageDialog(getShell(), "Remote Configuration warning",
					null, warningMsg, MessageDialog.WARNING, 
					new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0); 
				// Only Yes (index 0) continues. Any other result leaves the dialog open with
				// nothing selected.
				if (warningDialog.open() != 0) {
					return;
				}
			}
			// The selection is stored before the dialog closes with OK.
			device = getSelectedDevice();
			setReturnCode(OK);
			close();
		} else {
			MessageDialog.openError(getShell(), "Device Discovery Error",
					"Selected device type '" + selectedDeviceType + "' is not supported.");
		}
	}
	
}
