package com.pelviza.dpdev.debug.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

/**
 * Remote process factory to create a remote process
 */
public class RemoteProcessFactory implements IProcessFactory {

	public static final String	REMOTE_PROCESS_FACTORY_ID	= "com.pelviza.dpdev.debug.remoteProcessFactory";	//$NON-NLS-1$
	public static final String	ATTR_REMOTE_PROCESS_NAME	= "com.pelviza.dpdev.debug.remoteProcessName";		//$NON-NLS-1$
	public static final String	ATTR_REMOTE_PROCESS_ID		= "com.pelviza.dpdev.debug.remoteProcessID";			//$NON-NLS-1$
	public static final String	ATTR_DEVICE_IP				= "com.pelviza.dpdev.debug.deviceIP";				//$NON-NLS-1$
	public static final String	ATTR_DEVICE_USER			= "com.pelviza.dpdev.debug.deviceUser";				//$NON-NLS-1$
	public static final String	ATTR_DEVICE_PASSWORD		= "com.pelviza.dpdev.debug.devicePassword";			//$NON-NLS-1$
	/** System property with the port of the devices' SSH server, 22 when it is not set. */
	public static final String	PROPERTY_SSH_PORT			= "com.pelviza.dpdev.debug.ssh.port";				//$NON-NLS-1$

	/**
	 * @see IProcessFactory#newProcess(ILaunch, Process, String, Map)
	 */
	@Override
	public IProcess newProcess(ILaunch launch, Process process, String label, Map attributes) {
		String key;

		// A null map becomes an empty one, so the process starts with no attributes and no device
		// or PID to monitor.
		if (attributes == null)
			attributes = new HashMap(1);

		key = (String) attributes.get("launch.mode"); //$NON-NLS-1$

		// Every launch mode gets the same process type. The attributes must carry the ATTR_ keys
		// as String values, because the process casts each key and value to String.
		return new RemoteRuntimeProcess(launch, process, label, attributes);

	}
}
