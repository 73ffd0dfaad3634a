/* Stand-in written for DPDev: the connections behind the old TM terminal view's connectors. */
package org.eclipse.tm.internal.terminal.view;

import java.io.IOException;

/**
 * One connection of a {@link TerminalView}: it is opened once, hands what the other side sends to
 * its {@link Receiver}, and is closed once.
 */
abstract class TerminalConnection {

	/**
	 * Gets the bytes of a connection, on the connection's own threads.
	 */
	interface Receiver {
		void received(byte[] data, int length);

		/**
		 * The connection ended (closed by the other side or failed).
		 */
		void closed(String reason);
	}

	/**
	 * Opens the connection and starts handing received bytes to the receiver.
	 *
	 * @throws IOException when the connection cannot be made
	 */
	abstract void open(Receiver receiver) throws IOException;

	abstract void send(byte[] data) throws IOException;

	/**
	 * Closes the connection; the receiver is not told.
	 */
	abstract void close();

	/**
	 * @return what ends a command line sent on this connection
	 */
	abstract String lineEnd();

	/**
	 * @return a short description, such as "telnet 127.0.0.1:23"
	 */
	abstract String describe();

	/**
	 * Starts a daemon thread that copies a stream to the receiver until it ends.
	 */
	static Thread pump(final java.io.InputStream in, final Receiver receiver, String name, final Runnable atEnd) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					int n;
					while ((n = in.read(buffer)) >= 0) {
						if (n > 0)
							receiver.received(buffer, n);
					}
				} catch (IOException e) {
					// The stream ended with the connection.
				}
				if (atEnd != null)
					atEnd.run();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static int intSetting(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
