/*
 * Extends the device discovery dialog so that a listed device can be turned into a saved remote
 * configuration of the DPDev type. A toolbar action, the OK button relabelled "Create
 * Configuration", and a double-click through the inner CreateConfig all pass the chosen device to
 * createNewConfig. updateState decides whether the button and the action are enabled, from the
 * selected device. createNewConfig checks the device again, builds a working copy through the
 * type's tab group, fills it from the device, saves it and then closes the dialog with an OK
 * return code.
 */
package com.pelviza.dpdev.ui;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.addp.AddpDialog;
import com.pelviza.workbench.addp.AddpPlugin;
import com.pelviza.workbench.addp.ICreateConfig;
import com.pelviza.workbench.addp.UIImages;
import com.pelviza.workbench.addp.UsbUartDevice;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * ADDP dialog that can create Device Manager configurations from the
 * discovered devices.
 */
public class CustomAddpDialog extends AddpDialog {

	private final String CREATE_CONFIG_TOOLTIP = "Create a new Device Manager configuration";

	/**
	 * Created in addContent and toggled by updateState, so updateState relies on addContent having
	 * run first.
	 */
	private Action createConfigAction;
	
	public CustomAddpDialog(Shell parentShell, String title, String message, String description, int dialogImageType) {
		super(parentShell, title, message, description, dialogImageType);
	}
	
	@Override
	protected void addContent(Composite parent) {
		super.addContent(parent);

		// Create the 'Create configuration' action button and tooltip.
		createConfigAction = new Action(CREATE_CONFIG_TOOLTIP) {
			@Override
			public void run() {
				// Create a device configuration for the selected target.
				createNewConfig(getSelectedDevice());
			}
		};
		createConfigAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/new_dev_conf.gif"));
		createConfigAction.setToolTipText(CREATE_CONFIG_TOOLTIP);
		createConfigAction.setEnabled(false);
		// Starts disabled; only updateState turns it on once a suitable device is selected.
		addButtonToToolbar(createConfigAction, "additions");
		
		// Add a double click listener to the tree viewer.
		addDoubleClickListener(new CreateConfig());
	}
	
	protected void updateState(Device device) {
		// The middle clause reduces to: a USB/UART device, or any other device whose magic cookie
		// equals DIGI. The hardware must also be in DPDevPlugin's compatible list. For example, a
		// network device with another cookie gives false and disables both the button and the
		// action.
		boolean enable = device != null && 
				((device instanceof UsbUartDevice) 
						|| ((!((device instanceof UsbUartDevice)) && device.getMCookie().equals(MagicCookie.DIGI))))
				&& DPDevPlugin.getDefault().getCompatibleDevices().contains(device.getHardware());
		// 'Create configuration' button in dialog button bar.
		getButton(IDialogConstants.OK_ID).setEnabled(enable);

		// The toolbar button to create a configuration.
		createConfigAction.setEnabled(enable);
		String tooltip = CREATE_CONFIG_TOOLTIP;
		// The tooltip gets the IP address for network devices and the COM port for USB/UART
		// devices; with no device it keeps the base text.
		if (device != null && !(device instanceof UsbUartDevice)) tooltip += " " +  device.getIpAddress(); 
		else if (device != null && device instanceof UsbUartDevice) tooltip += " " +  ((UsbUartDevice)device).getComPort(); 
		createConfigAction.setToolTipText(tooltip);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    // Created before the superclass buttons so it comes first in the bar and is the default
	    // button; it stays disabled until updateState enables it.
	    Button okButton = createButton(parent, IDialogConstants.OK_ID, "Create Configuration", true);
	    okButton.setEnabled(false);
	    super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected void buttonPressed(int buttonID) 
	{
		// OK is not passed to the superclass; createNewConfig closes the dialog itself.
		if (buttonID == IDialogConstants.OK_ID) {
			// Create a device configuration for the selected target.
			createNewConfig(getSelectedDevice());
		} else {
			super.buttonPressed(buttonID);
		}
	}
	
	/**
	 * Creates a Remote Configuration from the specified device.
	 * 
	 * @param device
	 *            The device to create a Remote Configuration from.
	 */
	protected void createNewConfig(Device device) {
		// Check if valid device
		ArrayList<String> devices = AddpPlugin.getDefault().getCompatibleDevices();
		// This check uses AddpPlugin's compatible list, not the DPDevPlugin list that updateState
		// consults.
		if (devices == null || !devices.contains(device.getHardware())) {
			MessageDialog.openError(getShell(), "Device not supported",
			"Cannot create a new configuration from the selected device. Device not supported.");
		} else {
			 // Fallback base name, used when the device has neither a name nor hardware text.
			 String name = "New_configuration";
	        MagicCookie mcookie = device.getMCookie();
	        if (!(device instanceof UsbUartDevice) && (!mcookie.equals(MagicCookie.DIGI))) {
	            MessageDialog.openError(getShell(), "Device not supported",
	                    "Cannot create a new configuration from the selected device. Device not supported.");
	        } else {
	            IRemoteConfigurationType type = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager()
	            .getRemoteConfigurationType("com.pelviza.dpdev.remoteConfigurationType.DPDev");
	            if (type != null) {
	                IRemoteConfigurationWorkingCopy wc = null;
	                IRemoteConfigurationTabGroup tabGroup = null;
	                try {
	                    String devName = null;
	                    if (device.getName() != null && device.getName().length() > 0) {
	                        devName = device.getName();
	                        // Spaces become underscores. For a USB/UART device, "/dev/" is
	                        // replaced by the hardware string, and any remaining slashes become
	                        // underscores. For example, "/dev/ttyUSB0" with hardware "HW" gives
	                        // "HWttyUSB0", and a network device named "a/b c" gives "a_b_c".
	                        name = devName.trim().replace(' ', '_');
	                        if (device instanceof UsbUartDevice) name = name.replace("/dev/", ((UsbUartDevice)device).getHardware());
	                        name = name.replace('/', '_');
	                    } else if (device.getHardware() != null && device.getHardware().length() > 0) {
	                        name = device.getHardware().trim().replace(' ', '_');
	                    }
	                    // Create a working copy configuration for the name defined
	                    wc = type.newInstance(null, RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager()
	                    .generateUniqueRemoteConfigurationNameFrom(name)); 
	                    // The manager has already turned the base name into a unique one, so a
	                    // repeated device name does not clash with an existing configuration.
	                    tabGroup = wc.getType().getTabGroup();
	                    // The reference can be null when no configuration dialog is open; it is
	                    // handed to the tabs as is.
	                    IRemoteConfigurationDialog dialog = RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
	                    // Create the tabs for the currently visible configuration dialog
	                    tabGroup.createTabs(dialog);
	                    for (IRemoteConfigurationTab tab : tabGroup.getTabs()) {
	                        tab.setRemoteConfigurationDialog(dialog);
	                    }
	                    // Set the defaults values for the configuration
	                    tabGroup.setDefaults(wc, device);
	                    // Force the validation and apply the tab values.
	                    wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION", true);
	                    // The order matters: the tab defaults come from the device, then the
	                    // force-validation flag is set, and then the tab values are applied. The
	                    // valid flag is written after the apply step, so it is the value that gets
	                    // saved, and the selection control's list filter only shows configurations
	                    // with that flag set.
	                    tabGroup.performApply(wc, false);
	                    // Set the valid configuration attribute
	                    wc.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", true);
	                    // Dispose of the tab group
	                    tabGroup.dispose();
	                    // Save the configuration.
	                    wc.doSave();
	                } catch (CoreException e) {
	                    // The message always appends the device's IP address, even for USB/UART
	                    // devices.
	                    ErrorDialog.openError(getShell(), "Remote Configuration error",
	                            "Error while creating Remote Configuration " + name + "@" + device.getIpAddress() + ": \n\n" + e.getMessage(),
	                            e.getStatus());
	                } finally {
	                 // Close the dialog.
	                	setReturnCode(Window.OK);
	                	// The close happens in finally, so the dialog returns OK whether the save
	                	// succeeded or the error dialog was shown.
	                	close();
	                }
	            }
	        }
		}
	}
	
	/**
	 * Enables the Create Configuration feature to be called when a
	 * double-click happens.
	 */
	public class CreateConfig implements ICreateConfig {
		/**
		 * Registered through addDoubleClickListener, so a double-click on a device runs the same
		 * creation as the button and the toolbar action.
		 */
		public void createNewConfiguration(Device device) {
			createNewConfig(device);
		}
	}
}
