/* Stand-in for PyDev's IPythonNatureListener: only the members DPDev calls. */
package org.python.pydev.plugin.nature;

import org.eclipse.core.resources.IProject;
import org.python.pydev.core.IPythonNature;

/**
 * Told when the Python path of a project was rebuilt.
 */
public interface IPythonNatureListener {

	void notifyPythonPathRebuilt(IProject project, IPythonNature nature);
}
