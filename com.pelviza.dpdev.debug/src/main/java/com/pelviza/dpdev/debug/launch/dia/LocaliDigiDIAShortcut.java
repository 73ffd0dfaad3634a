/*
 * Reuses the DIA shortcut's descriptor logic but reports the local DIA launch configuration type
 * instead.
 */
package com.pelviza.dpdev.debug.launch.dia;

public class LocaliDigiDIAShortcut extends DigiDIAShortcut {

	// @see com.pelviza.dpdev.debug.launch.dia.DigiDIAShortcut#getLaunchConfigurationType()
	@Override
	protected String getLaunchConfigurationType() {
		return "com.pelviza.dpdev.debug.LocalDIALaunchConfiguration";
	}

}
