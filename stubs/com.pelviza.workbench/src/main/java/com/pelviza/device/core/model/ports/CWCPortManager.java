/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.ports.CWCPortManager. */
package com.pelviza.device.core.model.ports;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link CWCPort} per port name, so that every user of a serial device shares the same
 * open port.
 */
public final class CWCPortManager {
	private static final Map<String, CWCPort> PORTS = new HashMap<String, CWCPort>();

	private CWCPortManager() {
	}

	/**
	 * Returns the port object for a name, creating it if needed.
	 *
	 * @param portName the port name ("COM3", "ttyUSB0 &lt;USB&gt;", ...)
	 * @param params the line settings used if the port object is created now
	 * @param openTimeout seconds to keep trying to open the port if it is not open; a negative
	 *        value only returns the port object, open or not
	 * @return the port object (see {@link CWCPort#isOpen()} and {@link CWCPort#getErrorMessage()})
	 */
	public static CWCPort getCWCPort(String portName, CWCConnectionParams params, int openTimeout) {
		String key = CWCPort.baseName(portName);
		CWCPort port;
		synchronized (PORTS) {
			port = PORTS.get(key);
			if (port == null) {
				port = new CWCPort(key, params);
				PORTS.put(key, port);
			}
		}
		if (openTimeout >= 0 && !port.isOpen())
			port.open(openTimeout);
		return port;
	}

	/**
	 * Closes a port and forgets it.
	 */
	public static void removeCWCPort(CWCPort port) {
		if (port == null)
			return;
		port.close();
		synchronized (PORTS) {
			String key = CWCPort.baseName(port.getName());
			if (PORTS.get(key) == port)
				PORTS.remove(key);
		}
	}
}
