/* Stand-in for the workbench framework's remote configuration type class, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import java.util.Collections;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/**
 * A configuration type read from one remoteConfigurationType element of the extension point
 * com.pelviza.workbench.remoteConfigurationTypes (attributes id, name, icon, tabGroup,
 * initialTab, actionDelegate).
 */
public class RemoteConfigurationType implements IRemoteConfigurationType {

	private final RemoteConfigurationsManager manager;
	private final IConfigurationElement element;
	private ImageDescriptor image;

	RemoteConfigurationType(RemoteConfigurationsManager manager, IConfigurationElement element) {
		this.manager = manager;
		this.element = element;
	}

	@Override
	public String getIdentifier() {
		return element.getAttribute("id");
	}

	@Override
	public String getName() {
		String name = element.getAttribute("name");
		return name != null ? name : getIdentifier();
	}

	@Override
	public synchronized ImageDescriptor getImageDescriptor() {
		String icon = element.getAttribute("icon");
		if (image == null && icon != null)
			image = ResourceLocator.imageDescriptorFromBundle(element.getContributor().getName(), icon).orElse(null);
		return image;
	}

	@Override
	public IRemoteConfigurationWorkingCopy newInstance(IContainer container, String name) throws CoreException {
		if (name == null || name.trim().isEmpty())
			throw RemoteConfiguration.error("A remote configuration needs a name.");
		return new RemoteConfigurationWorkingCopy(manager, name, getIdentifier(), Collections.emptyMap());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getTabGroup() throws CoreException {
		return (T) createExecutableExtension("tabGroup");
	}

	/**
	 * Creates the object named by one of the class attributes (tabGroup, initialTab,
	 * actionDelegate) of the type's element.
	 */
	public Object createExecutableExtension(String attributeName) throws CoreException {
		if (element.getAttribute(attributeName) == null)
			throw RemoteConfiguration.error("Remote configuration type " + getIdentifier() + " has no " + attributeName + ".");
		return element.createExecutableExtension(attributeName);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof IRemoteConfigurationType
				&& String.valueOf(getIdentifier()).equals(((IRemoteConfigurationType) object).getIdentifier());
	}

	@Override
	public int hashCode() {
		return String.valueOf(getIdentifier()).hashCode();
	}

	@Override
	public String toString() {
		return getIdentifier();
	}
}
