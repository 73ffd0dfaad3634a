package com.pelviza.dpdev.ui;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.addp.AddpDialog;
import com.pelviza.workbench.addp.ICreateConfig;
import com.pelviza.workbench.addp.UIImages;
import com.pelviza.workbench.addp.X3Device;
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CustomAddpDialog extends AddpDialog {
	
	private final String CREATE_CONFIG_TOOLTIP = "Create a new Device Manager configuration";
	
	private static final ArrayList<String> SUPPORTED_CONFIG_DEVICES;
	
	static {
		// Matching against this list is exact and case-sensitive on the hardware string.
		SUPPORTED_CONFIG_DEVICES = new ArrayList<String>();
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X2");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X2 SE");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X3");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X3R");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X4");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X4 NEMA");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X5");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort X8");
		SUPPORTED_CONFIG_DEVICES.add("Embedded Gateway");
		SUPPORTED_CONFIG_DEVICES.add("ConnectPort XG3");
	}
	
	// Variable
	private Action createConfigAction;
	
	// Constructor.
	public CustomAddpDialog(Shell parentShell, String title, String tableTitle2, String alias, int initialSelection) {
		super(parentShell, title, tableTitle2, alias, initialSelection);
	}
	
	// Overridden from AddpDialog.
	@Override
	protected void addContent(Composite pc){
		super.addContent(pc);
		
		// Create "Create Configuration" action.
		createConfigAction = new Action(CREATE_CONFIG_TOOLTIP){
			public void run(){
				createNewConfig(getSelectedDevice());
			}
		};
		createConfigAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/new_dev_conf.gif"));
		createConfigAction.setToolTipText(CREATE_CONFIG_TOOLTIP);

		// The action stays disabled until updateState sees a supported device selected.
		createConfigAction.setEnabled(false);
		addButtonToToolbar(createConfigAction,"additions");
		
		// A double click on a device creates the configuration directly.
		addDoubleClickListenet(new CreateConfig());
		
	}
	
	// Overridden from AddpDialog.
	protected void updateState(Device device){
		// Enable the "Create Configuration" button if the selected device
		// is supported by Device Manager: either an X3 device or a device
		// with the Digi magic cookie, whose hardware is in SUPPORTED_CONFIG_DEVICES.
		boolean createConfigEnabled = (device != null &&										// A device is selected.
				((device instanceof X3Device	|| 												// Either is an X3.
				(!(device instanceof X3Device)	&& 												// Or it is another device.
						device.getMCookie().equals(MagicCookie.DIGI)))) && 					// Cookie is Digi.
				SUPPORTED_CONFIG_DEVICES.contains(device.getHardware()));					// Hardware is supported by Device Manager.
		// Set button state.
		getButton(0).setEnabled(createConfigEnabled);
		// getButton(0) relies on createButtonsForButtonBar having created the Create Configuration
		// button with id 0, so both places must keep the same id.
		createConfigAction.setEnabled(createConfigEnabled);
		
		// Append the IP address (or the COM port for X3 devices) of the selected
		// device to the "Create Config" button tooltip text.
		String createConfigToolTip = CREATE_CONFIG_TOOLTIP;
		// X3 devices show their COM port and other devices show their IP address. With no device
		// selected, the tooltip is the plain text.
		if ((device != null)&&(!(device instanceof X3Device)))
			createConfigToolTip = CREATE_CONFIG_TOOLTIP+" "+device.getIpAddress();
		else{
			if ((device != null)&&(device instanceof X3Device)){
				createConfigToolTip = CREATE_CONFIG_TOOLTIP+" "+((X3Device)device).getComPort();
			}
		}
		createConfigAction.setToolTipText(createConfigToolTip);
		
	}
	
	// Overridden from AddpDialog.
	protected void createButtonsForButtonBar(Composite parent) {
		// Create a "Create Configuration" button and disable it by default.
		Button configButton = createButton(parent, 0, "Create Configuration", true);
		// The button starts disabled, and updateState enables it for a supported device.
		configButton.setEnabled(false);
		
		// Now let the parent create its buttons.
		super.createButtonsForButtonBar(parent);
	}
	
	// Overridden from AddpDialog.
	protected void buttonPressed(int buttonId) {
		// Id 0 is the id given to the Create Configuration button, and it is also the JFace OK id.
		// Catching it here means the inherited OK handling never runs for that button.
		if (buttonId == 0) {
			// "Create Configuration" pressed.
			// Call method to create the new configuration.
			createNewConfig(getSelectedDevice());
		} 
		else {
			// Call inherited method.
			super.buttonPressed(buttonId);
		}
	}
	
	// Overridden from Dialog.
	protected void addHelpContext(Control control) {
		// Set new context help.
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(control, "com.pelviza.dpdev.addp_discover_dialog");
	}
	
	//Class to create a configuration when a device is double clicked.
	public class CreateConfig implements ICreateConfig{
		public void createNewConfiguration(Device device) {
			createNewConfig(device);
			
		}
	}
	//Method to create the new remote configuration.
	protected void createNewConfig(Device device) {
		
		// Validate that the selected device is supported.
		if (!SUPPORTED_CONFIG_DEVICES.contains(device.getHardware())){
			MessageDialog.openError(getShell(), "Device not supported",
					"Cannot create a new configuration from the selected device. Device not supported.");
			return;
		}
		
		// Variables.
		String remoteConfigTypeID = "";
		IRemoteConfigurationWorkingCopy remoteConfiguration = null;
		
		// Get the magic cookie.
		MagicCookie mCookie;
		mCookie = device.getMCookie();
		
		// Now validate the mcookie for non x3s.
		if (!(device instanceof X3Device ) && !mCookie.equals(MagicCookie.DIGI)){
			MessageDialog.openError(getShell(), "Device not supported",
					"Cannot create a new configuration from the selected device. Device not supported.");
			return;
		}
		
		// Get the remote configuration.
		remoteConfigTypeID = "com.pelviza.dpdev.remoteConfigurationType.DPDev";
		IRemoteConfigurationType remoteConfigurationType = RemoteConfigurationPlugin.getDefault()
		.getRemoteConfigurationManager()
		.getRemoteConfigurationType(remoteConfigTypeID);
						
		// Continue if remote configuration not null.
		if (remoteConfigurationType != null) {
			// This name is kept when the device has neither a name nor a hardware string.
			String generatedName = "New_configuration";
			try {
				
			// Build the configuration name from the device name or, failing that,
			// the device hardware.
				if (device.getName() != null && device.getName().length() > 0) {
					// Spaces become underscores, for example "Gateway One" gives "Gateway_One".
					// For an X3, "/dev/ttyS0" then becomes "X3_ttyS0".
					generatedName = device.getName().trim().replace(' ','_');
					if (device instanceof X3Device)
						generatedName = generatedName.replace("/dev/","X3_");
				} else if (device.getHardware() != null && device.getHardware().length() > 0) {
					generatedName = device.getHardware().trim().replace(' ','_');
				}
										
				// Create the remote configuration with a unique name.
				remoteConfiguration = remoteConfigurationType
				.newInstance(null,
				RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager()
				.generateUniqueRemoteConfigurationNameFrom(generatedName));
									
				// Get the tab group and create the tabs.
				IRemoteConfigurationTabGroup tabGroup = remoteConfiguration.getType().getTabGroup();
				IRemoteConfigurationDialog dialog = RemoteTargetsConfigurationDialog
				.getCurrentlyVisibleRemoteConfigurationDialog();
				tabGroup.createTabs(dialog);
									
				// Get the tabs and set the dialog and the default values.
				IRemoteConfigurationTab[] theTabs = tabGroup.getTabs();
				for (int i = 0; i < theTabs.length; i++) {
					theTabs[i].setRemoteConfigurationDialog(dialog);
				}
				tabGroup.setDefaults(remoteConfiguration,
				(Device) device);
									
				// Set the configuration as valid and dispose the tabs.
				remoteConfiguration
				.setAttribute(
				"com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION",
				true);
				// The valid flag is set and the tabs are disposed before the save, so the stored
				// configuration is already marked valid.
				tabGroup.dispose();
									
				// Finally save the new remote configuration.
				remoteConfiguration.doSave();
			} 
			catch (CoreException e1) {
				// The message shows the name before it was made unique. It always uses the IP
				// address, even for X3 devices.
				ErrorDialog
					.openError(
					getShell(),
					"Remote Configuration error",
					"Error while creating Remote Configuration "
					+ generatedName
					+ "@"
					+ device.getIpAddress()
					+ ": \n\n"
					+ e1.getMessage(),
					e1.getStatus());
			} 
			finally{
				// Close the dialog.
				setReturnCode(0);
				// The dialog closes with return code 0 whether the save succeeded or failed. If
				// the DPDev configuration type is not found, it stays open and shows no message.
				close();
			}
									
		}
						
	}
	
}
