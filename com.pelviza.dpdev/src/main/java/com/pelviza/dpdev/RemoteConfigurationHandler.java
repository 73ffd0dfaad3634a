package com.pelviza.dpdev;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.TransferHttpPostFile;
import com.pelviza.device.core.model.ATDevice;
import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.device.core.model.LinuxGatewayDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.device.core.model.SCIDevice;
import com.pelviza.device.core.model.TransPortDevice;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.dpdev.core.PythonRemoteCommandLauncher;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Helper class that allows to perform operations related with DPDev specific
 * remote configurations.
 */
public class RemoteConfigurationHandler implements IRemoteConfigurationListener {

	public static final String TRANSPORT_PREFIX = "TransPort";
	public static final String LINUX_GATEWAY_PREFIX = "ConnectPort X2e";

	/**
	 * Device cache keyed by configuration. Entries are added only when caching is requested, and
	 * lookups go by name.
	 */
	private HashMap<IRemoteConfiguration, IDevice> devices = new HashMap<IRemoteConfiguration, IDevice>();
	/**
	 * Most public methods reset this to "" first, so it describes only the latest call.
	 */
	private String errorMessage = "";

	/**
	 * Frames cycled by waitForReboot while waiting without a timeout; the index wraps after the
	 * last frame.
	 */
	private static final String[] SPINNING = {"|", "/", "--", "\\"};

	/**
	 * The constructor.
	 */
	public RemoteConfigurationHandler() {
		// Add remote configurations listener.
		RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager().addRemoteConfigurationListener(this);
	}

	/**
	 * Returns an instance of the listener device (if exists).
	 *
	 * @param configName name of the listener present in remote configuration.
	 *
	 * @return the listener device.
	 */
	public IDevice getDeviceFromConfig(String configName){
		return getDeviceFromConfig(configName, true);
	}

	/**
	 * Returns an instance of the listener device (if exists).
	 *
	 * @param configName name of the listener present in remote configuration.
	 * @param cache whether the device will be cached or not.
	 *
	 * @return the listener device.
	 */
	public IDevice getDeviceFromConfig(String configName, boolean cache){
		return getDeviceFromConfig(getRemoteConfiguration(configName), cache);
	}

	/**
	 * Returns an instance of the listener device (if exists).
	 *
	 * @param configuration remote configuration.
	 *
	 * @return the device defined in the remote configuration.
	 */
	public IDevice getDeviceFromConfig(IRemoteConfiguration configuration) {
		return getDeviceFromConfig(configuration, true);
	}

	/**
	 * Returns an instance of the listener device (if exists).
	 *
	 * @param configuration remote configuration.
	 * @param cache whether the device will be cached or not.
	 *
	 * @return the device defined in the remote configuration.
	 */
	public IDevice getDeviceFromConfig(IRemoteConfiguration configuration, boolean cache) {
		errorMessage = "";
		// If the remote configuration is null, return null.
		if (configuration == null)
			return null;

		// A cached device is reused only when a cached configuration with the same name exists and
		// its contents equal the given one. Edited configurations therefore get a fresh device.
		IDevice device = devices.get(configuration);
		IRemoteConfiguration key = getConfigFromName(configuration.getName());
		if (key != null && device != null && key.contentsEqual(configuration))
			// The configuration has not changed, return cached device.
			return device;
		// The configuration has changed, remove device from list.
		devices.remove(key);
		// With cache false the new device is not stored, so every such call builds a new one.
		device = createDeviceFromConfig(configuration, cache);
		return device;
	}

	/**
	 * Creates a new remote configuration and derives its settings from the
	 * provided device. The configuration will be added to the
	 * plugin remote configuration manager
	 *
	 * @param device the device with the correct information.
	 * @return the error message if there was an error creating the new
	 * 		   configuration, an empty string otherwise.
	 * @throws CoreException if there is an error while trying to create the
	 * 					     remote configuration.
	 */
	public String createNewConfigFromDevice(IDevice device) throws CoreException {
		errorMessage = "";
		String type = null;
		try{
			// If the type cannot be read, it stays null and fails the compatibility check below,
			// so an error message is returned instead of an exception.
			type = device.getDeviceType(false, 3);
		}catch(DeviceException e){}

		ArrayList<String> compatibleDevices = DPDevPlugin.getDefault().getCompatibleDevices();

		if(compatibleDevices == null || !compatibleDevices.contains(type) ) {
			errorMessage = "Cannot create a new configuration from the selected device. Device not supported.";
			return errorMessage;
		}

		IRemoteConfigurationType configType = DPDevPlugin.getDPDevRemoteConfigType();
		if (configType != null) {
			// This fallback is used when neither the description nor the type is usable.
			String name = "New_configuration";
			String desc = device.getDeviceDescription(false);

			IRemoteConfigurationWorkingCopy wc = null;
			IRemoteConfigurationTabGroup tabGroup = null;
			IRemoteConfigurationDialog dialog = null;

			try{
				// Get configuration name from device description.
				if (desc != null && desc.length() > 0) {
					// Spaces and slashes become underscores, so "My Device/1" gives "My_Device_1".
					name = desc.trim().replace(' ', '_');
					name = name.replace('/', '_');
				} else {
					// If description is not available, get configuration name from device type.
					if (type != null && type.length() > 0) {
						name = type.trim().replace(' ', '_');
						name = name.replace('/', '_');
					}
				}

				// Append '_Device_Cloud' to configuration name if device is a Cloud device
				if(device.getType() == 3){
					name = name + "_Device_Cloud";
				}

				// Create the new remote configuration.
				wc = configType.newInstance(null,
						RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager().generateUniqueRemoteConfigurationNameFrom(name));

				tabGroup = wc.getType().getTabGroup();

				dialog = RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
				// Tabs must exist and carry the dialog before setDefaults fills the working copy
				// from the device.
				tabGroup.createTabs(dialog);

				IRemoteConfigurationTab[] tabs = tabGroup.getTabs();

				// Set the remote configuration dialog to all the tabs.
				for (int i = 0; i < tabs.length; i++)
					tabs[i].setRemoteConfigurationDialog(dialog);

				// Set the defaults taken from the device.
				tabGroup.setDefaults(wc, device);

				// Mark the configuration as valid.
				wc.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", true);

				// Apply the tab values before saving.
				wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION", true);
				tabGroup.performApply(wc, false);

				// Save the new remote configuration.
				wc.doSave();

			}catch(CoreException e){
				// The message is stored before rethrowing, so getErrorMessage still explains the
				// failure.
				errorMessage = "Error while creating Remote Configuration " + name + '@' + desc + ": \n\n" + e.getMessage();
				throw e;
			}finally{
				// This runs after a successful save as well as after a failure, whenever a working
				// copy and tab group were created.
				if(wc != null && tabGroup != null){
					// Dispose tab group.
					tabGroup.dispose();
				}
			}
		}
		// With no DPDev configuration type, nothing is created and "" is returned.
		return errorMessage;
	}

	/**
	 * Disposes this service.
	 */
	public void shutdown() {
		// Remove remote configurations listener.
		RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager().removeRemoteConfigurationListener(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelviza.workbench.remoteConfiguration.core.
	 * IRemoteConfigurationListener
	 * #remoteConfigurationAdded(com.pelviza.workbench
	 * .remoteConfiguration.core.IRemoteConfiguration)
	 */
	@Override
	public void remoteConfigurationAdded(IRemoteConfiguration configuration) {
		// A new configuration has its device built and cached straight away.
		getDeviceFromConfig(configuration);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelviza.workbench.remoteConfiguration.core.
	 * IRemoteConfigurationListener
	 * #remoteConfigurationChanged(
	 * com.pelviza.workbench.remoteConfiguration
	 * .core.IRemoteConfiguration)
	 */
	@Override
	public void remoteConfigurationChanged(IRemoteConfiguration configuration) {
		// Nothing is done on change: the contents check in getDeviceFromConfig notices the
		// difference on the next lookup and rebuilds the device.
		return;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelviza.workbench.remoteConfiguration.core.
	 * IRemoteConfigurationListener
	 * #remoteConfigurationRemoved(
	 * com.pelviza.workbench.remoteConfiguration
	 * .core.IRemoteConfiguration)
	 */
	@Override
	public void remoteConfigurationRemoved(IRemoteConfiguration configuration) {
		errorMessage = "";
		// If the remote configuration is null, return.
		if (configuration == null)
			return;

		// The cached key is found by name, because the removed instance need not be the map key.
		IRemoteConfiguration key = getConfigFromName(configuration.getName());
		IDevice device = devices.get(key);

		// Check if the device is a serial (CWC) device and release its port.
		if (device != null && device instanceof CWCDevice) {
			String port = ((CWCDevice) device).getComPort();
			CWCPortManager.removeCWCPort(CWCPortManager.getCWCPort(port, CWCFinder.getConnectionParams(port), -1));
		}

		if(key != null)
			// Remove configuration from list.
			devices.remove(key);
	}

	/**
	 * Validates if the connection with the listener defined in the provided
	 * configuration is correct or not.
	 *
	 * @param configuration remote configuration that defines an RCI listener.
	 * @param retries number of retries to validate connection.
	 * @param monitor the progress monitor.
	 *
	 * @return an empty string if there are no errors validating the connection
	 *         with the listener or an error message otherwise.
	 *
	 * @see IDevice#validateConnection(int)
	 */
	public String validateConnection(IRemoteConfiguration configuration, int retries, IProgressMonitor monitor) {
		errorMessage = "";

		if (configuration == null)
			return "Internal error: Remote configuration cannot be null.";

		if (monitor == null)
			monitor = new NullProgressMonitor();

		if(retries < 0)
			retries = 5;

		// The device is built with cache false, so validating never fills the device cache.
		// Negative retries become 5.
		IDevice device = getDeviceFromConfig(configuration, false);
		if (device == null)
			if (errorMessage != null && errorMessage.length() > 0)
				return errorMessage;
			else
				return "Internal error: Could not get the device from '" + configuration.getName() + "' remote configuration.";

		return validateConnection(device, retries, 10, monitor);
	}

	/**
	 * Validates if the connection with the provided device is correct or not.
	 *
	 * @param device to validate the connection with.
	 * @param retries number of retries to validate connection.
	 * @param timeout timeout passed to the device connection validation.
	 * @param monitor the progress monitor.
	 *
	 * @return an empty string if there are no errors validating the connection
	 *         with the device or an error message otherwise.
	 *
	 * @see IDevice#validateConnection(int)
	 */
	public String validateConnection(IDevice device, int retries, int timeout, IProgressMonitor monitor) {
		errorMessage = "";

		if (device == null)
			return "Internal error: Device cannot be null.";

		if (monitor == null)
			monitor = new NullProgressMonitor();

		if(retries < 0)
			retries = 5;

		String msg = "";
		boolean success = false;

		// Zero retries skips the loop entirely and returns "". Each attempt clears msg, so only
		// the last failure is reported.
		for(int i = 0; i < retries; i++){
			// Check if the operation has been cancelled.
			if (monitor.isCanceled()) {
				// On cancel, a failure message is returned only if at least one attempt has
				// already run and failed.
				if(i > 0 && !success && msg != null && msg.length() > 0)
					return "Following problems were detected: \n" + msg;
				return "";
			}

			success = false;
			msg = "";

			try {
				// Type 1 is checked through the telnet/ping probe; other types use the device's
				// own check followed by a 500 ms pause.
				if (device.getType() == 1) {
					// If target is Digi device, check if it is alive.
					msg = validateTelnetConnection(device, true);
					success = msg == null || msg.length() == 0;
				} else {
					success = device.validateConnection(timeout);

					try{
						Thread.sleep(500);
					}catch(InterruptedException e){}

					if(!success)
						msg = "Device " + device.getSymbolicName() + '@' + device.getDeviceInfo() + " is not connected.";
				}
			} catch (DeviceException e) {
				success = false;
				msg = e.getMessage();
			}

			// If connection is ok, then finish.
			if(success){
				monitor.done();
				return "";
			}
			// A failed attempt always leaves a non-empty message, so the final return reports a
			// problem.
			if(msg.length() == 0)
				msg = "Error while trying to connect.";
			monitor.worked(1);
		}

		monitor.done();

		// msg is empty here only when no attempt ran.
		if(msg.length() == 0)
			return msg;
		else
			return "Following problems were detected: \n" + msg;
	}

	/**
	 * Checks if telnet connection is going to work or not when rebooting
	 * the remote device or uploading the files using telnet.
	 *
	 * @param device which is connected through telnet.
	 * @param doPing <code>true</code> to send a ping to the device to check
	 *               if it is active, <code>false</code> otherwise.
	 *
	 * @return an empty string if the connection with the device has no problems,
	 *         an error message otherwise.
	 *
	 * @see #validateConnection(IDevice, int, int, IProgressMonitor)
	 */
	public String validateTelnetConnection(IDevice device, boolean doPing){
		errorMessage = "";

		// Check if device is of RCI type.
		RCIDevice rciDevice = null;
		// Devices that are not RCIDevice get no telnet check and pass with "".
		if(device instanceof RCIDevice)
			rciDevice = (RCIDevice)device;
		else
			return "";

		boolean success = true;
		String msg = "";

		try {
			if(doPing){
				InetAddress in = InetAddress.getByName(rciDevice.getIp(false));
				// The reachability timeout is getTCPTimeout() * 500 ms, so 5 gives 2500 ms.
				success = in.isReachable(rciDevice.getTCPTimeout() * 500);
			}

			if(success){
				// Try to connect to the device.
				PythonRemoteCommandLauncher launcher = null;
				// TransPort devices wait for login prompts and a "Welcome." banner; others wait
				// for the "#> " prompt. Both get half the TCP timeout with integer division, so 5
				// becomes 2.
				if(device instanceof TransPortDevice)
					launcher = PythonRemoteCommandLauncher.connect(rciDevice.getIp(false), rciDevice.getTelnetPort(),
							rciDevice.requiresLoginPassword(), rciDevice.getLogin(), rciDevice.getPassword(),
							new String[]{"Username:", "Password:", "Welcome."}, rciDevice.getTCPTimeout() / 2, rciDevice.getSymbolicName());
				else
					launcher = PythonRemoteCommandLauncher.connect(rciDevice.getIp(false), rciDevice.getTelnetPort(),
							rciDevice.requiresLoginPassword(), rciDevice.getLogin(), rciDevice.getPassword(),
							"#> ", rciDevice.getTCPTimeout() / 2, rciDevice.getSymbolicName());
				if (launcher == null || !launcher.isConnected()) {
					success = false;
					if (launcher != null)
						msg = launcher.getErrorMessage();
				}

				// The session exists only to prove a login works, so it is always closed.
				if(launcher != null)
					launcher.disconnect();
				if(success)
					return "";
			}
		} catch (UnknownHostException e) {
			success = false;
			msg = e.getMessage();
		} catch (IOException e) {
			success = false;
			msg = e.getMessage();
		}

		// An unreachable ping throws nothing and leaves msg empty, so a generic message is
		// returned.
		if(msg.length() == 0)
			msg = "Error while trying to connect.";

		return msg;
	}

	/**
	 * Returns an instance of the listener remote configuration with the
	 * given name (if exists).
	 *
	 * @param name name of the remote listener configuration.
	 *
	 * @return the listener remote configuration.
	 */
	public static IRemoteConfiguration getRemoteConfiguration(String name) {
		if (name != null) {
			try {
				RemoteConfigurationsManager mng = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
				// Only DPDev-type configurations are searched. The argument is trimmed, but stored
				// names are compared as they are.
				IRemoteConfigurationType type = mng.getRemoteConfigurationType("com.pelviza.dpdev.remoteConfigurationType.DPDev");
				IRemoteConfiguration [] configs = mng.getRemoteConfigurations(type);
				if (configs != null) {
					for (int index=0; index<configs.length; index++) {
						if (configs[index].getName().equals(name.trim())) {
							return configs[index];
						}
					}
				}
			} catch (CoreException e) {
				// A lookup error returns null, the same as not found.
				return null;
			}
		}

		return null;
	}

	/**
	 * Returns the current Remote Configuration.
	 *
	 * @return The current Remote Configuration, null if there is no
	 *         selection.
	 */
	public static IRemoteConfiguration getCurrentConfiguration(){
		try{
			return DPDevPlugin.getRemoteManager().
					getCurrentRemoteConfiguration(DPDevPlugin.getDPDevRemoteConfigType());
		}
		catch(CoreException e){
			DPDevPlugin.logError("Error: get current remote configuration", e);
			return null;
		}
	}

	/**
	 * Returns the current Remote Configuration name.
	 *
	 * @return The current Remote Configuration name or null if there is no
	 *         configuration.
	 */
	public static String getCurrentConfigurationName(){

		if(getCurrentConfiguration() != null)
			return getCurrentConfiguration().getName();
		else
			return null;
	}

	/**
	 * Sends a firmware file to the specified device and performs the upgrade,
	 * rebooting the device at the end.
	 *
	 * @param firmwareFile Firmware file to be uploaded.
	 * @param device Target device.
	 * @param monitor progress monitor.
	 *
	 * @return <code>true</code> if command has been executed successfully,
	 *         <code>false</code> otherwise.
	 */
	public boolean performFirmwareUpdate(File firmwareFile, IDevice device, IProgressMonitor monitor){
		errorMessage = "";

		if (monitor == null)
			monitor = new NullProgressMonitor();

		boolean success = false;

		monitor.subTask("Uploading firmware file...");
		try {
			success = device.uploadFirmware(firmwareFile, DevicePlugin.getMaxUpgradeTimeout(firmwareFile, device));
			if (!success) {
				errorMessage = "Could not upload firmware file " + firmwareFile.toString() + ".";
				return false;
			}
			// Only type 1 is rebooted explicitly, with 240 seconds when no reboot timeout is set;
			// other types go straight to waiting.
			if (device.getType() == 1) {
				// For the case of RCI devices reboot the device.
				monitor.subTask("Rebooting device...");
				int timeout = device.getRebootTimeout();
				if (timeout == 0)
					timeout = 240;
				device.reboot(timeout);
				// If cancelled after the reboot command, the upload result is returned without
				// waiting.
				if (monitor.isCanceled())
					return success;
				// Wait 5 seconds for the device to reboot.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					/* Nothing here. */
				}
			}
		} catch (DeviceException e) {
			errorMessage = e.getMessage();
			return false;
		}

		// Wait for the reboot.
		monitor.subTask("Waiting for device to be available after reboot...");
		// The upload succeeded here, so the return value depends only on whether the
		// device answers again. A zero reboot timeout waits 420 seconds.
		int timeout = device.getRebootTimeout();
		if (timeout == 0)
			timeout = 420;
		success = waitForReboot(device, timeout, new SubProgressMonitor(monitor, 1));

		if(!success)
			errorMessage = "Firmware has been updated but device does not respond.\n" + errorMessage;

		return success;
	}

	/**
	 * Transfers a file to the specified device.
	 *
	 *
	 * @param filesToUpload Files list to be uploaded.
	 * @param destPath The destination path of the file. If destination path is null
	 *                 or empty, then we use default Python path.
	 * @param device Target device.
	 * @param timeout Timeout to be applied to the upload payload.
	 * @param monitor progress monitor.
	 *
	 * @return <code>true</code> if file has been transferred successfully,
	 *         <code>false</code> otherwise.
	 */
	@SuppressWarnings("null")
	public boolean transferFiles(ArrayList<File> filesToUpload, String destPath, IDevice device, int timeout, IProgressMonitor monitor) throws MalformedURLException, IOException{
		errorMessage = "";

		// No device or no files counts as success, with nothing transferred.
		if(device == null || filesToUpload == null || filesToUpload.size() == 0)
			return true;

		if (monitor == null)
			monitor = new NullProgressMonitor();

		// If the path is null or empty, we use default Python path.
		if(destPath == null || destPath.length() == 0)
			destPath = getPythonPath(device);

		// Transfer all files contained in the list to destination path.
		// Stop at the first error.
		if(device.getType() == 1){
			// For the case of RCI devices, we use TransferHttpPostFile class
			// and a single connection to transfer all files.
			TransferHttpPostFile transfer = new TransferHttpPostFile((RCIDevice) device, destPath, timeout);
			// One upload type and one cookie are obtained once and reused for every file in this
			// session.
			int type = transfer.getUploadType();
			String cookie = transfer.preliminarTranferActions(type);

			monitor.beginTask("", filesToUpload.size());

			for (File file : filesToUpload) {
				monitor.subTask("Transferring file " + file.toString() + " ...");

				int calculatedTimeout = DevicePlugin.getMaxTransferTimeout(file, device);
				// The timeout only ever grows, and a raised value carries on to later files.
				// Starting at 30, files needing 60 and then 20 both use 60.
				if(calculatedTimeout > timeout)
					timeout = calculatedTimeout;
				errorMessage = transfer.startTransfer(file, type, cookie, true, false,timeout);
				monitor.worked(1);

				// Cancellation is checked only after the current file finishes, and its message
				// replaces any transfer error.
				if(monitor.isCanceled())
					errorMessage = "Transfer canceled by user.";
				if(errorMessage != null && errorMessage.length() > 0)
					break;
			}
		}else{
			String fileToSendPath = "";
			for (File file : filesToUpload) {
				monitor.subTask("Transferring file " + file.toString() + " ...");

				int calculatedTimeout = DevicePlugin.getMaxTransferTimeout(file, device);
				if(calculatedTimeout > timeout)
					timeout = calculatedTimeout;

				try {
					// The path is built with File, then every backslash becomes '/', so "dir\sub"
					// plus "a.py" gives "dir/sub/a.py". quoteReplacement("\\") yields a regex
					// matching one backslash.
					fileToSendPath = new File(destPath, file.getName()).toString().replaceAll(Matcher.quoteReplacement("\\"), "/");
					if(!device.uploadFile(file, fileToSendPath, timeout)){
						// A rejected upload counts its unit here and breaks, skipping the worked
						// call below.
						monitor.worked(1);
						errorMessage = "Could not upload file " + file.toString() + ".";
						break;
					}
				} catch (DeviceException e) {
					// The loop goes on to the next file if the exception carried no message.
					errorMessage = e.getMessage();
				}
				if(monitor.isCanceled())
					errorMessage = "Transfer canceled by user.";
				monitor.worked(1);
				if(errorMessage != null && errorMessage.length() > 0)
					break;
			}
		}

		monitor.done();

		if(errorMessage != null && errorMessage.length() != 0)
			return false;

		return true;
	}
	
	/**
	 * Returns the last error message created by this handler if any.
	 * 
	 * @return the last error message, an empty string if there was none.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Waits for the device to turn on again. If timeout specified is zero,
	 * it waits until the device responds or the monitor is cancelled.
	 * 
	 * @param device Target device.
	 * @param timeout Time in seconds to wait for the device to turn on again. 
	 * @param monitor progress monitor.
	 * 
	 * @return <code>true</code> if device has turned on in the specified 
	 *                           timeout, <code>false</code> otherwise.
	 */
	public boolean waitForReboot(IDevice device, int timeout, IProgressMonitor monitor) {
		errorMessage = "";

		if (monitor == null)
			monitor = new NullProgressMonitor();

		// A type 4 device always waits about 7 seconds before polling. A timeout below 8 gets 7
		// added (0 becomes 7, 5 becomes 12), so this type never reaches the unbounded wait below.
		// Each one-second step also counts the displayed timeout down, so 12 is left at about 5
		// after this loop.
		if(device.getType() == 4){
			int offset = 7;
			if(timeout < offset + 1)
				timeout += offset;
			long start = new Date().getTime();
			long toSleep = offset * 1000;
			long needToSleep = 0;
			do {
				monitor.subTask("Waiting for reboot (" + (timeout) + ")");
				// Wait one second for reboot to start.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {}
				-- timeout;
				// The pause ends on wall-clock time, once 7000 ms have passed since start, rather
				// than after a fixed number of sleeps.
				needToSleep = start + toSleep - (new Date().getTime());
			} while (needToSleep > 0);
		}

		long accum = 0l;
		// A zero timeout polls with one attempt and a 5 timeout per pass until validation succeeds
		// or the monitor is cancelled. On cancel, errorMessage may still hold the last failure, so
		// the method returns false.
		if (timeout == 0) {
			String message = "Waiting for reboot, please wait ";
			monitor.subTask(message);
			int spinId = 0;
			// The continue re-tests while (true), so the loop repeats. It leaves only through the
			// break after a success or a cancel.
			loop: do {
				errorMessage = validateConnection(device, 1, 5, monitor);
				// Stop spinning when monitor is cancelled.
				if(!monitor.isCanceled()) {
					monitor.subTask(message + SPINNING[spinId++]);
					if (spinId > SPINNING.length - 1)
						spinId = 0;
					if (errorMessage != null && errorMessage.length() > 0)
						continue;
				}
				monitor.worked(1);
				break loop;
			} while (true);
		} else {
			do {
				monitor.subTask("Waiting for reboot (" + timeout + ")");
				
				// The 2-second pause before each type 129 attempt is not measured by time1/time2,
				// so it is never taken off the timeout.
				if(device.getType() == 129){
					// Wait 2 seconds before validating the connection.
					long start = new Date().getTime();
					long toSleep = 2000;
					long needToSleep = 0;
					do {
						// Wait one second.
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {}
						needToSleep = start + toSleep - (new Date().getTime());
					} while (needToSleep > 0);
				}

				long time1 = new Date().getTime();
				errorMessage = validateConnection(device, 1, 5, monitor);
				// Break loop when monitor is cancelled.
				if(monitor.isCanceled())
					break;
				long time2 = new Date().getTime();
				// Only whole seconds are taken off the timeout, and the remainder carries over.
				// For example, attempts of 1300 ms and then 900 ms subtract 1 and keep 300, then
				// subtract 1 and keep 200.
				accum += time2 - time1;
				int add = (int) (accum / 1000);
				accum -= add * 1000;
				timeout -= add;
			} while (errorMessage != null && errorMessage.length() > 0 && timeout > 0);
		}
		if(errorMessage != null && errorMessage.length() > 0){
			errorMessage = "Device did not come alive after rebooting. " + errorMessage;
			return false;
		}
		return true;
	}

	/**
	 * Creates an instance of the device (listener) defined in the given
	 * remote configuration.
	 *
	 * @param configuration the remote configuration.
	 * @param cache whether the device will be cached or not.
	 *
	 * @return an instance of the device (listener) defined in the given
	 *         remote configuration.
	 */
	private IDevice createDeviceFromConfig(IRemoteConfiguration configuration, boolean cache) {
		errorMessage = "";
		IDevice device = null;
		if (configuration == null) {
			errorMessage = "Selected configuration is not valid, please change it.";
			return device;
		}
		try {

			// Branch order matters: the Connectware flag wins, then a USB UART type name, then
			// TransPort, then Linux gateway, and anything else becomes an RCI device. A type
			// containing both prefixes is built as TransPort.
			boolean isSCIDevice = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);

			String deviceType = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "");

			//IP
			boolean ipSelection = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
			String ip = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "");
			String hostName = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");

			if (isSCIDevice) {
				// Get device Cloud url ipSelection (IP or hostName)
				boolean useIP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true);
				String server = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
				String serverIP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
				String deviceID = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");

				// Get Workbench core preferences values.
				String login = WorkbenchPlugin.getDefault().getDeviceCloudLoginConfiguration(configuration.getName());
				String password = WorkbenchPlugin.getDefault().getDeviceCloudPasswordConfiguration(configuration.getName());

				// When IP selection is on, the IP attribute replaces the host name as server.
				if (useIP) {
					server = serverIP;
				}

				device = new SCIDevice(deviceID, deviceType, server, login, password);
				//Get reboot timeout.
				int rebootTimeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",60);
				((SCIDevice)device).setRebootTimeout(rebootTimeout);
			} else if (DPDevPlugin.isUsbUartDeviceName(deviceType)) {
				String comPort = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None");
				// ConnectionWare device.
				switch (CWCFinder.scanCWCPort(comPort)) {
				case 0:
					// The device is of AT type.
					device = new ATDevice(comPort, deviceType);

					int rebootTimeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",15);
					((CWCDevice)device).setRebootTimeout(rebootTimeout);

					break;
				default:
					errorMessage = CWCFinder.getErrorMessage();
					return null;
				}
			} else if (deviceType.contains(TRANSPORT_PREFIX)) {
				//Remote configuration is a TransPort device.
				//Get credentials, using defaults if necessary
				String login = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", getDefaultLogin(deviceType));
				// Missing credentials fall back to defaults chosen from the device type string.
				String password = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", getDefaultPassword(deviceType));
				//Get SSH port
				int port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.SSH_PORT", 22);
				//Get TCP timeout
				int timeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
				//Get reboot timeout
				int rebootTimeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",60);

				String ipString = ip;
				// With IP selection off, the host name attribute is used instead of the IP.
				if (ipSelection == false) {
					ipString = hostName;
				}
				device = new TransPortDevice(ipString, deviceType, login, password, port, timeout, rebootTimeout);
			} else if (deviceType.contains(LINUX_GATEWAY_PREFIX)) {
				//Remote configuration is a LinuxGateway.
				//Get credentials, using defaults if necessary
				String login = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", getDefaultLogin(deviceType));
				String password = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", getDefaultPassword(deviceType));
				//Get SSH port
				int port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.SSH_PORT", Integer.getInteger("com.pelviza.dpdev.debug.ssh.port", 22));
				//Get TCP timeout
				int timeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
				//Get reboot timeout
				int rebootTimeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",60);

				String ipString = ip;
				if (ipSelection == false) {
					ipString = hostName;
				}
				device = new LinuxGatewayDevice(ipString, deviceType, login, password, port, timeout, rebootTimeout);
			}else {
				//Remote configuration is an RCI device.
				//Get whether device needs login/password
				boolean requiresLP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
				//Get credentials, using defaults if necessary
				String login = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", getDefaultLogin(deviceType));
				String password = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", getDefaultPassword(deviceType));
				//Get remote port
				int port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23);
				//Get TCP timeout
				int timeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
				//Get reboot timeout
				int rebootTimeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",60);

				String ipString = ip;
				if (ipSelection == false) {
					ipString = hostName;
				}
				device = new RCIDevice(ipString, deviceType, requiresLP, login, password, port, timeout, rebootTimeout);
			}
			if (device != null) {
				//We set the device Name:

				device.setSymbolicName(configuration.getName());

				// The symbolic name is set whether or not the device is cached.
				if(cache)
					addToList(configuration, device);
			}
		} catch (CoreException e) {
			errorMessage = e.getMessage();
			// A CoreException on any attribute read discards the partly built device.
			device = null;
		}

		return device;

	}

	/**
	 * Adds a device to the internal list. Method for convenience.
	 * @param config The remote configuration.
	 * @param device the device to add.
	 */
	private void addToList(IRemoteConfiguration config, IDevice device) {
		// This keeps at most one entry per configuration name, replacing either the same key or an
		// older key with that name.
		if (devices.containsKey(config))
			// This configuration already exists, remove it from list.
			devices.remove(config);
		else {
			IRemoteConfiguration key = getConfigFromName(config.getName());
			if (key != null)
				devices.remove(key);
		}
		// Add the configuration to the list.
		devices.put(config, device);
	}

	/**
	 * Returns a remote configuration instance given its name.
	 * @param name name of the remote configuration.
	 */
	private IRemoteConfiguration getConfigFromName(String name) {
		// This is a linear scan of the cached keys, returning the first whose name matches
		// exactly.
		Iterator<IRemoteConfiguration> it = devices.keySet().iterator();
		IRemoteConfiguration config = null;
		while (it.hasNext()) {
			config = it.next();
			if (config.getName().equals(name))
				return config;
		}
		return null;
	}

	/**
	 * Returns the remote filename, conforming to the 8.3 format if the
	 * device type requires it.
	 * @param filename the local filename.
	 * @param type the device type.
	 * @return the remote filename. A 8.3 format indicates a max of 8
	 * characters for the name and up to 3 for the extension.
	 */
	public String getRemoteFileName(String filename, String type) {
		if (DPDevPlugin.getDefault().getDevicesManager().isSupport83(type) == false) {
			return filename;
		}
		// Get last position of '.' separator and extract the name and extension.
		String name;
		String extension;
		// The last dot splits name from extension, so "a.tar.gz" keeps "a.tar" and "gz", and
		// "longfilename.python" becomes "longfile.pyt". "file." becomes "file" and ".py" stays
		// ".py".
		int index = filename.lastIndexOf('.');
		if (index == -1) {
			name = filename;
			extension = "";
		} else {
			name = filename.substring(0, index);
			extension = filename.substring(index + 1, filename.length());
		}
		// Keep only the first 8 characters in the name.
		if (name.length() > 8)
			name = name.substring(0, 8);
		// Keep only 3 characters in the extension.
		if (extension.length() > 3)
			extension = extension.substring(0, 3);
		// Create the remote name.
		if (extension.length() > 0)
			return name + '.' + extension;
		else
			return name;
	}

	/**
	 * Returns the Python path used for the device for the destination files.
	 *
	 * @param device device to get the path for.
	 *
	 * @return the Python path.
	 */
	public static String getPythonPath(IDevice device) {
		String devicetype = null;
		try{
			devicetype = device.getDeviceType(false, 3);
		}catch(DeviceException e){}

		// If the type lookup failed, devicetype is null here; the device's own path is used when
		// no path is defined.
		String path = DPDevPlugin.getDefault().getDevicesManager().getPythonPathDefined		(devicetype);
		if(path != null)
			return path;
		else
			return device.getPythonPath();
	}

	/**
	 * Returns the default login for the given device.
	 */
	public static String getDefaultLogin(IDevice device) {
		if (device.getType() == 5)
			return "python";
		else if (device.getType() == 4)
			return "username";
		else if (device.getType() == 1)
			return "root";
		else if(device.getType() == 3) {
			try {
				return getDefaultLogin(device.getDeviceType(false, 3));
			} catch (DeviceException e){
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns the default login for the given device type.
	 */
	public static String getDefaultLogin(String deviceType) {
		// The Linux gateway prefix is tested before TransPort.
		if (deviceType.contains(LINUX_GATEWAY_PREFIX))
			return "python";
		else if (deviceType.contains(TRANSPORT_PREFIX))			
			return "username";
		else 
			return "root";

	}

	/**
	 * Returns the default password for the given device.
	 */
	public static String getDefaultPassword(IDevice device) {
		if (device.getType() == 5)
			return "dbps";
		else if (device.getType() == 4)
			return "password";
		else if (device.getType() == 1)
			return "dbps";
		else if(device.getType() == 3) {
			try {
				return getDefaultPassword(device.getDeviceType(false, 3));
			} catch (DeviceException e){
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns the default password for the given device type.
	 */
	public static String getDefaultPassword(String deviceType) {
		if (deviceType.contains(LINUX_GATEWAY_PREFIX))
			return "dbps";
		else if (deviceType.contains(TRANSPORT_PREFIX))
			return "password";
		else 
			return "dbps";
	}
}
