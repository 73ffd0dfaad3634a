/* Stand-in for the workbench framework's AbstractRemoteConfigurationTabGroup, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import org.eclipse.swt.widgets.Control;

/**
 * Base of the tab groups: a subclass creates its tabs in {@link #createTabs(IRemoteConfigurationDialog)}
 * and hands them to {@link #setTabs(IRemoteConfigurationTab[])}; the other calls go to every tab
 * in order.
 */
public abstract class AbstractRemoteConfigurationTabGroup implements IRemoteConfigurationTabGroup {

	private IRemoteConfigurationTab[] tabs = new IRemoteConfigurationTab[0];

	@Override
	public abstract void createTabs(IRemoteConfigurationDialog dialog);

	public void setTabs(IRemoteConfigurationTab[] tabs) {
		this.tabs = tabs == null ? new IRemoteConfigurationTab[0] : tabs.clone();
	}

	@Override
	public IRemoteConfigurationTab[] getTabs() {
		return tabs.clone();
	}

	@Override
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.setDefaults(configuration);
	}

	/** Calls each tab's setDefaults(configuration, source). */
	@Override
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object source) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.setDefaults(configuration, source);
	}

	@Override
	public void initializeFrom(IRemoteConfiguration configuration) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.initializeFrom(configuration);
	}

	/**
	 * Calls performApply of the tabs whose controls exist; tabs that never made their controls
	 * (or were disposed) have no values to write and are skipped.
	 */
	@Override
	public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean validateOnApply) {
		for (IRemoteConfigurationTab tab : tabs) {
			Control control = tab.getControl();
			if (control != null && !control.isDisposed())
				tab.performApply(configuration, validateOnApply);
		}
	}

	@Override
	public void dispose() {
		for (IRemoteConfigurationTab tab : tabs)
			tab.dispose();
	}
}
