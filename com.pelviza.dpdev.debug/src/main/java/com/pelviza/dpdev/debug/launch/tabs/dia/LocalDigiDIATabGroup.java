/*
 * Supplies the tabs for local DIA launch configurations: the local DIA main tab, then the standard
 * common tab. The main tab's help id is picked from the launch mode.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class LocalDigiDIATabGroup extends AbstractLaunchConfigurationTabGroup {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup#
	 * createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog,
	 * java.lang.String)
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		
		String helpContext = "";
		// Only the exact mode "debug" selects the debug help id; "run" and any other mode get the
		// launch id. A null mode would throw here.
		if (mode.equals("debug"))
			helpContext = "com.pelviza.dpdev.debug.dia_local_debug_tab";
		else
			helpContext = "com.pelviza.dpdev.debug.dia_local_launch_tab";
		
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new LocalDigiDIAMainTab(helpContext),
				new CommonTab()
		};
		setTabs(tabs);
	}
}
