/* Stand-in written for DPDev for the vendor framework interface com.pelviza.device.core.model.IDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;

import java.io.File;

/**
 * A gateway device DPDev works with, however it is reached.
 */
public interface IDevice {
	/** {@link #getType()} of a LAN device reached by RCI over HTTP and telnet. */
	int TYPE_RCI = 1;
	/** {@link #getType()} of a device reached through the cloud server (SCI). */
	int TYPE_SCI = 3;
	/** {@link #getType()} of a TransPort router. */
	int TYPE_TRANSPORT = 4;
	/** {@link #getType()} of a Linux gateway. */
	int TYPE_LINUX_GATEWAY = 5;
	/** {@link #getType()} of a serial (COM port) device. */
	int TYPE_SERIAL = 129;

	/**
	 * @return how the device is reached: {@link #TYPE_RCI}, {@link #TYPE_SCI},
	 *         {@link #TYPE_TRANSPORT}, {@link #TYPE_LINUX_GATEWAY} or {@link #TYPE_SERIAL}
	 */
	int getType();

	/**
	 * @param refresh true to ask the device even if the product name is already known
	 * @param retries how many times to ask before giving up (at least once)
	 * @return the product name, such as "ConnectPort X4"
	 * @throws DeviceException if the device could not tell it
	 */
	String getDeviceType(boolean refresh, int retries) throws DeviceException;

	/**
	 * @param refresh true to ask the device even if the description is already known
	 * @return the description set on the device, or "" if none or it cannot be read
	 */
	String getDeviceDescription(boolean refresh);

	/**
	 * @param timeout seconds to wait for the answer
	 * @return true if the device answers
	 */
	boolean validateConnection(int timeout) throws DeviceException;

	String getSymbolicName();

	void setSymbolicName(String name);

	/**
	 * @return where the device is: its address, cloud device ID or COM port
	 */
	String getDeviceInfo();

	/**
	 * @param refresh true to look the address up again
	 * @return the device's IP address or host name, or "" if it has none known
	 */
	String getIp(boolean refresh);

	/**
	 * @return seconds the device needs to come back after a reboot (0 if not set)
	 */
	int getRebootTimeout();

	/**
	 * Asks the device to reboot.
	 *
	 * @param timeout seconds to wait for the device to accept the request
	 */
	void reboot(int timeout) throws DeviceException;

	/**
	 * Sends a firmware image to the device, which installs it.
	 *
	 * @param timeout seconds allowed for the upload
	 * @return true if the device accepted the image
	 */
	boolean uploadFirmware(File firmware, int timeout) throws DeviceException;

	/**
	 * Copies a local file to the device.
	 *
	 * @param remotePath the path on the device, e.g. "WEB/python/main.py"
	 * @param timeout seconds allowed for the upload
	 * @return true if the file was stored
	 */
	boolean uploadFile(File file, String remotePath, int timeout) throws DeviceException;

	/**
	 * @return the folder on the device where Python files go, e.g. "WEB/python/"
	 */
	String getPythonPath();
}
