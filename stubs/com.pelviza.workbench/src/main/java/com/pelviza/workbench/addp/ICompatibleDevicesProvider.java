/* Stand-in for the workbench framework's ICompatibleDevicesProvider, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import java.util.ArrayList;

/**
 * Contributed to the extension point com.pelviza.workbench.compatibleDevicesProviders by a bundle
 * that works with some kinds of device; {@link AddpPlugin#getCompatibleDevices()} asks every one.
 */
public interface ICompatibleDevicesProvider {

	/**
	 * @return the hardware (product) names of the devices the contributing bundle works with
	 */
	ArrayList<String> getCompatibleDevices();
}
