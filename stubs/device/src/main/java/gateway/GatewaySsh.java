/* Stand-in written for DPDev: the SSH side of a Linux gateway, in front of the stand-in device (device.py). */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * An SSH server (Apache MINA SSHD) on 127.0.0.1 that serves what DPDev sends to a Linux gateway
 * over SSH on the stand-in device's command line (its telnet port): a shell is that command line
 * (where {@code python FILE ARGS} runs a program of the device's Python folder), a command such
 * as {@code ps -f}, {@code pidof python} or {@code kill PID} runs there once and its output comes
 * back ("Error: ..." lines on standard error, exit status 1). So all channels see the one
 * device's programs. The login and password are the device's: each is tried on its command line.
 * <p>
 * usage: GatewaySsh [--port 2222] [--telnet-port 2323] (port 0 picks a free one); prints
 * {@code ssh ready: 127.0.0.1:PORT} when it listens.
 */
public class GatewaySsh {
	private static final String PROMPT = "#> ";
	private static final AttributeKey<String> PASSWORD = new AttributeKey<>();

	public static void main(String[] args) throws Exception {
		int port = 2222;
		int telnetPort = 2323;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--telnet-port"))
				telnetPort = Integer.parseInt(args[i + 1]);
		}
		int device = telnetPort;
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// DPDev's ganymed-ssh2 speaks only the older key exchanges and ssh-rsa
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(new ArrayList<>(BuiltinSignatures.VALUES));
		sshd.setPasswordAuthenticator((user, password, session) -> {
			try (Socket line = login(device, user, password)) {
				session.setAttribute(PASSWORD, password);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		sshd.setShellFactory(channel -> new Bridge(device, null));
		sshd.setCommandFactory((channel, command) -> new Bridge(device, command));
		sshd.start();
		System.out.println("ssh ready: 127.0.0.1:" + sshd.getPort() + " (device command line 127.0.0.1:" + device + ")");
		Thread.currentThread().join();
	}

	/** A session on the device's command line, logged in and past its first prompt. */
	static Socket login(int port, String user, String password) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			String seen = readUntil(socket.getInputStream(), "login:", PROMPT);
			if (seen.endsWith("login:")) {
				send(socket, user);
				readUntil(socket.getInputStream(), "password:");
				send(socket, password);
				if (!readUntil(socket.getInputStream(), PROMPT).endsWith(PROMPT))
					throw new IOException("login refused");
			}
			socket.setSoTimeout(0);
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	static void send(Socket socket, String line) throws IOException {
		socket.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	/** Reads until the text ends with one of the marks or the other side closes; returns it. */
	static String readUntil(InputStream in, String... marks) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			text.write(b);
			String s = text.toString(StandardCharsets.UTF_8);
			for (String mark : marks) {
				if (s.endsWith(mark))
					return s;
			}
		}
		return text.toString(StandardCharsets.UTF_8);
	}

	/** A shell (command null) or one command, on its own session of the device's command line. */
	static class Bridge implements Command {
		private final int port;
		private final String command;
		private InputStream in;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback exit;
		private Socket socket;

		Bridge(int port, String command) {
			this.port = port;
			this.command = command;
		}

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) throws IOException {
			socket = login(port, channel.getSession().getUsername(), channel.getSession().getAttribute(PASSWORD));
			Thread thread = new Thread(command == null ? this::shell : this::run, "ssh " + (command == null ? "shell" : command));
			thread.setDaemon(true);
			thread.start();
		}

		/** What is typed goes to the command line, what it prints comes back, until it closes. */
		private void shell() {
			Thread typed = new Thread(() -> {
				try {
					in.transferTo(socket.getOutputStream());
				} catch (IOException e) {
					// the session is closed
				}
				destroy(null);
			});
			typed.setDaemon(true);
			typed.start();
			try {
				out.write(PROMPT.getBytes(StandardCharsets.UTF_8));
				out.flush();
				byte[] buffer = new byte[4096];
				for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// the session is closed
			}
			exit.onExit(0);
		}

		/** Runs the command, then hands back its lines without the echo and the next prompt. */
		private void run() {
			int status = 0;
			try {
				send(socket, command);
				String answer = readUntil(socket.getInputStream(), PROMPT).replace("\r", "");
				if (answer.endsWith(PROMPT))
					answer = answer.substring(0, answer.length() - PROMPT.length());
				StringBuilder output = new StringBuilder();
				StringBuilder errors = new StringBuilder();
				String[] lines = answer.split("\n", -1);
				for (int i = 1; i < lines.length - 1; i++)
					(lines[i].startsWith("Error:") ? errors : output).append(lines[i]).append('\n');
				status = errors.length() > 0 ? 1 : 0;
				out.write(output.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
				err.write(errors.toString().getBytes(StandardCharsets.UTF_8));
				err.flush();
			} catch (IOException e) {
				status = 255;
			}
			destroy(null);
			exit.onExit(status);
		}

		public void destroy(ChannelSession channel) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
