/* Stand-in for the workbench framework's MCIPlugin, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one {@link MCISession} per serial port, shared by the tools that use the port (debug
 * bridge, stdio console...). Each tool registers itself by name while it uses the session, so the
 * last one to leave can stop it. A plain holder, not a bundle activator.
 */
public final class MCIPlugin {

	private static final Map<String, MCISession> sessions = new HashMap<String, MCISession>();
	private static final Map<MCISession, Set<String>> processes = new HashMap<MCISession, Set<String>>();

	private MCIPlugin() {
	}

	/**
	 * @param comPort the port name, e.g. "ttyUSB0", "/dev/ttyUSB0" or "COM3"
	 * @param openTimeout seconds the session's start() keeps trying to open the port
	 * @return the port's session, created (not started) on first use; null for a null or empty name
	 */
	public static synchronized MCISession getMCISession(String comPort, int openTimeout) {
		if (comPort == null || comPort.trim().length() == 0)
			return null;
		String key = comPort.trim();
		MCISession session = sessions.get(key);
		if (session == null) {
			session = new MCISession(key, openTimeout);
			sessions.put(key, session);
		}
		return session;
	}

	/**
	 * @param comPort the port name, as for {@link #getMCISession(String, int)}
	 * @param openTimeout seconds the port's session keeps trying to open the port
	 * @return the file system of the device on the port, over the port's session; null for a
	 *         null or empty name
	 */
	public static MCIDevice getMCIDevice(String comPort, int openTimeout) {
		MCISession session = getMCISession(comPort, openTimeout);
		return session == null ? null : new MCIDevice(session);
	}

	public static synchronized void addProcessToMCISession(MCISession session, String processName) {
		Set<String> names = processes.get(session);
		if (names == null) {
			names = new HashSet<String>();
			processes.put(session, names);
		}
		names.add(processName);
	}

	public static synchronized void removeProcessFromMCISession(MCISession session, String processName) {
		Set<String> names = processes.get(session);
		if (names != null) {
			names.remove(processName);
			if (names.isEmpty())
				processes.remove(session);
		}
	}

	/**
	 * @return true while any tool is registered on the session
	 */
	public static synchronized boolean hasMCISessionAnyProcess(MCISession session) {
		Set<String> names = processes.get(session);
		return names != null && !names.isEmpty();
	}
}
