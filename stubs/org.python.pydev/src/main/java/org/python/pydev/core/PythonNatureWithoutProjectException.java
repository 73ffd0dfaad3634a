/* Stand-in for PyDev's PythonNatureWithoutProjectException: only the members DPDev calls. */
package org.python.pydev.core;

/**
 * Thrown when a Python nature is asked for project settings but has no project.
 */
public class PythonNatureWithoutProjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public PythonNatureWithoutProjectException(String message) {
		super(message);
	}
}
