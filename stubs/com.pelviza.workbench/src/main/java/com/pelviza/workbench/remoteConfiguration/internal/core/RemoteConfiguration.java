/* Stand-in for the workbench framework's remote configuration class, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A saved configuration: an unchanging snapshot of its name, type id and attributes (values of
 * type String, Boolean or Integer).
 */
public class RemoteConfiguration implements IRemoteConfiguration {

	protected final RemoteConfigurationsManager manager;
	protected final String name;
	protected final String typeId;
	protected final Map<String, Object> attributes;

	RemoteConfiguration(RemoteConfigurationsManager manager, String name, String typeId, Map<String, Object> attributes) {
		this.manager = manager;
		this.name = name;
		this.typeId = typeId;
		this.attributes = new TreeMap<String, Object>(attributes);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTypeId() {
		return typeId;
	}

	/** A copy of the attributes. */
	Map<String, Object> getAttributeMap() {
		return new TreeMap<String, Object>(attributes);
	}

	@Override
	public IRemoteConfigurationType getType() throws CoreException {
		IRemoteConfigurationType type = manager.getRemoteConfigurationType(typeId);
		if (type == null)
			throw error("Remote configuration type " + typeId + " of " + name + " is not installed.");
		return type;
	}

	@Override
	public boolean exists() {
		return manager.findConfiguration(name) != null;
	}

	private synchronized <T> T get(String attributeName, Class<T> kind, T defaultValue) throws CoreException {
		Object value = attributes.get(attributeName);
		if (value == null)
			return defaultValue;
		if (!kind.isInstance(value))
			throw error("Attribute " + attributeName + " of " + name + " is a " + value.getClass().getSimpleName()
					+ ", not a " + kind.getSimpleName() + ".");
		return kind.cast(value);
	}

	@Override
	public String getAttribute(String attributeName, String defaultValue) throws CoreException {
		return get(attributeName, String.class, defaultValue);
	}

	@Override
	public boolean getAttribute(String attributeName, boolean defaultValue) throws CoreException {
		return get(attributeName, Boolean.class, defaultValue);
	}

	@Override
	public int getAttribute(String attributeName, int defaultValue) throws CoreException {
		return get(attributeName, Integer.class, defaultValue);
	}

	@Override
	public boolean contentsEqual(IRemoteConfiguration configuration) {
		if (!(configuration instanceof RemoteConfiguration))
			return false;
		RemoteConfiguration other = (RemoteConfiguration) configuration;
		Map<String, Object> mine = getAttributeMap();
		Map<String, Object> theirs = other.getAttributeMap();
		mine.remove(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION);
		theirs.remove(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION);
		return name.equals(other.name) && typeId.equals(other.typeId) && mine.equals(theirs);
	}

	/** A working copy of the configuration as last saved under this name (or of this one if none is). */
	@Override
	public IRemoteConfigurationWorkingCopy getWorkingCopy() throws CoreException {
		RemoteConfiguration saved = manager.findConfiguration(name);
		if (saved == null)
			saved = this;
		return new RemoteConfigurationWorkingCopy(manager, name, saved.typeId, saved.attributes);
	}

	@Override
	public IRemoteConfigurationWorkingCopy copy(String newName) {
		return new RemoteConfigurationWorkingCopy(manager, newName, typeId, attributes);
	}

	@Override
	public void delete() throws CoreException {
		manager.delete(this);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof IRemoteConfiguration && name.equals(((IRemoteConfiguration) object).getName());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, WorkbenchPlugin.PLUGIN_ID, message));
	}
}
