/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.CWCFinder. */
package com.pelviza.device.core;

import com.pelviza.device.core.model.ports.CWCConnectionParams;
import com.pelviza.device.core.model.ports.CWCPort;
import com.pelviza.device.core.model.ports.CWCPortManager;

/**
 * Checks what answers on a serial port. The port is opened (and kept) through
 * {@link CWCPortManager}; the device is probed with the small RCI query of
 * {@link com.pelviza.workbench.x3.core.X3DataRouter#sendDummyCommand(boolean)}.
 */
public final class CWCFinder {
	/** A command-answering (AT) device is on the port. */
	public static final int AT_DEVICE = 0;
	/** No port was given. */
	public static final int ERROR_NO_PORT = 1;
	/** The port could not be opened. */
	public static final int ERROR_OPEN_PORT = 2;
	/** The port opened but nothing answered. */
	public static final int ERROR_NO_ANSWER = 3;

	/** Seconds to keep trying to open the port. */
	private static final int OPEN_TIMEOUT = 2;

	private static String errorMessage = "";

	private CWCFinder() {
	}

	/**
	 * @return {@link #AT_DEVICE} if a device answers on the port, otherwise an error code
	 *         ({@link #getErrorMessage()} says why)
	 */
	public static synchronized int scanCWCPort(String port) {
		errorMessage = "";
		if (port == null || port.trim().length() == 0 || port.trim().equalsIgnoreCase("None")) {
			errorMessage = "No COM port is selected for the device. Select one in the remote configuration.";
			return ERROR_NO_PORT;
		}
		CWCPort cwcPort = CWCPortManager.getCWCPort(port, getConnectionParams(port), OPEN_TIMEOUT);
		if (!cwcPort.isOpen()) {
			errorMessage = "Could not open COM port " + port + ": " + cwcPort.getErrorMessage();
			return ERROR_OPEN_PORT;
		}
		if (!cwcPort.getRouter().sendDummyCommand(false)) {
			cwcPort.close();
			errorMessage = "No device answered on COM port " + port + ". " + cwcPort.getRouter().getErrorMessage();
			return ERROR_NO_ANSWER;
		}
		return AT_DEVICE;
	}

	/**
	 * @return the message of the last failed scan, "" after a successful one
	 */
	public static synchronized String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the line settings in use for the port, or the defaults if it is not known yet
	 */
	public static CWCConnectionParams getConnectionParams(String port) {
		return CWCPortManager.getCWCPort(port, new CWCConnectionParams(), -1).getConnectionParams();
	}
}
