/* Stand-in for the workbench framework's AddpPlugin, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import com.pelviza.addp.AddpClient;
import com.pelviza.workbench.WorkbenchPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Entry point of device discovery. A plain singleton living in the bundle com.pelviza.workbench
 * (it is not a bundle activator). It gathers the device names other bundles can work with from
 * the extension point {@code com.pelviza.workbench.compatibleDevicesProviders}, and holds the
 * discovery settings: preferences of com.pelviza.workbench whose defaults come, in this order,
 * from the product customization (plugin_customization.ini), from the system properties below,
 * or are the LAN multicast group 224.0.5.128, port 2362, 3 seconds.
 */
public final class AddpPlugin {
	/** Simple id of the extension point of the {@link ICompatibleDevicesProvider}s. */
	public static final String COMPATIBLE_DEVICES_EXTENSION_POINT = "compatibleDevicesProviders";
	private static final String PROVIDER_ELEMENT = "provider";
	private static final String CLASS_ATTRIBUTE = "class";

	/** Preference keys: where the discovery request goes, to which ports (comma-separated), and
	 *  how many milliseconds to wait for replies. */
	public static final String P_ADDRESS = "addp.address";
	public static final String P_PORTS = "addp.ports";
	public static final String P_TIMEOUT = "addp.timeout";
	/** System properties (e.g. -D lines in eclipse.ini) that give the defaults of those preferences. */
	public static final String PROPERTY_ADDRESS = "com.pelviza.workbench.addp.address";
	public static final String PROPERTY_PORTS = "com.pelviza.workbench.addp.ports";
	public static final String PROPERTY_TIMEOUT = "com.pelviza.workbench.addp.timeout";
	public static final int DEFAULT_TIMEOUT = 3000;

	private static AddpPlugin instance;

	private List<ICompatibleDevicesProvider> providers;

	private AddpPlugin() {
	}

	public static synchronized AddpPlugin getDefault() {
		if (instance == null)
			instance = new AddpPlugin();
		return instance;
	}

	/**
	 * Returns the names of the devices that some installed bundle works with: the union of what
	 * the contributed providers return now, sorted, without repeats.
	 */
	public ArrayList<String> getCompatibleDevices() {
		TreeSet<String> names = new TreeSet<String>();
		for (ICompatibleDevicesProvider provider : getProviders()) {
			try {
				List<String> devices = provider.getCompatibleDevices();
				if (devices != null) {
					for (String device : devices) {
						if (device != null)
							names.add(device);
					}
				}
			} catch (RuntimeException e) {
				log("Compatible devices provider " + provider.getClass().getName() + " failed", e);
			}
		}
		return new ArrayList<String>(names);
	}

	/** The address the discovery request is sent to. */
	public String getDiscoveryAddress() {
		return setting(P_ADDRESS, PROPERTY_ADDRESS, AddpClient.DEFAULT_ADDRESS);
	}

	/** The ports the discovery request is sent to; the default port if the setting holds none. */
	public int[] getDiscoveryPorts() {
		List<Integer> ports = new ArrayList<Integer>();
		for (String port : setting(P_PORTS, PROPERTY_PORTS, String.valueOf(AddpClient.DEFAULT_PORT)).split("[,;\\s]+")) {
			try {
				int value = Integer.parseInt(port.trim());
				if (value > 0 && value < 65536)
					ports.add(value);
			} catch (NumberFormatException e) {
				// Not a port: skipped.
			}
		}
		if (ports.isEmpty())
			ports.add(AddpClient.DEFAULT_PORT);
		int[] result = new int[ports.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ports.get(i);
		return result;
	}

	/** Milliseconds to wait for discovery replies. */
	public int getDiscoveryTimeout() {
		try {
			return Math.max(100, Integer.parseInt(setting(P_TIMEOUT, PROPERTY_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT)).trim()));
		} catch (NumberFormatException e) {
			return DEFAULT_TIMEOUT;
		}
	}

	/**
	 * The preference if the workbench bundle runs, else the system property; the system property
	 * is read on every call, so that a changed one counts at once.
	 */
	private static String setting(String key, String property, String fallback) {
		String byDefault = System.getProperty(property, fallback);
		WorkbenchPlugin workbench = WorkbenchPlugin.getDefault();
		if (workbench == null)
			return byDefault;
		IPreferenceStore store = workbench.getPreferenceStore();
		if (DefaultScope.INSTANCE.getNode(WorkbenchPlugin.PLUGIN_ID).get(key, null) == null)
			store.setDefault(key, byDefault);
		String value = store.getString(key);
		return value == null || value.trim().isEmpty() ? byDefault : value.trim();
	}

	private synchronized List<ICompatibleDevicesProvider> getProviders() {
		if (providers == null) {
			List<ICompatibleDevicesProvider> list = new ArrayList<ICompatibleDevicesProvider>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(WorkbenchPlugin.PLUGIN_ID,
						COMPATIBLE_DEVICES_EXTENSION_POINT)) {
					if (!PROVIDER_ELEMENT.equals(element.getName()))
						continue;
					try {
						Object provider = element.createExecutableExtension(CLASS_ATTRIBUTE);
						if (provider instanceof ICompatibleDevicesProvider)
							list.add((ICompatibleDevicesProvider) provider);
						else
							log("Class " + element.getAttribute(CLASS_ATTRIBUTE) + " of " + element.getContributor().getName()
									+ " is not an ICompatibleDevicesProvider", null);
					} catch (CoreException e) {
						log("Cannot create the compatible devices provider of " + element.getContributor().getName(), e);
					}
				}
			}
			providers = Collections.unmodifiableList(list);
		}
		return providers;
	}

	private static void log(String message, Throwable e) {
		WorkbenchPlugin workbench = WorkbenchPlugin.getDefault();
		if (workbench != null) {
			workbench.getLog().log(new Status(IStatus.ERROR, WorkbenchPlugin.PLUGIN_ID, message, e));
		} else {
			System.err.println(message);
			if (e != null)
				e.printStackTrace();
		}
	}
}
