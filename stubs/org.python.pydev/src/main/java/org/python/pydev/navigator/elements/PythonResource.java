/* Stand-in for PyDev's PythonResource, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IResource;

/**
 * Any other resource inside a source folder.
 */
public class PythonResource extends WrappedResource<IResource> {

	/**
	 * @param parentElement the element shown as parent; may be null.
	 * @param resource the resource.
	 * @param pythonSourceFolder the source folder holding it; may be null.
	 */
	public PythonResource(Object parentElement, IResource resource, PythonSourceFolder pythonSourceFolder) {
		super(parentElement, resource, pythonSourceFolder);
	}
}
