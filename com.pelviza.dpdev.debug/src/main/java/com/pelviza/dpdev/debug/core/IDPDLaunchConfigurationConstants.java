package com.pelviza.dpdev.debug.core;

/**
 * Interface fields are implicitly public static final. DPD_LAUNCH_ID equals the plug-in ID, and
 * every attribute key is DPD_LAUNCH_ID + "." + a name, e.g. ATTR_PROJECT is
 * "com.pelviza.dpdev.debug.ATTR_PROJECT".
 */
public interface IDPDLaunchConfigurationConstants {
	
	/**
	 * The DPD debug model ID
	 */
	public static final String DPD_LAUNCH_ID = "com.pelviza.dpdev.debug"; //$NON-NLS-1$
	
	/**
	 * The unique identifier of the Python application launch configuration
	 * type.
	 */
	public static final String ID_DIGI_PYTHON_APP_LAUNCH_CONFIGURATION_TYPE = 
		DPD_LAUNCH_ID + ".DigiPythonAppLaunchConfiguration"; //$NON-NLS-1$

	/**
	 * The unique identifier of the Digi DIA application launch configuration
	 * type.
	 */
	public static final String ID_DIGI_DIA_LAUNCH_CONFIGURATION_TYPE = 
		DPD_LAUNCH_ID + ".DigiDIALaunchConfiguration"; //$NON-NLS-1$

	/**
	 * The unique identifier of the local DIA application launch configuration
	 * type.
	 */
	public static final String ID_DIGI_DIA_LOCAL_LAUNCH_CONFIGURATION_TYPE = 
		DPD_LAUNCH_ID + ".LocalDIALaunchConfiguration"; //$NON-NLS-1$
	
	/**
	 * Constant used to indicate that the debugger is configured to stop
	 * at the main application method.
	 */
	public static final int DEBUG_STOP_AT_MAIN = 0;
	
	/**
	 * Constant used to indicate that the debugger is configured to not 
	 * stop at the main application method.
	 */
	public static final int DEBUG_NOT_STOP_AT_MAIN = 1;
	
	/**
	 * Constant used to indicate that the debugger is configured to ask for
	 * stop at the main application method.
	 */
	public static final int DEBUG_ASK_FOR_STOP = 2;
	
	/**
	 * Launch configuration attribute key. The value is the workspace path of 
	 * the project (on the local host).
	 */
	public static final String ATTR_PROJECT = DPD_LAUNCH_ID + ".ATTR_PROJECT"; //$NON-NLS-1$

	/**
	 * Launch configuration attribute key. The value is a boolean indicating if 
	 * the python resources have to be uploaded to the device before launching 
	 * the associated application.
	 */
	public static final String ATTR_UPLOAD_RESOURCES = DPD_LAUNCH_ID + ".ATTR_UPLOAD_RESOURCES"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is a integer indicating if 
	 * the debugger has to stop at the main application method, not stop at it,
	 * or ask to stop at it before executing the application.
	 */
	public static final String ATTR_STOP_AT_MAIN = DPD_LAUNCH_ID + ".ATTR_STOP_AT_MAIN"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is an absolute path on the
	 * host file system.
	 */
	public static final String ATTR_WORKING_DIRECTORY = DPD_LAUNCH_ID + ".ATTR_WORKING_DIRECTORY"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is the project relative 
	 * file path of the main python module of the application. 
	 */
	public static final String ATTR_MAIN_MODULE = DPD_LAUNCH_ID + ".ATTR_MAIN_MODULE"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is the argument list for 
	 * the program.
	 */
	public static final String ATTR_PROGRAM_ARGUMENTS = DPD_LAUNCH_ID + ".ATTR_TOOL_ARGUMENTS"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is the project relative 
	 * file path of the application YML file that has to be used to launch the
	 * DIA application. 
	 */
	public static final String ATTR_YML_FILE = DPD_LAUNCH_ID + ".ATTR_YML_FILE"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is an integer number
	 * containing the time that the current DIA application will be presented.   
	 */
	public static final String ATTR_TIME_FOR_PRESENTATION = DPD_LAUNCH_ID + ".ATTR_TIME_FOR_PRESENTATION"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is a boolean indicating if 
	 * a web presentation is available for the application.
	 */
	public static final String ATTR_WEB_PRESENTATION = DPD_LAUNCH_ID + ".ATTR_WEB_PRESENTATION"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is an boolean value 
	 * indicating if the DIA application has to use the default HTTP server.
	 */
	public static final String ATTR_DEFAULT_WEB_SERVER = DPD_LAUNCH_ID + ".ATTR_DEFAULT_WEB_SERVER"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is the index page of the 
	 * web presentation (relative to either the embedded server, or the web 
	 * server)
	 */
	public static final String ATTR_WEB_PAGE = DPD_LAUNCH_ID + ".ATTR_WEB_PAGE"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is a port where the web 
	 * presentation is available.
	 */
	public static final String ATTR_WEB_PORT = DPD_LAUNCH_ID + ".ATTR_WEB_PORT"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is a boolean indicating if 
	 * the application has a console presentation such as telnet or TCP.
	 */
	public static final String ATTR_CONSOLE_PRESENTATION = DPD_LAUNCH_ID + ".ATTR_CONSOLE_PRESENTATION"; //$NON-NLS-1$
	
	/**
	 * Launch configuration attribute key. The value is a port where the 
	 * console presentation is available.
	 */
	public static final String ATTR_CONSOLE_PORT = DPD_LAUNCH_ID + ".ATTR_CONSOLE_PORT"; //$NON-NLS-1$

	/**
	 * The default value of the {@code ATTR_UPLOAD_RESOURCES} attribute of the
	 * Python launch configuration. 
	 */
	public static final boolean DEFAULT_UPLOAD_RESOURCES = true; 

	/**
	 * The default value of the {@code ATTR_STOP_AT_MAIN} attribute of the
	 * Python or DIA launch configurations. 
	 */
	public static final int DEFAULT_ATTR_STOP_AT_MAIN = DEBUG_ASK_FOR_STOP;

	/**
	 * The default value of the {@code ATTR_USE_CURRENT_REMOTE_CONFIG} attribute 
	 * of the DIA launch configuration. 
	 */
	public static final boolean DEFAULT_USE_CURRENT_REMOTE_CONFIG = true; 

	/**
	 * The default value of the {@code ATTR_TIME_FOR_PRESENTATION} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final int DEFAULT_TIME_FOR_PRESENTATION = 120;

	/**
	 * The default value of the {@code ATTR_TIME_FOR_PRESENTATION} attribute of 
	 * the local DIA launch configuration. 
	 */
	public static final int DEFAULT_LOCAL_TIME_FOR_PRESENTATION = 5;

	/**
	 * The default value of the {@code ATTR_WEB_PRESENTATION} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final boolean DEFAULT_WEB_PRESENTATION = false; 

	/**
	 * The default web page of the embedded web presentation of the DIA
	 * launch configuration. 
	 */
	public static final String DEFAULT_EMBEDDED_WEB_PAGE = "/data"; 

	/**
	 * The default value of the {@code ATTR_WEB_PAGE} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final String DEFAULT_WEB_PAGE = "index"; 

	/**
	 * The default value of the {@code ATTR_CONSOLE_PRESENTATION} attribute of
	 * the DIA launch configuration.
	 */
	public static final boolean DEFAULT_CONSOLE_PRESENTATION = false;

	/**
	 * The default console type of the DIA launch configuration. 
	 */
	public static final String DEFAULT_CONSOLE_TYPE = "tcp"; 

	/**
	 * The default value of the {@code ATTR_CONSOLE_PORT} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final String DEFAULT_CONSOLE_PORT = "4146"; 

	/**
	 * The default value of the {@code ATTR_WEB_PORT} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final String DEFAULT_WEB_PORT = "8001"; 

	/**
	 * The default value of the {@code ATTR_DEFAULT_WEB_SERVER} attribute of 
	 * the DIA launch configuration. 
	 */
	public static final boolean DEFAULT_WEB_SERVER = true; 

	/** Error status code indicating that the working directory is not 
	 * supported. */
	public final static int ERR_WORKING_DIRECTORY_NOT_SUPPORTED = 100;

	/** Error status code indicating that the working directory does not 
	 * exist. */
	public final static int ERR_WORKING_DIRECTORY_DOES_NOT_EXIST = 101;

	/** Error status code indicating that the specified project does not 
	 * exist. */
	public final static int ERR_UNSPECIFIED_PROJECT = 102;
	
	/** Error status code indicating that the specified project is not a 
	 * Python Application Project. */
	public final static int ERR_NOT_A_PY_PROJECT = 103;
	
	/** Error status code indicating that the specified project is not a 
	 * Digi DIA Project. */
	public final static int ERR_NOT_A_DIA_PROJECT = 104;
	
	/** Error status code indicating that the specified main module does not 
	 * exist. */
	public final static int ERR_PROGRAM_NOT_EXIST = 105;

	/** Error status code indicating that the main module is not specified. */
	public final static int ERR_UNSPECIFIED_PROGRAM = 106;

	/** Error status code indicating that the debugger is not installed on 
	 * the remote device. */
	public final static int ERR_DEBUGGER_NOT_INSTALLED = 107;

	/** Error status code indicating that the specified program is not a 
	 * python file. */
	public final static int ERR_PROGRAM_NOT_PYTHON = 108;

	/** Error status code indicating that the specified program is not a 
	 * digi project. */
	public final static int ERR_PROGRAM_NOT_DIA = 109;

	/** Error status code indicating an internal error. */
	public final static int ERR_INTERNAL_ERROR = 150;
}
