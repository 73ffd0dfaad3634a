/* Stand-in for the workbench framework's ICreateConfig, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import com.pelviza.addp.devices.Device;

/**
 * Told by {@link AddpDialog} when a device in its list is double-clicked.
 */
public interface ICreateConfig {

	/**
	 * Creates a remote configuration for the device.
	 */
	void createNewConfiguration(Device device);
}
