/* Stand-in for the workbench framework's RCIHandler: only the members DPDev calls. */
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.utils.HttpUtils;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.IOException;

/**
 * Talks RCI to a device over HTTP: requests are posted to {@code http://<host>/UE/rci} with basic
 * authentication.
 */
public class RCIHandler {
	private final String host;
	private final String user;
	private final String password;
	private String errorMessage = "";

	public RCIHandler(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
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

	public String getErrorMessage() {
		return errorMessage;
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
	 * Posts a request and returns the device's answer.
	 *
	 * @param timeOut the timeout in seconds
	 * @throws IOException if the device cannot be reached or refuses the request
	 */
	public String sendRequest(String request, int timeOut) throws IOException {
		errorMessage = "";
		try {
			return HttpUtils.send("POST", HttpUtils.baseURL(host) + "/UE/rci", user, password, request, timeOut);
		} catch (IOException e) {
			errorMessage = "RCI request to " + host + " failed: " + e.getMessage();
			throw e;
		}
	}

	/**
	 * Asks the device to reboot.
	 *
	 * @param timeOut the timeout in seconds
	 * @return true if the device accepted the request
	 */
	public boolean rebootDevice(int timeOut) {
		try {
			String answer = sendRequest(generateRCIRequest("\t<reboot/>\n", 0), timeOut);
			RCIResponseParser parser = new RCIResponseParser(answer);
			if (parser.startParsing() && parser.getErrorMessage().length() > 0) {
				errorMessage = "Reboot refused: " + parser.getErrorMessage();
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes a file from the device's file system.
	 *
	 * @param path the file's path on the device, e.g. "WEB/python/main.py"
	 * @param timeOut the timeout in seconds
	 * @return true if the device removed it
	 */
	public boolean removeFile(String path, int timeOut) {
		String body = "\t<file_system>\n\t\t<command>\n\t\t\t<rm path=\"" + XMLUtils.escape(path)
				+ "\"/>\n\t\t</command>\n\t</file_system>\n";
		try {
			RCIResponseParser parser = new RCIResponseParser(sendRequest(generateRCIRequest(body, 0), timeOut));
			if (parser.startParsing() && parser.getErrorMessage().length() > 0) {
				errorMessage = "Removing " + path + " refused: " + parser.getErrorMessage();
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
