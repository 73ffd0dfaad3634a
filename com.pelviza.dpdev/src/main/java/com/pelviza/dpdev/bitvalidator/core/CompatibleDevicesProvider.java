package com.pelviza.dpdev.bitvalidator.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.addp.ICompatibleDevicesProvider;

import java.util.ArrayList;

/**
 * Compatible devices provider. Exposes the list of compatible devices
 * known by the DPDev plugin.
 * 
 *
 */
public class CompatibleDevicesProvider implements ICompatibleDevicesProvider {
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.addp.ICompatibleDevicesProvider#getCompatibleDevices()
	 */
	@Override
	public ArrayList<String> getCompatibleDevices() {
		// Delegates to the plugin singleton, so each call returns whatever list the plugin holds
		// at that moment.
		return DPDevPlugin.getDefault().getCompatibleDevices();
	}
}
