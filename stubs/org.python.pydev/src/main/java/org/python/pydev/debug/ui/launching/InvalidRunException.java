/* Stand-in for PyDev's InvalidRunException, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.ui.launching;

/**
 * A launch configuration that cannot be run as it is (missing file, bad working directory...).
 */
public class InvalidRunException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRunException(String message) {
		super(message);
	}
}
