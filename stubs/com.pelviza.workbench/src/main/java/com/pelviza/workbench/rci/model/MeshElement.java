/* Stand-in written for DPDev for the vendor framework class com.pelviza.workbench.rci.model.MeshElement. */
package com.pelviza.workbench.rci.model;

import java.util.Locale;

/**
 * A node of a gateway's ZigBee (XBee) network, as found by
 * {@link com.pelviza.device.core.model.IDevice#discoverXBeeDevices(String, String, String, int)}:
 * its extended (64-bit) address, network address, node identifier, node type and product type.
 */
public class MeshElement {
	/** {@link #getType()} of the network coordinator. */
	public static final int TYPE_COORDINATOR = 0;
	/** {@link #getType()} of a router. */
	public static final int TYPE_ROUTER = 1;
	/** {@link #getType()} of an end device. */
	public static final int TYPE_END_DEVICE = 2;
	/** {@link #getType()} when the device reported none that is known. */
	public static final int TYPE_UNKNOWN = -1;

	private final String mac;
	private final String networkAddress;
	private final String nodeId;
	private final int type;
	private final String deviceTypeName;

	/**
	 * @param mac the extended address, e.g. "00:13:a2:00:40:0a:12:34!"
	 * @param networkAddress the 16-bit network address, e.g. "0x0000"
	 * @param nodeId the node identifier (NI), "" if none
	 * @param type one of the TYPE_ constants
	 * @param deviceTypeName the product type, e.g. "XBee ZB"
	 */
	public MeshElement(String mac, String networkAddress, String nodeId, int type, String deviceTypeName) {
		this.mac = mac == null ? "" : mac;
		this.networkAddress = networkAddress == null ? "" : networkAddress;
		this.nodeId = nodeId == null ? "" : nodeId;
		this.type = type;
		this.deviceTypeName = deviceTypeName == null ? "" : deviceTypeName;
	}

	/**
	 * @return the type constant for a node type as the device names it ("coordinator", "router",
	 *         "end" or "end_device", or the numbers 0, 1, 2)
	 */
	public static int parseType(String text) {
		String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		if (t.equals("coordinator") || t.equals("0"))
			return TYPE_COORDINATOR;
		if (t.equals("router") || t.equals("1"))
			return TYPE_ROUTER;
		if (t.startsWith("end") || t.equals("2"))
			return TYPE_END_DEVICE;
		return TYPE_UNKNOWN;
	}

	/**
	 * @return the extended address
	 */
	public String getMac() {
		return mac;
	}

	public String getNetworkAddress() {
		return networkAddress;
	}

	public String getNodeId() {
		return nodeId;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the node type shown to users: "Coordinator", "Router", "End Device" or "Unknown"
	 */
	public String getTypeName() {
		switch (type) {
		case TYPE_COORDINATOR:
			return "Coordinator";
		case TYPE_ROUTER:
			return "Router";
		case TYPE_END_DEVICE:
			return "End Device";
		default:
			return "Unknown";
		}
	}

	/**
	 * @return the product type, e.g. "XBee ZB"
	 */
	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	@Override
	public String toString() {
		return mac + " (" + getTypeName() + ", " + deviceTypeName + ")";
	}
}
