/* Stand-in for the ADDP library's Device, written for DPDev: only the members DPDev calls. */
package com.pelviza.addp.devices;

/**
 * A gateway found by ADDP discovery: its address, MAC address, hardware (product) name and the
 * device ID it has on the cloud server (null when it reports none).
 */
public class Device {
	private final String ipAddress;
	private final String macAddress;
	private final String hardware;
	private final String deviceId;

	public Device(String ipAddress, String macAddress, String hardware, String deviceId) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.hardware = hardware;
		this.deviceId = deviceId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getHardware() {
		return hardware;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
