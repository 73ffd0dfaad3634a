/*
 * Tests running an application project through its launch shortcut. shortcut instantiates the
 * shortcut from the launchShortcuts extensions and calls launch on the selected project, terminal
 * polls for the console view that the launch opens, and the run test exchanges a line with the
 * program through that view. problem waits for the workbench's error dialog, gathers its label
 * texts through texts and closes it, so the failure test can check the messages for a missing
 * device and for one that does not answer.
 */
package com.pelviza.dpdev.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.junit.Test;
/** The Digi Python Application shortcut runs a built application project on the device. */
public class PythonAppLaunchTest {

	/**
	 * Prints ready, reads one line and echoes it, so sending hello device yields got hello device.
	 */
	static final String MAIN = "import sys\nprint(\"ready\")\nline = sys.stdin.readline()\nprint(\"got \" + line.strip())\n";

	/** Runs the "Run As" / "Debug As" shortcut with this id on the project, as the menu does. */
	static void shortcut(String id, IProject project, String mode) throws Exception {
		// The first contribution with the id is used, and a new instance is created on each call.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts")) {
			if (id.equals(element.getAttribute("id"))) {
				ILaunchShortcut shortcut = (ILaunchShortcut) element.createExecutableExtension("class");
				UI.sync(() -> {
					// The mode is passed through unchanged, run or debug.
					shortcut.launch(new StructuredSelection(project), mode);
					return null;
				});
				return;
			}
		}
		throw new AssertionError("no shortcut " + id);
	}

	/** Waits for the terminal view with the secondary id. */
	static TerminalView terminal(String secondaryId) throws Exception {
		// Allows up to 90 seconds, polling every 300 ms.
		long end = System.currentTimeMillis() + 90000;
		TerminalView view;
		while ((view = LaunchProjects.terminal(secondaryId)) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no terminal; dialogs: " + LaunchProjects.shells());
			}
			Thread.sleep(300);
		}
		return view;
	}

	@Test
	public void runsTheApplicationAndItsConsoleTalksToIt() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("appDevice");
			IProject project = LaunchProjects.app("LaunchApp", "appDevice", MAIN);
			shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
			TerminalView view = terminal("DigiPythonAppConsoleOutputLaunchApp127.0.0.1");
			LaunchProjects.waitForLine(view, "ready", 30000);
			view.sendCommand("hello device");
			LaunchProjects.waitForLine(view, "got hello device", 10000);
			// Checks that the launch left dpdsrv.py at WEB/python under device.root.
			assertTrue(new File(device.root, "WEB/python/dpdsrv.py").isFile());
		}
	}

	/** Waits for the workbench's dialog of a failed launch, closes it and returns its texts. */
	static String problem() throws Exception {
		// Matches any Window whose shell title is Problem Occurred, within 60 seconds.
		Shell shell = UI.waitForShell(data -> data instanceof Window && "Problem Occurred".equals(((Window) data).getShell().getText()), 60000);
		assertTrue("no problem dialog; dialogs: " + LaunchProjects.shells(), shell != null);
		return UI.sync(() -> {
			String text = texts(shell);
			((Window) shell.getData()).close();
			return text;
		});
	}

	/**
	 * Collects label texts depth first, one per line; other controls add nothing.
	 */
	private static String texts(Composite composite) {
		StringBuilder text = new StringBuilder();
		for (Control child : composite.getChildren()) {
			text.append(child instanceof Label ? ((Label) child).getText() + "\n" : child instanceof Composite ? texts((Composite) child) : "");
		}
		return text.toString();
	}

	/** The launch stops with the delegate's own error, which the workbench shows for the launch job. */
	@Test
	public void refusesAProjectWithoutDeviceAndAStoppedDevice() throws Exception {
		// No configuration named noSuchDevice is saved, so the launch fails on the missing
		// configuration.
		IProject project = LaunchProjects.app("NoDeviceApp", "noSuchDevice", MAIN);
		shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
		assertThat(problem(), containsString("Project selected Remote Device does not exist."));

		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("stoppedDevice");
			project = LaunchProjects.app("StoppedApp", "stoppedDevice", MAIN);
			// Closed after its configuration is saved, so the launch finds the configuration but
			// cannot connect.
			device.close();
			shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");
			assertThat(problem(), containsString("Unable to connect to target device"));
		}
	}
}
