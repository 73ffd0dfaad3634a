/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.DeviceException. */
package com.pelviza.device.core;

/**
 * A failure while talking to a device; the message says what went wrong.
 */
public class DeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
