/*
 * Reuses the inherited general tab unchanged and only adds one wrapping label, with the discovery
 * icon, telling the user to press the 'Device Discovery' button.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.ui.SWTUtil;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.GeneralInitialTab;

import org.eclipse.swt.widgets.Composite;

public class DpdevGeneralInitialTab extends GeneralInitialTab {

	/**
	 * Both constructors only delegate to the inherited tab, so any handling of the configuration
	 * type happens there.
	 */
	public DpdevGeneralInitialTab() {
		super();
	}

	public DpdevGeneralInitialTab(IRemoteConfigurationType remoteConfigurationType) {
		super (remoteConfigurationType);
	}

	@Override
	protected void addCustomActions(Composite parent, int fullColumnspan) {
		// The column span comes from the caller, which places the label within the parent's grid.
		SWTUtil.createWrapCLabel(parent,
				"-Press the 'Device Discovery' button to discover connected Digi devices.",
				DPDevUIImages.getImage("ETOOL_ADDP"), 1, fullColumnspan);
	}

}
