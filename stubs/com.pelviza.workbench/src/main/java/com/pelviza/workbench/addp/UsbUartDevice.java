/* Stand-in for the workbench framework's UsbUartDevice, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import com.pelviza.addp.devices.Device;

/**
 * A gateway attached to a local serial port (USB or UART) instead of the LAN.
 */
public class UsbUartDevice extends Device {
	private final String comPort;

	public UsbUartDevice(String comPort, String hardware) {
		super(null, null, hardware, null);
		this.comPort = comPort;
	}

	public String getComPort() {
		return comPort;
	}
}
