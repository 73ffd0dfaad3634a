/* Stand-in for the workbench framework's IRemoteConfigurationListener, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

/**
 * Told when a remote configuration is saved for the first time, saved again, or deleted.
 */
public interface IRemoteConfigurationListener {

	void remoteConfigurationAdded(IRemoteConfiguration configuration);

	void remoteConfigurationChanged(IRemoteConfiguration configuration);

	void remoteConfigurationRemoved(IRemoteConfiguration configuration);
}
