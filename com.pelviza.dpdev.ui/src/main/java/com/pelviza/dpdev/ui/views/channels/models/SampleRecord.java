package com.pelviza.dpdev.ui.views.channels.models;

import com.pelviza.dpdev.ui.views.chanels.internal.SessionLogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Representation of a channels log sample record, which holds a single sample.
 *
 */
public class SampleRecord extends AbstractRecord {

	// offset of the previously added record in the log
	private int prevRecord;

	// ID of the channel to which this sample belongs to
	private short channelID;

	/**
	 * Time of the sample in milliseconds; SessionRecorder passes Millisecond.getFirstMillisecond.
	 */
	private long timeStamp;

	// value of the sample
	private String value;

	/**
	 * Creates a Sample Record with the pointer to the previous record,
	 * the channel ID, the time stamp of the sample and the value of the sample.
	 *
	 *
	 * @param prevRecord the pointer to the previous record
	 * @param channelID the ID of the channel to which this sample belongs
	 * @param timeStamp the time stamp of the sample
	 * @param value the value of the sample
	 *
	 */
	public SampleRecord(int prevRecord, int channelID, long timeStamp, String value) {
		this.prevRecord = prevRecord;
		// Narrowed to a short, matching the 2-byte ID written in channel records.
		this.channelID = (short) channelID;
		this.timeStamp = timeStamp;
		this.value = value;
	}

	/**
	 * The bytes are cached because SessionRecorder measures a sample's size when it is added and
	 * writes the same bytes later. Layout: 4-byte previous-record offset, 2-byte channel ID,
	 * 8-byte timestamp, then the value as encoded by SessionLogUtils.stringToByteArray.
	 */
	public byte[] generateByteArray() {
		if(bytes != null)
			return bytes;

		ArrayList<Byte> byteArray = new ArrayList<Byte>();

		// prevRecord is the file offset of the previous sample's size prefix, or 0 for the first
		// sample of a session.
		byteArray.addAll(Arrays.asList(SessionLogUtils.intToByteArray(prevRecord)));

		byteArray.addAll(Arrays.asList(SessionLogUtils.shortToByteArray(channelID)));

		byteArray.addAll(Arrays.asList(SessionLogUtils.longToByteArray(timeStamp)));

		byteArray.addAll(Arrays.asList(SessionLogUtils.stringToByteArray(value)));

		// return array with the byte array for this sample record
		byte[] array = new byte[byteArray.size()];

		for(int i = 0; i < array.length; i++) {
			array[i] = byteArray.get(i).byteValue();
		}

		bytes = array;

		return bytes;
	}
}
