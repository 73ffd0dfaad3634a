/* Stand-in for the workbench framework's WorkbenchPlugin, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench;

import com.pelviza.workbench.ui.preferences.DeviceCloudPreferencePage;

import java.io.IOException;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Activator of the bundle com.pelviza.workbench. Keeps the cloud server (iDigi / Device Cloud)
 * settings and the per-configuration cloud credentials in its preference store. The iDigi and
 * Device Cloud accessors are two names for the same stored values.
 */
public class WorkbenchPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.pelviza.workbench";

	/** Preference keys of the cloud server settings. */
	public static final String P_CLOUD_IP_SELECTION = "cloud.ipSelection";
	public static final String P_CLOUD_IP = "cloud.ipAddress";
	public static final String P_CLOUD_HOST_NAME = "cloud.hostName";
	public static final String P_CLOUD_LOGIN = "cloud.login";
	public static final String P_CLOUD_PASSWORD = "cloud.password";
	/** Prefixes of the per-configuration credentials; the configuration name follows. */
	public static final String P_CONFIG_LOGIN_PREFIX = "cloud.login.configuration.";
	public static final String P_CONFIG_PASSWORD_PREFIX = "cloud.password.configuration.";

	/** System properties (e.g. -D lines in eclipse.ini) that give the server defaults. */
	public static final String PROPERTY_CLOUD_IP = "com.pelviza.workbench.cloud.ipAddress";
	public static final String PROPERTY_CLOUD_HOST_NAME = "com.pelviza.workbench.cloud.hostName";

	private static WorkbenchPlugin plugin;

	public WorkbenchPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		initializeDefaults();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		savePreferences();
		plugin = null;
		super.stop(context);
	}

	public static WorkbenchPlugin getDefault() {
		return plugin;
	}

	/** Logs an error in the bundle's log. */
	public static void logError(String message, Throwable e) {
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}

	/**
	 * Returns the display of the running workbench, or the default display.
	 */
	public static Display getStandardDisplay() {
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * Default values. The server defaults come, in this order, from the product customization
	 * (plugin_customization.ini), from the system properties above, or are the local host.
	 */
	private void initializeDefaults() {
		IPreferenceStore store = getPreferenceStore();
		store.setDefault(P_CLOUD_IP_SELECTION, true);
		setDefaultUnlessCustomized(store, P_CLOUD_IP, System.getProperty(PROPERTY_CLOUD_IP, "127.0.0.1"));
		setDefaultUnlessCustomized(store, P_CLOUD_HOST_NAME, System.getProperty(PROPERTY_CLOUD_HOST_NAME, "localhost"));
		store.setDefault(P_CLOUD_LOGIN, "");
		store.setDefault(P_CLOUD_PASSWORD, "");
	}

	private static void setDefaultUnlessCustomized(IPreferenceStore store, String key, String value) {
		if (DefaultScope.INSTANCE.getNode(PLUGIN_ID).get(key, null) == null)
			store.setDefault(key, value);
	}

	private void savePreferences() {
		IPreferenceStore store = getPreferenceStore();
		if (store instanceof IPersistentPreferenceStore && store.needsSaving()) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot save the workbench preferences", e));
			}
		}
	}

	private String getString(String key) {
		String value = getPreferenceStore().getString(key);
		return value == null ? "" : value;
	}

	private void setString(String key, String value) {
		getPreferenceStore().setValue(key, value == null ? "" : value);
		savePreferences();
	}

	// Cloud server preferences.

	/** Whether the server is given by its IP address (true) or by its host name (false). */
	public boolean getIDigiIPSelectionPreference() {
		return getPreferenceStore().getBoolean(P_CLOUD_IP_SELECTION);
	}

	public String getIDigiIPPreference() {
		return getString(P_CLOUD_IP);
	}

	public String getIDigiHostNamePreference() {
		return getString(P_CLOUD_HOST_NAME);
	}

	public String getIDigiLoginPreference() {
		return getString(P_CLOUD_LOGIN);
	}

	public String getIDigiPasswordPreference() {
		return getString(P_CLOUD_PASSWORD);
	}

	// Per-configuration credentials ("" when none was stored).

	public String getIDigiLoginConfiguration(String configurationName) {
		return getString(P_CONFIG_LOGIN_PREFIX + configurationName);
	}

	public String getIDigiPasswordConfiguration(String configurationName) {
		return getString(P_CONFIG_PASSWORD_PREFIX + configurationName);
	}

	public void setIDigiLoginConfiguration(String login, String configurationName) {
		setString(P_CONFIG_LOGIN_PREFIX + configurationName, login);
	}

	public void setIDigiPasswordConfiguration(String password, String configurationName) {
		setString(P_CONFIG_PASSWORD_PREFIX + configurationName, password);
	}

	/** Same value as {@link #getIDigiLoginConfiguration(String)}. */
	public String getDeviceCloudLoginConfiguration(String configurationName) {
		return getIDigiLoginConfiguration(configurationName);
	}

	/** Same value as {@link #getIDigiPasswordConfiguration(String)}. */
	public String getDeviceCloudPasswordConfiguration(String configurationName) {
		return getIDigiPasswordConfiguration(configurationName);
	}

	/**
	 * Opens a preference dialog on the cloud server settings.
	 *
	 * @return true if the user pressed OK, false if the dialog was cancelled.
	 */
	/**
	 * @return true when the IDE runs on Windows
	 */
	public static boolean isWindows() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	/**
	 * @param path a path inside the bundle, such as "templates/main.py"
	 * @return the file system path of that bundle entry
	 * @throws IOException when the bundle has no such entry
	 */
	public static String getFileDirPath(Bundle bundle, String path) throws IOException {
		URL url = FileLocator.find(bundle, new Path(path), null);
		if (url == null)
			throw new IOException("Bundle " + bundle.getSymbolicName() + " has no entry " + path);
		return FileLocator.toFileURL(url).getPath();
	}

	public boolean showiDigiPreferences() {
		final Display display = getStandardDisplay();
		final boolean[] ok = new boolean[1];
		display.syncExec(() -> {
			Shell shell = display.getActiveShell();
			PreferenceManager manager = new PreferenceManager();
			manager.addToRoot(new PreferenceNode("com.pelviza.workbench.cloud", new DeviceCloudPreferencePage()));
			PreferenceDialog dialog = new PreferenceDialog(shell, manager);
			ok[0] = dialog.open() == Window.OK;
		});
		return ok[0];
	}
}
