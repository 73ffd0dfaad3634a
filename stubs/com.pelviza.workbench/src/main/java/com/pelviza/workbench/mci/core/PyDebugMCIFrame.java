/* Stand-in for the workbench framework's PyDebugMCIFrame, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

import java.nio.charset.StandardCharsets;

/**
 * Frames of the Python debug channel (8): data frames carry the bytes between the device's
 * debugger client and the IDE's debug server; control frames "start" and "stop" start and stop
 * the device's debug daemon.
 */
public class PyDebugMCIFrame extends MCIFrame {

	/** The channel of the Python debugger. */
	public static final int PY_DEBUG_CHANNEL = 8;

	private PyDebugMCIFrame(int kind, byte[] payload) {
		super(PY_DEBUG_CHANNEL, kind, payload);
	}

	/**
	 * @param data bytes from the debug server, at most the session's maximum frame size
	 */
	public static PyDebugMCIFrame newDebugDataFrame(byte[] data) {
		return new PyDebugMCIFrame(DATA, data);
	}

	public static PyDebugMCIFrame newStartDaemonFrame() {
		return new PyDebugMCIFrame(CONTROL, "start".getBytes(StandardCharsets.US_ASCII));
	}

	public static PyDebugMCIFrame newStopDaemonFrame() {
		return new PyDebugMCIFrame(CONTROL, "stop".getBytes(StandardCharsets.US_ASCII));
	}
}
