/* Stand-in for PyDev's StringUtils, written for DPDev: only the members DPDev calls. */
package org.python.pydev.core.docutils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Replaces each "%s" of the format, in order, with the next argument ("null" for a null
	 * argument); "%%" gives "%". A "%s" left without an argument stays as it is, and extra
	 * arguments are ignored. Unlike String.format, no other conversion is interpreted.
	 *
	 * @return the formatted string, or null for a null format.
	 */
	public static String format(String str, Object... args) {
		if (str == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length() + 16);
		int next = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == '%' && i + 1 < len) {
				char n = str.charAt(i + 1);
				if (n == '%') {
					buf.append('%');
					i++;
					continue;
				}
				if (n == 's' && args != null && next < args.length) {
					buf.append(String.valueOf(args[next++]));
					i++;
					continue;
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
