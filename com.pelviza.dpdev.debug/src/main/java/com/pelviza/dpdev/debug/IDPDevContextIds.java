/*
 * Declares the help context IDs as string constants. Each one joins compile-time constants, so
 * each is itself a compile-time constant that Java inlines into any class reading it; a class
 * compiled against an old value keeps that value until it is recompiled.
 */
package com.pelviza.dpdev.debug;

/**
 * Every ID is PREFIX plus a suffix. For example, PYTHON_LAUNCH is
 * "com.pelviza.dpdev.debug.launch_python". IDs are matched by string, so each suffix must stay
 * distinct.
 */
public interface IDPDevContextIds {

	/**
	 * The trailing dot makes PREFIX equal DpDevDebugPlugin.PLUGIN_ID plus ".", so every ID starts
	 * with the plug-in ID; change both together.
	 */
	public static final String PREFIX                                                  = "com.pelviza.dpdev.debug."; //$NON-NLS-1$
	
	// Help context IDs.
	public static final String PYTHON_LAUNCH_CONFIGURATION		                       = PREFIX + "launch_configuration_python"; //$NON-NLS-1$
	/**
	 * The local DIA variants differ from the plain DIA ones only by "local_" before "dia", e.g.
	 * "launch_configuration_dia" versus "launch_configuration_local_dia".
	 */
	public static final String DIA_LAUNCH_CONFIGURATION				                   = PREFIX + "launch_configuration_dia"; //$NON-NLS-1$
	public static final String DIA_LOCAL_LAUNCH_CONFIGURATION				               = PREFIX + "launch_configuration_local_dia"; //$NON-NLS-1$
	public static final String PYTHON_DEBUG_CONFIGURATION		                       = PREFIX + "debug_configuration_python"; //$NON-NLS-1$
	public static final String DIA_DEBUG_CONFIGURATION				                   = PREFIX + "debug_configuration_dia"; //$NON-NLS-1$
	public static final String DIA_LOCAL_DEBUG_CONFIGURATION				               = PREFIX + "debug_configuration_local_dia"; //$NON-NLS-1$
	/**
	 * This group puts the mode first, as in "launch_python", so its suffixes stay distinct from
	 * the "launch_configuration_..." ones above.
	 */
	public static final String PYTHON_LAUNCH		                                   = PREFIX + "launch_python"; //$NON-NLS-1$
	public static final String DIA_LAUNCH				                               = PREFIX + "launch_dia"; //$NON-NLS-1$
	public static final String DIA_LOCAL_LAUNCH				                           = PREFIX + "launch_local_dia"; //$NON-NLS-1$
	public static final String PYTHON_DEBUG		                                       = PREFIX + "debug_python"; //$NON-NLS-1$
	public static final String DIA_DEBUG		                                       = PREFIX + "debug_dia"; //$NON-NLS-1$
	public static final String DIA_LOCAL_DEBUG		                                   = PREFIX + "debug_local_dia"; //$NON-NLS-1$
	/**
	 * Tab suffixes put the language first and end in "_tab", e.g. DIA_LOCAL_DEBUG_TAB is
	 * "com.pelviza.dpdev.debug.dia_local_debug_tab".
	 */
	public static final String DIA_LAUNCH_TAB                                          = PREFIX + "dia_launch_tab"; //$NON-NLS-1$
	public static final String DIA_LOCAL_LAUNCH_TAB                                    = PREFIX + "dia_local_launch_tab"; //$NON-NLS-1$
	public static final String DIA_DEBUG_TAB                                           = PREFIX + "dia_debug_tab"; //$NON-NLS-1$
	public static final String DIA_LOCAL_DEBUG_TAB                                     = PREFIX + "dia_local_debug_tab"; //$NON-NLS-1$
	public static final String PYTHON_LAUNCH_TAB                                       = PREFIX + "python_launch_tab"; //$NON-NLS-1$
	public static final String PYTHON_DEBUG_TAB                                        = PREFIX + "python_debug_tab"; //$NON-NLS-1$
}
