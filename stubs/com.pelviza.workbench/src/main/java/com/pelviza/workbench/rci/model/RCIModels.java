/* Stand-in for the workbench framework's RCIModels: only the members DPDev calls. */
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommandGroup;

/**
 * Creates RCI groups by name.
 */
public final class RCIModels {

	private RCIModels() {
	}

	/**
	 * @return a new, empty group with that name
	 */
	public static AbstractRCICommandGroup cloneGroup(String groupName) {
		return new RCICommandGroup(groupName);
	}
}
