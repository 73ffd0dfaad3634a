/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.DevicePlugin. */
package com.pelviza.device;

import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.device.core.model.IDevice;

import java.io.File;

/**
 * Timeouts for moving files to devices, worked out from the file size.
 */
public final class DevicePlugin {
	public static final String PLUGIN_ID = "com.pelviza.device";

	/** Seconds always allowed for a transfer, whatever its size. */
	private static final int BASE_TRANSFER_TIMEOUT = 30;
	/** Seconds always allowed for a firmware upgrade (the device also writes its flash). */
	private static final int BASE_UPGRADE_TIMEOUT = 60;
	/** Bytes per second assumed on a network link (10 KB a second). */
	private static final long NETWORK_RATE = 10 * 1024;
	/** Bytes per second assumed on a serial link (base64 on a 115200 baud line, with margin). */
	private static final long SERIAL_RATE = 2 * 1024;

	private DevicePlugin() {
	}

	/**
	 * @return the seconds to allow for uploading this firmware file to the device and flashing it
	 */
	public static int getMaxUpgradeTimeout(File file, IDevice device) {
		return BASE_UPGRADE_TIMEOUT + secondsFor(file == null ? 0 : file.length(), device);
	}

	/**
	 * @return the seconds to allow for transferring this file to or from the device
	 */
	public static int getMaxTransferTimeout(File file, IDevice device) {
		return getMaxTransferTimeout(file == null ? 0 : file.length(), device);
	}

	/**
	 * @param size the file size in bytes
	 * @return the seconds to allow for transferring that many bytes to or from the device
	 */
	public static int getMaxTransferTimeout(long size, IDevice device) {
		return BASE_TRANSFER_TIMEOUT + secondsFor(size, device);
	}

	private static int secondsFor(long size, IDevice device) {
		long rate = device instanceof CWCDevice ? SERIAL_RATE : NETWORK_RATE;
		long seconds = (Math.max(0, size) + rate - 1) / rate;
		return (int) Math.min(seconds, Integer.MAX_VALUE - BASE_UPGRADE_TIMEOUT);
	}
}
