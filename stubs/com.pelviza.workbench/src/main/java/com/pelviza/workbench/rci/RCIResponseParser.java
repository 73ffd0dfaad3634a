/* Stand-in for the workbench framework's RCIResponseParser: only the members DPDev calls. */
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Parses an {@code <rci_reply>} into groups keyed by element name. For
 * {@code <rci_reply><query_state><device_info><firmwaresoftrevstr>1.0</firmwaresoftrevstr>...}
 * the group "device_info" holds the command "firmwaresoftrevstr" with the value "1.0".
 * {@code <error>} elements are collected into {@link #getErrorMessage()} instead.
 */
public class RCIResponseParser {
	private final String response;
	private final Hashtable<String, AbstractRCICommandGroup> groups = new Hashtable<String, AbstractRCICommandGroup>();
	private String errorMessage = "";

	public RCIResponseParser(String response) {
		this.response = response;
	}

	/**
	 * @return false if the answer is not an {@code <rci_reply>} document
	 */
	public boolean startParsing() {
		groups.clear();
		errorMessage = "";
		Element root;
		try {
			String xml = response == null ? null : response.trim();
			// Skip anything in front of the reply (for instance noise on a serial line).
			int start = xml == null ? -1 : xml.indexOf("<rci_reply");
			if (start > 0)
				xml = xml.substring(start);
			root = XMLUtils.parse(xml).getDocumentElement();
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		if (!"rci_reply".equals(root.getTagName())) {
			errorMessage = "The answer is not an RCI reply: <" + root.getTagName() + ">";
			return false;
		}
		StringBuilder errors = new StringBuilder();
		groups.putAll(parseReply(root, errors));
		errorMessage = errors.toString();
		return true;
	}

	/**
	 * @return the groups found, by name (empty before parsing or after a failure)
	 */
	public Hashtable<String, AbstractRCICommandGroup> getGroups() {
		return groups;
	}

	/**
	 * @return the parse failure or the errors the device reported, empty if none
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Reads the groups of an {@code <rci_reply>} element: its children are the operations
	 * (query_state, query_setting, ...), their children the groups, and theirs the commands.
	 *
	 * @param errors receives the text of any {@code <error>} found at operation or group level
	 */
	public static Hashtable<String, AbstractRCICommandGroup> parseReply(Element rciReply, StringBuilder errors) {
		Hashtable<String, AbstractRCICommandGroup> result = new Hashtable<String, AbstractRCICommandGroup>();
		for (Element operation : XMLUtils.children(rciReply)) {
			if ("error".equals(operation.getTagName())) {
				addError(errors, operation);
				continue;
			}
			for (Element groupElement : XMLUtils.children(operation)) {
				if ("error".equals(groupElement.getTagName())) {
					addError(errors, groupElement);
					continue;
				}
				AbstractRCICommandGroup group = RCIModels.cloneGroup(groupElement.getTagName());
				for (Element command : XMLUtils.children(groupElement)) {
					if ("error".equals(command.getTagName()))
						addError(errors, command);
					else
						group.addCommand(new RCICommand(command.getTagName(), command.getTextContent().trim()));
				}
				result.put(group.getName(), group);
			}
		}
		return result;
	}

	private static void addError(StringBuilder errors, Element error) {
		if (errors.length() > 0)
			errors.append('\n');
		errors.append(XMLUtils.errorText(error));
	}
}
