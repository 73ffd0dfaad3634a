/* Stand-in for PyDev's PythonFile, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IFile;

/**
 * A file inside a source folder.
 */
public class PythonFile extends WrappedResource<IFile> {

	/**
	 * @param parentElement the element shown as parent; may be null.
	 * @param file the file.
	 * @param pythonSourceFolder the source folder holding it; may be null.
	 */
	public PythonFile(Object parentElement, IFile file, PythonSourceFolder pythonSourceFolder) {
		super(parentElement, file, pythonSourceFolder);
	}
}
