package com.pelviza.dpdev.ui.views.channels.models;

import com.pelviza.dpdev.ui.views.chanels.internal.SessionLogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Representation of a channels log record, that classifies the data of a channel.
 *
 */
public class ChannelRecord extends AbstractRecord {

	// unique ID of this channel
	private short channelID;

	// type of this channel, so we know how to handle it
	private byte type;

	// units this channel has
	private String units;

	// name of the channel
	private String name;

	/**
	 * Creates a Channel Record with the name, units, ID and type, with information from the channel.
	 *
	 * <b>NOTE: The ID of the channel needs to be uniquely identified accross ALL the devices or it may mix channels!</b>
	 *
	 * @param name the name of the channel
	 * @param units the units of the channel
	 * @param id the unique ID of the channel
	 * @param type the type of the channel
	 */
	public ChannelRecord(String name, String units, int id, int type) {
		this.name = name;
		this.units = units;
		// type is narrowed to a byte and id to a short, so an ID above 32767 wraps around and can
		// collide with another channel's ID.
		this.type = (byte) type;
		this.channelID = (short) id;
	}

	/**
	 * Generates the byte array to store in a log
	 *
	 * @return byte array holding all the information for this channel
	 */
	public byte[] generateByteArray() {
		// The bytes are built once and cached. writeHeader relies on this, since it measures the
		// arrays and then writes the same ones.
		if(bytes != null)
			return bytes;

		ArrayList<Byte> byteArray = new ArrayList<Byte>();

		// Layout: 2-byte channel ID, 1-byte type, then units and name as encoded by
		// SessionLogUtils.stringToByteArray.
		byteArray.addAll(Arrays.asList(SessionLogUtils.shortToByteArray(channelID)));

		byteArray.add(type);

		byteArray.addAll(Arrays.asList(SessionLogUtils.stringToByteArray(units)));

		byteArray.addAll(Arrays.asList(SessionLogUtils.stringToByteArray(name)));

		// return array with the byte array for this channel record
		byte[] array = new byte[byteArray.size()];

		for(int i = 0; i < array.length; i++) {
			array[i] = byteArray.get(i).byteValue();
		}

		bytes = array;
		return bytes;
	}
}
