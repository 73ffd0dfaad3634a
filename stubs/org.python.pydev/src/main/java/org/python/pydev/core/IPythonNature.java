/* Stand-in for PyDev's IPythonNature: only the members DPDev calls. */
package org.python.pydev.core;

/**
 * The Python nature of a project.
 */
public interface IPythonNature {

	/**
	 * @return the source paths of the nature's project.
	 */
	IPythonPathNature getPythonPathNature();
}
