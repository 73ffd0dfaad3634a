/* Stand-in for the workbench framework's TelnetTimeOutException: only the members DPDev calls. */
package com.pelviza.workbench.core.io.telnet;

/**
 * Thrown when the expected text does not arrive from the telnet server in time.
 */
public class TelnetTimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TelnetTimeOutException(String message) {
		super(message);
	}
}
