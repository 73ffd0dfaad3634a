/*
 * Holds YML-related constants: three presentation driver references, the setting keys for console
 * and web, and their default values. Each driver string is a dotted path, a colon and a class-like
 * name.
 */
package com.pelviza.dpdev.debug.core;

public class YMLConstants {
	// Presentation drivers.
	public static final String CONSOLE_DRIVER = "presentations.console.console:Console";
	public static final String EMBEDDED_WEB_DRIVER = "presentations.embedded_web.web:Web";
	public static final String WEB_DRIVER = "presentations.web.web:Web";
	
	// Parameters for console.
	public static final String CONSOLE_PORT_SETTING = "port";
	public static final String CONSOLE_TYPE_SETTING = "type";
	
	// Parameters for web.
	public static final String WEB_PAGE_SETTING = "page";
	public static final String WEB_PAGE_PORT_SETTING = "port";
	public static final String WEB_USE_DEFAULT_SERVER = "use_default_httpserver";
	
	// Default parameters. 
	public static final String DEFAULT_EMBEDDED_WEB_PAGE = "/data";
	/**
	 * These defaults repeat values from IDPDLaunchConfigurationConstants as separate literals
	 * (DEFAULT_TCP_PORT matches DEFAULT_CONSOLE_PORT there), so a change must be made in both.
	 */
	public static final String DEFAULT_WEB_PAGE = "index";
	public static final String DEFAULT_CONSOLE_TYPE = "tcp";
	public static final String DEFAULT_TCP_PORT = "4146";
	public static final String DEFAULT_WEB_PORT = "8001";
	public static final boolean DEFAULT_USE_DEFAULT_WEB_SERVER = true; 
}
