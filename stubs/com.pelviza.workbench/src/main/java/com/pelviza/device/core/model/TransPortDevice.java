/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.TransPortDevice. */
package com.pelviza.device.core.model;

/**
 * A TransPort router. The real product reaches it over SSH; this stand-in uses the same RCI over
 * HTTP and web upload path as {@link RCIDevice}, always with the login and password, and keeps the
 * SSH port for callers.
 */
public class TransPortDevice extends RCIDevice {
	private static final int TELNET_PORT = 23;

	private final int sshPort;

	/**
	 * @param sshPort the SSH port (kept; not used by this stand-in)
	 * @param tcpTimeout seconds to wait for the device on a connection
	 * @param rebootTimeout seconds the device needs to come back after a reboot
	 */
	public TransPortDevice(String ip, String type, String login, String password, int sshPort, int tcpTimeout, int rebootTimeout) {
		super(ip, type, true, login, password, TELNET_PORT, tcpTimeout, rebootTimeout);
		this.sshPort = sshPort;
	}

	@Override
	public int getType() {
		return TYPE_TRANSPORT;
	}

	public int getSSHPort() {
		return sshPort;
	}
}
