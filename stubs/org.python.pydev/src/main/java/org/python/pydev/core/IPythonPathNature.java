/* Stand-in for PyDev's IPythonPathNature: only the members DPDev calls. */
package org.python.pydev.core;

import org.eclipse.core.runtime.CoreException;

/**
 * The source folders of a Python project, each getter returning one "|"-separated string.
 */
public interface IPythonPathNature {

	/**
	 * @param replace accepted for the callers' signature; values are returned as stored.
	 * @return the project's source folders as workspace paths ("/project/src"), "|"-separated,
	 *         or "" when none are set.
	 * @throws CoreException when the project does not exist or is closed.
	 */
	String getProjectSourcePath(boolean replace) throws CoreException;

	/**
	 * @param replace accepted for the callers' signature; values are returned as stored.
	 * @return the project's external source folders (file system paths), "|"-separated, or ""
	 *         when none are set.
	 * @throws CoreException when the project does not exist or is closed.
	 */
	String getProjectExternalSourcePath(boolean replace) throws CoreException;

	/**
	 * @param path the source folders as workspace paths, "|"-separated; null clears them.
	 */
	void setProjectSourcePath(String path) throws CoreException;

	/**
	 * @param path the external source folders, "|"-separated; null clears them.
	 */
	void setProjectExternalSourcePath(String path) throws CoreException;
}
