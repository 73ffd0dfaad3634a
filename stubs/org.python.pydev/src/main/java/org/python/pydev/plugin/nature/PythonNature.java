/* Stand-in for PyDev's PythonNature: only the members DPDev calls. */
package org.python.pydev.plugin.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.PydevPlugin;

/**
 * Access to the Python settings of a project.
 */
public class PythonNature {

	// Project persistent properties holding "|"-separated lists.
	private static final QualifiedName PROJECT_SOURCE_PATH = new QualifiedName(PydevPlugin.getPluginID(), "PROJECT_SOURCE_PATH");
	private static final QualifiedName PROJECT_EXTERNAL_SOURCE_PATH = new QualifiedName(PydevPlugin.getPluginID(), "PROJECT_EXTERNAL_SOURCE_PATH");

	/**
	 * @return the source paths of the project, or null for a null project.
	 */
	public static IPythonPathNature getPythonPathNature(IProject project) {
		if (project == null) {
			return null;
		}
		return new IPythonPathNature() {
			@Override
			public String getProjectSourcePath(boolean replace) throws CoreException {
				return read(project, PROJECT_SOURCE_PATH);
			}

			@Override
			public String getProjectExternalSourcePath(boolean replace) throws CoreException {
				return read(project, PROJECT_EXTERNAL_SOURCE_PATH);
			}
		};
	}

	private static String read(IProject project, QualifiedName key) throws CoreException {
		String value = project.getPersistentProperty(key);
		return value != null ? value : "";
	}
}
