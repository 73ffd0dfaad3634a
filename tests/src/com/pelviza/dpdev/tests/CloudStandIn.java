/*
 * Builds the cloud stub's command line and waits for its ready line. It then writes the port the
 * stub reports, together with a fixed address and the account, into the workbench's cloud
 * preferences. The workbench's cloud requests in a test are thereby aimed at this process.
 */
package com.pelviza.dpdev.tests;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

import com.pelviza.workbench.WorkbenchPlugin;

/**
 * Runs stubs/cloud/cloud.py on a free local port with the account dpdev/cloudpass and the given
 * devices (DEVICEID,HTTPPORT[,USER,PASSWORD][,connected|disconnected]); the workbench's cloud
 * settings point at it.
 */
public class CloudStandIn extends StandIn {

	public static final String USER = "dpdev";
	public static final String PASSWORD = "cloudpass";

	public CloudStandIn(String... devices) throws Exception {
		// Port 0 lets the stub take any free port, which is why the real port is read back from
		// its output.
		List<String> command = new ArrayList<>(Arrays.asList("python3",
				new File(System.getProperty("dpdev.root"), "stubs/cloud/cloud.py").getPath(),
				"--port", "0", "--user", USER, "--password", PASSWORD));
		for (String device : devices) {
			command.addAll(Arrays.asList("--device", device));
		}
		start(command, "cloud ready");
		String line = waitFor("cloud ready", 0);
		String port = line.substring(line.indexOf("127.0.0.1:") + 10).split(" ")[0];
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		store.setValue("cloud.http.port", Integer.parseInt(port));
		store.setValue("cloud.ipSelection", true);
		store.setValue("cloud.ipAddress", "127.0.0.1");
		store.setValue("cloud.login", USER);
		store.setValue("cloud.password", PASSWORD);
	}
}
