/* Stand-in for the serial library's COMPortUtils, written for DPDev: only the members DPDev calls. */
package com.pelviza.serial.ports.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Lists the serial ports of this machine, each with its kind: "/dev/ttyUSB0 <USB>", "/dev/ttyS0 <UART>".
 * The folder searched is the system property com.pelviza.serial.devices, /dev by default; a port
 * named without a path (ttyUSB0, COM5) is the file of that name there.
 */
public class COMPortUtils {

	public static ArrayList<String> getPortsListWithSuffix() {
		ArrayList<String> ports = new ArrayList<String>();
		File dev = new File(System.getProperty("com.pelviza.serial.devices", "/dev"));
		String[] names = dev.list();
		if (names == null)
			return ports;
		Arrays.sort(names);
		for (String name : names) {
			String path = new File(dev, name).getPath();
			if (name.startsWith("ttyUSB") || name.startsWith("ttyACM"))
				ports.add(path + " <USB>");
			else if (name.matches("ttyS[0-9]+"))
				ports.add(path + " <UART>");
		}
		return ports;
	}

	/**
	 * Puts the serial line in raw mode without echo (stty), where the system has it.
	 */
	public static void configureLine(String devicePath) {
		if (isWindows())
			return;
		boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
		try {
			Process stty = new ProcessBuilder("stty", mac ? "-f" : "-F", devicePath, "raw", "-echo")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!stty.waitFor(5, TimeUnit.SECONDS))
				stty.destroy();
		} catch (IOException e) {
			// No stty: use the line as it is.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/**
	 * @return the device file of a port name as the port lists show it, such as /dev/ttyUSB0, or of
	 *         a plain name such as COM5 in the ports folder
	 */
	public static String devicePath(String name) {
		String path = name == null ? "" : name.trim();
		int suffix = path.indexOf(" <");
		if (suffix > 0)
			path = path.substring(0, suffix).trim();
		if (path.indexOf('/') >= 0 || path.indexOf('\\') >= 0)
			return path;
		if (isWindows())
			return "\\\\.\\" + path;
		return new File(System.getProperty("com.pelviza.serial.devices", "/dev"), path).getPath();
	}
}
