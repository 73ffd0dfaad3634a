/*
 * Wraps one remote configuration and reads its device connection settings, substituting fixed
 * defaults when an attribute is absent or cannot be read. The host comes from a COM port attribute
 * for USB/UART devices and from an IP-or-hostname choice otherwise. getX3DataRouter looks up a
 * router by that host. getRCIHandler and getSCIHandler cache one handler each and rebuild it only
 * when the values it was built with differ from the current configuration's values. After
 * setConfiguration, the next handler request compares against the new configuration.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import org.eclipse.core.runtime.CoreException;

import java.util.Objects;

public class RemoteConfigurationHandler {
	/**
	 * Can be null. Only isiDigi and getConfigurationRequiresLogin check for null; the other
	 * getters call it directly.
	 */
	private IRemoteConfiguration activeConfiguration = null;
	private RCIHandler rciHandler = null;
	private SCIHandler sciHandler = null;
	
	public RemoteConfigurationHandler(IRemoteConfiguration configuration){
		activeConfiguration = configuration;
	}
	
	public boolean isUsbUartDevice(){
		return DPDevPlugin.isUsbUartDevice(activeConfiguration);
	}
	
	public void setConfiguration(IRemoteConfiguration remoteConfig){
		activeConfiguration = remoteConfig;
	}

    /**
     * Returns the USE_CONNECTWARE flag, and false when no configuration is set or the read fails.
     */
    public boolean isiDigi(){
        if(activeConfiguration == null)
            return false;
        try {
            return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
        } catch (CoreException e1) {
            e1.printStackTrace();
        }
        return false;
    }
    
	public String getConfigurationHost(){
		// For USB/UART devices the host is the COM port, "None" when unset. A read failure returns
		// null, which getX3DataRouter treats as having no host.
		if(isUsbUartDevice()){
			String result = null;
			result = "None";
			try {
				result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", result);
			} catch(CoreException e) {
				e.printStackTrace();
				return null;
			}
			return result;
		} else {
			String result = null;
			result = "";
			try {
                boolean ipSelection = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
                if(ipSelection){
                    result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "127.0.0.1");
                } else {
                    result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "localhost");
                }
			} catch(CoreException e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}
	}

    /**
     * Server host with the same IP-or-name choice as getConfigurationHost, but an unset value
     * gives an empty string and any read failure gives null.
     */
    public String getConfigurationiDigiHost() {
        boolean ipSelection;
        try {
            ipSelection = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true);
        } catch(CoreException e) {
            e.printStackTrace();
            return null;
        }
        String result = "";
        if(ipSelection){
            try {
                 result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
            } catch(CoreException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
            } catch(CoreException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

	public boolean getConfigurationRequiresLogin(){
        if(activeConfiguration == null)
            return false;
		try {
			return activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Telnet user defaults to "root", while a read failure gives an empty string.
	 */
	public String getConfigurationUser(){
		String result = "root";
		try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", result);
		} catch (CoreException e) {
			e.printStackTrace();
			return "";
		}
		return result;
	}

    /**
     * The server user and password come from workbench storage keyed by the configuration's name,
     * not from configuration attributes.
     */
    public String getConfigurationiDigiUser(){
        return WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(activeConfiguration.getName());
    }
	
	public String getConfigurationPassword(){
		String result = "";
		try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", result);
		} catch (CoreException e) {
			e.printStackTrace();
			return "";
		}
		return result;
	}
    public String getConfigurationiDigiPassword(){
        return WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(activeConfiguration.getName());
    }

    public String getConfigurationiDigiDeviceID(){
        String result = "";
    	try {
            result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
        } catch (CoreException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

	/**
	 * Returns the X3DataRouter associated to this remote configuration
	 * @return The X3DataRouter or null if not found
	 */
	public X3DataRouter getX3DataRouter(){
		String host = getConfigurationHost();
		// Matches "none" in any letter case, so a USB device whose COM port is unset gets no
		// router.
		if(host == null || host.equalsIgnoreCase("none"))
			return null;
		X3DataRouter result = X3Plugin.getX3RouterManager().getX3Router(host);
		return result;
	}
	
	/**
	 * 
	 * @return The stored RCI handler. Returns a new RCI handler created using the networking parameters of the remote configuration if any of the used ones has changed since the last request.
	 */
	public RCIHandler getRCIHandler(){
		// When login is required, host, user and password are all compared with Objects.equals, so
		// null values compare equal. Without login, only a host change rebuilds the handler, and
		// the new handler gets empty credentials. For example, editing the telnet user while login
		// is off keeps the cached handler.
		if(getConfigurationRequiresLogin()){
			if((rciHandler == null) || 
				!Objects.equals(rciHandler.getHostIP(), getConfigurationHost()) ||
				!Objects.equals(rciHandler.getUser(), getConfigurationUser()) ||
				!Objects.equals(rciHandler.getPassword(), getConfigurationPassword())){
				rciHandler = new RCIHandler(getConfigurationHost(), getConfigurationUser(), getConfigurationPassword());
			}
		} else {
			if((rciHandler == null) || 
				!Objects.equals(rciHandler.getHostIP(), getConfigurationHost())){
				rciHandler = new RCIHandler(getConfigurationHost(), "", "");
			}
		}
		return rciHandler;
	}

    /**
     * 
     * @return The stored SCI handler. Returns a new SCI handler created using the networking parameters of the remote configuration if any of the used ones has changed since the last request.
     */
    public SCIHandler getSCIHandler(){
        // Rebuilds the handler when any of host, user, password or main device ID differs. The
        // device ID is passed as a one-element array.
        if((sciHandler == null) || 
            !sciHandler.getHostIP().equals(getConfigurationiDigiHost()) ||
            !sciHandler.getUser().equals(getConfigurationiDigiUser()) ||
            !sciHandler.getPassword().equals(getConfigurationiDigiPassword()) ||
            !sciHandler.getMainDeviceID().equals(getConfigurationiDigiDeviceID())){
                        sciHandler = new SCIHandler(
                                getConfigurationiDigiHost(),
                                getConfigurationiDigiUser(),
                                getConfigurationiDigiPassword(),
                                new String[] {getConfigurationiDigiDeviceID()},
                                null
                            );
        }
        return sciHandler;
    }

    public String getDeviceType(){
    	String result = "ConnectPort X4";
    	try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", result);
		} catch (CoreException e) {
			e.printStackTrace();
			return "ConnectPort X4";
		}
    	return result;
    }
    
    public int getRebootTimeout(){
    	// The default is 60, or 15 for USB/UART devices; a read failure returns the same default.
    	int result = 60;
    	if(isUsbUartDevice())
    		result = 15;
    	try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", result);
		} catch (CoreException e) {
			e.printStackTrace();
    		result = 60;
    		if(isUsbUartDevice())
        		result = 15;
			return result;
		}
    	return result;
    }
    
	/**
	 * Telnet port defaults to 23 and the TCP timeout to 5; a read failure returns those same
	 * defaults.
	 */
	public int getTelnetPort() {
		int result = 23;
    	try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", result);
		} catch (CoreException e) {
			e.printStackTrace();
			return 23;
		}
    	return result;
	}
    
	public int getTelnetTimeout() {
		int result = 5;
    	try {
			result = activeConfiguration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", result);
		} catch (CoreException e) {
			e.printStackTrace();
			return 5;
		}
    	return result;
	}
}
