package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format integer values as byte units.
 */
@SuppressWarnings("all")
public class ByteFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Byte units for base 1024.
	 */
	private static final String B = "b", KB = "Kb", MB = "Mb", GB = "Gb";

	/**
	 * All existing byte units.
	 */
	public static final String[] BYTES = { B, KB, MB, GB };

	/**
	 * Number of byte units that will be used in the current object.
	 */
	private int numberUnitsToDisplay = BYTES.length;

	/**
	 * Number of byte units supported by the class.
	 */
	public static final int NUMBER_UNITS = BYTES.length;

	/**
	 * Creates a new object of the {@code ByteFormat} class with the given number
	 * of byte units to represent.
	 * <p>
	 * If {@code numberUnitsToDisplay} is larger than the available byte units (see
	 * {@link #NUMBER_UNITS}), all units will be represented.
	 *
	 * @param numberUnitsToDisplay The number of byte units to represent.
	 */
	public ByteFormat(int numberUnitsToDisplay) {
		// With a value of 1 or less, only the largest unit is printed, because the first unit
		// already counts as displayed.
		this.numberUnitsToDisplay = numberUnitsToDisplay;
		if (numberUnitsToDisplay > BYTES.length)
			numberUnitsToDisplay = BYTES.length;
	}

	/* ---------------------------------------- */

	/**
	 * Returns the index to be used in the byte units array after equivalence. For
	 * example, 0 correspond to {@code "b"}, 1 to {@code "Kb"}, etc.
	 *
	 * @param bytes The number of bytes.
	 *
	 * @return the index of the byte units array.
	 */
	public static int computeIndex(double bytes) {
		// Steps up one unit while bytes/1024 is at least one whole unit. The top index is 3, for "Gb".
		// Example: 1536 gives 1.5, which truncates to 1, so index 1 ("Kb"); 1.5/1024 truncates to
		// 0, so it stops. 512 stays at "b", because 0.5 truncates to 0.
		int index = 0;

		for (int i = 0; i < BYTES.length - 1; i++) {
			double result = (long) (bytes / 1024);
			if (result == 0)
				break;
			bytes /= 1024;
			index += 1;
		}

		return index;
	}

	/**
	 * Returns the textual representation (with units) of the {@code bytes}.
	 * <p>
	 * This method is called by the {@code format()} methods of the class since
	 * there are two ways to format bytes: according to a {@code double} or
	 * according to a {@code long}.
	 * <p>
	 * The bytes are separated into {@link #B}...{@link #GB} units, and
	 * all of these units are appended together as a {@code String}.
	 *
	 * @param bytes The number of bytes to convert.
	 *
	 * @return the textual representation of bytes.
	 */
	public String getBytes(double bytes) {
		int index = computeIndex(bytes);

		for (int i = 0; i < index; i++)
			bytes /= 1024;

		// Only the integer part of the largest unit is printed here; the fraction is spelled out
		// below.
		String str = String.valueOf((int) bytes) + BYTES[index];

		double rest = bytes % 1;
		int unitsDisplayed = 1;

		// Each pass turns the leftover fraction into the next smaller unit. It stops when the
		// fraction is exactly zero or the display limit is reached. Example: 1536 becomes "1Kb
		// 512b", and 512 becomes "512b".
		for (int i = index - 1; i >= 0; i--) {
			if (rest == 0 || unitsDisplayed >= numberUnitsToDisplay)
				break;

			rest *= 1024;
			str += " " + String.valueOf((int) rest) + BYTES[i];

			rest %= 1;
			unitsDisplayed += 1;
		}

		return str;
	}

	/* ---------------------------------------- */

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getBytes(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getBytes(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Formatting is one-way; parsing always yields null.
		return null;
	}
}
