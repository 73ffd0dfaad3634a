package com.pelviza.dpdev;

/**
 * This interface defines the context id's used by this plug-in. 
 */
public interface IDPDevContextIds {
	/**
	 * Every id is this prefix plus a suffix. For example, "remote_configurations" gives
	 * "com.pelviza.dpdev.remote_configurations".
	 */
	public static final String PREFIX= "com.pelviza.dpdev.";	// $NON-NLS-1$
	/*
	 * Views IDs
	 */
	// remote_configurations
	public static final String REMOTE_DEVICE_CONFIGURATIONS = PREFIX + "remote_configurations";  //$NON-NLS-1$
	/*
	 * Preference page IDs
	 */
	public static final String GENERAL_PREFERENCES = PREFIX + "dpdev_preferences";	// $NON-NLS-1$
	public static final String IDIGI_PREFERENCES = PREFIX + "dpdev_idigi_preferences";  //$NON-NLS-1$
	/*
	 * Configuration Dialogs' Tabs IDs
	 */
	public static final String CONFIGURATION_GENERAL_TAB = PREFIX + "configuration_general_tab"; //$NON-NLS-1$
	public static final String CONFIGURATION_LAN_TAB = PREFIX + "configuration_lan_tab"; //$NON-NLS-1$
	public static final String CONFIGURATION_IDIGI_TAB = PREFIX + "configuration_idigi_tab"; //$NON-NLS-1$
	/*
	 * Dialogs
	 */
	public static final String ADDP_DISCOVER_DIALOG = PREFIX + "addp_discover_dialog"; //$NON-NLS-1$
	public static final String IDIGI_DISCOVER_DIALOG = PREFIX + "idigi_discover_dialog"; //$NON-NLS-1$
}
