package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format a string value.
 * <p>
 * This class is a dummy format: every number is formatted as an empty
 * string.
 */
public class StringFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the textual representation of the string.
	 * <p>
	 * An empty string is always returned.
	 *
	 * @param number The string to format.
	 *
	 * @return the formatted string.
	 */
	public String getString(double number) {
		// The number is ignored, so nothing is added to the caller's buffer.
		String str = "";
		return str;
	}

	/* ---------------------------------------- */

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// The buffer is returned exactly as it was passed in.
		return toAppendTo.append(getString(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getString(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Formatting is one-way; parsing always yields null.
		return null;
	}
}
