/* Stand-in for PyDev's IWrappedResource, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.runtime.IAdaptable;

/**
 * An element of the PyDev navigator standing for something of the workspace.
 */
public interface IWrappedResource extends IAdaptable {

	/**
	 * @return the wrapped object: a workspace resource for the resource wrappers.
	 */
	Object getActualObject();

	/**
	 * @return the element shown as this one's parent, or null at the top.
	 */
	Object getParentElement();

	/**
	 * @return the source folder holding this element, or null when it is outside any.
	 */
	PythonSourceFolder getSourceFolder();
}
