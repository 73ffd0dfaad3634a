/* Stand-in for PyDev's Log, written for DPDev: only the members DPDev calls. */
package org.python.pydev.core.log;

import org.python.pydev.plugin.PydevPlugin;

/**
 * Writes to the log of bundle org.python.pydev.
 */
public class Log {

	/**
	 * Logs the throwable as an error.
	 */
	public static void log(Throwable e) {
		PydevPlugin.log(e);
	}
}
