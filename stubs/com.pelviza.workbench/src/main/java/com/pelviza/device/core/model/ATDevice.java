/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.ATDevice. */
package com.pelviza.device.core.model;

/**
 * A serial device that answers commands on its COM port (found by
 * {@link com.pelviza.device.core.CWCFinder#scanCWCPort(String)}).
 */
public class ATDevice extends CWCDevice {

	/**
	 * @param comPort the port name, e.g. "COM3" or "ttyUSB0"
	 * @param type the product name, if known ("" to ask the device)
	 */
	public ATDevice(String comPort, String type) {
		super(comPort, type);
	}
}
