/* Stand-in for the workbench framework's remote configuration working copy, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;

/**
 * Editable copy of a configuration. Its attributes change in place; {@link #doSave()} hands a
 * snapshot of them to the manager.
 */
public class RemoteConfigurationWorkingCopy extends RemoteConfiguration implements IRemoteConfigurationWorkingCopy {

	RemoteConfigurationWorkingCopy(RemoteConfigurationsManager manager, String name, String typeId, Map<String, Object> attributes) {
		super(manager, name, typeId, attributes);
	}

	@Override
	synchronized Map<String, Object> getAttributeMap() {
		return super.getAttributeMap();
	}

	@Override
	public synchronized void setAttribute(String attributeName, String value) {
		if (value == null)
			attributes.remove(attributeName);
		else
			attributes.put(attributeName, value);
	}

	@Override
	public synchronized void setAttribute(String attributeName, boolean value) {
		attributes.put(attributeName, Boolean.valueOf(value));
	}

	@Override
	public synchronized void setAttribute(String attributeName, int value) {
		attributes.put(attributeName, Integer.valueOf(value));
	}

	@Override
	public synchronized IRemoteConfiguration doSave() throws CoreException {
		return manager.save(new RemoteConfiguration(manager, name, typeId, attributes));
	}

	@Override
	public IRemoteConfigurationWorkingCopy getWorkingCopy() throws CoreException {
		return this;
	}

	@Override
	public synchronized IRemoteConfigurationWorkingCopy copy(String newName) {
		return super.copy(newName);
	}
}
