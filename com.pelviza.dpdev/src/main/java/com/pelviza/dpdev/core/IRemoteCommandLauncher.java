/*
 * Shared constants for a remote command session: the commands sent, the prompt text expected back,
 * the connection port and a timeout.
 */
package com.pelviza.dpdev.core;

public interface IRemoteCommandLauncher {

	public static final String EXIT_CMD = "exit"; //$NON-NLS-1$
	public static final String REBOOT_CMD = "boot action=reset"; //$NON-NLS-1$
	public static final String REBOOT_PROMPT = "rebooting..."; //$NON-NLS-1$
	public static final String PROMPT = "#> "; //$NON-NLS-1$

	/**
	 * 23 is the standard Telnet port.
	 */
	public static final int PORT = 23;
	public static final int TIMEOUT = 5;
}
