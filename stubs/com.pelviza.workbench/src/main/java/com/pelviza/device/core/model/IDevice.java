/* Stand-in written for DPDev for the vendor framework interface com.pelviza.device.core.model.IDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;

import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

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

	/** {@link #getConnectionType()} of a device on the network, reached at its own address. */
	int CONNECTION_LAN = 0;
	/** {@link #getConnectionType()} of a device reached through the cloud server. */
	int CONNECTION_REMOTE = 1;
	/** {@link #getConnectionType()} of a device on a serial port of this computer. */
	int CONNECTION_SERIAL = 128;

	/** {@link #channelDump(String, int)} flag: give each channel's current value. */
	int CHANNEL_DUMP_VALUES = 0x04;
	/** {@link #channelDump(String, int)} flag: give each channel's units. */
	int CHANNEL_DUMP_UNITS = 0x10;

	/**
	 * @return how the device is reached: {@link #TYPE_RCI}, {@link #TYPE_SCI},
	 *         {@link #TYPE_TRANSPORT}, {@link #TYPE_LINUX_GATEWAY} or {@link #TYPE_SERIAL}
	 */
	int getType();

	/**
	 * @return how the computer reaches the device: {@link #CONNECTION_LAN},
	 *         {@link #CONNECTION_REMOTE} or {@link #CONNECTION_SERIAL}
	 */
	int getConnectionType();

	/**
	 * @return true if a Python program on the device can be debugged from the IDE over this
	 *         connection
	 */
	boolean supportsDebug();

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

	/**
	 * Lists a folder of the device.
	 *
	 * @param path the folder, e.g. "WEB/python/" or "/WEB/python/lib"
	 * @param timeout seconds to wait for the answer
	 * @return the entries by name: {@link com.pelviza.workbench.rci.model.RemoteFolder} for
	 *         folders, {@link com.pelviza.workbench.rci.model.RemoteFile} for files
	 * @throws DeviceException if the device cannot be asked or cannot list the folder
	 */
	HashMap<String, Object> getFileList(String path, int timeout) throws DeviceException;

	/**
	 * Copies a file of the device to a local file (replaced if it exists).
	 *
	 * @param remotePath the path on the device, e.g. "/WEB/python/main.py" ("/FS/WEB/python/main.py"
	 *        names the same file)
	 * @param timeout seconds allowed for the transfer
	 * @return true if the file was stored
	 */
	boolean downloadFile(String remotePath, File localFile, int timeout) throws DeviceException;

	/**
	 * Copies a folder of the device, with everything in it, into a local folder: the folder "lib"
	 * goes to {@code localFolder/lib}. The folder's content is listed from the device again.
	 *
	 * @param timeout seconds allowed for the whole copy
	 * @return true if everything was copied
	 */
	boolean downloadFolder(RemoteFolder folder, File localFolder, int timeout);

	/**
	 * Removes a file of the device.
	 *
	 * @return true if it was removed
	 * @throws DeviceException if the device cannot be asked or refuses (no such file, ...)
	 */
	boolean deleteFile(String remotePath, int timeout) throws DeviceException;

	/**
	 * Removes a folder of the device with everything in it.
	 *
	 * @return true if it was removed, false if the device cannot be asked or refuses
	 */
	boolean deleteFolder(String remotePath, int timeout);

	/**
	 * Creates a folder on the device (with any missing folders above it).
	 *
	 * @return true if it was created, false if the device cannot be asked or refuses
	 */
	boolean createFolder(String remotePath, int timeout);

	/**
	 * Asks the device for the nodes of its ZigBee network (RCI
	 * {@code <do_command target="zigbee"><discover .../></do_command>}).
	 *
	 * @param start the index of the first node to return, from 1 (null or "" for 1)
	 * @param size how many nodes to return at most (null or "" for all)
	 * @param option "clear" to discover the network again instead of answering what the device
	 *        last found (null or "" for that)
	 * @param timeout seconds to wait for the answer
	 * @return the nodes, in the order the device gives them
	 * @throws DeviceException if the device cannot be asked or has no ZigBee network
	 */
	ArrayList<MeshElement> discoverXBeeDevices(String start, String size, String option, int timeout) throws DeviceException;

	/**
	 * Asks a running DIA application for its channels (RCI
	 * {@code <do_command target="..."><channel_dump flags="..."/></do_command>}).
	 *
	 * @param target the RCI target DIA answers to, e.g. "idigi_dia"
	 * @param flags what to give besides names and types: {@link #CHANNEL_DUMP_VALUES},
	 *        {@link #CHANNEL_DUMP_UNITS}
	 * @return the DIA devices by name
	 * @throws DeviceException if the device cannot be asked or DIA does not answer
	 */
	HashMap<String, DiaDevice> channelDump(String target, int flags) throws DeviceException;

	/**
	 * Sends an RCI request as it is.
	 *
	 * @param request the request, with or without the enclosing {@code <rci_request>}
	 * @param timeout seconds to wait for the answer
	 * @return the device's {@code <rci_reply>} document
	 * @throws DeviceException if the device cannot be reached or reports an error
	 */
	String sendRCIRequest(String request, int timeout) throws DeviceException;

	/**
	 * Starts a Python program on the device.
	 *
	 * @param path the program on the device, e.g. "WEB/python/main.py"
	 * @param args its arguments
	 * @param wait true to return when the program has ended, false to return once it runs
	 * @param timeout seconds to wait (for the start, or for the end when waiting)
	 * @throws DeviceException if the program could not be started or failed to start
	 */
	void executePythonScript(String path, String[] args, boolean wait, int timeout) throws DeviceException;

	/**
	 * @param index the auto-start entry, from 0
	 * @return the command line of the Python auto-start entry, "" if none
	 */
	String getPythonAutostartCommand(int index, int timeout) throws DeviceException;

	/**
	 * @param index the auto-start entry, from 0
	 * @return "on" if the Python auto-start entry runs at boot, "off" otherwise
	 */
	String isPythonAutostartEnabled(int index, int timeout) throws DeviceException;

	/**
	 * Turns a Python auto-start entry on or off.
	 *
	 * @param index the auto-start entry, from 0
	 * @return true if the device took the setting
	 */
	boolean enableAutostartPythonScript(int index, boolean enable, int timeout) throws DeviceException;

	/**
	 * Sets a Python auto-start entry.
	 *
	 * @param index the auto-start entry, from 0
	 * @param enabled true to run it at boot
	 * @param command the command line, e.g. "dpdsrv.py -v"
	 * @param onExit what the device does when the program ends, e.g. "none"
	 */
	void setAutoStartScript(int index, boolean enabled, String command, String onExit, int timeout) throws DeviceException;
}
