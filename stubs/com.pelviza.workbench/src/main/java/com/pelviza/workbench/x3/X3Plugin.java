/* Stand-in for the workbench framework's X3Plugin: only the members DPDev calls. */
package com.pelviza.workbench.x3;

import com.pelviza.workbench.x3.core.X3RouterManager;

/**
 * Entry point to the serial-connected (X3) gateways. A plain holder of the one router manager,
 * not a bundle activator.
 */
public final class X3Plugin {
	private static final X3RouterManager MANAGER = new X3RouterManager();

	private X3Plugin() {
	}

	public static X3RouterManager getX3RouterManager() {
		return MANAGER;
	}
}
