/* Stand-in for PyDev's PythonNatureListenersManager: only the members DPDev calls. */
package org.python.pydev.plugin.nature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.python.pydev.core.IPythonNature;

/**
 * Keeps the listeners told by {@link PythonNature#rebuildPath()}.
 */
public class PythonNatureListenersManager {

	private static final List<IPythonNatureListener> listeners = new CopyOnWriteArrayList<>();

	public static void addPythonNatureListener(IPythonNatureListener listener) {
		listeners.add(listener);
	}

	public static void removePythonNatureListener(IPythonNatureListener listener) {
		listeners.remove(listener);
	}

	static void notifyPythonPathRebuilt(IProject project, IPythonNature nature) {
		for (IPythonNatureListener listener : listeners) {
			listener.notifyPythonPathRebuilt(project, nature);
		}
	}
}
