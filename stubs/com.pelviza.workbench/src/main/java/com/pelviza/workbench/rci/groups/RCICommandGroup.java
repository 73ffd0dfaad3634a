/* Stand-in for the workbench framework's concrete RCI group type: only the members DPDev calls. */
package com.pelviza.workbench.rci.groups;

/**
 * A group of any name.
 */
public class RCICommandGroup extends AbstractRCICommandGroup {

	public RCICommandGroup(String name) {
		super(name);
	}
}
