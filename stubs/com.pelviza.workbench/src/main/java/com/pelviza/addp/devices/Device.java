/* Stand-in for the ADDP library's Device, written for DPDev: only the members DPDev calls. */
package com.pelviza.addp.devices;

/**
 * A gateway found by ADDP discovery: its address, MAC address, hardware (product) name, the
 * device ID it has on the cloud server (null when it reports none), its name, firmware version
 * and family mark.
 */
public class Device {
	private final String ipAddress;
	private final String macAddress;
	private final String hardware;
	private final String deviceId;
	private final String name;
	private final String firmware;
	private final MagicCookie cookie;

	public Device(String ipAddress, String macAddress, String hardware, String deviceId) {
		this(ipAddress, macAddress, hardware, deviceId, null, null, MagicCookie.DIGI);
	}

	public Device(String ipAddress, String macAddress, String hardware, String deviceId, String name, String firmware,
			MagicCookie cookie) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.hardware = hardware;
		this.deviceId = deviceId;
		this.name = name;
		this.firmware = firmware;
		this.cookie = cookie == null ? MagicCookie.NONE : cookie;
	}

	/** The dotted IPv4 address, e.g. "192.168.1.10". */
	public String getIpAddress() {
		return ipAddress;
	}

	/** The MAC address as "00:40:9D:00:00:01". */
	public String getMacAddress() {
		return macAddress;
	}

	public String getHardware() {
		return hardware;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/** The name the device was given, null if it has none. */
	public String getName() {
		return name;
	}

	public String getFirmware() {
		return firmware;
	}

	/** The family mark of the reply, never null ({@link MagicCookie#NONE} if it had none). */
	public MagicCookie getMCookie() {
		return cookie;
	}

	@Override
	public String toString() {
		return hardware + " " + ipAddress + " [" + macAddress + "]";
	}
}
