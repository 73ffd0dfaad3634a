/* Stand-in written for DPDev for the vendor framework class com.pelviza.workbench.rci.model.DiaDevice. */
package com.pelviza.workbench.rci.model;

import java.util.ArrayList;

/**
 * A device instance of a running DIA application and its channels, as given by a channel dump
 * ({@link com.pelviza.device.core.model.IDevice#channelDump(String, int)}).
 */
public class DiaDevice {
	private final String name;
	private final ArrayList<DiaChannel> channels = new ArrayList<DiaChannel>();

	public DiaDevice(String name) {
		this.name = name == null ? "" : name;
	}

	public String getName() {
		return name;
	}

	public void addChannel(DiaChannel channel) {
		if (channel != null)
			channels.add(channel);
	}

	public boolean hasChannels() {
		return !channels.isEmpty();
	}

	/**
	 * @return the channels in the order the device gave them
	 */
	public ArrayList<DiaChannel> getChannels() {
		return channels;
	}

	@Override
	public String toString() {
		return name + channels;
	}
}
