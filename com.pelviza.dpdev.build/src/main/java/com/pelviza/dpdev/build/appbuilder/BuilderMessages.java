/*
 * Holds the builder's console and error texts. The static initializer fills each public static
 * String from the message bundle, matching each field name to a key in the bundle. Some texts are
 * used as NLS.bind templates, where the project name is substituted into them.
 */
package com.pelviza.dpdev.build.appbuilder;

import org.eclipse.osgi.util.NLS;

public class BuilderMessages extends NLS {
	
	/**
	 * NLS resolves this base name to a properties file in this package, with locale variants where
	 * present.
	 */
	private static final String BUNDLE_NAME = "com.pelviza.dpdev.build.appbuilder.BuilderMessages"; //$NON-NLS-1$

	public static String SEPARATOR;
	public static String BUILD_PYTHON_VERSION_STRING;
	public static String BUILD_DEVICE_TYPE_STRING;
	public static String BUILD_DIA_VERSION_STRING;

	public static String BUILD_PYTHON_HEADER;
	public static String BUILD_DIA_HEADER;

	public static String BUILD_PYTHON_PY_ZIP;
	public static String BUILD_PYTHON_PYC_ZIP;
	public static String BUILD_PYTHON_PYC_ZIP_NO_DS;


	public static String BUILD_DEBUG_PY_ZIP;
	public static String BUILD_DEBUG_PYC_ZIP;
	public static String BUILD_DEBUG_PYC_ZIP_NO_DS;

	public static String BUILD_ERROR_STRING;
	public static String BUILD_SUCCESSFUL_STRING;
	public static String BUILD_CANCEL;

	public static String BUILD_ERROR_UNCOMPRESSING_EXT_ZIP;
	public static String BUILD_ERROR_CREATE_LAUNCH_SCRIPT;
	public static String BUILD_ERROR_CREATE_TRANSLATE_PATHS;

	static {
	  // initialize resource bundle
	  NLS.initializeMessages(BUNDLE_NAME, BuilderMessages.class);
	}

}
