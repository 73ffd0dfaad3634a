package com.pelviza.dpdev.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class contains misc methods that will be used to provide formatted
 * date/times.
 */
public class DateUtils {

	/**
	 * "hh" is a 12-hour clock with no AM/PM marker, so 1 AM and 1 PM both show as "01".
	 */
	public static final String CURRENT_TIME = "hh:mm:ss";
	public static final String DATE_TIME_NOW = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_SPANISH_FORMAT = "dd MMMMM yyyy";
	public static final String DATE_FORMAT_1 = "yyyyMMdd";
	public static final String DATE_FORMAT_2 = "dd.MM.yy";
	public static final String DATE_FORMAT_3 = "MM/dd/yy";
	/**
	 * '' is a literal apostrophe, giving e.g. "Wed, Jul 4, '01".
	 */
	public static final String DATE_FORMAT_4 = "EEE, MMM d, ''yy";
	public static final String TIME_FORMAT_1 = "h:mm a";
	public static final String TIME_FORMAT_2 = "H:mm:ss:SSS";
	/**
	 * "K" counts hours 0-11.
	 */
	public static final String TIME_FORMAT_3 = "K:mm a,z";
	public static final String DATE_TIME_FORMAT_1 = "yyyy.MM.dd G 'at' hh:mm:ss z";
	public static final String DATE_TIME_FORMAT_2 = "yyyy.MMMMM.dd GGG hh:mm aaa";

	/**
	 * Same as calling <code>now(String dateFormat )</code> passing
	 * DATE_TIME_NOW as parameter.
	 * 
	 * @return A formatted current date/time.
	 * @see #now(String)
	 */
	public static String now() {
		Calendar calendar = Calendar.getInstance();
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. Uses
		// the default locale and time zone.
		return new SimpleDateFormat(DATE_TIME_NOW).format(calendar.getTime());
	}

	/**
	 * Returns a formatted date/time
	 * 
	 * @param dateFormat The format pattern used to format the date/time
	 * @return A string representing the date/time with the specified dateFormat
	 */
	public static String now(String dateFormat) {
		Calendar calendar = Calendar.getInstance();
		// An invalid pattern throws IllegalArgumentException, and a null one throws
		// NullPointerException.
		return new SimpleDateFormat(dateFormat).format(calendar.getTime());
	}
}
