/* Stand-in for the workbench framework's MCI ByteArrayUtils, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.utils;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	/**
	 * @param length how many bytes to copy
	 * @param src the array to copy from
	 * @param offset where the copy starts in src
	 * @return a new array with src[offset] to src[offset + length - 1]
	 * @throws IllegalArgumentException when length is negative
	 * @throws ArrayIndexOutOfBoundsException when the range is outside src
	 */
	public static byte[] readByteArray(int length, byte[] src, int offset) {
		if (length < 0)
			throw new IllegalArgumentException("Negative length: " + length);
		if (offset < 0 || offset + length > src.length)
			throw new ArrayIndexOutOfBoundsException("Range " + offset + "+" + length + " outside an array of " + src.length);
		return Arrays.copyOfRange(src, offset, offset + length);
	}
}
