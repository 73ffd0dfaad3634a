/* Stand-in written for DPDev: the telnet connection of the old TM terminal view. */
package org.eclipse.tm.internal.terminal.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Telnet (RFC 854) to a host and port. Of the options the server offers only ECHO and
 * SUPPRESS-GO-AHEAD are accepted; every option the server asks this side to use is refused.
 */
class TelnetConnection extends TerminalConnection {

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	private static final int ECHO = 1, SUPPRESS_GO_AHEAD = 3;

	private final String host;
	private final int port;
	private final int timeout;
	private final Set<Integer> answered = new HashSet<Integer>();
	private Socket socket;
	private OutputStream out;

	/**
	 * @param timeout seconds to wait for the connection
	 */
	TelnetConnection(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	void open(final Receiver receiver) throws IOException {
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout * 1000);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				String reason = "Connection closed by " + host;
				try {
					read(in, receiver);
				} catch (IOException e) {
					if (!socket.isClosed())
						reason = e.getMessage();
				}
				receiver.closed(reason);
			}
		}, "Terminal " + describe());
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads until the end of the stream, answering option negotiation and passing data on.
	 */
	private void read(InputStream in, Receiver receiver) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int state = 0; // 0 data, 1 after IAC, 2 option of command, 3 subnegotiation, 4 IAC in subnegotiation
		int command = 0;
		int n;
		while ((n = in.read(buffer)) >= 0) {
			for (int i = 0; i < n; i++) {
				int b = buffer[i] & 0xFF;
				switch (state) {
				case 0:
					if (b == IAC)
						state = 1;
					else
						data.write(b);
					break;
				case 1:
					if (b == IAC) {
						data.write(IAC);
						state = 0;
					} else if (b == DO || b == DONT || b == WILL || b == WONT) {
						command = b;
						state = 2;
					} else if (b == SB) {
						state = 3;
					} else {
						state = 0;
					}
					break;
				case 2:
					negotiate(command, b);
					state = 0;
					break;
				case 3:
					if (b == IAC)
						state = 4;
					break;
				default:
					state = b == SE ? 0 : 3;
					break;
				}
			}
			if (data.size() > 0) {
				byte[] bytes = data.toByteArray();
				data.reset();
				receiver.received(bytes, bytes.length);
			}
		}
	}

	private void negotiate(int command, int option) throws IOException {
		// Each request is answered once, so a server that repeats it does not start a loop.
		Integer key = Integer.valueOf((command << 8) | option);
		if (!answered.add(key))
			return;
		if (command == DO)
			write(new byte[] { (byte) IAC, (byte) WONT, (byte) option });
		else if (command == WILL)
			write(new byte[] { (byte) IAC, (byte) (option == ECHO || option == SUPPRESS_GO_AHEAD ? DO : DONT), (byte) option });
	}

	@Override
	void send(byte[] data) throws IOException {
		ByteArrayOutputStream escaped = new ByteArrayOutputStream(data.length + 8);
		for (byte b : data) {
			escaped.write(b);
			if ((b & 0xFF) == IAC)
				escaped.write(IAC);
		}
		write(escaped.toByteArray());
	}

	private synchronized void write(byte[] bytes) throws IOException {
		if (out == null)
			throw new IOException("Not connected");
		out.write(bytes);
		out.flush();
	}

	@Override
	void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// Closed either way.
			}
		}
	}

	@Override
	String lineEnd() {
		return "\r\n";
	}

	@Override
	String describe() {
		return "telnet " + host + ":" + port;
	}
}
