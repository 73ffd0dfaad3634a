/* Stand-in for the workbench framework's current-configuration listener, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

/**
 * Told when another configuration becomes the current one of a type. The UI-level
 * ICurrentConfigurationListener that DPDev views implement is meant to extend this interface.
 */
public interface ICurrentRemoteConfigurationListener {

	void currentremoteConfigurationChanged(IRemoteConfiguration configuration);
}
