/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.LinuxGatewayDevice. */
package com.pelviza.device.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.pelviza.device.core.DeviceException;

/**
 * A Linux gateway (ConnectPort X2e). Files go up the same RCI over HTTP and web upload path as
 * {@link RCIDevice}, always with the login and password; its command line is reached over SSH
 * (ganymed-ssh2, password login) on the configured SSH port, where {@code ps} lists the running
 * programs ("PID COMMAND" lines) and {@code kill <pid>} stops one.
 */
public class LinuxGatewayDevice extends RCIDevice {
	private final int sshPort;

	/**
	 * @param sshPort the port of the device's SSH server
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
	 * Logs in over SSH.
	 *
	 * @return false if the device does not answer
	 * @throws DeviceException if it refuses the login
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		Connection connection;
		try {
			connection = login(timeout);
		} catch (DeviceException e) {
			if (e.getCause() != null)
				return false;
			throw e;
		}
		connection.close();
		return true;
	}

	/**
	 * An SSH connection, logged in with the password.
	 *
	 * @throws DeviceException with the I/O error as cause if the device does not answer, without
	 *         a cause if it refuses the login
	 */
	private Connection login(int timeout) throws DeviceException {
		Connection connection = new Connection(getIp(false), sshPort);
		boolean in = false;
		try {
			connection.connect(null, Math.max(1, timeout) * 1000, Math.max(1, timeout) * 1000);
			in = connection.authenticateWithPassword(getLogin(), getPassword());
		} catch (IOException e) {
			connection.close();
			throw new DeviceException("Could not open an SSH session on " + getIp(false) + ":" + sshPort + ": " + e.getMessage(), e);
		}
		if (!in) {
			connection.close();
			throw new DeviceException("Device " + getIp(false) + " refused the login of user '" + getLogin() + "'.");
		}
		return connection;
	}

	/**
	 * Runs a command over SSH.
	 *
	 * @return what it printed, standard output then standard error
	 */
	@Override
	protected String runCommand(String command, int timeout) throws DeviceException {
		Connection connection = login(timeout);
		try {
			Session session = connection.openSession();
			session.execCommand(command);
			session.waitForCondition(ChannelCondition.EOF | ChannelCondition.CLOSED, Math.max(1, timeout) * 1000L);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			session.getStdout().transferTo(output);
			session.getStderr().transferTo(output);
			session.close();
			return output.toString("UTF-8");
		} catch (IOException e) {
			throw new DeviceException("Command '" + command + "' failed on " + getIp(false) + ": " + e.getMessage(), e);
		} finally {
			connection.close();
		}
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
