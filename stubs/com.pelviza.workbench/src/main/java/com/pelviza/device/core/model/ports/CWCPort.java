/* Stand-in written for DPDev for the vendor framework's serial port object (com.pelviza.device.core.model.ports). */
package com.pelviza.device.core.model.ports;

import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One serial port and the {@link X3DataRouter} that talks RCI over it. Before opening, the line
 * settings are applied with stty on Linux and macOS (best effort; on Windows the system settings
 * stay).
 */
public class CWCPort {
	private final String name;
	private final CWCConnectionParams params;
	private final X3DataRouter router;
	private boolean open;
	private String errorMessage = "";

	/**
	 * @param name the port name, e.g. "COM3", "ttyUSB0" or "/dev/ttyUSB0" (a " <USB>" suffix is ignored)
	 */
	public CWCPort(String name, CWCConnectionParams params) {
		this.name = name;
		this.params = params == null ? new CWCConnectionParams() : params;
		this.router = new X3DataRouter(name);
	}

	public String getName() {
		return name;
	}

	public CWCConnectionParams getConnectionParams() {
		return params;
	}

	public X3DataRouter getRouter() {
		return router;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Opens the port, trying again until it opens or the time is up (a USB port may take a moment
	 * to appear after the device restarts).
	 *
	 * @param timeout seconds to keep trying (0 tries once)
	 * @return true if the port is open
	 */
	public synchronized boolean open(int timeout) {
		long deadline = System.currentTimeMillis() + Math.max(0, timeout) * 1000L;
		applyLineSettings();
		while (true) {
			if (router.connect(false)) {
				open = true;
				errorMessage = "";
				return true;
			}
			errorMessage = router.getErrorMessage();
			if (System.currentTimeMillis() + 500 > deadline)
				break;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		open = false;
		return false;
	}

	public synchronized void close() {
		router.disconnectIfPossible();
		open = false;
	}

	private void applyLineSettings() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows"))
			return;
		String path = devicePath(name);
		if (!new File(path).exists())
			return;
		List<String> command = new ArrayList<String>();
		command.add("stty");
		command.add(os.contains("mac") ? "-f" : "-F");
		command.add(path);
		for (String argument : params.toSttyArguments())
			command.add(argument);
		try {
			Process stty = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!stty.waitFor(5, TimeUnit.SECONDS))
				stty.destroy();
		} catch (IOException e) {
			// No stty: the line keeps its settings.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return the port name without a " <...>" suffix
	 */
	static String baseName(String name) {
		String n = name == null ? "" : name.trim();
		int suffix = n.indexOf(" <");
		return suffix > 0 ? n.substring(0, suffix).trim() : n;
	}

	private static String devicePath(String name) {
		String n = baseName(name);
		return n.indexOf('/') >= 0 ? n : "/dev/" + n;
	}
}
