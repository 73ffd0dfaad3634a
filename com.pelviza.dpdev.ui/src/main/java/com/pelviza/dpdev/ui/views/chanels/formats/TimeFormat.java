package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format integer values as time units.
 */
@SuppressWarnings("all")
public class TimeFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Units of time.
	 */
	private static final String SECOND = "s", MINUTE = "m", HOUR = "h";

	/**
	 * All existing time units.
	 */
	public static final String[] TIMES = { SECOND, MINUTE, HOUR };

	/**
	 * Number of time units that will be used in the current object.
	 */
	private int numberUnitsToDisplay = TIMES.length;

	/**
	 * Number of time units supported by the class.
	 */
	public static final int NUMBER_UNITS = TIMES.length;

	/**
	 * Creates a new object of the {@code TimeFormat} class with the given number of
	 * time units to represent.
	 * <p>
	 * If {@code numberUnitsToDisplay} is larger than the available time units (see
	 * {@link #NUMBER_UNITS}), all units will be represented.
	 *
	 * @param numberUnitsToDisplay The number of time units to represent.
	 */
	public TimeFormat(int numberUnitsToDisplay) {
		// A value of 1 or less prints only the largest unit, because the first unit already counts
		// as displayed.
		this.numberUnitsToDisplay = numberUnitsToDisplay;
		if (numberUnitsToDisplay > TIMES.length)
			numberUnitsToDisplay = TIMES.length;
	}

	/* ---------------------------------------- */

	/**
	 * Returns the index to be used in the time units array after equivalence. For
	 * example, 0 correspond to {@code "s"}, 1 to {@code "m"}, etc.
	 *
	 * @param seconds The number of seconds to evaluate.
	 *
	 * @return the index of the time units array.
	 */
	public static int computeIndex(double seconds) {
		// Steps up one unit while seconds/60 truncates to non-zero, never past hours. Example: 90
		// gives 1.5, which truncates to 1, so minutes; 1.5/60 truncates to 0, so it stops. 59 stays
		// in seconds, while 60 moves to minutes.
		int index = 0;

		for (int i = 0; i < TIMES.length - 1; i++) {
			double result = (long) (seconds / 60);
			if (result == 0)
				break;
			seconds /= 60;
			index += 1;
		}

		return index;
	}

	/**
	 * Returns the textual representation (with units) of the {@code seconds}.
	 * <p>
	 * This method is called by the {@code format()} methods of the class since
	 * there are two ways to format seconds: according to a {@code double} or
	 * according to a {@code long}.
	 * <p>
	 * The seconds are separated into {@link #SECOND}...{@link #HOUR} units of time,
	 * and all of these times are appended together as a {@code String}.
	 *
	 * @param seconds The number of seconds to convert.
	 *
	 * @return the textual representation of seconds.
	 */
	public String getSeconds(double seconds) {
		int index = computeIndex(seconds);
		double total = seconds;

		for (int i = 0; i < index; i++)
			seconds /= 60;

		// Only the integer part of the largest unit is printed here; the remainder becomes smaller
		// units below.
		String str = String.valueOf((int) seconds) + TIMES[index];

		double rest = total - (int) seconds * Math.pow(60, index);
		int unitsDisplayed = 1;

		// Each pass turns the leftover seconds into the next smaller unit, truncating it. It
		// stops when the leftover is exactly zero or the display limit is reached. Example: 90
		// gives "1m 30s", and 30 gives "30s".
		for (int i = index - 1; i >= 0; i--) {
			if (rest == 0 || unitsDisplayed >= numberUnitsToDisplay)
				break;

			double unit = Math.pow(60, i);
			str += " " + String.valueOf((int) (rest / unit)) + TIMES[i];

			rest -= (int) (rest / unit) * unit;
			unitsDisplayed += 1;
		}

		return str;
	}

	/* ---------------------------------------- */

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getSeconds(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getSeconds(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Formatting is one-way; parsing always yields null.
		return null;
	}
}
