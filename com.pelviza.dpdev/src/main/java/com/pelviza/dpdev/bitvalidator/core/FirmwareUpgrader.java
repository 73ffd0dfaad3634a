package com.pelviza.dpdev.bitvalidator.core;

import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.core.PythonRemoteCommandLauncher;
import com.pelviza.dpdev.core.TransferHttpPostFile;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.RemoteConfigurationHandler;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * 
 * This class perform the firmware update on a device.
 */
@SuppressWarnings("deprecation")
public class FirmwareUpgrader {
	
	private static final String REFRESH_PATH = "admin/upgrade_firmware_new.htm";
	private static final String FORM_PATH = "Forms/upgrade_firmware_new_1";
	private static final String FORM_PARAM = "firmware";
	
	private Firmware firmware;
	private RemoteConfigurationHandler configHandler;
	private String errorMessage = "";
	private volatile boolean success = false;
	private volatile boolean working = false;

	/**
	 * @param firmware The firmware to upgrade.
	 * @param rc The Device to update.
	 */
	public FirmwareUpgrader(Firmware firmware, IRemoteConfiguration rc) {
		this.firmware = firmware;
		this.configHandler = new RemoteConfigurationHandler(rc);
	}
	
	private void clearErrorMessage(){
		errorMessage = "";
		success = false;
	}
	
	public boolean startProcess() {
		return startProcess(null);
	}
	
	public boolean startProcess(IProgressMonitor monitor) {
		if(monitor != null) {
			// We are under a progress job dialog.
			return performUpdate(monitor);
		} else {
			// Set before the job is scheduled so the wait loop below cannot finish before the job
			// has started.
			working = true;
			Job uiJob = new Job("Update device firmware progress") {
				
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.setCanceled(false);
					monitor.beginTask("Updating device's firmware. This process may take several minutes.", -1);
					try {
						success = performUpdate(monitor);
					} finally {
						working = false;
						monitor.done();
					}
					return Status.OK_STATUS;
				}
			};
			uiJob.setUser(true);
			uiJob.schedule();
			// Without a monitor, the caller is blocked and polls every 200 ms until the job ends.
			// The job stores the result in success.
			while(working) {
				sleep(200);
			}
			return success;
		}
	}
	
	private boolean performUpdate(IProgressMonitor monitor) {
		clearErrorMessage();
		// Checked before any transport is touched so that nothing is sent for a missing file.
		if(!firmware.getFirmwareFile().exists()) {
			errorMessage = "Error: Firmware file " + firmware.getFirmwareFile().toString() + " "
					+ "could not be found in your system. Process aborted.";
			return false;
		}
		if(configHandler.isiDigi()){
			// We have an iDigi enabled device. Use SCI Interface to upgrade.
			return upgradeUsingSCI(monitor);
		} else if(configHandler.isUsbUartDevice()){
			// We have a COM Port device
			return upgradeUsingCOMPort(monitor);
		}else {
			// We have an HTTP enabled device. Use HTTP interface to upgrade.
			return upgradeUsingHttp(monitor);
		}
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	private boolean upgradeUsingSCI(IProgressMonitor monitor) {
		SCIHandler sciHandler = configHandler.getSCIHandler();
		// Get the device id.
		String deviceId = sciHandler.getMainDeviceID();
		// Update device's firmware.
		if(!sciHandler.updateFirmware(firmware.getFirmwareFile(), 120, deviceId)) {
			errorMessage = sciHandler.getErrorMessage();
			return false;
		}
		monitor.subTask("Waiting for device to be available after reboot...");
		return waitForReboot();
	}
	
	private boolean upgradeUsingCOMPort(IProgressMonitor monitor) {
		X3DataRouter router = configHandler.getX3DataRouter();
		if(router == null) {
			errorMessage = "Selected configuration COM Port is not valid, please change it.";
			return false;
		}
		monitor.subTask("Uploading firmware file...");
		if(!router.uploadFirmware(firmware.getFirmwareFile())) {
			errorMessage = router.getErrorMessage();
			return false;
		}
		monitor.subTask("Waiting for device to be available after reboot...");
		return waitForReboot();
	}
	
	private boolean upgradeUsingHttp(IProgressMonitor monitor) {
		try {
			monitor.subTask("Uploading firmware file...");
			TransferHttpPostFile transferFile = null;
			boolean success=false;
			// Default number of attempts to upgrade the device's firmware.
			int attempts = 5;
			
			// The upload is tried up to 5 times, with a new transfer object each time. Because at
			// least one attempt always runs, transferFile is set when it is read below, and the
			// message comes from the last attempt.
			while (!success&&(attempts>0)) {
				transferFile = new TransferHttpPostFile(configHandler.getConfigurationHost(), configHandler.getConfigurationRequiresLogin(),
						configHandler.getConfigurationUser(), configHandler.getConfigurationPassword(), FORM_PATH, FORM_PARAM, REFRESH_PATH, 120);
				success = transferFile.startFirmwareTransfer(
						this.firmware.getFirmwareFile());
				attempts--;
			}
			// Check if there was an error uploading the file.
			if (!success) {
				errorMessage = "Could not upgrade device's firmware: " +
						transferFile.getErrorMessage();
				return false;
			}

			monitor.subTask("Rebooting device...");
			// Reboot the device.
			RCIHandler rciHandler = configHandler.getRCIHandler();
			rciHandler.rebootDevice(5);
			// Let the device reboot.
			sleep(5000);
			monitor.subTask("Waiting for device to be available after reboot...");
			return waitForReboot();
			
		} catch (MalformedURLException e) {
			errorMessage = "Could not upload file. " + e.getMessage();
			return false;
		} catch (IOException e) {
			errorMessage = "Could not upload file. " + e.getMessage();
			return false;
		} catch (Exception e) {
			errorMessage = "Could not upload file. " + e.getMessage();
			return false;
		}
	}
	
	/**
	 * This method verifies the destination coming up and after every reboot finished.
	 * @return true if the device is available again, false otherwise.
	 */
	private boolean waitForReboot() {
		// This also resets success, so earlier upload messages do not survive a reboot that
		// succeeds.
		clearErrorMessage();
		// The seconds we have to wait for the device to come up online.
		int timeOut = configHandler.getRebootTimeout();
		// There is no reboot timeout configured in the device
		if (timeOut==0) {
			// Use a reboot default time.
			timeOut=420;;
		}
		boolean connected = false;
		if(configHandler.isUsbUartDevice()) {
			// With a positive timeout, one dummy command is sent per second, giving about timeOut
			// attempts in total.
			if(timeOut>0) {
				int tries = timeOut;
				X3DataRouter router = configHandler.getX3DataRouter();
				if(router == null) {
					errorMessage = "Selected configuration COM Port is not valid, please change it.";
					return false;
				}
				// Try to send a dummy command every 1 second up to the timeout.
				// If connected is still false at the end of the while block
				// means the device didn't replied.
				while (!connected && tries>0) {
					if(router.sendDummyCommand(false)) {
						connected = true;
						break;
					}
					sleep(1000);
					tries--;
				}
				// The device didn't replied after the reboot process.
				if(!connected) {
					errorMessage = "Device firmware has been updated but device didn't come alive after rebooting.";
					return false;
				}
				// The device replied within the timeout.
				return true;
			} else {
				X3DataRouter router = configHandler.getX3DataRouter();
				
				// Try to send a Dummy Command until the device replies
				// It's up to the device's developer to set an appropriate timeout
				// because we cannot go forever here.
				while(!connected){
					if(router.sendDummyCommand(false)) {
						connected = true;
					}
				}
				return true;
			}
		} else {
			// We have an HTTP or SCI enabled device.
			// Verify that the Ethernet interface comes up, that is time defined by the user.
			if (timeOut>0) {
				int tries = timeOut;
				// Try to connect at least 1 time to the device.
				while ((tries>0)) {
					if (validateConnection(configHandler.getConfigurationHost(), 2)) {
						connected = true;
						break;
					}
					// Each ping may wait up to 2 seconds, so 2 is subtracted per attempt. A
					// timeout of 420 allows up to 210 pings.
					tries-=2;
				}
				// Try one last time with a longer timeout.
				if(!connected) {
					connected = validateConnection(configHandler.getConfigurationHost(), 3);		
				}
				// The Ethernet interface didn't come up after the configured timeout.
				if (!connected) {
					errorMessage = "Device firmware has been updated but device didn't " +
							"come alive after rebooting.";
					return false;
				} else {
					// Now that the Ethernet came up, connect to the TELNET port.
					tries = timeOut;
					long milliseconds = 0;
					long startTime = 0;
					// Try to connect up to the configured timeout.
					while (tries>0) {
						startTime = new Date().getTime();
						connected = isTelnetReady(configHandler);
						if (connected) {
							break;
						}
						// Elapsed milliseconds are added up, whole seconds are charged against
						// tries, and the remainder is carried over. For example, an attempt of
						// 2500 ms subtracts 2 and keeps 500.
						milliseconds += new Date().getTime() - startTime;
						int divider = (int)milliseconds / 1000;
						milliseconds -= divider * 1000;
						tries-=divider;
					}
					// Now verify the TELNET connection.
					if(!connected) {
						// This appends to the last telnet failure message set in isTelnetReady.
						errorMessage += " Device firmware has been updated but device didn't " +
								"come alive after rebooting.";
						return false;
					}
					// The connection was a success.
					return true;
				}
			} else {
				// We have no timeout configured for the device. We will try to connect to the 
				// interface until it comes up. It's up to the developer to set a correct time
				// because we can't go forever here.
				// Try to connect to the Ethernet interface.
				while(!connected) {
					if (validateConnection(configHandler.getConfigurationHost(), 2)) {
						connected = true;
						break;
					}
				}
				// Wait for the TELNET interface once the Ethernet came up.
				if(connected) {
					boolean success = false;
					while(!success) {
						success = isTelnetReady(configHandler);
					}
				}
			}

		}
		return true;
	}
	
	private void sleep(int milliseconds) {
		try {
			// An interrupt only shortens the wait. It is swallowed, and Thread.sleep clears the
			// thread's interrupt flag when it throws.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			/* Do nothing. */
		}
	}
	
	private boolean validateConnection(String host, int timeout) {
		// The timeout is in seconds, with at least 1, because isReachable takes milliseconds.
		timeout = timeout < 1 ? 1 : timeout;
		boolean connected = false;
		InetAddress IP = null;
		try {
			IP = InetAddress.getByName(host);
			connected = IP.isReachable(timeout*1000);
		} catch (UnknownHostException e) {
			connected = false;
		} catch (IOException e) {
			connected = false;
		}
		return connected;
	}
	
	private boolean isTelnetReady(RemoteConfigurationHandler conf) {
		PythonRemoteCommandLauncher cmd = PythonRemoteCommandLauncher.connect(conf.getConfigurationHost(),
				conf.getTelnetPort(), conf.getConfigurationRequiresLogin(), conf.getConfigurationUser(),
				conf.getConfigurationPassword(), "#> ", conf.getTelnetTimeout());
		if(cmd == null) {
			return false;
		}
		if(!cmd.isConnected()) {
			errorMessage = cmd.getErrorMessage();
			return false;
		}
		// The session only proves that the prompt is reachable, so it is closed straight away.
		cmd.disconnect();
		return true;
	}

}
