/* Stand-in written for DPDev: the SSH connection of the old TM terminal view. */
package org.eclipse.tm.internal.terminal.view;

import java.io.IOException;
import java.io.OutputStream;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.Session;

/**
 * An interactive shell over SSH (ganymed-ssh2), on a pseudo-terminal of type "dumb". It
 * authenticates with the password (also answering keyboard-interactive prompts with it), or
 * with none when no password is given. Server host keys are accepted without checking.
 */
class SshConnection extends TerminalConnection {

	private final String host;
	private final int port;
	private final int timeout;
	private final String user;
	private final String password;
	private Connection connection;
	private Session session;
	private OutputStream stdin;

	/**
	 * @param timeout seconds to wait for the connection and the key exchange
	 * @param user the login; null for the local user name
	 * @param password null to authenticate with none
	 */
	SshConnection(String host, int port, int timeout, String user, String password) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.user = user != null && user.length() > 0 ? user : System.getProperty("user.name");
		this.password = password;
	}

	@Override
	void open(final Receiver receiver) throws IOException {
		connection = new Connection(host, port);
		try {
			connection.connect(null, timeout * 1000, timeout * 1000);
			if (!authenticate())
				throw new IOException("Authentication failed for user '" + user + "' on " + host + ":" + port);
			session = connection.openSession();
			session.requestPTY("dumb", 80, 24, 0, 0, null);
			session.startShell();
		} catch (IOException e) {
			close();
			throw e;
		}
		stdin = session.getStdin();
		pump(session.getStderr(), receiver, "Terminal " + describe() + " (stderr)", null);
		pump(session.getStdout(), receiver, "Terminal " + describe(), new Runnable() {
			public void run() {
				receiver.closed("Connection closed by " + host);
			}
		});
	}

	private boolean authenticate() throws IOException {
		if (password == null)
			return connection.authenticateWithNone(user);
		if (connection.isAuthMethodAvailable(user, "password") && connection.authenticateWithPassword(user, password))
			return true;
		if (connection.isAuthMethodAvailable(user, "keyboard-interactive")) {
			return connection.authenticateWithKeyboardInteractive(user, new InteractiveCallback() {
				public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt,
						boolean[] echo) {
					String[] replies = new String[numPrompts];
					for (int i = 0; i < numPrompts; i++)
						replies[i] = password;
					return replies;
				}
			});
		}
		return false;
	}

	@Override
	synchronized void send(byte[] data) throws IOException {
		if (stdin == null)
			throw new IOException("Not connected");
		stdin.write(data);
		stdin.flush();
	}

	@Override
	void close() {
		if (session != null)
			session.close();
		if (connection != null)
			connection.close();
	}

	@Override
	String lineEnd() {
		// The Enter key of a terminal.
		return "\r";
	}

	@Override
	String describe() {
		return "ssh " + user + "@" + host + ":" + port;
	}
}
