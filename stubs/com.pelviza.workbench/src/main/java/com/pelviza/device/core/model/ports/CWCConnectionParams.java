/* Stand-in written for DPDev for the vendor framework's serial connection parameters (com.pelviza.device.core.model.ports). */
package com.pelviza.device.core.model.ports;

/**
 * Line settings of a serial (COM port) device.
 */
public class CWCConnectionParams {
	public static final int DEFAULT_BAUD_RATE = 115200;

	private final int baudRate;
	private final int dataBits;
	private final boolean parity;
	private final int stopBits;

	/** 115200 baud, 8 data bits, no parity, 1 stop bit. */
	public CWCConnectionParams() {
		this(DEFAULT_BAUD_RATE, 8, false, 1);
	}

	/**
	 * @param parity true for even parity, false for none
	 */
	public CWCConnectionParams(int baudRate, int dataBits, boolean parity, int stopBits) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.parity = parity;
		this.stopBits = stopBits;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public boolean hasParity() {
		return parity;
	}

	public int getStopBits() {
		return stopBits;
	}

	/**
	 * @return the settings as stty arguments, e.g. "115200 cs8 -parenb -cstopb"
	 */
	public String[] toSttyArguments() {
		return new String[] { String.valueOf(baudRate), "cs" + dataBits, parity ? "parenb" : "-parenb", stopBits == 2 ? "cstopb" : "-cstopb" };
	}

	@Override
	public String toString() {
		return baudRate + "," + dataBits + "," + (parity ? "E" : "N") + "," + stopBits;
	}
}
