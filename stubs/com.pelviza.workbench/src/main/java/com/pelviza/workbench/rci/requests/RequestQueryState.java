/* Stand-in for the workbench framework's RequestQueryState: only the members DPDev calls. */
package com.pelviza.workbench.rci.requests;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An RCI {@code <query_state>} request for some groups (all state when no group is added).
 */
public class RequestQueryState {
	private final List<AbstractRCICommandGroup> groups = new ArrayList<AbstractRCICommandGroup>();

	public void addGroup(AbstractRCICommandGroup group) {
		if (group != null)
			groups.add(group);
	}

	/**
	 * @param indent the number of tabs before {@code <query_state>}
	 * @return the request, one element a line, e.g. {@code <query_state><device_info/></query_state>}
	 */
	public String generateRequest(int indent) {
		if (groups.isEmpty())
			return XMLUtils.tabs(indent) + "<query_state/>\n";
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtils.tabs(indent)).append("<query_state>\n");
		for (AbstractRCICommandGroup group : groups)
			sb.append(XMLUtils.tabs(indent + 1)).append('<').append(group.getName()).append("/>\n");
		sb.append(XMLUtils.tabs(indent)).append("</query_state>\n");
		return sb.toString();
	}
}
