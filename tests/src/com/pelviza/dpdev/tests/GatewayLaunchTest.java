/*
 * Runs a Python program on a Linux gateway through the Digi Python Application shortcut three
 * times: to completion, until terminated from Eclipse, and with a wrong password. The device is
 * set up as a ConnectPort X2e, with an SSH session open for the whole test. A Set shared across
 * the launches lets remoteProcess pick out the process each new launch adds to the Debug view.
 */
package com.pelviza.dpdev.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.junit.Test;

/**
 * The Digi Python Application shortcut runs a project on a Linux gateway: the program starts in
 * the SSH terminal, its process in the Debug view ends with it and Terminate kills it over SSH.
 */
public class GatewayLaunchTest {

	private static final String GATEWAY = "ConnectPort X2e";

	@Test
	public void runsTheProgramInTheSshTerminalAndWatchesItsProcess() throws Exception {
		// try-with-resources closes in reverse order, so the SSH session closes before the device.
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps", "--product", GATEWAY); DeviceStandIn.Ssh ssh = device.ssh()) {
			device.saveConfiguration("gateway", GATEWAY, "dbps");
			// The program prints 'working', sleeps 4 seconds and prints 'done', so it ends on its
			// own. Its process must then terminate with exit value 0.
			IProject project = LaunchProjects.app("GatewayApp", "gateway", "import time\nprint(\"working\")\ntime.sleep(4)\nprint(\"done\")\n");
			Set<IProcess> seen = new HashSet<>();
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
			TerminalView view = PythonAppLaunchTest.terminal("DigiPythonAppConsoleOutputGatewayApp127.0.0.1");
			IProcess ending = remoteProcess(seen);
			LaunchProjects.waitForLine(view, "done", 30000);
			UI.waitUntil(ending::isTerminated, 30000);
			assertEquals(0, ending.getExitValue());

			// The second program only sleeps 120 seconds, so it is still running when terminate is
			// called. Its remote id is then checked as a local pid with ProcessHandle.
			project.getFile("src/main.py").setContents(new ByteArrayInputStream("import time\ntime.sleep(120)\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
			IProcess running = remoteProcess(seen);
			long pid = Long.parseLong(running.getAttribute("com.pelviza.dpdev.debug.remoteProcessID"));
			running.terminate();
			UI.waitUntil(() -> !ProcessHandle.of(pid).isPresent(), 10000);
			UI.waitUntil(running::isTerminated, 10000);

			// Saving the configuration again with password 'wrong' makes the third launch fail at
			// login. The problem reported must name user root.
			device.saveConfiguration("gateway", GATEWAY, "wrong");
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
			assertThat(PythonAppLaunchTest.problem(), containsString("refused the login of user 'root'"));
		}
	}

	/** Waits for the Debug view's process of a gateway program not seen before. */
	private static IProcess remoteProcess(Set<IProcess> seen) throws Exception {
		// A one-element array carries the result out of the lambda, which may only capture
		// effectively final locals.
		IProcess[] found = new IProcess[1];
		UI.waitUntil(() -> {
			for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
				for (IProcess process : launch.getProcesses()) {
					// seen.add is false for a process already recorded, so only a new process with
					// the remote id attribute is taken. If one poll finds several, the last one
					// wins.
					if (process.getAttribute("com.pelviza.dpdev.debug.remoteProcessID") != null && seen.add(process)) {
						found[0] = process;
					}
				}
			}
			return found[0] != null;
		}, 60000);
		return found[0];
	}
}
