/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.RCIDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.TransferHttpPostFile;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.core.io.telnet.TelnetTimeOutException;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.RCIResponseParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A gateway on the LAN, reached by RCI over HTTP ({@code http://<ip>/UE/rci}, basic
 * authentication when it requires a login; the port is the devices' HTTP port of
 * {@link com.pelviza.workbench.rci.utils.HttpUtils#baseURL(String)} unless the address names one)
 * and by telnet (prompt "#> "). Files and firmware go up through the device's web upload forms
 * (see {@link TransferHttpPostFile}); listing, download, removal and folders use RCI
 * {@code file_system}; Python programs are started on the telnet command line.
 */
public class RCIDevice extends AbstractDevice {
	/** The telnet command prompt of the gateways. */
	public static final String PROMPT = "#> ";
	/** Milliseconds to watch a program started without waiting for an immediate failure. */
	private static final int START_CHECK_MILLIS = 1500;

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
	 * Posts an RCI request body (wrapped in {@code <rci_request>} here) to the device.
	 */
	@Override
	protected Element rciReply(String body, int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		String answer;
		try {
			answer = handler.sendRequest(handler.generateRCIRequest(body, 0), Math.max(1, timeout));
		} catch (IOException e) {
			throw new DeviceException(handler.getErrorMessage().length() > 0 ? handler.getErrorMessage() : e.toString(), e);
		}
		return parseRCIReply(answer);
	}

	@Override
	protected String readProductName() throws DeviceException {
		return commandValue(rciGroups(deviceInfoRequest(1), tcpTimeout), DEVICE_INFO_GROUP, PRODUCT_COMMAND);
	}

	@Override
	protected String readDescription() throws DeviceException {
		return commandValue(rciGroups(systemSettingsRequest(1), tcpTimeout), SYSTEM_GROUP, DESCRIPTION_COMMAND);
	}

	/**
	 * Checks that the device answers an RCI device_info query over HTTP. If it does not but its
	 * telnet prompt answers, the reason is reported as an exception.
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		try {
			rciGroups(deviceInfoRequest(1), timeout);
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
		JavaTelnet telnet = null;
		try {
			telnet = openCommandLine(timeout);
			return true;
		} catch (DeviceException e) {
			return false;
		} finally {
			if (telnet != null)
				telnet.disconnect();
		}
	}

	/**
	 * Opens a session on the device's command line (telnet), logged in and at the prompt.
	 *
	 * @param timeout seconds to wait for each step
	 * @throws DeviceException if the device does not answer or refuses the login
	 */
	protected JavaTelnet openCommandLine(int timeout) throws DeviceException {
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
			return telnet;
		} catch (TelnetTimeOutException e) {
			String seen = telnet.answer;
			telnet.disconnect();
			if (seen.toLowerCase(Locale.ROOT).contains("incorrect"))
				throw new DeviceException("Device " + ip + " refused the login of user '" + login + "'.", e);
			throw new DeviceException("Device " + ip + " did not show its command prompt on port " + telnetPort + ".", e);
		} catch (IOException e) {
			if (telnet != null)
				telnet.disconnect();
			throw new DeviceException("Could not open a session on " + ip + ":" + telnetPort + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a command on the device's command line and returns its output.
	 *
	 * @param timeout seconds to wait for the login and for the command to end
	 * @return the lines the command printed (without the echoed command and the prompt)
	 */
	protected String runCommand(String command, int timeout) throws DeviceException {
		JavaTelnet telnet = openCommandLine(timeout);
		try {
			telnet.newCommand(command, PROMPT, Math.max(1, timeout) * 1000);
			return commandOutput(telnet.answer, command);
		} catch (TelnetTimeOutException e) {
			throw new DeviceException("Command '" + command + "' did not end on " + ip + " within " + timeout + " seconds.", e);
		} catch (IOException e) {
			throw new DeviceException("Command '" + command + "' failed on " + ip + ": " + e.getMessage(), e);
		} finally {
			telnet.disconnect();
		}
	}

	/**
	 * @return the answer without the echoed command line and the final prompt
	 */
	private static String commandOutput(String answer, String command) {
		String text = answer.replace("\r", "");
		if (text.endsWith(PROMPT))
			text = text.substring(0, text.length() - PROMPT.length());
		String trimmed = text.trim();
		if (trimmed.startsWith(command.trim())) {
			int eol = text.indexOf('\n');
			text = eol >= 0 ? text.substring(eol + 1) : "";
		}
		return text;
	}

	/**
	 * @return the device's refusal of a command (its first output line, when that starts with
	 *         "Error:"), or null
	 */
	private static String errorLine(String output) {
		String first = output.trim();
		int eol = first.indexOf('\n');
		if (eol >= 0)
			first = first.substring(0, eol).trim();
		return first.startsWith("Error:") ? first : null;
	}

	/**
	 * Runs {@code python <path> <args>} on the device's command line. When not waiting, the
	 * session stays open in the background (closing it would stop the program) and its output is
	 * read until the program ends.
	 */
	@Override
	public void executePythonScript(String path, String[] args, boolean wait, int timeout) throws DeviceException {
		StringBuilder command = new StringBuilder("python ").append(quote(path));
		if (args != null) {
			for (String arg : args)
				command.append(' ').append(quote(arg));
		}
		if (wait) {
			String error = errorLine(runCommand(command.toString(), timeout));
			if (error != null)
				throw new DeviceException("Could not run " + path + " on " + ip + ": " + error);
			return;
		}
		final JavaTelnet telnet = openCommandLine(timeout);
		boolean keep = false;
		try {
			try {
				// A program that cannot start ends at once with an error; give it a moment.
				telnet.newCommand(command.toString(), PROMPT, START_CHECK_MILLIS);
				String error = errorLine(commandOutput(telnet.answer, command.toString()));
				if (error != null)
					throw new DeviceException("Could not run " + path + " on " + ip + ": " + error);
				return;
			} catch (TelnetTimeOutException e) {
				if (!telnet.isConnect())
					throw new DeviceException("Device " + ip + " closed the session while starting " + path + ".", e);
			}
			keep = true;
			Thread reader = new Thread("Output of " + path + " on " + ip) {
				@Override
				public void run() {
					try {
						while (telnet.isConnect()) {
							try {
								telnet.newCommand(null, PROMPT, 60 * 60 * 1000);
								break;
							} catch (TelnetTimeOutException e) {
								// Still running.
							}
						}
					} catch (IOException e) {
						// The session is gone.
					} finally {
						telnet.disconnect();
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			throw new DeviceException("Could not run " + path + " on " + ip + ": " + e.getMessage(), e);
		} finally {
			if (!keep)
				telnet.disconnect();
		}
	}

	private static String quote(String word) {
		String w = word == null ? "" : word;
		if (w.length() > 0 && w.indexOf(' ') < 0 && w.indexOf('"') < 0 && w.indexOf('\'') < 0)
			return w;
		return "\"" + w.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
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
