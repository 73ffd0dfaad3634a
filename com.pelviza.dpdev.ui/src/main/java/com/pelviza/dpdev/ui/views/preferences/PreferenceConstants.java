/*
 * Holds the preference-store keys for chart settings. PreferenceInitializer registers defaults
 * under these keys, so a key spelled differently elsewhere would read a separate entry.
 */
package com.pelviza.dpdev.ui.views.preferences;

public class PreferenceConstants {

	// Charts
	public static final String CH_SAMPLE_RATE = "ch_sampleRate";
	public static final String CH_VISIBLE_MILLISECONDS = "ch_visibleMilliseconds";
	public static final String CH_SHOW_ALL_TIME_PERIOD = "ch_showAllTime";
	public static final String CH_MAX_SAMPLES = "ch_maxSamples";
	public static final String CH_REMOTE_CONFIGURATION_NAME = "ch_remoteConfigurarionName";
	public static final String CH_IS_CURRENT_CONFIGURATION = "ch_isCurrentConfigurarion";
	public static final String CH_TARGET_NAME = "ch_targetName";
	
}
