/*
 * Declares externalized strings that NLS fills from a properties bundle whose base name is this
 * class's fully qualified name. On first use of the class, the static initializer runs
 * NLS.initializeMessages, which assigns each public static String field the value of the bundle
 * key with the same name. A field with no matching key gets an NLS placeholder message in place of
 * text, so renaming a field also requires renaming its key. The tag fields and the content fields
 * are grouped only by comments; the class itself does not link them.
 */
package com.pelviza.dpdev.build.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Dia components message class
 * 
 */
public class DiaComponentMessages extends NLS {
	
	/**
	 * Like every field here, this has no initializer; its value appears only after the static
	 * block has loaded the bundle.
	 */
	public static String ELEMENT_DEVICE_BASE;
	public static String ELEMENT_DEVICE_BASE_DECLARATION;
	public static String ELEMENT_XBEE_BASE;
	public static String ELEMENT_XBEE_BASE_DECLARATION;
	
	/* Tags. */
	public static String TAG_ELEMENT_HEADER;
	/**
	 * Reading any of these fields triggers class initialization, so the bundle is always loaded
	 * before the first value is returned.
	 */
	public static String TAG_ELEMENT_NAME;
	public static String TAG_ELEMENT_DESCRIPTION;
	public static String TAG_ELEMENT_DRIVER;
	public static String TAG_ELEMENT_GENERIC_NAME;
	public static String TAG_ELEMENT_IS_VIRTUAL;
	public static String TAG_ELEMENT_IS_XBEE;
	public static String TAG_ELEMENT_IS_THREAD;
	public static String TAG_ELEMENT_IS_SLEEP;
	public static String TAG_ELEMENT_IS_SAMPLE;
	public static String TAG_ELEMENT_BASE;
	public static String TAG_ELEMENT_BASE_DECLARATION;
	public static String TAG_THREAD_IMPORT;
	public static String TAG_THREAD_INHERIT;
	public static String TAG_THREAD_DECLARATION;
	public static String TAG_THREAD_START;
	public static String TAG_THREAD_STOP;
	public static String TAG_THREAD_RUN;
	public static String TAG_XBEE_IMPORT;
	public static String TAG_XBEE_DECLARATIONS;
	public static String TAG_XBEE_SETTINGS;
	public static String TAG_XBEE_XBEE_BASE;
	public static String TAG_XBEE_PROBE_METHOD;
	public static String TAG_XBEE_CONFIGURATION;
	public static String TAG_XBEE_DDO_CONFIGURATION_FINISHED;
	public static String TAG_XBEE_CONFIGURATION_FINISHED;
	public static String TAG_XBEE_RUNNING;
	public static String TAG_XBEE_SAMPLE;
	public static String TAG_SLEEP_SAMPLE_IMPORT;
	public static String TAG_SLEEP_SAMPLE_SETTINGS_DESC;
	public static String TAG_SLEEP_SAMPLE_SETTINGS;
	public static String TAG_SLEEP_SAMPLE_CONFIGURATION;
	public static String TAG_XML_XBEE_SETTINGS;
	public static String TAG_XML_SLEEP_SAMPLE_SETTINGS;
	
	/* Contents. */
	public static String THREAD_IMPORT;
	/**
	 * Fields are public and not final, so any caller could overwrite a value for all later
	 * readers.
	 */
	public static String THREAD_INHERIT;
	public static String THREAD_DECLARATION;
	public static String THREAD_START;
	public static String THREAD_STOP;
	public static String THREAD_RUN;
	public static String XBEE_IMPORT;
	public static String XBEE_DECLARATIONS;
	public static String XBEE_SETTINGS;
	public static String XBEE_XBEE_BASE;
	public static String XBEE_PROBE_METHOD;
	public static String XBEE_CONFIGURATION;
	public static String XBEE_DDO_CONFIGURATION_FINISHED;
	public static String XBEE_CONFIGURATION_FINISHED;
	public static String XBEE_RUNNING;
	public static String XBEE_SAMPLE;
	public static String SLEEP_IMPORT;
	public static String SLEEP_SETTINGS_DESC;
	public static String SLEEP_SETTINGS;
	public static String SLEEP_CONFIGURATION;
	public static String SAMPLE_RATE_IMPORT;
	public static String SAMPLE_RATE_SETTINGS_DESC;
	public static String SAMPLE_RATE_SETTINGS;
	public static String SAMPLE_RATE_CONFIGURATION;
	public static String SLEEP_SAMPLE_IMPORT;
	public static String SLEEP_SAMPLE_SETTINGS_DESC;
	public static String SLEEP_SAMPLE_SETTINGS;
	public static String SLEEP_SAMPLE_CONFIGURATION;
	/**
	 * Adding a field here needs a matching key in the properties bundle, or NLS supplies its
	 * placeholder text.
	 */
	public static String XML_XBEE_SETTINGS;
	public static String XML_SLEEP_SETTINGS;
	public static String XML_SAMPLE_SETTINGS;
	public static String XML_SLEEP_SAMPLE_SETTINGS;

	
	/* 
	 * Static initializer.
	 */
	static {
		// Initialize resource bundle.
		NLS.initializeMessages(DiaComponentMessages.class.getName(), DiaComponentMessages.class);
	}
}
