/* Stand-in for PyDev's PydevPlugin: only the members DPDev calls. */
package org.python.pydev.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.ui.pythonpathconf.PythonInterpreterManager;

/**
 * Bundle-Activator of bundle org.python.pydev.
 */
public class PydevPlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "org.python.pydev";

	// Folder of the bundle that holds the Python helper scripts.
	private static final String PY_SRC_FOLDER = "PySrc/";

	// The shared instance.
	private static PydevPlugin plugin;

	// Created on first use, once the preference store is available.
	private static IInterpreterManager pythonInterpreterManager;

	public PydevPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			synchronized (PydevPlugin.class) {
				pythonInterpreterManager = null;
			}
			plugin = null;
		} finally {
			super.stop(context);
		}
	}

	/**
	 * @return the shared instance, or null before the bundle's activator was created.
	 */
	public static PydevPlugin getDefault() {
		return plugin;
	}

	/**
	 * @return the symbolic name of this bundle.
	 */
	public static String getPluginID() {
		return PLUGIN_ID;
	}

	/**
	 * @return the manager of the Python interpreters, kept in this plug-in's preference store.
	 * @throws IllegalStateException when the bundle is not active.
	 */
	public static synchronized IInterpreterManager getPythonInterpreterManager() {
		if (pythonInterpreterManager == null) {
			PydevPlugin instance = getDefault();
			if (instance == null) {
				throw new IllegalStateException("Bundle " + PLUGIN_ID + " is not active.");
			}
			pythonInterpreterManager = new PythonInterpreterManager(instance.getPreferenceStore());
		}
		return pythonInterpreterManager;
	}

	/**
	 * Returns a script shipped in this bundle's PySrc folder as a file on disk.
	 *
	 * @param name file name within PySrc, e.g. "interpreterInfo.py".
	 * @throws CoreException when the bundle is not active, or the script is missing or cannot be
	 *         extracted to the file system.
	 */
	public static File getScriptWithinPySrc(String name) throws CoreException {
		PydevPlugin instance = getDefault();
		if (instance == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Bundle " + PLUGIN_ID + " is not active."));
		}
		URL entry = instance.getBundle().getEntry(PY_SRC_FOLDER + name);
		if (entry == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Script not found: " + PY_SRC_FOLDER + name));
		}
		try {
			// toFileURL gives an unencoded URL, which URIUtil.toURI(URL) accepts.
			URL fileUrl = FileLocator.toFileURL(entry);
			return URIUtil.toFile(URIUtil.toURI(fileUrl));
		} catch (IOException | URISyntaxException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Unable to get script " + PY_SRC_FOLDER + name, e));
		}
	}

	/**
	 * Logs the throwable as an error in this plug-in's log.
	 */
	public static void log(Throwable e) {
		String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message, e);
		PydevPlugin instance = getDefault();
		if (instance != null) {
			instance.getLog().log(status);
		} else {
			ILog.of(PydevPlugin.class).log(status);
		}
	}

	/**
	 * @return a status of this bundle with the given severity, message and exception.
	 */
	public static IStatus makeStatus(int severity, String message, Throwable exception) {
		return new Status(severity, PLUGIN_ID, message, exception);
	}
}
