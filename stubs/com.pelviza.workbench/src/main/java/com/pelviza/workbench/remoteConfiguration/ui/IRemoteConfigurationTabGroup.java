/* Stand-in for the workbench framework's IRemoteConfigurationTabGroup, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/**
 * The tabs of a configuration type (class named by the tabGroup attribute of the type's element).
 */
public interface IRemoteConfigurationTabGroup {

	/** Creates the tabs (without controls) for the given dialog, which may be null. */
	void createTabs(IRemoteConfigurationDialog dialog);

	IRemoteConfigurationTab[] getTabs();

	/** Defaults of a new configuration, from each tab in order. */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration);

	/** Defaults of a new configuration made from a source object (e.g. a discovered device). */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object source);

	void initializeFrom(IRemoteConfiguration configuration);

	/** Writes the values of the tabs whose controls exist into the working copy. */
	void performApply(IRemoteConfigurationWorkingCopy configuration, boolean validateOnApply);

	void dispose();
}
