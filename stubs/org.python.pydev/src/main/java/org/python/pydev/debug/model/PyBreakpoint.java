/* Stand-in for PyDev's PyBreakpoint, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.model;

import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A line breakpoint in a Python file, kept in a marker of type
 * {@code org.python.pydev.debug.pyStopBreakpointMarker} (see plugin.xml, which also lets the
 * breakpoint manager restore it).
 */
public class PyBreakpoint extends LineBreakpoint {

	public PyBreakpoint() {
	}

	@Override
	public String getModelIdentifier() {
		return PyDebugModelPresentation.PY_DEBUG_MODEL_ID;
	}
}
