/*
 * Registers default values in the plugin's preference store: the three directory keys start as
 * empty strings and the three flags start as true, false and true.
 */
package com.pelviza.dpdev.core.preferences;

import com.pelviza.dpdev.DPDevPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// setDefault only changes what a key returns while no value is stored for it, so values
		// already saved in the store are kept.
		IPreferenceStore store = DPDevPlugin.getDefault().getPreferenceStore();
		store.setDefault("DIGIPYTHONDIR", "");
		store.setDefault("DIGIDIADIR", "");
		store.setDefault("DIAVERSIONSELECTION", true);
		store.setDefault("PYTHONDIR", "");
		store.setDefault("DIGIPYTHONINITIALIZED", false);
		store.setDefault("NOFITYFIRMUPDATES", true);
	}

}
