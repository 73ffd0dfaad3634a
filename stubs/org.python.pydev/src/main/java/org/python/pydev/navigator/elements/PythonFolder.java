/* Stand-in for PyDev's PythonFolder, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IFolder;

/**
 * A folder inside a source folder (a package when it holds an __init__ module).
 */
public class PythonFolder extends WrappedResource<IFolder> {

	/**
	 * @param parentElement the element shown as parent; may be null.
	 * @param folder the folder.
	 * @param pythonSourceFolder the source folder holding it; may be null.
	 */
	public PythonFolder(Object parentElement, IFolder folder, PythonSourceFolder pythonSourceFolder) {
		super(parentElement, folder, pythonSourceFolder);
	}
}
