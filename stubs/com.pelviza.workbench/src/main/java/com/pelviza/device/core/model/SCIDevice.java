/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.SCIDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A device reached through the cloud server (Device Cloud / iDigi) with {@link SCIHandler}: its
 * product, description, address and connection state come from the server's device list; RCI
 * requests (reboot, file upload) go to it inside SCI {@code <send_message>}; firmware goes
 * through the server's firmware update.
 */
public class SCIDevice extends AbstractDevice {
	private static final int DEFAULT_TIMEOUT = 20;

	private final String deviceID;
	private final String server;
	private final String login;
	private final String password;
	private String ip = "";

	/**
	 * @param deviceID the device ID on the server (e.g. "00000000-00000000-00409DFF-FF000000")
	 * @param type the product name, if known ("" to ask the server)
	 * @param server the server host name or address
	 */
	public SCIDevice(String deviceID, String type, String server, String login, String password) {
		super(type);
		this.deviceID = deviceID == null ? "" : deviceID.trim();
		this.server = server == null ? "" : server.trim();
		this.login = login == null ? "" : login;
		this.password = password == null ? "" : password;
	}

	@Override
	public int getType() {
		return TYPE_SCI;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getServer() {
		return server;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String getDeviceInfo() {
		return deviceID;
	}

	@Override
	public String getIp(boolean refresh) {
		if (refresh || ip.length() == 0) {
			try {
				IDigiDevice found = findOnServer(DEFAULT_TIMEOUT);
				if (found.getIP() != null)
					ip = found.getIP();
			} catch (DeviceException e) {
				// Keep what is known.
			}
		}
		return ip;
	}

	public SCIHandler getSCIHandler() {
		return new SCIHandler(server, login, password, new String[] { deviceID }, null);
	}

	/**
	 * @return this device's entry in the server's device list
	 * @throws DeviceException if the server cannot be asked or does not know the device
	 */
	public IDigiDevice findOnServer(int timeout) throws DeviceException {
		SCIHandler handler = getSCIHandler();
		ArrayList<IDigiDevice> devices = handler.discoveriDigiDevices(Math.max(1, timeout));
		if (devices == null)
			throw new DeviceException(handler.getErrorMessage());
		for (IDigiDevice device : devices) {
			if (device.getID() != null && device.getID().trim().equalsIgnoreCase(deviceID))
				return device;
		}
		throw new DeviceException("Device " + deviceID + " is not registered in the account " + login + " at " + server + ".");
	}

	/**
	 * Sends an RCI request body to the device through the server (SCI {@code <send_message>}).
	 *
	 * @return the device's {@code <rci_reply>}
	 * @throws DeviceException if the server cannot be reached, or it or the device report an error
	 */
	@Override
	protected Element rciReply(String body, int timeout) throws DeviceException {
		SCIHandler handler = getSCIHandler();
		String answer;
		try {
			answer = handler.sendRequest(handler.generateSCIRequest(handler.generateRCIRequest(body, 2)), Math.max(1, timeout));
		} catch (IOException e) {
			throw new DeviceException(handler.getErrorMessage().length() > 0 ? handler.getErrorMessage() : e.toString(), e);
		}
		Element root;
		try {
			root = XMLUtils.parse(answer).getDocumentElement();
		} catch (IOException e) {
			throw new DeviceException("Unexpected answer from " + server + ": " + e.getMessage(), e);
		}
		if (!"sci_reply".equals(root.getTagName())) {
			String error = XMLUtils.allErrors(root);
			throw new DeviceException("Unexpected answer from " + server + ": "
					+ (error.length() > 0 ? error : "<" + root.getTagName() + ">"));
		}
		for (Element operation : XMLUtils.children(root)) {
			for (Element device : XMLUtils.children(operation)) {
				if (!"device".equals(device.getTagName()))
					continue;
				Element reply = XMLUtils.child(device, "rci_reply");
				if (reply != null)
					return reply;
				Element error = XMLUtils.child(device, "error");
				throw new DeviceException("Device " + deviceID + ": "
						+ (error != null ? XMLUtils.errorText(error) : "no answer through " + server + "."));
			}
		}
		String error = XMLUtils.allErrors(root);
		throw new DeviceException("Server " + server + " gave no answer from device " + deviceID
				+ (error.length() > 0 ? ": " + error : "."));
	}

	/**
	 * @return {@link IDevice#CONNECTION_REMOTE}
	 */
	@Override
	public int getConnectionType() {
		return CONNECTION_REMOTE;
	}

	/**
	 * @return false: the debugger cannot reach a program through the cloud server
	 */
	@Override
	public boolean supportsDebug() {
		return false;
	}

	@Override
	protected String readProductName() throws DeviceException {
		return findOnServer(DEFAULT_TIMEOUT).getProduct();
	}

	@Override
	protected String readDescription() throws DeviceException {
		return findOnServer(DEFAULT_TIMEOUT).getDescription();
	}

	/**
	 * @return true if the server reports the device as connected
	 * @throws DeviceException if the server cannot be asked or does not know the device
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		IDigiDevice found = findOnServer(timeout);
		if (found.getIP() != null && found.getIP().length() > 0)
			ip = found.getIP();
		return found.isConnected();
	}

	@Override
	public void reboot(int timeout) throws DeviceException {
		rciGroups("\t\t\t<reboot/>\n", timeout);
	}

	@Override
	public boolean uploadFirmware(File firmware, int timeout) throws DeviceException {
		SCIHandler handler = getSCIHandler();
		if (!handler.updateFirmware(firmware, Math.max(1, timeout), deviceID))
			throw new DeviceException(handler.getErrorMessage());
		return true;
	}

	/**
	 * Stores the file with an RCI {@code file_system put_file} sent through the server.
	 */
	@Override
	public boolean uploadFile(File file, String remotePath, int timeout) throws DeviceException {
		rciGroups(putFileRequest(file, remotePath, 3), timeout);
		return true;
	}
}
