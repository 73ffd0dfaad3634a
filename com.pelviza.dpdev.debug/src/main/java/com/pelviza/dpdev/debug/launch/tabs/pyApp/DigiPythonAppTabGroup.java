/*
 * Supplies the tabs for Python application launch configurations: the Python main tab, the
 * arguments tab and the standard common tab, in that order. The main tab's help id is chosen by
 * launch mode.
 */
package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class DigiPythonAppTabGroup extends AbstractLaunchConfigurationTabGroup {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup#
	 * createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog,
	 * java.lang.String)
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		
		String helpContext = "";
		// An exact match on "debug" picks the debug help id; every other mode gets the launch id.
		if (mode.equals("debug"))
			helpContext = "com.pelviza.dpdev.debug.python_debug_tab";
		else
			helpContext = "com.pelviza.dpdev.debug.python_launch_tab";
		
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new DigiPythonAppMainTab(helpContext),
				new ArgumentsTab(),
				new CommonTab()
		};
		setTabs(tabs);
	}
}
