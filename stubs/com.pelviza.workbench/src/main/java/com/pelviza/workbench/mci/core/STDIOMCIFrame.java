/* Stand-in for the workbench framework's STDIOMCIFrame, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

import java.nio.charset.StandardCharsets;

/**
 * A frame of the channel of the standard streams of the device's Python programs
 * ({@value #STDIO_CHANNEL}), read as text.
 */
public class STDIOMCIFrame extends MCIFrame {

	/** The channel of the Python standard streams. */
	public static final int STDIO_CHANNEL = 2;

	/**
	 * @param frame a frame received on the STDIO channel
	 */
	public STDIOMCIFrame(MCIFrame frame) {
		super(frame.getChannel(), frame.getKind(), frame.getPayload());
	}

	/**
	 * @return the payload as UTF-8 text
	 */
	public String getMessage() {
		return new String(getPayload(), StandardCharsets.UTF_8);
	}
}
