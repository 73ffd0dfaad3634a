package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

/**
 * Keys and defaults for DPDev launch configuration attributes. Renaming a key string orphans every
 * value already saved under the old name. Read each attribute with the type its doc states:
 * ILaunchConfiguration.getAttribute throws CoreException when the stored type differs.
 * ATTR_PRIVATE is stored as a String, and any value other than "true" counts as false.
 * ATTR_CURRENT_CONFIGURATION is a real boolean. ATTR_TCP_TIMEOUT and ATTR_REBOOT_TIMEOUT hold
 * seconds, with defaults of 5 and 60. DEFAULT_USB_UART_REBOOT_TIMEOUT is 15 seconds and has no
 * attribute key of its own. iDigiDEVICE_CONFIGURATION_ID and DPDEV_CONFIGURARION_ID are distinct
 * strings and must not be used interchangeably.
 */
public interface IDpPDevRemoteConfigurationConstants {

	/**
	 * DPDev iDigi Device Configuration Id.
	 */
	public static final String iDigiDEVICE_CONFIGURATION_ID = "com.pelviza.dpdev.remoteConfigurationType.DPDev";
	
	/**
	 * The unique identifier "Type" for the DPDev device configuration type.
	 */
	public static final String DPDEV_CONFIGURARION_ID = "com.pelviza.workbench.remoteConfiguration.DPDev";
	/**
	 * Launch configuration attribute that stores the private status of the
	 * configuration.
	 * <p>
	 * 
	 * The attribute value is of type <code>String</code>, allowed values
	 * ["true", "false"] with the caveat that any value that is not "true" is
	 * considered "false".
	 * 
	 * 
	 */
	public static final String ATTR_PRIVATE = "com.pelviza.workbench.remoteConfiguration.DPDev.private";

	/**
	 * Launch configuration attribute that stores the flag that specifies if this
	 * configuration is the current configuration to monitor/manage its associated
	 * platform.
	 * <p>
	 * The attribute value is of type <code>boolean</code>, allowed values
	 * ["true", "false"].
	 * </p>
	 * 
	 */
	public static final String ATTR_CURRENT_CONFIGURATION = "com.pelviza.workbench.remoteConfiguration.DPDev.CURRENT_CONFIGURATION";

	/**
	 * Default value for {@link #ATTR_CURRENT_CONFIGURATION}.
	 * 
	 * 
	 */
	public static final boolean CURRENT_DEFAULT = false;

	/**
	 * Launch configuration attribute that stores the type of the device.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_DEVICE_TYPE = "com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE";

	/**
	 * Default value of the {@link #ATTR_DEVICE_TYPE} attribute.
	 * 
	 * 
	 */
	public static final String DEVICE_TYPE_DEFAULT = "ConnectPort X4";

	/**
	 * Launch configuration attribute that stores the configured TCP
	 * connection settings: {@link #ATTR_IP_ADDRESS}, {@link #ATTR_HOST_NAME}
	 * and {@link #ATTR_VALIDATE_CONNECTION}.
	 * <p>
	 * The attribute value is of type <code>boolean</code>.
	 * </p>
	 * 
	 * 
	 */
	public static final String ATTR_IP_SELECTION = "com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION";

	/**
	 * Default value of the {@link #ATTR_IP_SELECTION} attribute.
	 * 
	 * 
	 */
	public static final boolean USE_IP_SELECTION_DEFAULT = true;

	/**
	 * Launch configuration attribute that stores a device IP address.  
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_IP_ADDRESS = "com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS";

	/**
	 * Launch configuration attribute that stores a device host name.  
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_HOST_NAME = "com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME";

	/**
	 * Launch configuration attribute that stores a flag to validate the host IP address.
	 * <p>
	 * When this flag is checked, it is verified whether the host IP address
	 * exists and whether it belongs to the current
	 * host in order to validate the connection.
	 * </p>
	 * <p>
	 * The attribute value is of type <code>String</code>, allowed values
	 * [<code>true</code>, <code>false</code>].
	 * </p>
	 * 
	 */
	public static final String ATTR_VALIDATE_CONNECTION = "com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION";

	/**
	 * Default value for the {@link #ATTR_VALIDATE_CONNECTION} attribute.
	 * 
	 */
	public static final boolean USE_VALIDATE_CONNECTION_DEFAULT = true;
	
	/**
	 * Launch configuration attribute that stores the timeout in seconds to be
	 * used in TCP connections.
	 * <p>
	 * The attribute value is of type <code>int</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TCP_TIMEOUT = "com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT";

	/**
	 * Default value for the {@link #ATTR_TCP_TIMEOUT} attribute.
	 * 
	 * 
	 */
	public static final int DEFAULT_TCP_TIMEOUT = 5;

	/**
	 * Launch configuration attribute that stores the reboot timeout in seconds.
	 * <p>
	 * The attribute value is of type <code>int</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_REBOOT_TIMEOUT = "com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT";

	/**
	 * Default value for the {@link #ATTR_REBOOT_TIMEOUT} attribute.
	 * 
	 * 
	 */
	public static final int DEFAULT_REBOOT_TIMEOUT = 60;

	/**
	 * Default USB-UART reboot timeout in seconds.
	 * 
	 * 
	 */
	public static final int DEFAULT_USB_UART_REBOOT_TIMEOUT = 15;
	
	/**
	 * Launch configuration attribute that stores a telnet port.
	 * <p>
	 * The attribute value is of type <code>int</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TELNET_PORT = "com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT";

	/**
	 * Default value for the {@link #ATTR_TELNET_PORT} attribute.
	 * 
	 * 
	 */
	public static final int DEFAULT_TELNET_PORT = 23;

	/**
	 * Launch configuration attribute that stores a flag to indicate whether the telnet port
	 * requires login.
	 * <p>
	 * The attribute value is of type <code>boolean</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TELNET_REQUIRES_LOGIN = "com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN";

	/**
	 * Default value for the {@link #ATTR_TELNET_REQUIRES_LOGIN} attribute.
	 * 
	 * 
	 */
	public static final boolean DEFAULT_USE_TELNET_LOGIN = false;	
	
	/**
	 * Launch configuration attribute that stores a telnet user name.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TELNET_USER = "com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER";

	/**
	 * Default value for the {@link #ATTR_TELNET_USER} attribute.
	 * 
	 * 
	 */
	public static final String DEFAULT_TELNET_USER = "root";
	
	/**
	 * Launch configuration attribute that stores a telnet password.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TELNET_PASS = "com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS";

	/**
	 * Default value for the {@link #ATTR_TELNET_PASS} attribute.
	 * 
	 * 
	 */
	public static final String DEFAULT_TELNET_PASSWORD = "dbps";
	
	/**
	 * Launch configuration attribute that stores the telnet prompt.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_TELNET_PROMPT = "com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PROMPT";

	/**
	 * Default value for the {@link #ATTR_TELNET_PROMPT} attribute.
	 * 
	 * 
	 */
	public static final String DEFAULT_TELNET_PROMPT = "#> ";

	/**
	 * Launch configuration attribute that stores the X3 console UART COM port.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_X3_COM_PORT = "com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT";

	/**
	 * Default value for the {@link #ATTR_X3_COM_PORT} attribute.
	 * 
	 * 
	 */
	public static final String DEFAULT_X3_COM_PORT = "None";

	/**
	 * Launch configuration attribute that stores a flag to indicate whether the
	 * connectivity settings specified will be saved in Connectware.
	 * <p>
	 * The attribute value is of type <code>boolean</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_USE_CONNECTWARE = "com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE";

	/**
	 * Default value for the {@link #ATTR_USE_CONNECTWARE} attribute.
	 * 
	 * 
	 */
	public static final boolean USE_CONNECTWARE_DEFAULT = false;	

	/**
	 * Launch configuration attribute that stores the configured Connectware TCP
	 * connection settings: {@link #ATTR_CW_IP_ADDRESS}, {@link #ATTR_CW_HOST_NAME}
	 * and {@link #ATTR_CW_DEVICE_ID}.
	 * <p>
	 * The attribute value is of type <code>boolean</code>.
	 * </p>
	 * 
	 */
	public static final String ATTR_CW_IP_SELECTION = "com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION";

	/**
	 * Default value for the {@link #ATTR_CW_IP_SELECTION} attribute.
	 * 
	 * 
	 */
	public static final boolean USE_CW_IP_SELECTION_DEFAULT = true;
	
	/**
	 * Launch configuration attribute that stores the configured Connectware
	 * device ID.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_CW_DEVICE_ID = "com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID";

	/**
	 * Launch configuration attribute that stores the configured Connectware
	 * IP address.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_CW_IP_ADDRESS = "com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS";

	/**
	 * Launch configuration attribute that stores the configured Connectware
	 * host name.
	 * <p>
	 * The attribute value is of type <code>String</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_CW_HOST_NAME = "com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME";
	
	/**
	 * Launch configuration attribute that stores a flag to perform connectivity
	 * validation when applying the configuration in the device.
	 * <p>
	 * The attribute value is of type <code>boolean</code>
	 * </p>
	 * 
	 */
	public static final String ATTR_FORCE_VALIDATION_ON_APPLY = "com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION";
	
	/**
	 * Default value for the {@link #ATTR_FORCE_VALIDATION_ON_APPLY} attribute.
	 * 
	 * 
	 */
	public static final boolean FORCE_VALIDATION_DEFAULT = false;
}
