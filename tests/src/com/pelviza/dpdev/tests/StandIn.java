package com.pelviza.dpdev.tests;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** A stand-in program of stubs/ run for one test, with the lines it prints. */
public abstract class StandIn implements AutoCloseable {

	private Process process;
	private final List<String> lines = new ArrayList<>();

	/** Starts the command and waits for its line that starts with ready. */
	protected void start(List<String> command, String ready) throws Exception {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = out.readLine()) != null) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (Exception e) {
				// the program stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor(ready, 20000);
	}

	/** Waits for a line of the program's output that starts with the text; returns it. */
	public String waitFor(String start, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (line.startsWith(start)) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new IllegalStateException("the stand-in printed no '" + start + "': " + lines);
				}
				lines.wait(left);
			}
		}
	}

	protected static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
