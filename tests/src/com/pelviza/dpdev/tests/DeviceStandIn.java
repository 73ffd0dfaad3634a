package com.pelviza.dpdev.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/** Runs stubs/device/device.py on free local ports for one test. */
public class DeviceStandIn extends StandIn {

	static final String KEY = "com.pelviza.workbench.remoteConfiguration.DPDev.";

	public final int httpPort = freePort();
	public final int telnetPort = freePort();
	public final File root;
	public final String user;
	public final String password;

	/** A device with this web and telnet login; a null user gives a device without any login. */
	public DeviceStandIn(String user, String password, String... options) throws Exception {
		this.user = user;
		this.password = password;
		root = Files.createTempDirectory("device").toFile();
		List<String> command = new ArrayList<>(Arrays.asList("python3",
				new File(System.getProperty("dpdev.root"), "stubs/device/device.py").getPath(),
				"--http-port", "" + httpPort, "--telnet-port", "" + telnetPort, "--root", root.getPath(),
				"--reboot-seconds", "3", "--addp-port", "0"));
		if (user != null) {
			command.addAll(Arrays.asList("--user", user, "--password", password));
		}
		command.addAll(Arrays.asList(options));
		start(command, "device ready");
	}

	/** The UDP port the device answers discovery on. */
	public int addpPort() throws InterruptedException {
		String line = waitFor("addp ready", 5000);
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
	}

	/** A saved DPDev configuration of this device; DPDev's HTTP requests go to its port. */
	public IRemoteConfiguration saveConfiguration(String name) throws Exception {
		return saveConfiguration(name, "ConnectPort X4", password);
	}

	/** A saved DPDev configuration of this device of the type, logging in with the password. */
	public IRemoteConfiguration saveConfiguration(String name, String type, String password) throws Exception {
		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("device.http.port", httpPort);
		IRemoteConfiguration old = RemoteConfigurationHandler.getRemoteConfiguration(name);
		if (old != null) {
			old.delete();
		}
		IRemoteConfigurationWorkingCopy wc = DPDevPlugin.getDPDevRemoteConfigType().newInstance(null, name);
		wc.setAttribute(KEY + "DEVICE_TYPE", type);
		wc.setAttribute(KEY + "IP_ADDRESS", "127.0.0.1");
		wc.setAttribute(KEY + "TELNET_PORT", telnetPort);
		wc.setAttribute(KEY + "TCP_TIMEOUT", 4);
		wc.setAttribute(KEY + "REBOOT_TIMEOUT", 20);
		wc.setAttribute(KEY + "TELNET_REQUIRES_LOGIN", user != null);
		wc.setAttribute(KEY + "TELNET_USER", user);
		wc.setAttribute(KEY + "TELNET_PASS", password);
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", true);
		return wc.doSave();
	}

	/**
	 * The device's SSH side (stubs/device/gateway-ssh, a Linux gateway's) on a free port, where the
	 * SSH port setting points DPDev's Linux gateway connections.
	 */
	public Ssh ssh() throws Exception {
		return new Ssh();
	}

	public class Ssh extends StandIn {
		public final int port = freePort();

		Ssh() throws Exception {
			start(Arrays.asList(new File(System.getProperty("dpdev.root"), "stubs/device/gateway-ssh").getPath(),
					"--port", "" + port, "--telnet-port", "" + telnetPort), "ssh ready");
			System.setProperty("com.pelviza.dpdev.debug.ssh.port", "" + port);
		}

		@Override
		public void close() throws Exception {
			System.clearProperty("com.pelviza.dpdev.debug.ssh.port");
			super.close();
		}
	}
}
