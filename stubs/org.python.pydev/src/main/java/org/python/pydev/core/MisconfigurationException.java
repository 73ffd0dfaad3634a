/* Stand-in for PyDev's MisconfigurationException: only the members DPDev calls. */
package org.python.pydev.core;

/**
 * Thrown when the Python interpreter configuration is missing or invalid.
 */
public class MisconfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MisconfigurationException(String message) {
		super(message);
	}
}
