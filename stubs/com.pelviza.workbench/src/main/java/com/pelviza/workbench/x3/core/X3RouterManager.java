/* Stand-in for the workbench framework's X3 router manager: only the members DPDev calls. */
package com.pelviza.workbench.x3.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link X3DataRouter} per port name.
 */
public class X3RouterManager {
	private final Map<String, X3DataRouter> routers = new HashMap<String, X3DataRouter>();

	/**
	 * @param port the port name, e.g. "ttyUSB0", "/dev/ttyUSB0" or "COM3"
	 * @return the port's router, created on first use; null for a null or empty name
	 */
	public synchronized X3DataRouter getX3Router(String port) {
		if (port == null || port.trim().length() == 0)
			return null;
		return routers.computeIfAbsent(port.trim(), X3DataRouter::new);
	}
}
