/* Stand-in for the workbench framework's UsbUartDevice, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;

/**
 * A gateway attached to a local serial port (USB or UART) instead of the LAN. Its name is the
 * port, its hardware the product name the device reported on that port.
 */
public class UsbUartDevice extends Device {
	private final String comPort;

	public UsbUartDevice(String comPort, String hardware) {
		this(comPort, hardware, null);
	}

	public UsbUartDevice(String comPort, String hardware, String firmware) {
		super(null, null, hardware, null, comPort, firmware, MagicCookie.DIGI);
		this.comPort = comPort;
	}

	public String getComPort() {
		return comPort;
	}

	@Override
	public String toString() {
		return getHardware() + " " + comPort;
	}
}
