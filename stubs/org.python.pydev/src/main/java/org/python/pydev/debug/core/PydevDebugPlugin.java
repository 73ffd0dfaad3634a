/* Stand-in for PyDev's PydevDebugPlugin, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.core;

import org.eclipse.core.runtime.IStatus;
import org.python.pydev.plugin.PydevPlugin;

/**
 * Helpers of PyDev's debug support, which this stand-in keeps in bundle org.python.pydev.
 */
public class PydevDebugPlugin {

	/**
	 * @return a status of bundle org.python.pydev with the given severity, message and exception
	 */
	public static IStatus makeStatus(int severity, String message, Throwable exception) {
		return PydevPlugin.makeStatus(severity, message, exception);
	}
}
