package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/** DPDevPlugin.validateConnection reaches the device over telnet and reports the code's own errors. */
public class ValidateConnectionTest {

	/**
	 * Prefix shared by the attribute keys of the DPDev remote configuration type.
	 */
	private static final String KEY = "com.pelviza.workbench.remoteConfiguration.DPDev.";

	private static IRemoteConfigurationWorkingCopy config(DeviceStandIn device, String password) throws Exception {
		IRemoteConfigurationWorkingCopy wc = DPDevPlugin.getDPDevRemoteConfigType().newInstance(null, "validate");
		wc.setAttribute(KEY + "IP_ADDRESS", "127.0.0.1");
		wc.setAttribute(KEY + "TELNET_PORT", device.telnetPort);
		wc.setAttribute(KEY + "TCP_TIMEOUT", 4);
		wc.setAttribute(KEY + "TELNET_REQUIRES_LOGIN", true);
		wc.setAttribute(KEY + "TELNET_USER", "root");
		wc.setAttribute(KEY + "TELNET_PASS", password);
		return wc;
	}

	@Test
	public void validatesTheDeviceAndReportsAWrongPasswordAndAStoppedDevice() throws Exception {
		IRemoteConfigurationWorkingCopy right, wrong;
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			right = config(device, "dbps");
			wrong = config(device, "nope");
			assertEquals("", DPDevPlugin.getDefault().validateConnection(right, 1));
			String message = DPDevPlugin.getDefault().validateConnection(wrong, 1);
			assertEquals("Following problems were detected: \nLogin/password incorrect. Check the remote configuration", message);
		}
		String message = DPDevPlugin.getDefault().validateConnection(right, 1);
		assertEquals("Following problems were detected: \nUnable to connect to target device", message);
	}
}
