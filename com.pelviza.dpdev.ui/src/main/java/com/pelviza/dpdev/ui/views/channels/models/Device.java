package com.pelviza.dpdev.ui.views.channels.models;

import com.pelviza.workbench.rci.model.DiaChannel;
import com.pelviza.workbench.rci.model.DiaDevice;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Representation of a device with its channels
 */
public class Device {

	/**
	 * The name of the device
	 */
	private String name;

	/**
	 * List of channels for this device
	 */
	private ArrayList<Channel> channels;

	/**
	 * Device constructor
	 * @param name name of the device
	 * @param channels list of channels this device has
	 */
	public Device(String name, ArrayList<Channel> channels) {
		this.name = name;
		if(channels != null) {
			// The caller's list is kept as is, not copied, and every channel in it is re-parented
			// to this device.
			this.channels = channels;

			// loop through channels and set them their new parent device
			Iterator<Channel> it = this.channels.iterator();

			while(it.hasNext())
				it.next().setDevice(this);

		} else {
			this.channels = new ArrayList<Channel>();
		}
	}

	/**
	 * Device constructor that takes no channels
	 * @param name name of the device
	 */
	public Device(String name) {
		this(name, null);
	}

	/**
	 * Device constructor from a Dia Device
	 * @param device device to generate this device from
	 */
	public Device(DiaDevice device) {
		this(device.getName());

		// Channels are added through addChannel so that each one gets this device as its parent.
		if(!device.hasChannels())
			return;

		// add all the channels
		Iterator<DiaChannel> it = device.getChannels().iterator();

		while(it.hasNext()) {
			DiaChannel myChannel = it.next();
			Channel channel = new Channel(myChannel);
			addChannel(channel);
		}
	}

	/**
	 * Get the name of this device
	 *
	 * @return name of this device
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns true if this device has any channels,
	 * false if not
	 *
	 * @return true if this device has any channels
	 */
	public boolean hasChannels() {
		return !(channels.isEmpty());
	}

	/**
	 * Adds a channel to this device and sets this device
	 * as its new parent device
	 *
	 * @param channel channel to add to this device
	 */
	public void addChannel(Channel channel) {
		channels.add(channel);
		channel.setDevice(this);
	}

	/**
	 * Remove a channel from this device and sets its
	 * parent device as null
	 *
	 * @param channelName name of channel to remove from this
	 * device
	 */
	public void removeChannel(String channelName) {
		Iterator<Channel> it = channels.iterator();

		while(it.hasNext()) {
			Channel myChannel = it.next();

			// Every channel with a matching name is removed, not only the first. Removal goes
			// through the iterator so the loop over the same list can continue.
			if(myChannel.getName().equals(channelName)) {
				myChannel.setDevice(null);
				it.remove();
			}
		}
	}

	/**
	 * Returns true is this device has a channel with
	 * the specified name
	 *
	 * @param channelName name of channel to search for
	 * @return true is this device has a channel with
	 * the specified name
	 */
	public boolean containsChannel(String channelName) {
		Iterator<Channel> it = channels.iterator();

		while(it.hasNext()) {
			Channel myChannel = it.next();

			if(myChannel.getName().equals(channelName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the channel with the specified name.
	 * If there's no channel with that name, it
	 * returns null
	 *
	 * @param name name of channel to search for
	 * @return channel with a corresponded name
	 */
	public Channel getChannel(String name) {
		Iterator<Channel> it = channels.iterator();

		while(it.hasNext()) {
			Channel myChannel = it.next();

			if(myChannel.getName().equals(name)) {
				// If several channels share a name, the first one in list order is returned.
				return myChannel;
			}
		}
		return null;
	}

	/**
	 * Gets the number of channels this device has
	 *
	 * @return number of channels this device has
	 */
	public int getNumChannels() {
		return channels.size();
	}

	/**
	 * Gets an array list of channels for this
	 * device
	 *
	 * @return array list of channels for this
	 * device
	 */
	public ArrayList<Channel> getChannels() {
		// This is the live list, so changes made by the caller affect this device.
		return channels;
	}

	/**
	 * Changes the current list of channels for the
	 * list of channels passed in as parameter.
	 *
	 * @param channels new list of channels for
	 * this device
	 */
	public void setChannels(ArrayList<Channel> channels) {
		// Unlike the constructor, a null list is not replaced here; iterating it throws
		// NullPointerException.
		this.channels = channels;

		Iterator<Channel> it = channels.iterator();

		while(it.hasNext()) {
			it.next().setDevice(this);
		}
	}
}
