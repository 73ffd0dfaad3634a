package com.pelviza.dpdev.ui.views.channels.models;

/**
 * Abstract class representing a record of channels logs
 *
 */
public abstract class AbstractRecord {
	/**
	 * Array holding the information for the record
	 */
	protected byte[] bytes;

	/**
	 * Fills up <code>bytes</code> with the information for this record
	 *
	 * @return byte array with the log information for this record
	 */
	public abstract byte[] generateByteArray();
}
