package com.pelviza.dpdev.ui;

/**
 * This interface defines context ids that are related to the DpDev UI.
 *
 */
public interface IDPDevContextIds {
	/** Prefix for context IDs.*/
	public static final String PREFIX = "com.pelviza.dpdev.ui."; //$NON-NLS-1$
	/** Remote file explorer context ID. */
	public static final String REMOTE_FILE_EXPLORER_VIEW = PREFIX + "remote_file_explorer"; //$NON-NLS-1$
	/** Channels explorer context ID. */
	public static final String CHANNELS_EXPLORER_VIEW = PREFIX + "channels_explorer"; //$NON-NLS-1$
	/** Remote file explorer configuration dialog context ID. */
	public static final String REMOTE_FILE_EXPLORER_CONFIG_DIALOG = PREFIX + "configure_file_explorer"; //$NON-NLS-1$
	/** Channels explorer configuration dialog context ID. */
	public static final String CHANNELS_EXPLORER_CONFIG_DIALOG = PREFIX + "configure_channels_explorer"; //$NON-NLS-1$
	/** Reboot device action context ID. */
	public static final String REBOOT_ACTION = PREFIX + "reboot_action"; //$NON-NLS-1$
	
	/** Digi Python Development (DPDev) perspective ID. */
	public static final String DPDEV_PERSPECTIVE = PREFIX + "dpdev_perspective"; //$NON-NLS-1$
	/** Digi Python Development (DPDev) debug perspective ID. */
	public static final String DEBUG_PERSPECTIVE = PREFIX + "debug_perspective"; //$NON-NLS-1$
	
	/** iDigi action ID. */ 
	public static final String IDIGI_ME_ACTION = PREFIX + "idigi_me"; //$NON-NLS-1$

	/**
	 * Context ID for the YML editor, built from PREFIX like the others so all IDs share the UI
	 * plug-in namespace.
	 */
	public static final String YML_EDITOR = PREFIX + "yml_editor"; //$NON-NLS-1$

	/**
	 * Context ID for adding YML elements, also under PREFIX. Changing this value breaks any help
	 * binding that uses the old ID.
	 */
	public static final String ADD_YML_ELEMENTS = PREFIX + "add_yml_elements"; //$NON-NLS-1$
}
