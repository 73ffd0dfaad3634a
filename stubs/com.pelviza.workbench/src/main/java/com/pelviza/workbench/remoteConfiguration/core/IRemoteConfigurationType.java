/* Stand-in for the workbench framework's IRemoteConfigurationType, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A kind of remote configuration, contributed to the extension point
 * com.pelviza.workbench.remoteConfigurationTypes.
 */
public interface IRemoteConfigurationType {

	String getIdentifier();

	String getName();

	/** The type's icon, or null. */
	ImageDescriptor getImageDescriptor();

	/**
	 * Returns a new, unsaved configuration of this type.
	 *
	 * @param container unused: configurations are always kept by the workbench (pass null).
	 * @param name the configuration's name.
	 */
	IRemoteConfigurationWorkingCopy newInstance(IContainer container, String name) throws CoreException;

	/**
	 * Creates the tab group object named by the type's tabGroup attribute. The result is cast to
	 * the type the caller expects (the Device Manager's tab group interface).
	 */
	<T> T getTabGroup() throws CoreException;
}
