/* Stand-in for the workbench framework's IRemoteConfigurationWorkingCopy, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Editable copy of a remote configuration. Changes are kept in the copy until {@link #doSave()}.
 */
public interface IRemoteConfigurationWorkingCopy extends IRemoteConfiguration {

	/** Sets a String attribute; null removes it. */
	void setAttribute(String attributeName, String value);

	void setAttribute(String attributeName, boolean value);

	void setAttribute(String attributeName, int value);

	/**
	 * Saves the copy (creating or replacing the configuration of that name) and notifies the
	 * configuration listeners.
	 *
	 * @return the saved configuration.
	 */
	IRemoteConfiguration doSave() throws CoreException;
}
