/* Stand-in for PyDev's remote debugger server, written for DPDev: only the members DPDev calls. */
package com.python.pydev.debug.remote.client_api;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.python.pydev.plugin.PydevPlugin;

/**
 * A plain TCP server for the debugger clients that a program opens with
 * {@code pydevd.settrace(host)}. It listens on all interfaces, on the port of the system property
 * {@code org.python.pydev.debug.remotePort} (5678 by default), accepts every connection and keeps
 * it open, reading what the client sends, until the client leaves or the server stops. Each
 * connection is a debug launch in the launch manager (the Debug view) with one debug target, which
 * ends when the connection closes and closes the connection when it is terminated. It drives no
 * debug session: the client's program goes on running as the client lets it.
 */
public class PydevRemoteDebuggerServer {

	private static final int DEFAULT_PORT = 5678;

	private static ServerSocket serverSocket;
	private static final List<Socket> connections = new ArrayList<Socket>();

	/**
	 * @return true while the server listens
	 */
	public static synchronized boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	/**
	 * Starts listening, unless the server already runs.
	 *
	 * @throws IllegalStateException when the port cannot be opened
	 */
	public static synchronized void startServer() {
		if (isRunning())
			return;
		int port = Integer.getInteger("org.python.pydev.debug.remotePort", DEFAULT_PORT);
		ServerSocket socket = null;
		try {
			socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
					// Not bound anyway.
				}
			}
			throw new IllegalStateException("Could not start the debug server on port " + port + ": " + e.getMessage(), e);
		}
		serverSocket = socket;
		final ServerSocket listening = socket;
		Thread acceptor = new Thread(() -> accept(listening), "PyDev remote debugger server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Stops listening and closes the open client connections.
	 */
	public static synchronized void stopServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignored) {
				// Closed either way.
			}
			serverSocket = null;
		}
		for (Socket connection : connections) {
			try {
				connection.close();
			} catch (IOException ignored) {
				// Closed either way.
			}
		}
		connections.clear();
	}

	private static void accept(ServerSocket listening) {
		while (!listening.isClosed()) {
			final Socket client;
			try {
				client = listening.accept();
			} catch (IOException e) {
				// The server was stopped.
				return;
			}
			synchronized (PydevRemoteDebuggerServer.class) {
				if (serverSocket != listening) {
					close(client);
					return;
				}
				connections.add(client);
			}
			RemoteDebugTarget target = new RemoteDebugTarget(client, new Launch(null, ILaunchManager.DEBUG_MODE, null));
			DebugPlugin.getDefault().getLaunchManager().addLaunch(target.getLaunch());
			Thread reader = new Thread(() -> serve(client, target), "PyDev debugger client " + client.getRemoteSocketAddress());
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Reads the client's messages until it leaves, then forgets the connection.
	 */
	private static void serve(Socket client, RemoteDebugTarget target) {
		byte[] buffer = new byte[4096];
		try {
			InputStream in = client.getInputStream();
			while (in.read(buffer) >= 0) {
				// Nothing is answered: the client's messages are read so that it never blocks.
			}
		} catch (IOException e) {
			if (!client.isClosed())
				PydevPlugin.log(e);
		} finally {
			synchronized (PydevRemoteDebuggerServer.class) {
				connections.remove(client);
			}
			close(client);
			target.ended();
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// Closed either way.
		}
	}
}
