/* Stand-in for the workbench framework's JavaTelnet: only the members DPDev calls. */
package com.pelviza.workbench.core.io.telnet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A small telnet client over a plain socket. Option negotiation is refused (DO is answered with
 * WONT and WILL with DONT), which every telnet server accepts. Text is read and written as
 * ISO-8859-1; carriage returns and NUL bytes are dropped from the received text.
 */
public class JavaTelnet {
	private static final int IAC = 255;
	private static final int DONT = 254;
	private static final int DO = 253;
	private static final int WONT = 252;
	private static final int WILL = 251;
	private static final int SB = 250;
	private static final int SE = 240;

	/** Text received for the last command (up to the expected text, or all of it on a timeout). */
	public String answer = "";
	/** True when the last command did not see its expected text in time. */
	public boolean TimeOut = false;

	private final String prompt;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Opens the connection.
	 *
	 * @param ip the host name or IP address
	 * @param port the telnet port
	 * @param prompt the device prompt (kept for reference; each command names the text it waits for)
	 * @param timeOut the connect timeout in seconds (0 leaves it to the system)
	 */
	public JavaTelnet(String ip, int port, String prompt, int timeOut)
			throws NoRouteToHostException, UnknownHostException, ConnectException, SocketTimeoutException, IOException {
		this.prompt = prompt;
		connect(ip, port, timeOut);
	}

	/**
	 * Closes any open connection and opens a new one.
	 *
	 * @param timeOut the connect timeout in seconds (0 leaves it to the system)
	 */
	public void connect(String ip, int port, int timeOut) throws IOException {
		disconnect();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, port), Math.max(0, timeOut) * 1000);
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
				// Nothing more to do.
			}
			throw e;
		}
		socket = s;
		answer = "";
		TimeOut = false;
	}

	public String getPrompt() {
		return prompt;
	}

	public boolean isConnect() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// The socket is gone either way.
			}
		}
		socket = null;
		in = null;
		out = null;
	}

	/**
	 * Sends a command and waits for an expected text.
	 *
	 * @param command the command, sent followed by CR LF; null sends nothing and only waits
	 * @param expected the text that ends the answer (matched ignoring case); null waits for nothing
	 *        and just collects what arrives within the timeout
	 * @param timeOut the time to wait, in milliseconds
	 * @throws TelnetTimeOutException if the expected text did not arrive in time or the server
	 *         closed the connection first; {@link #answer} then holds what did arrive
	 */
	public void newCommand(String command, String expected, int timeOut) throws IOException, TelnetTimeOutException {
		if (!isConnect())
			throw new IOException("Not connected");
		TimeOut = false;
		answer = "";
		if (command != null) {
			out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		if (expected == null && timeOut <= 0)
			return;

		String wanted = expected == null ? null : expected.toLowerCase(Locale.ROOT);
		StringBuilder text = new StringBuilder();
		StringBuilder lower = new StringBuilder();
		long deadline = System.currentTimeMillis() + Math.max(0, timeOut);
		boolean closed = false;
		try {
			while (wanted == null || lower.indexOf(wanted) < 0) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
				int c;
				try {
					c = readData();
				} catch (SocketTimeoutException e) {
					break;
				}
				if (c < 0) {
					closed = true;
					break;
				}
				if (c == 0 || c == '\r')
					continue;
				text.append((char) c);
				lower.append(Character.toLowerCase((char) c));
			}
		} finally {
			answer = text.toString();
		}
		if (closed)
			disconnect();
		if (wanted != null && lower.indexOf(wanted) < 0) {
			TimeOut = true;
			throw new TelnetTimeOutException(closed ? "Connection closed before '" + expected + "' was received"
					: "Timed out waiting for '" + expected + "'");
		}
	}

	/**
	 * Reads the next data byte, answering or skipping telnet commands on the way.
	 *
	 * @return the byte, or -1 at the end of the stream
	 */
	private int readData() throws IOException {
		while (true) {
			int b = in.read();
			if (b != IAC)
				return b;
			int cmd = in.read();
			if (cmd < 0)
				return -1;
			if (cmd == IAC)
				return IAC;
			if (cmd == DO || cmd == DONT || cmd == WILL || cmd == WONT) {
				int option = in.read();
				if (option < 0)
					return -1;
				if (cmd == DO)
					reply(WONT, option);
				else if (cmd == WILL)
					reply(DONT, option);
			} else if (cmd == SB) {
				// Skip the subnegotiation up to IAC SE.
				while (true) {
					int x = in.read();
					if (x < 0)
						return -1;
					if (x == IAC) {
						int y = in.read();
						if (y < 0)
							return -1;
						if (y == SE)
							break;
					}
				}
			}
			// Any other command (NOP, GA, ...) carries no data.
		}
	}

	private void reply(int verb, int option) throws IOException {
		out.write(new byte[] { (byte) IAC, (byte) verb, (byte) option });
		out.flush();
	}
}
