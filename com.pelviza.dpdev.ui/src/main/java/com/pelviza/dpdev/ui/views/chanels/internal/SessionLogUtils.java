package com.pelviza.dpdev.ui.views.chanels.internal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte encodings of the channels session log (see {@link SessionRecorder}): numbers big-endian,
 * strings as a 2-byte length followed by their UTF-8 bytes.
 */
public class SessionLogUtils {

	private SessionLogUtils() {
	}

	public static Byte[] shortToByteArray(short value) {
		return box(ByteBuffer.allocate(2).putShort(value).array());
	}

	public static Byte[] intToByteArray(int value) {
		return box(intTobyteArray(value));
	}

	public static Byte[] longToByteArray(long value) {
		return box(ByteBuffer.allocate(8).putLong(value).array());
	}

	public static Byte[] stringToByteArray(String value) {
		byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		return box(ByteBuffer.allocate(2 + text.length).putShort((short) text.length).put(text).array());
	}

	public static byte[] intTobyteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Reads a string written by {@link #stringToByteArray(String)} at the buffer's position.
	 */
	public static String readString(ByteBuffer buffer) {
		byte[] text = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	private static Byte[] box(byte[] bytes) {
		Byte[] boxed = new Byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			boxed[i] = bytes[i];
		return boxed;
	}
}
