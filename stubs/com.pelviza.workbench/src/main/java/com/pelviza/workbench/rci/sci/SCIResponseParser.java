/* Stand-in for the workbench framework's SCIResponseParser: only the members DPDev calls. */
package com.pelviza.workbench.rci.sci;

import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the server's answers into devices. Two forms are understood:
 * <ul>
 * <li>the DeviceCore list ({@code <result><DeviceCore>...</DeviceCore>...</result>}): id from
 * devConnectwareId, connected when dpConnectionStatus is 1, IP from dpLastKnownIp, MAC from
 * devMac, product from dpDeviceType, description from dpDescription;</li>
 * <li>an SCI reply ({@code <sci_reply><send_message><device id="..."><rci_reply>...}): one device
 * per {@code <device>}, with the RCI groups it answered.</li>
 * </ul>
 */
public class SCIResponseParser {
	private final String response;
	private final ArrayList<IDigiDevice> devices = new ArrayList<IDigiDevice>();
	private String errorMessage = "";

	public SCIResponseParser(String response) {
		this.response = response;
	}

	/**
	 * @return false if the answer cannot be parsed or is neither form
	 */
	public boolean startParsing() {
		devices.clear();
		errorMessage = "";
		Element root;
		try {
			root = XMLUtils.parse(response).getDocumentElement();
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		StringBuilder errors = new StringBuilder();
		if ("sci_reply".equals(root.getTagName())) {
			for (Element operation : XMLUtils.children(root)) {
				for (Element child : XMLUtils.children(operation)) {
					if ("device".equals(child.getTagName()))
						devices.add(replyDevice(child, errors));
				}
			}
		} else {
			NodeList nodes = root.getElementsByTagName("DeviceCore");
			if (nodes.getLength() == 0 && !"result".equals(root.getTagName())) {
				errorMessage = "Unexpected answer from the server: <" + root.getTagName() + ">";
				return false;
			}
			for (int i = 0; i < nodes.getLength(); i++)
				devices.add(coreDevice((Element) nodes.item(i)));
		}
		NodeList topErrors = root.getElementsByTagName("error");
		if (errors.length() == 0 && topErrors.getLength() > 0)
			errors.append(XMLUtils.errorText((Element) topErrors.item(0)));
		errorMessage = errors.toString();
		return true;
	}

	/**
	 * @return the devices found, in document order
	 */
	public ArrayList<IDigiDevice> getDevicesFound() {
		return devices;
	}

	/**
	 * @return the parse failure or the first errors reported, empty if none
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	private static IDigiDevice coreDevice(Element core) {
		IDigiDevice device = new IDigiDevice(XMLUtils.descendantText(core, "devConnectwareId"));
		device.setConnected("1".equals(XMLUtils.descendantText(core, "dpConnectionStatus")));
		device.setIP(XMLUtils.descendantText(core, "dpLastKnownIp"));
		device.setMacAddress(XMLUtils.descendantText(core, "devMac"));
		device.setProduct(XMLUtils.descendantText(core, "dpDeviceType"));
		device.setDescription(XMLUtils.descendantText(core, "dpDescription"));
		return device;
	}

	private static IDigiDevice replyDevice(Element element, StringBuilder errors) {
		IDigiDevice device = new IDigiDevice(element.getAttribute("id"));
		boolean failed = false;
		for (Element child : XMLUtils.children(element)) {
			if ("rci_reply".equals(child.getTagName())) {
				device.setResponseGroups(RCIResponseParser.parseReply(child, errors));
			} else if ("error".equals(child.getTagName())) {
				failed = true;
				if (errors.length() > 0)
					errors.append('\n');
				errors.append(device.getID()).append(": ").append(XMLUtils.errorText(child));
			}
		}
		// The device answered through the server, so it is connected unless the server says otherwise.
		device.setConnected(!failed);
		return device;
	}
}
