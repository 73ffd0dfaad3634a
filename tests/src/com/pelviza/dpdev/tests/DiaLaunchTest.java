package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.eclipse.ui.console.TextConsole;
import org.junit.After;
import org.junit.Test;

/**
 * The DIA shortcuts run a built DIA project on the device stand-in and locally; the stand-in DIA
 * serves the YML's console presentation, which the launch opens in a terminal view.
 */
public class DiaLaunchTest {

	static String yml(int consolePort, String web) {
		return "devices:\n"
				+ "  - name: template0\n"
				+ "    driver: devices.template_device:TemplateDevice\n"
				+ "presentations:\n"
				+ "  - name: console0\n"
				+ "    driver: presentations.console.console:Console\n"
				+ "    settings:\n"
				+ "        type: tcp\n"
				+ "        port: " + consolePort + "\n" + web;
	}

	/** A web presentation on its own port: the launch opens its page in the system web browser. */
	static final String WEB = "  - name: web0\n"
			+ "    driver: presentations.web.web:Web\n"
			+ "    settings:\n"
			+ "        page: index\n"
			+ "        port: 8123\n"
			+ "        use_default_httpserver: False\n";

	@After
	public void endLaunches() throws Exception {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
	}

	@Test
	public void runsTheDiaProjectOnTheDeviceAndOpensItsConsole() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("diaDevice");
			IProject project = LaunchProjects.dia("LaunchDia", "diaDevice", yml(StandIn.freePort(), WEB));
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiDIAShortcut", project, "run");
			TerminalView output = PythonAppLaunchTest.terminal("diaConsoleOutputLaunchDia127.0.0.1");
			LaunchProjects.waitForLine(output, "Core services started.", 60000);
			TerminalView cli = PythonAppLaunchTest.terminal("diaConsolePresentationLaunchDia");
			LaunchProjects.waitForLine(cli, "=> ", 10000);
			cli.sendCommand("help");
			LaunchProjects.waitForLine(cli, "Commands: help, quit", 10000);
			assertTrue(new File(device.root, "WEB/python/dia.zip").isFile());
			assertTrue(new File(device.root, "reboots.log").isFile());
			File launched = new File(System.getProperty("dpdev.root"), "target/launched");
			UI.waitUntil(() -> launched.isFile() && Files.readString(launched.toPath()).contains("http://127.0.0.1:8123/index"), 60000);
			// Other tests wait for the list to be written.
			Files.delete(launched.toPath());
		}
	}

	@Test
	public void runsTheDiaProjectLocally() throws Exception {
		// The project is bound to a device configuration, as DPDev projects are; the local run leaves the device alone.
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("diaLocalDevice");
			// The project's own presentation takes 3 s to start, longer than the launch's first check.
			IProject project = LaunchProjects.dia("LocalDia", "diaLocalDevice", yml(StandIn.freePort(), "  - name: slow0\n    driver: slow:Slow\n"));
			project.getFile("slow.py").create(new ByteArrayInputStream(("import time\n\nclass Slow:\n    def __init__(self, name, core):\n"
					+ "        pass\n\n    def start(self):\n        time.sleep(3)\n").getBytes(StandardCharsets.UTF_8)), true, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.LocaliDigiDIAShortcut", project, "run");
			TerminalView cli = PythonAppLaunchTest.terminal("diaLocalConsolePresentationLocalDia");
			LaunchProjects.waitForLine(cli, "=> ", 10000);
			IProcess process = null;
			for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
				if (launch.getLaunchConfiguration().getName().startsWith("LocalDia")) {
					process = launch.getProcesses()[0];
				}
			}
			IProcess local = process;
			UI.waitUntil(() -> UI.sync(() -> ((TextConsole) DebugUITools.getConsole(local)).getDocument().get())
					.contains("Core services started."), 60000);
		}
	}
}
