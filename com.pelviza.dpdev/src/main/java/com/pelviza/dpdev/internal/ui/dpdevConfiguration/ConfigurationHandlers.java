package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import org.eclipse.core.runtime.CoreException;

import java.util.Objects;

/**
 * Reads DPDev connection settings from one remote configuration and caches RCI and SCI handlers
 * built from them.
 */
public class ConfigurationHandlers {
	
	private IRemoteConfiguration activeConfiguration = null;
	
	// RCI handler.
	private RCIHandler rciHandler = null;
	
	// SCI handler.
	private SCIHandler sciHandler = null;

	
	/**
	 * Constructor.<br>
	 * 
	 * @param config The configuration used to set variables to the DPDev configuration handlers.
	 */
	public ConfigurationHandlers(IRemoteConfiguration config) {
		// A null configuration is accepted. isX3, isiDigi and getConfigurationRequiresLogin then
		// return false.
		activeConfiguration = config;
	}

	/**
	 * Determines if the configuration used is using X3 communication.<br>
	 * 
	 * @return <code>true</code> if the configuration is using X3 communication, <code>false</code> if not.
	 */
	public boolean isX3() {
		if (activeConfiguration == null)
			return false;
		
		try {
			// An unset device type falls back to "ConnectPort X4". Only the exact values
			// "ConnectPort X3" and "ConnectPort X3R" count as X3.
			if (!activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", 
						"ConnectPort X4").
						equals("ConnectPort X3") && 
				!activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", 
						"ConnectPort X4").
						equals("ConnectPort X3R"))
				return false;
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Specifies the active configuration to be used.<br>
	 * 
	 * @param config Active configuration to be used.
	 */
	public void setConfiguration (IRemoteConfiguration config) {
		activeConfiguration = config;
	}

	/**
	 * Determines if the configuration used is using iDigi communication.<br>
	 * 
	 * @return true if the configuration is using iDigi communication, <code>false</code> if not.
	 */
	public boolean isiDigi() {
		if (activeConfiguration == null)
			return false; 
		
		try {
			return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the configuration host (the COM port for an X3 configuration).<br>
	 * 
	 * @return The configuration host as string
	 */
	public String getConfigurationHost() {
		// If the configuration device type is X3, retrieve the COM port to be used.
		if (isX3()) {
			try {
				// For X3 the host is a COM port name. "None" when unset is the value
				// getX3DataRouter checks for to return no router.
				String port = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None");
				return port;
			} catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		// Retrieve the host depending on IP selection.
		try {
			boolean usesIP = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
			String host = "";
			if (usesIP)
				host = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "127.0.0.1");
			else
				host = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "localhost");
			return host;
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the configuration iDigi host.<br>
	 * 
	 * @return The configuration iDigi host as string
	 */
	public String getConfigurationiDigiHost() {
		// Retrieve the host depending on IP selection.
		boolean useIP = true;
		try {
			// Both the IP and host name lookups default to an empty string, unlike the LAN host
			// above. Any read failure returns null.
			useIP = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
		String host = "";
		if (useIP) {
			try {
				host = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
				return host;
			} catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				host = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
				return host;
			} catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Return whether the configuration requires telnet login.<br>
	 * 
	 * @return <code>true</code> if the configuration requires login, <code>false</code> if not.
	 */
	public boolean getConfigurationRequiresLogin() {
		if (activeConfiguration == null)
			return false;
		
		try {
			return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Retrieves the telnet username of the configuration.<br>
	 * 
	 * @return The username.
	 */
	public String getConfigurationUser() {
		try {
			// An unset telnet user falls back to "root". A read failure returns an empty string,
			// not null.
			return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root");
		} catch (CoreException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Retrieves the iDigi username of the configuration.<br>
	 * 
	 * @return The iDigi username as string
	 */
	public String getConfigurationiDigiUser() {
		// The iDigi credentials are looked up by configuration name in the workbench plugin, not
		// stored as attributes of the configuration.
		return WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(activeConfiguration.getName());
	}

	/**
	 * Retrieves the telnet password of the configuration.<br>
	 * 
	 * @return The configuration password as string
	 */
	public String getConfigurationPassword() {
		try {
			return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "");
		} catch (CoreException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Retrieves the iDigi password of the configuration.<br>
	 * 
	 * @return The iDigi password as string
	 */
	public String getConfigurationiDigiPassword() {
		return WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(activeConfiguration.getName());
	}

	/**
	 * Retrieves the iDigi device ID of the configuration.<br>
	 * 
	 * @return The iDigi device ID as string
	 */
	public String getConfigurationiDigiDeviceID() {
		String deviceID = "";
		try {
			deviceID = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
		} catch (CoreException e) {
			e.printStackTrace();
			return "";
		}
		return deviceID;
	}

	/**
	 * Retrieves the X3 data router for an X3 configuration.<br>
	 * 
	 * @return The X3 data router handler.
	 */
	public X3DataRouter getX3DataRouter() {
		// Meant for X3 configurations, where the host is a COM port. Ports compare to "none"
		// ignoring case.
		String port = getConfigurationHost();
		if (port == null || port.equalsIgnoreCase("none"))
			return null;
		else
			return X3Plugin.getX3RouterManager().getX3Router(port);
	}
	
	/**
	 * Retrieves the RCI Handler associated with the active configuration.<br>
	 * 
	 * @return The RCI handler.
	 */
	public RCIHandler getRCIHandler() {
		// With login required, the handler is rebuilt when the host, user or password it was built
		// with differs.
		if (getConfigurationRequiresLogin()) {
			if (rciHandler == null || !Objects.equals(rciHandler.getHostIP(), getConfigurationHost()) 
					|| !Objects.equals(rciHandler.getUser(), getConfigurationUser())
					|| !Objects.equals(rciHandler.getPassword(), getConfigurationPassword())	) {
				rciHandler = new RCIHandler(getConfigurationHost(), getConfigurationUser(), getConfigurationPassword());
			}
		} else {
			// Without login, only a host change causes a rebuild, and the new handler gets an
			// empty user and password.
			if (rciHandler == null || !Objects.equals(rciHandler.getHostIP(), getConfigurationHost())) {
				// Provide an empty user and password to indicate we don't need them.
				rciHandler = new RCIHandler(getConfigurationHost(),"","");
			}
		}
		return rciHandler;
	}
	
	
	/**
	 * Retrieves the SCI Handler associated with the active configuration.<br>
	 * 
	 * @return The SCI handler.
	 */
	public SCIHandler getSCIHandler() {
		
		// The cached handler is reused only while host, user, password and main device ID all
		// still equal the configuration's values.
		if (sciHandler == null || !sciHandler.getHostIP().equals(getConfigurationiDigiHost())
				|| !sciHandler.getUser().equals(getConfigurationiDigiUser())
				|| !sciHandler.getPassword().equals(getConfigurationiDigiPassword())
				|| !sciHandler.getMainDeviceID().equals(getConfigurationiDigiDeviceID())	) {
			// The current device ID is passed as a one-element array.
			sciHandler = new SCIHandler(getConfigurationiDigiHost(), getConfigurationiDigiUser(), getConfigurationiDigiPassword(), new String[] {getConfigurationiDigiDeviceID()}, null);
		}
		return sciHandler;
	}
}
