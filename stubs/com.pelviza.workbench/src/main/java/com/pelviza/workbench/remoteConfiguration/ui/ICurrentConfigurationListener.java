/* Stand-in for the workbench framework's ICurrentConfigurationListener, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.ICurrentRemoteConfigurationListener;

/**
 * UI-level name of the listener told when another configuration of a type becomes the current
 * one (register it with RemoteConfigurationsManager.addCurrentConfigurationListener).
 */
public interface ICurrentConfigurationListener extends ICurrentRemoteConfigurationListener {
}
