/* Stand-in for PyDev's PythonProjectSourceFolder, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IProject;

/**
 * A project whose own directory is on its PYTHONPATH.
 */
public class PythonProjectSourceFolder extends PythonSourceFolder {

	/**
	 * @param parentElement the element shown as parent; may be null.
	 * @param project the project.
	 */
	public PythonProjectSourceFolder(Object parentElement, IProject project) {
		super(parentElement, project);
	}

	@Override
	public IProject getActualObject() {
		return (IProject) super.getActualObject();
	}
}
