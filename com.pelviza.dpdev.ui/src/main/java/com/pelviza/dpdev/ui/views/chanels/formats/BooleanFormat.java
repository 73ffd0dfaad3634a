package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format boolean values.
 * <p>
 * Specifically, this class translates booleans into their respective text
 * representations, either {@code true} (= 1), or {@code false} (= 0), and
 * cannot be changed. These text representations are given by global attributes
 * {@code TRUE} and {@code FALSE}.
 */
@SuppressWarnings("all")
public class BooleanFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant for the textual representation of a {@code true} value. It
	 * corresponds to {@code 1}.
	 */
	public static final String TRUE = "True";

	/**
	 * Constant for the textual representation of a {@code false} value. It
	 * corresponds to {@code 0}.
	 */
	public static final String FALSE = "False";

	/**
	 * Constant for the textual representation of the Boolean value {@code true}.
	 * It corresponds to {@code "On"}.
	 */
	public static final String ON = "On";

	/**
	 * Constant for the textual representation of the Boolean value {@code false}.
	 * It corresponds to {@code "Off"}.
	 */
	public static final String OFF = "Off";

	/**
	 * Constant for the textual representation of the Boolean value {@code true}.
	 * It corresponds to {@code "1"}.
	 */
	public static final String ONE = "1";

	/**
	 * Constant for the textual representation of the Boolean value {@code false}.
	 * It corresponds to {@code "0"}.
	 */
	public static final String ZERO = "0";

	/* ---------------------------------------- */

	/**
	 * Returns the textual representation of the {@code boolValue} number.
	 * <p>
	 * This method is called by the {@code format()} methods of the class since
	 * there are two ways to format booleans: accepting a boolean value that is
	 * actually a {@code double} or a {@code long}.
	 * <p>
	 * If the value rounds to 1, "True" is returned. Otherwise, "False" is
	 * returned.
	 *
	 * @param boolValue The boolean value to format.
	 *
	 * @return the formatted value.
	 */
	public String getBoolean(double boolValue) {
		String str = "";

		// Math.round maps values in [0.5, 1.5) to 1, so 0.7 and 1.2 read "True". Values such as 0,
		// 2, -1 and NaN all read "False".
		if (Math.round(boolValue) == 1) {
			str = TRUE;
		} else {
			str = FALSE;
		}

		return str;
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getBoolean(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// The long is widened to double, so only 1 gives "True".
		return toAppendTo.append(getBoolean(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Parsing always yields null. NumberFormat.parse(String) then throws ParseException
		// because the position never advances, so "True" cannot be read back.
		return null;
	}
}
