/*
 * Declares template and comment strings that NLS fills from a properties bundle named after this
 * class, matching each public static field to the key with the same name.
 */
package com.pelviza.dpdev.build.internal;

import org.eclipse.osgi.util.NLS;

public class DpDevMessages extends NLS {

	/** Main module comments */
	public static String FILE_COMMENT_HEADER;
	public static String AUTOMATICALLY_GENERATED_STRING;
	public static String DONT_EDIT_STRING;
	public static String MAIN_MODULE_STRING;
	public static String DATE_TAG;
	public static String AUTHOR_TAG;
	public static String DESCRIPTION;
	public static String IMPORT_SYS_OS;
	
	/** Main module template */
	public static String DPDEV_MAIN_MODULE_TEMPLATE;
	
	/** Main module YML template */
	public static String DIA_YML_TEMPLATE;
	public static String YML_DEFAULT_FILE_NAME;
	public static String YML_TRACING_TEMPLATE;
	public static String YML_DEVICES_TEMPLATE;
	public static String YML_DEVICES_TEMPLATE_2_0_X;
	public static String YML_PRESENTATIONS_TEMPLATE;
	public static String YML_PRESENTATIONS_TEMPLATE_2_0_X;
	public static String YML_TEMPLATE;

	// initialize resource bundle
	static {
			// Runs once, on first use of the class; a field whose key is missing gets NLS
			// placeholder text.
			NLS.initializeMessages(DpDevMessages.class.getName(), DpDevMessages.class);
	}
}
