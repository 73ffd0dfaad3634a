/* Stand-in for PyDev's PyDebugModelPresentation, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.model;

/**
 * Identifies PyDev's debug model.
 */
public class PyDebugModelPresentation {

	/** The debug model of Python breakpoints, targets and threads. */
	public static final String PY_DEBUG_MODEL_ID = "org.python.pydev.debug";
}
