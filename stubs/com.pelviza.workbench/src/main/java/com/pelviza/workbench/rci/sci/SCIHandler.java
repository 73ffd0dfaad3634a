/* Stand-in for the workbench framework's SCIHandler: only the members DPDev calls. */
package com.pelviza.workbench.rci.sci;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.HttpUtils;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to the iDigi (Device Cloud) server's web services under {@code http://<host>/ws/} with
 * basic authentication. The host may also be given as a full "https://..." base, or as
 * "host:port"; a plain host gets the cloud HTTP port ({@link #getCloudHttpPort()}).
 */
public class SCIHandler {
	/** Preference (in the workbench bundle's preference store) with the cloud server's HTTP port. */
	public static final String P_CLOUD_HTTP_PORT = "cloud.http.port";
	/** System property giving the cloud server's HTTP port when the preference is not set. */
	public static final String PROPERTY_CLOUD_HTTP_PORT = "com.pelviza.workbench.cloud.http.port";

	private final String host;
	private final String user;
	private final String password;
	private final String[] deviceIDs;
	private String errorMessage = "";

	/**
	 * @param host the server host name or address
	 * @param user the server login
	 * @param password the server password
	 * @param deviceIDs the target devices (the first is the main one); may be null
	 * @param unused not used (callers pass null)
	 */
	public SCIHandler(String host, String user, String password, String[] deviceIDs, Object unused) {
		this.host = host == null ? "" : host;
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.deviceIDs = deviceIDs == null ? new String[0] : deviceIDs.clone();
	}

	/**
	 * @return the cloud server's HTTP port: the preference {@link #P_CLOUD_HTTP_PORT} of the
	 *         workbench bundle, else the system property {@link #PROPERTY_CLOUD_HTTP_PORT}, else 80
	 */
	public static int getCloudHttpPort() {
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		if (plugin != null) {
			int port = plugin.getPreferenceStore().getInt(P_CLOUD_HTTP_PORT);
			if (port > 0 && port < 65536)
				return port;
		}
		Integer port = Integer.getInteger(PROPERTY_CLOUD_HTTP_PORT);
		if (port != null && port.intValue() > 0 && port.intValue() < 65536)
			return port.intValue();
		return HttpUtils.DEFAULT_HTTP_PORT;
	}

	/**
	 * @return the base URL of the server, e.g. "http://127.0.0.1:8090"; a host that names a port
	 *         (or a full URL) keeps it
	 */
	private String serverURL() {
		return HttpUtils.baseURL(host, getCloudHttpPort());
	}

	public String getHostIP() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return the first device ID given, or "" if none
	 */
	public String getMainDeviceID() {
		return deviceIDs.length > 0 && deviceIDs[0] != null ? deviceIDs[0] : "";
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Lists the account's devices.
	 *
	 * @param timeOut the timeout in seconds
	 * @return the devices, or null on failure (see {@link #getErrorMessage()})
	 */
	public ArrayList<IDigiDevice> discoveriDigiDevices(int timeOut) {
		errorMessage = "";
		String answer;
		try {
			answer = HttpUtils.send("GET", serverURL() + "/ws/DeviceCore", user, password, null, timeOut);
		} catch (IOException e) {
			errorMessage = "Could not get the device list from " + host + ": " + e.getMessage();
			return null;
		}
		SCIResponseParser parser = new SCIResponseParser(answer);
		if (!parser.startParsing()) {
			errorMessage = "Could not read the device list from " + host + ": " + parser.getErrorMessage();
			return null;
		}
		ArrayList<IDigiDevice> devices = new ArrayList<IDigiDevice>(parser.getDevicesFound());
		// Each device remembers the server and account it was found with.
		for (IDigiDevice device : devices) {
			device.setHost(host);
			device.setUser(user);
			device.setPassword(password);
		}
		return devices;
	}

	/**
	 * Wraps a request body in {@code <rci_request version="1.1">}.
	 *
	 * @param indent the number of tabs before {@code <rci_request>}
	 */
	public String generateRCIRequest(String body, int indent) {
		return XMLUtils.rciRequest(body, indent);
	}

	/**
	 * Wraps an RCI request in an SCI {@code <send_message>} for the main device.
	 */
	public String generateSCIRequest(String rciRequest) {
		StringBuilder sb = new StringBuilder();
		sb.append("<sci_request version=\"1.0\">\n");
		sb.append("\t<send_message>\n");
		sb.append(targets(getMainDeviceID()));
		sb.append(rciRequest == null ? "" : rciRequest);
		if (rciRequest != null && !rciRequest.endsWith("\n"))
			sb.append('\n');
		sb.append("\t</send_message>\n");
		sb.append("</sci_request>\n");
		return sb.toString();
	}

	/**
	 * Posts an SCI request and returns the server's answer.
	 *
	 * @param timeOut the timeout in seconds
	 * @throws IOException if the server cannot be reached or refuses the request
	 */
	public String sendRequest(String request, int timeOut) throws IOException {
		errorMessage = "";
		try {
			return HttpUtils.send("POST", serverURL() + "/ws/sci", user, password, request, timeOut);
		} catch (IOException e) {
			errorMessage = "SCI request to " + host + " failed: " + e.getMessage();
			throw e;
		}
	}

	/**
	 * Sends a firmware file to a device through the server.
	 *
	 * @param timeOut the timeout in seconds
	 * @return true if the server accepted the update
	 */
	public boolean updateFirmware(File firmware, int timeOut, String deviceID) {
		errorMessage = "";
		byte[] data;
		try {
			data = Files.readAllBytes(firmware.toPath());
		} catch (IOException e) {
			errorMessage = "Could not read firmware file " + firmware + ": " + e.getMessage();
			return false;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<sci_request version=\"1.0\">\n");
		sb.append("\t<update_firmware firmware_target=\"0\" filename=\"").append(XMLUtils.escape(firmware.getName())).append("\">\n");
		sb.append(targets(deviceID));
		sb.append("\t\t<data>").append(Base64Utils.encode(data)).append("</data>\n");
		sb.append("\t</update_firmware>\n");
		sb.append("</sci_request>\n");
		String answer;
		try {
			answer = sendRequest(sb.toString(), timeOut);
		} catch (IOException e) {
			return false;
		}
		try {
			Element root = XMLUtils.parse(answer).getDocumentElement();
			NodeList errors = root.getElementsByTagName("error");
			if (errors.getLength() > 0) {
				errorMessage = "Firmware update refused: " + XMLUtils.errorText((Element) errors.item(0));
				return false;
			}
		} catch (IOException e) {
			errorMessage = "Unexpected answer to the firmware update: " + e.getMessage();
			return false;
		}
		return true;
	}

	private static String targets(String deviceID) {
		return "\t\t<targets>\n\t\t\t<device id=\"" + XMLUtils.escape(deviceID) + "\"/>\n\t\t</targets>\n";
	}
}
