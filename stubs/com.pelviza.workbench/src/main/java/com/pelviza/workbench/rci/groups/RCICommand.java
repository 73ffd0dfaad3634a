/* Stand-in for the workbench framework's RCI command type: only the members DPDev calls. */
package com.pelviza.workbench.rci.groups;

/**
 * One RCI command (a child element of a group) and its text value.
 */
public class RCICommand {
	private final String name;
	private final String value;

	public RCICommand(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
