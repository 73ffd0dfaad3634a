/* Stand-in for the workbench framework's IRemoteConfiguration, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.core.runtime.CoreException;

/**
 * A saved remote device configuration: a name, a type and typed attributes (String, boolean,
 * int). An instance is a snapshot of the saved contents; the manager hands out a new one after
 * each save. Two configurations are equal when they have the same name.
 */
public interface IRemoteConfiguration {

	String getName();

	IRemoteConfigurationType getType() throws CoreException;

	/** Whether a configuration with this name is saved. */
	boolean exists();

	/** Value of a String attribute, or the default when not set; CoreException if it is not a String. */
	String getAttribute(String attributeName, String defaultValue) throws CoreException;

	/** Value of a boolean attribute, or the default when not set; CoreException if it is not a boolean. */
	boolean getAttribute(String attributeName, boolean defaultValue) throws CoreException;

	/** Value of an int attribute, or the default when not set; CoreException if it is not an int. */
	int getAttribute(String attributeName, int defaultValue) throws CoreException;

	/** Whether both have the same name, type and attributes (the current-configuration mark aside). */
	boolean contentsEqual(IRemoteConfiguration configuration);

	/** A working copy of the configuration as last saved under this name, for changing and saving it. */
	IRemoteConfigurationWorkingCopy getWorkingCopy() throws CoreException;

	/** A new, unsaved working copy of the same type with this configuration's attributes under another name. */
	IRemoteConfigurationWorkingCopy copy(String newName) throws CoreException;

	/** Deletes the saved configuration. */
	void delete() throws CoreException;
}
