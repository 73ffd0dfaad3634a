/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.RCIDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.TransferHttpPostFile;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * A gateway on the LAN, reached by RCI over HTTP ({@code http://<ip>/UE/rci}, basic
 * authentication when it requires a login) and by telnet (prompt "#> "). Files and firmware go
 * through the device's web upload forms (see {@link TransferHttpPostFile}).
 */
public class RCIDevice extends AbstractDevice {
	/** The telnet command prompt of the gateways. */
	public static final String PROMPT = "#> ";

	private final String ip;
	private final boolean requiresLP;
	private final String login;
	private final String password;
	private final int telnetPort;
	private final int tcpTimeout;

	/**
	 * @param ip the IP address or host name
	 * @param type the product name, if known ("" to ask the device)
	 * @param requiresLP true if the device asks for a login and password
	 * @param port the telnet port
	 * @param tcpTimeout seconds to wait for the device on a connection
	 * @param rebootTimeout seconds the device needs to come back after a reboot
	 */
	public RCIDevice(String ip, String type, boolean requiresLP, String login, String password, int port, int tcpTimeout,
			int rebootTimeout) {
		super(type);
		this.ip = ip == null ? "" : ip.trim();
		this.requiresLP = requiresLP;
		this.login = login == null ? "" : login;
		this.password = password == null ? "" : password;
		this.telnetPort = port;
		this.tcpTimeout = tcpTimeout > 0 ? tcpTimeout : 5;
		setRebootTimeout(rebootTimeout);
	}

	@Override
	public int getType() {
		return TYPE_RCI;
	}

	@Override
	public String getIp(boolean refresh) {
		if (refresh && ip.length() > 0) {
			try {
				return InetAddress.getByName(ip).getHostAddress();
			} catch (IOException e) {
				// Keep the configured name.
			}
		}
		return ip;
	}

	@Override
	public String getDeviceInfo() {
		return ip;
	}

	public int getTCPTimeout() {
		return tcpTimeout;
	}

	public int getTelnetPort() {
		return telnetPort;
	}

	public boolean requiresLoginPassword() {
		return requiresLP;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return a handler for RCI over HTTP, with credentials only if the device requires them
	 */
	public RCIHandler getRCIHandler() {
		return requiresLP ? new RCIHandler(ip, login, password) : new RCIHandler(ip, "", "");
	}

	/**
	 * Sends an RCI request body (wrapped in {@code <rci_request>} here) and parses the reply.
	 *
	 * @param timeout seconds to wait for the answer
	 * @return the reply's groups by name
	 * @throws DeviceException if the device cannot be reached, does not answer RCI or reports an error
	 */
	public Map<String, AbstractRCICommandGroup> sendRCIRequest(String body, int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		String answer;
		try {
			answer = handler.sendRequest(handler.generateRCIRequest(body, 0), Math.max(1, timeout));
		} catch (IOException e) {
			throw new DeviceException(handler.getErrorMessage().length() > 0 ? handler.getErrorMessage() : e.toString(), e);
		}
		RCIResponseParser parser = new RCIResponseParser(answer);
		if (!parser.startParsing())
			throw new DeviceException("Device " + ip + " did not give a valid RCI answer: " + parser.getErrorMessage());
		if (parser.getErrorMessage().length() > 0)
			throw new DeviceException("Device " + ip + " reported an error: " + parser.getErrorMessage());
		return parser.getGroups();
	}

	@Override
	protected String readProductName() throws DeviceException {
		return commandValue(sendRCIRequest(deviceInfoRequest(1), tcpTimeout), DEVICE_INFO_GROUP, PRODUCT_COMMAND);
	}

	@Override
	protected String readDescription() throws DeviceException {
		return commandValue(sendRCIRequest(systemSettingsRequest(1), tcpTimeout), SYSTEM_GROUP, DESCRIPTION_COMMAND);
	}

	/**
	 * Checks that the device answers an RCI device_info query over HTTP. If it does not but its
	 * telnet prompt answers, the reason is reported as an exception.
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		try {
			sendRCIRequest(deviceInfoRequest(1), timeout);
			return true;
		} catch (DeviceException e) {
			if (telnetAnswers(timeout))
				throw new DeviceException("Device " + ip + " answers on telnet but not to RCI over HTTP: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Opens a telnet session, logs in if the device requires it and waits for the prompt.
	 *
	 * @param timeout seconds to wait for each step
	 * @return true if the prompt came
	 */
	public boolean telnetAnswers(int timeout) {
		int seconds = Math.max(1, timeout);
		JavaTelnet telnet = null;
		try {
			telnet = new JavaTelnet(ip, telnetPort, PROMPT, seconds);
			if (requiresLP) {
				telnet.newCommand(null, "login:", seconds * 1000);
				telnet.newCommand(login, "password:", seconds * 1000);
				telnet.newCommand(password, PROMPT, seconds * 1000);
			} else {
				telnet.newCommand("", PROMPT, seconds * 1000);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (telnet != null)
				telnet.disconnect();
		}
	}

	/**
	 * Sends RCI {@code <reboot/>}. A device that goes down before answering counts as rebooting.
	 */
	@Override
	public void reboot(int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		String answer;
		try {
			answer = handler.sendRequest(handler.generateRCIRequest("\t<reboot/>\n", 0), Math.max(1, timeout));
		} catch (SocketTimeoutException e) {
			return;
		} catch (IOException e) {
			throw new DeviceException("Could not reboot device " + ip + ": " + e.getMessage(), e);
		}
		RCIResponseParser parser = new RCIResponseParser(answer);
		if (parser.startParsing() && parser.getErrorMessage().length() > 0)
			throw new DeviceException("Device " + ip + " refused to reboot: " + parser.getErrorMessage());
	}

	/**
	 * Posts the image to the device's firmware upload form.
	 */
	@Override
	public boolean uploadFirmware(File firmware, int timeout) throws DeviceException {
		String error = post(firmware, "", null, true, timeout);
		if (error.length() > 0)
			throw new DeviceException(error);
		return true;
	}

	/**
	 * Posts the file to the device's file upload form, into the folder of the remote path and
	 * under its name.
	 */
	@Override
	public boolean uploadFile(File file, String remotePath, int timeout) throws DeviceException {
		String path = remotePath == null ? "" : remotePath.replace('\\', '/');
		int slash = path.lastIndexOf('/');
		String folder = slash >= 0 ? path.substring(0, slash + 1) : getPythonPath();
		String name = slash >= 0 ? path.substring(slash + 1) : path;
		if (name.length() == 0)
			name = file.getName();
		String error = post(file, folder, name, false, timeout);
		if (error.length() > 0)
			throw new DeviceException(error);
		return true;
	}

	private String post(File file, String folder, String remoteName, boolean firmware, int timeout) throws DeviceException {
		if (file == null || !file.isFile())
			throw new DeviceException("File " + file + " does not exist.");
		TransferHttpPostFile transfer = new TransferHttpPostFile(this, folder, timeout);
		try {
			int type = transfer.getUploadType();
			String cookie = transfer.preliminarTranferActions(type);
			return transfer.startTransfer(file, remoteName, type, cookie, true, firmware, timeout);
		} catch (IOException e) {
			throw new DeviceException("Could not upload " + file.getName() + " to " + ip + ": " + e.getMessage(), e);
		}
	}
}
