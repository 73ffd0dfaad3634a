/* Stand-in for the workbench framework's AbstractRCICommandGroup: only the members DPDev calls. */
package com.pelviza.workbench.rci.groups;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An RCI group (such as "device_info") and the commands it holds, in document order.
 */
public abstract class AbstractRCICommandGroup {
	private final String name;
	private final Map<String, RCICommand> commands = new LinkedHashMap<String, RCICommand>();

	protected AbstractRCICommandGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addCommand(RCICommand command) {
		commands.put(command.getName(), command);
	}

	/**
	 * @return the command with that name, or null if the group does not hold it
	 */
	public RCICommand getCommand(String commandName) {
		return commands.get(commandName);
	}

	public List<RCICommand> getCommands() {
		return new ArrayList<RCICommand>(commands.values());
	}

	@Override
	public String toString() {
		return name + commands.values();
	}
}
