/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.LinuxGatewayDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;

/**
 * A Linux gateway (ConnectPort X2e). The real product reaches it over SSH; this stand-in uses the
 * same RCI over HTTP and web upload path as {@link RCIDevice}, always with the login and password,
 * and reaches the device's command line (telnet in the stand-in device) on the configured SSH
 * port, where {@code ps} lists the running programs and {@code kill <pid>} stops one.
 */
public class LinuxGatewayDevice extends RCIDevice {
	private final int sshPort;

	/**
	 * @param sshPort the port of the device's command line
	 * @param tcpTimeout seconds to wait for the device on a connection
	 * @param rebootTimeout seconds the device needs to come back after a reboot
	 */
	public LinuxGatewayDevice(String ip, String type, String login, String password, int sshPort, int tcpTimeout, int rebootTimeout) {
		super(ip, type, true, login, password, sshPort, tcpTimeout, rebootTimeout);
		this.sshPort = sshPort;
	}

	@Override
	public int getType() {
		return TYPE_LINUX_GATEWAY;
	}

	public int getSshPort() {
		return sshPort;
	}

	/**
	 * Looks for a running program whose command line contains the pattern (in the output of
	 * {@code ps}: one "PID COMMAND" line each).
	 *
	 * @param processPattern e.g. "python dpdsrv.py"
	 * @return the process ID of the first match, or null if none runs or the device cannot be asked
	 */
	public String checkIfRunning(String processPattern) {
		if (processPattern == null || processPattern.trim().length() == 0)
			return null;
		String output;
		try {
			output = runCommand("ps", getTCPTimeout());
		} catch (DeviceException e) {
			return null;
		}
		for (String line : output.split("\n")) {
			String[] fields = line.trim().split("\\s+", 2);
			if (fields.length == 2 && fields[0].matches("\\d+") && fields[1].contains(processPattern.trim()))
				return fields[0];
		}
		return null;
	}

	/**
	 * Stops a program with {@code kill <pid>}.
	 *
	 * @param process the process ID from {@link #checkIfRunning(String)}
	 * @return true if the device stopped it
	 */
	public boolean killProcess(String process) {
		if (process == null || !process.trim().matches("\\d+"))
			return false;
		try {
			String output = runCommand("kill " + process.trim(), getTCPTimeout());
			return !output.trim().startsWith("Error");
		} catch (DeviceException e) {
			return false;
		}
	}
}
