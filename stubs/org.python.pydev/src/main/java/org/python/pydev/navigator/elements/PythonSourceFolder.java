/* Stand-in for PyDev's PythonSourceFolder, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IContainer;

/**
 * A folder of a project that is on the project's PYTHONPATH.
 */
public class PythonSourceFolder extends WrappedResource<IContainer> {

	/**
	 * @param parentElement the element shown as parent (usually the project); may be null.
	 * @param container the source folder.
	 */
	public PythonSourceFolder(Object parentElement, IContainer container) {
		super(parentElement, container, null);
	}

	/**
	 * @return this folder.
	 */
	@Override
	public PythonSourceFolder getSourceFolder() {
		return this;
	}
}
