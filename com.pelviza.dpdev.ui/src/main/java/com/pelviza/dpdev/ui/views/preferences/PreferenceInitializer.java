/*
 * Registers default chart preferences in the UI plugin's preference store. setDefault changes only
 * the default, so any value that has been explicitly stored still takes precedence. The remote
 * configuration default follows whatever configuration is current when this runs.
 */
package com.pelviza.dpdev.ui.views.preferences;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializes the default chart preference values.
 * 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = DpDevUIPlugin.getDefault().getPreferenceStore();
		// 60 * 1000 gives 60000, a one-minute visible window.
		store.setDefault(PreferenceConstants.CH_VISIBLE_MILLISECONDS, 60 * 1000);
		store.setDefault(PreferenceConstants.CH_MAX_SAMPLES, 1000);
		store.setDefault(PreferenceConstants.CH_SHOW_ALL_TIME_PERIOD, false);
		store.setDefault(PreferenceConstants.CH_SAMPLE_RATE, 2 * 1000);
		
		// A missing current configuration falls back to an empty name, so this default is never
		// null.
		if(RemoteConfigurationHandler.getCurrentConfigurationName() != null) {
			store.setDefault(PreferenceConstants.CH_REMOTE_CONFIGURATION_NAME, RemoteConfigurationHandler.getCurrentConfigurationName());
		} else {
			store.setDefault(PreferenceConstants.CH_REMOTE_CONFIGURATION_NAME, "");
		}
		// Defaults to the current configuration, which matches the name chosen above.
		store.setDefault(PreferenceConstants.CH_IS_CURRENT_CONFIGURATION, true);
		store.setDefault(PreferenceConstants.CH_TARGET_NAME, "idigi_dia");
	}
}
