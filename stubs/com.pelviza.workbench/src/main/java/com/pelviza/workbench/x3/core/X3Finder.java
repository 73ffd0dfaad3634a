/* Stand-in for the workbench framework's X3Finder, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.x3.core;

import com.pelviza.workbench.WorkbenchPlugin;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the serial ports that discovery scans for serial-attached gateways, as the port names
 * COMPortUtils lists them ("/dev/ttyUSB0 <USB>"), in the workbench preferences.
 */
public class X3Finder {
	private static final String P_PORTS_TO_SCAN = "x3.portsToScan";
	private static final String SEPARATOR = ";";

	public static Collection<String> getSelectedUARTPortsListToScan(boolean withSuffix) {
		return selectedPorts(" <UART>", withSuffix);
	}

	public static Collection<String> getSelectedUSBPortsListToScan(boolean withSuffix) {
		return selectedPorts(" <USB>", withSuffix);
	}

	public static void setSelectedCOMPortsListToScan(ArrayList<String> ports) {
		WorkbenchPlugin.getDefault().getPreferenceStore().setValue(P_PORTS_TO_SCAN,
				ports == null ? "" : String.join(SEPARATOR, ports));
	}

	private static Collection<String> selectedPorts(String suffix, boolean withSuffix) {
		ArrayList<String> ports = new ArrayList<String>();
		for (String port : WorkbenchPlugin.getDefault().getPreferenceStore().getString(P_PORTS_TO_SCAN).split(SEPARATOR)) {
			if (port.endsWith(suffix))
				ports.add(withSuffix ? port : port.substring(0, port.length() - suffix.length()));
		}
		return ports;
	}
}
