package com.pelviza.dpdev.tests;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Runs stubs/device/device.py on free local ports for one test. */
public class DeviceStandIn implements AutoCloseable {

	public final int httpPort = freePort();
	public final int telnetPort = freePort();
	public final File root;
	private final Process process;

	public DeviceStandIn(String user, String password) throws Exception {
		root = Files.createTempDirectory("device").toFile();
		process = new ProcessBuilder("python3", new File(System.getProperty("dpdev.root"), "stubs/device/device.py").getPath(),
				"--http-port", "" + httpPort, "--telnet-port", "" + telnetPort, "--root", root.getPath(),
				"--user", user, "--password", password, "--reboot-seconds", "3").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("device ready")) {
		}
	}

	private static int freePort() {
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
