/* Stand-in for the serial library's COMPortUtils, written for DPDev: only the members DPDev calls. */
package com.pelviza.serial.ports.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the serial ports of this machine, each with its kind: "/dev/ttyUSB0 <USB>", "/dev/ttyS0 <UART>".
 * The folder searched is the system property com.pelviza.serial.devices, /dev by default.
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
}
