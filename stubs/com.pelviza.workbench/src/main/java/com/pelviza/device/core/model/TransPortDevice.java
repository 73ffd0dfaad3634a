/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.TransPortDevice. */
package com.pelviza.device.core.model;

/**
 * A TransPort router. The real product reaches it over SSH; this stand-in uses the same RCI over
 * HTTP and web upload path as {@link RCIDevice}, always with the login and password. The
 * configured (SSH) port is the port of the device's command line, {@link #getTelnetPort()}.
 */
public class TransPortDevice extends RCIDevice {

	/**
	 * @param port the port of the device's command line (the SSH port of a real TransPort)
	 * @param tcpTimeout seconds to wait for the device on a connection
	 * @param rebootTimeout seconds the device needs to come back after a reboot
	 */
	public TransPortDevice(String ip, String type, String login, String password, int port, int tcpTimeout, int rebootTimeout) {
		super(ip, type, true, login, password, port, tcpTimeout, rebootTimeout);
	}

	@Override
	public int getType() {
		return TYPE_TRANSPORT;
	}
}
