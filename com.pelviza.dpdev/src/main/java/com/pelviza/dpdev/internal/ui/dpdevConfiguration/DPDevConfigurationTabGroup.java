/*
 * Builds the tab set for the DPDev remote configuration dialog: it creates the general, LAN and
 * DPDiDigiTab tabs, gives the general tab references to the other two so it can consult them, then
 * registers all three in display order.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTabGroup;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;

/**
 * Remote configuration tab group for DPDev plugin.
 * 
 */
public class DPDevConfigurationTabGroup extends AbstractRemoteConfigurationTabGroup {

	public void createTabs(IRemoteConfigurationDialog dialog) {
		
		DPDevGeneralTab generalTab = new DPDevGeneralTab();
    	DPDLANTab lanTab = new DPDLANTab();
    	DPDiDigiTab iDigiTab = new DPDiDigiTab();
    	// The general tab needs both subtabs before its controls fire events: its device-type
    	// listener reconfigures lanTab, and isValid delegates to whichever subtab matches the
    	// selected connection mode.
    	generalTab.setLANTab(lanTab);
    	generalTab.setiDigiTab(iDigiTab);
        
        // Array order sets the tab order, with the general tab first.
        setTabs(new IRemoteConfigurationTab[] {generalTab, lanTab, iDigiTab});
	}
}
