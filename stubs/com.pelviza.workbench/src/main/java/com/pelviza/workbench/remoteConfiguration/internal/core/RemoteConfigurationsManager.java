/* Stand-in for the workbench framework's RemoteConfigurationsManager, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.ICurrentRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Keeps the remote configurations. Each configuration is saved as one XML properties file in
 * the folder remoteConfigurations of the state location of the bundle com.pelviza.workbench,
 * and all of them are read back when the manager is created. The configuration types come from
 * the extension point com.pelviza.workbench.remoteConfigurationTypes.
 *
 * The current configuration of a type is the one whose boolean attribute
 * {@link #ATTR_CURRENT_CONFIGURATION} is true; at most one per type.
 *
 * Listeners are called in the thread that saves, deletes or changes the current configuration.
 */
public class RemoteConfigurationsManager {

	/** Simple id of the extension point (full id com.pelviza.workbench.remoteConfigurationTypes). */
	public static final String EXTENSION_POINT_ID = "remoteConfigurationTypes";
	public static final String TYPE_ELEMENT = "remoteConfigurationType";

	/** Boolean attribute marking the current configuration of its type. */
	public static final String ATTR_CURRENT_CONFIGURATION = "com.pelviza.workbench.remoteConfiguration.CURRENT_CONFIGURATION";

	private static final String FOLDER = "remoteConfigurations";
	private static final String FILE_SUFFIX = ".xml";
	private static final String KEY_NAME = "remoteConfiguration.name";
	private static final String KEY_TYPE = "remoteConfiguration.type";
	private static final String PREFIX_STRING = "string:";
	private static final String PREFIX_BOOLEAN = "boolean:";
	private static final String PREFIX_INT = "int:";
	private static final Pattern NUMBERED_NAME = Pattern.compile("^(.*) \\((\\d+)\\)$");

	private final File folder;
	private final Map<String, RemoteConfiguration> configurations = new TreeMap<String, RemoteConfiguration>();
	private final Map<String, File> files = new HashMap<String, File>();
	private Map<String, RemoteConfigurationType> types;

	private final ListenerList<IRemoteConfigurationListener> listeners = new ListenerList<IRemoteConfigurationListener>();
	private final Map<String, ListenerList<ICurrentRemoteConfigurationListener>> currentListeners =
			new HashMap<String, ListenerList<ICurrentRemoteConfigurationListener>>();

	public RemoteConfigurationsManager() {
		folder = stateFolder();
		load();
	}

	// Types.

	/**
	 * Returns the type with the given id, or null when no such type is contributed.
	 */
	public synchronized IRemoteConfigurationType getRemoteConfigurationType(String id) {
		return id == null ? null : types().get(id);
	}

	/**
	 * Returns all contributed types, in the order of the extension registry (used by the Device
	 * Manager dialog).
	 */
	public synchronized IRemoteConfigurationType[] getRemoteConfigurationTypes() {
		return types().values().toArray(new IRemoteConfigurationType[0]);
	}

	private Map<String, RemoteConfigurationType> types() {
		if (types == null) {
			types = new LinkedHashMap<String, RemoteConfigurationType>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(WorkbenchPlugin.PLUGIN_ID, EXTENSION_POINT_ID)) {
					String id = element.getAttribute("id");
					if (TYPE_ELEMENT.equals(element.getName()) && id != null && !types.containsKey(id))
						types.put(id, new RemoteConfigurationType(this, element));
				}
			}
		}
		return types;
	}

	// Configurations.

	/**
	 * Returns the saved configurations of the given type, sorted by name (none for a null type).
	 */
	/**
	 * Returns the configurations of every type.
	 */
	public synchronized IRemoteConfiguration[] getRemoteConfigurations() {
		return configurations.values().toArray(new IRemoteConfiguration[configurations.size()]);
	}

	public synchronized IRemoteConfiguration[] getRemoteConfigurations(IRemoteConfigurationType type) throws CoreException {
		List<IRemoteConfiguration> result = new ArrayList<IRemoteConfiguration>();
		if (type != null) {
			for (RemoteConfiguration configuration : configurations.values()) {
				if (configuration.getTypeId().equals(type.getIdentifier()))
					result.add(configuration);
			}
		}
		return result.toArray(new IRemoteConfiguration[result.size()]);
	}

	/**
	 * Returns the current configuration of the given type, or null when there is none.
	 */
	public synchronized IRemoteConfiguration getCurrentRemoteConfiguration(IRemoteConfigurationType type) throws CoreException {
		if (type == null)
			return null;
		for (RemoteConfiguration configuration : configurations.values()) {
			if (configuration.getTypeId().equals(type.getIdentifier()) && isCurrent(configuration))
				return configuration;
		}
		return null;
	}

	/**
	 * Makes the given saved configuration the current one of its type.
	 */
	public void setCurrentRemoteConfiguration(IRemoteConfiguration configuration) throws CoreException {
		RemoteConfiguration saved = findConfiguration(configuration.getName());
		if (saved == null)
			throw RemoteConfiguration.error("Remote configuration " + configuration.getName() + " is not saved.");
		IRemoteConfigurationWorkingCopy copy = saved.getWorkingCopy();
		copy.setAttribute(ATTR_CURRENT_CONFIGURATION, true);
		copy.doSave();
	}

	/**
	 * Returns the given name when no configuration has it (ignoring case), otherwise the first
	 * free name of the form "name (1)", "name (2)"...
	 */
	public synchronized String generateUniqueRemoteConfigurationNameFrom(String name) {
		String base = name == null ? "" : name.trim();
		if (base.isEmpty())
			base = "New_configuration";
		if (!isNameTaken(base))
			return base;
		Matcher matcher = NUMBERED_NAME.matcher(base);
		if (matcher.matches())
			base = matcher.group(1);
		for (int i = 1; ; i++) {
			String candidate = base + " (" + i + ")";
			if (!isNameTaken(candidate))
				return candidate;
		}
	}

	private boolean isNameTaken(String name) {
		for (String taken : configurations.keySet()) {
			if (taken.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	synchronized RemoteConfiguration findConfiguration(String name) {
		return configurations.get(name);
	}

	private static boolean isCurrent(RemoteConfiguration configuration) {
		return Boolean.TRUE.equals(configuration.attributes.get(ATTR_CURRENT_CONFIGURATION));
	}

	/**
	 * Saves a configuration (new or replacing the one of the same name) and tells the listeners.
	 */
	IRemoteConfiguration save(RemoteConfiguration configuration) throws CoreException {
		RemoteConfiguration old;
		List<RemoteConfiguration> unmarked = new ArrayList<RemoteConfiguration>();
		boolean becameCurrent;
		synchronized (this) {
			old = configurations.get(configuration.getName());
			write(configuration);
			configurations.put(configuration.getName(), configuration);
			becameCurrent = isCurrent(configuration) && (old == null || !isCurrent(old));
			if (isCurrent(configuration)) {
				// Only one current configuration per type.
				for (RemoteConfiguration other : new ArrayList<RemoteConfiguration>(configurations.values())) {
					if (other != configuration && other.getTypeId().equals(configuration.getTypeId()) && isCurrent(other)) {
						Map<String, Object> attributes = other.getAttributeMap();
						attributes.remove(ATTR_CURRENT_CONFIGURATION);
						RemoteConfiguration plain = new RemoteConfiguration(this, other.getName(), other.getTypeId(), attributes);
						write(plain);
						configurations.put(plain.getName(), plain);
						unmarked.add(plain);
					}
				}
			}
		}
		for (IRemoteConfigurationListener listener : listeners) {
			try {
				if (old == null)
					listener.remoteConfigurationAdded(configuration);
				else
					listener.remoteConfigurationChanged(configuration);
				for (RemoteConfiguration plain : unmarked)
					listener.remoteConfigurationChanged(plain);
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
		}
		if (becameCurrent)
			fireCurrentChanged(configuration);
		return configuration;
	}

	/**
	 * Deletes a saved configuration and tells the listeners.
	 */
	void delete(RemoteConfiguration configuration) throws CoreException {
		RemoteConfiguration removed;
		synchronized (this) {
			removed = configurations.remove(configuration.getName());
			File file = files.remove(configuration.getName());
			if (file != null && file.exists() && !file.delete())
				throw RemoteConfiguration.error("Cannot delete " + file);
		}
		if (removed == null)
			return;
		for (IRemoteConfigurationListener listener : listeners) {
			try {
				listener.remoteConfigurationRemoved(removed);
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
		}
	}

	// Listeners.

	public void addRemoteConfigurationListener(IRemoteConfigurationListener listener) {
		listeners.add(listener);
	}

	public void removeRemoteConfigurationListener(IRemoteConfigurationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds a listener told when another configuration of the given type becomes current.
	 */
	public synchronized void addCurrentConfigurationListener(ICurrentRemoteConfigurationListener listener, String typeId) {
		currentListeners.computeIfAbsent(typeId, id -> new ListenerList<ICurrentRemoteConfigurationListener>()).add(listener);
	}

	public synchronized void removeCurrentConfigurationListener(ICurrentRemoteConfigurationListener listener, String typeId) {
		ListenerList<ICurrentRemoteConfigurationListener> list = currentListeners.get(typeId);
		if (list != null)
			list.remove(listener);
	}

	private void fireCurrentChanged(RemoteConfiguration configuration) {
		ListenerList<ICurrentRemoteConfigurationListener> list;
		synchronized (this) {
			list = currentListeners.get(configuration.getTypeId());
		}
		if (list == null)
			return;
		for (ICurrentRemoteConfigurationListener listener : list) {
			try {
				listener.currentremoteConfigurationChanged(configuration);
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
		}
	}

	// Files.

	private static File stateFolder() {
		File base;
		try {
			base = Platform.getStateLocation(Platform.getBundle(WorkbenchPlugin.PLUGIN_ID)).toFile();
		} catch (RuntimeException e) {
			// No running platform (plain Java): keep them in the user's home.
			base = new File(System.getProperty("user.home"), "." + WorkbenchPlugin.PLUGIN_ID);
		}
		File folder = new File(base, FOLDER);
		folder.mkdirs();
		return folder;
	}

	private void load() {
		File[] found = folder.listFiles((dir, fileName) -> fileName.endsWith(FILE_SUFFIX));
		if (found == null)
			return;
		for (File file : found) {
			try {
				Properties properties = new Properties();
				try (InputStream in = new FileInputStream(file)) {
					properties.loadFromXML(in);
				}
				String name = properties.getProperty(KEY_NAME);
				String typeId = properties.getProperty(KEY_TYPE);
				if (name == null || typeId == null || configurations.containsKey(name))
					continue;
				Map<String, Object> attributes = new TreeMap<String, Object>();
				for (String key : properties.stringPropertyNames()) {
					String value = properties.getProperty(key);
					if (key.startsWith(PREFIX_STRING))
						attributes.put(key.substring(PREFIX_STRING.length()), value);
					else if (key.startsWith(PREFIX_BOOLEAN))
						attributes.put(key.substring(PREFIX_BOOLEAN.length()), Boolean.valueOf(value));
					else if (key.startsWith(PREFIX_INT))
						attributes.put(key.substring(PREFIX_INT.length()), Integer.valueOf(value));
				}
				configurations.put(name, new RemoteConfiguration(this, name, typeId, attributes));
				files.put(name, file);
			} catch (IOException | RuntimeException e) {
				RemoteConfigurationPlugin.log("Cannot read the remote configuration " + file, e);
			}
		}
	}

	private void write(RemoteConfiguration configuration) throws CoreException {
		Properties properties = new Properties();
		properties.setProperty(KEY_NAME, configuration.getName());
		properties.setProperty(KEY_TYPE, configuration.getTypeId());
		for (Map.Entry<String, Object> entry : configuration.attributes.entrySet()) {
			Object value = entry.getValue();
			String prefix = value instanceof Boolean ? PREFIX_BOOLEAN : value instanceof Integer ? PREFIX_INT : PREFIX_STRING;
			properties.setProperty(prefix + entry.getKey(), String.valueOf(value));
		}
		File file = fileFor(configuration.getName());
		File temporary = new File(folder, file.getName() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(temporary)) {
				properties.storeToXML(out, "Remote configuration " + configuration.getName(), "UTF-8");
			}
			try {
				Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, WorkbenchPlugin.PLUGIN_ID,
					"Cannot save the remote configuration " + configuration.getName(), e));
		}
		files.put(configuration.getName(), file);
	}

	/**
	 * The file of a configuration: its name with unsafe characters replaced, numbered when
	 * another configuration already uses that file name (compared ignoring case).
	 */
	private File fileFor(String name) {
		File file = files.get(name);
		if (file != null)
			return file;
		String base = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (base.length() > 100)
			base = base.substring(0, 100);
		String candidate = base + FILE_SUFFIX;
		for (int i = 2; isFileNameUsed(candidate); i++)
			candidate = base + "-" + i + FILE_SUFFIX;
		return new File(folder, candidate);
	}

	private boolean isFileNameUsed(String fileName) {
		for (File used : files.values()) {
			if (used.getName().equalsIgnoreCase(fileName))
				return true;
		}
		return new File(folder, fileName).exists();
	}
}
