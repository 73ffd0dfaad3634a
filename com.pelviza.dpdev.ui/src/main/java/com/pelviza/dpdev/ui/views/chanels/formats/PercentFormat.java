package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format a percentage value (between 0 and 100).
 */
@SuppressWarnings("all")
public class PercentFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Percent sign.
	 */
	private static final String PERCENT = "%";

	/* ---------------------------------------- */

	/**
	 * Returns the textual representation (with the "%" sign) of the percentage
	 * number.
	 * <p>
	 * If the percentage is an integer (e.g. 25%), the number is formatted without
	 * fractional part.
	 *
	 * @param percent The percentage to convert.
	 *
	 * @return the textual representation of the percentage value.
	 */
	public String getPercent(double percent) {
		String str = "";

		// Whole values print without a decimal part: 25.0 gives "25%", while 12.5 gives "12.5%".
		// The range is not checked, so 150 gives "150%".
		if (percent % 1 == 0)
			str = String.valueOf(Math.round(percent));
		else
			str = String.valueOf(percent);

		return str + PERCENT;
	}

	/* ---------------------------------------- */

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getPercent(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// A widened long is always whole, so it never prints a decimal point.
		return toAppendTo.append(getPercent(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}
}
