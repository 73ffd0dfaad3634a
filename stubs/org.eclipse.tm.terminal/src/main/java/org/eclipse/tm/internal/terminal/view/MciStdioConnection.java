/* Stand-in written for DPDev: the Python stdio console over MCI of the old TM terminal view. */
package org.eclipse.tm.internal.terminal.view;

import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;

import java.io.IOException;
import java.util.Arrays;

/**
 * The standard input and output of the Python programs of a device on a serial port, carried on
 * channel {@value #STDIO_CHANNEL} of the port's shared MCI session (which the debug bridge may use
 * at the same time).
 */
class MciStdioConnection extends TerminalConnection {

	/** The MCI channel of the Python standard streams. */
	static final int STDIO_CHANNEL = 2;

	private static final String PROCESS_NAME = "stdio console";
	private static final int OPEN_TIMEOUT = 3;

	private final String portName;
	private MCISession session;
	private IChannelListener listener;

	MciStdioConnection(String portName) {
		this.portName = portName;
	}

	@Override
	void open(final Receiver receiver) throws IOException {
		session = MCIPlugin.getMCISession(portName, OPEN_TIMEOUT);
		if (session == null)
			throw new IOException("No COM port given");
		if (!session.isRunning() && !session.start())
			throw new IOException("Could not start MCI session at port " + portName + " > " + session.getErrorMessage());
		MCIPlugin.addProcessToMCISession(session, PROCESS_NAME);
		listener = new IChannelListener() {
			public void disconnectEvent() {
				receiver.closed("MCI session at port " + portName + " closed");
			}

			public void frameReceived(MCIFrame frame) {
				byte[] payload = frame.getPayload();
				receiver.received(payload, payload.length);
			}

			public int getSubscribedChannel() {
				return STDIO_CHANNEL;
			}
		};
		session.addChannelListener(listener);
	}

	@Override
	void send(byte[] data) throws IOException {
		if (session == null)
			throw new IOException("Not connected");
		int max = session.getMaxSendFrameSize();
		for (int from = 0; from < data.length; from += max) {
			byte[] chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + max));
			if (!session.writeFrame(new MCIFrame(STDIO_CHANNEL, chunk)))
				throw new IOException(session.getErrorMessage());
		}
	}

	@Override
	void close() {
		if (session == null)
			return;
		session.removeChannelListener(listener);
		MCIPlugin.removeProcessFromMCISession(session, PROCESS_NAME);
		if (session.isRunning() && !MCIPlugin.hasMCISessionAnyProcess(session))
			session.stop();
		session = null;
	}

	@Override
	String lineEnd() {
		return "\n";
	}

	@Override
	String describe() {
		return "stdio " + portName;
	}
}
