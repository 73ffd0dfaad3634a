/* Stand-in for the workbench framework's RemoteConfigurationPlugin, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.core.WorkbenchActionsManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * Entry point of the remote configurations. A plain singleton living in the bundle
 * com.pelviza.workbench (it is not a bundle activator).
 */
public final class RemoteConfigurationPlugin {

	private static RemoteConfigurationPlugin instance;

	private RemoteConfigurationsManager manager;

	private final WorkbenchActionsManager actionsManager = new WorkbenchActionsManager();

	private RemoteConfigurationPlugin() {
	}

	public static synchronized RemoteConfigurationPlugin getDefault() {
		if (instance == null)
			instance = new RemoteConfigurationPlugin();
		return instance;
	}

	/**
	 * Returns the manager; the saved configurations are read the first time.
	 */
	public synchronized RemoteConfigurationsManager getRemoteConfigurationManager() {
		if (manager == null)
			manager = new RemoteConfigurationsManager();
		return manager;
	}

	public WorkbenchActionsManager getWorkbenchActionsManager() {
		return actionsManager;
	}

	public static Display getStandardDisplay() {
		return WorkbenchPlugin.getStandardDisplay();
	}

	/**
	 * Logs an error into the log of the bundle com.pelviza.workbench.
	 *
	 * @param message the message, or null to use the exception's message.
	 * @param e the exception, may be null.
	 */
	public static void log(String message, Throwable e) {
		if (message == null)
			message = (e != null && e.getMessage() != null) ? e.getMessage() : "Remote configuration error";
		IStatus status = new Status(IStatus.ERROR, WorkbenchPlugin.PLUGIN_ID, message, e);
		Bundle bundle = null;
		try {
			bundle = Platform.getBundle(WorkbenchPlugin.PLUGIN_ID);
		} catch (RuntimeException notRunning) {
			// No running platform: print instead.
		}
		if (bundle != null) {
			Platform.getLog(bundle).log(status);
		} else {
			System.err.println(message);
			if (e != null)
				e.printStackTrace();
		}
	}
}
