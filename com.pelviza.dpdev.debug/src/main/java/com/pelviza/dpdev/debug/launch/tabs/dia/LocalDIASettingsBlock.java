/*
 * Adapts the shared DIA settings block to local launches. Its widgets come from
 * extendSettingsBlock instead of the base createControl. The timeout hooks report a range of 5 to
 * 60, and the defaults seed the presentation-time attribute with the minimum.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public class LocalDIASettingsBlock extends DIASettingsBlock {

	// Constants.
	protected static final int MIN_LOCAL_TIMEOUT = 5;
	protected static final int MAX_LOCAL_TIMEOUT = 60;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.dia.DIASettingsBlock#createControl
	 * (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		// The base createControl is not called here, so extendSettingsBlock alone builds this
		// block's widgets on the given parent.
		extendSettingsBlock(parent);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.dia.DIASettingsBlock#
	 * getMinTimeout()
	 */
	@Override
	protected int getMinTimeout() {
		return MIN_LOCAL_TIMEOUT;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.dia.DIASettingsBlock#
	 * getMaxTimeout()
	 */
	@Override
	protected int getMaxTimeout() {
		return MAX_LOCAL_TIMEOUT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.dia.DIASettingsBlock#setDefaults
	 * (org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		
		super.setDefaults(configuration);
		
		// This is written after the base defaults, so any value the base stored under this key is
		// replaced by 5, the low end of the local range.
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", MIN_LOCAL_TIMEOUT);
		
	}
}
