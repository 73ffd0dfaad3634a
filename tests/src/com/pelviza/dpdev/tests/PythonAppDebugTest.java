/*
 * Tests debugging an application project. debug launches it through the shortcut in debug mode,
 * answers the startup breakpoint dialog and polls the launch manager for a running debug target.
 * The test does this twice on one project: once answering Yes, checking the breakpoint marker and
 * the terminal echo, and once answering No and terminating the launch. Afterwards it removes every
 * launch from the manager.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.junit.Test;

import com.pelviza.dpdev.debug.dialogs.FirstBreakPointDialog;

/** The Digi Python Application shortcut debugs a built application project on the device. */
public class PythonAppDebugTest {

	/**
	 * Debugs the project through the "Debug As" shortcut, answers the startup breakpoint question
	 * and returns the debug target of the debugger connection, as the Debug view shows it.
	 */
	static IDebugTarget debug(IProject project, String answer) throws Exception {
		PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "debug");
		// The dialog is recognised by the shell's data, with a limit of 60 seconds.
		Shell question = UI.waitForShell(data -> data instanceof FirstBreakPointDialog, 60000);
		assertTrue("no startup breakpoint question; dialogs: " + LaunchProjects.shells(), question != null);
		UI.sync(() -> {
			// The answer carries its mnemonic ampersand, as in &Yes.
			UI.click(UI.find(question, Button.class, answer));
			return null;
		});
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// Every launch is searched, and the first live target found is returned.
			for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
				for (IDebugTarget target : launch.getDebugTargets()) {
					if (!target.isTerminated()) {
						return target;
					}
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no debug target; dialogs: " + LaunchProjects.shells());
	}

	static void waitForEnd(IDebugTarget target) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for the whole launch, not just the target, to end.
		while (!target.getLaunch().isTerminated() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue("the debug launch goes on", target.getLaunch().isTerminated());
	}

	@Test
	public void debugsTheApplicationUntilItEndsOrIsTerminated() throws Exception {
		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("debugDevice");
			// sys.exit(0) is appended so the program stops after its reply and the launch ends by
			// itself.
			IProject project = LaunchProjects.app("DebugApp", "debugDevice", PythonAppLaunchTest.MAIN + "sys.exit(0)\n");
			IDebugTarget target = debug(project, "&Yes");
			// Answering Yes is expected to leave one stop marker on main.py itself; depth zero
			// searches only that file.
			IMarker[] breakpoints = project.getFile("src/main.py").findMarkers("org.python.pydev.debug.pyStopBreakpointMarker", false, IResource.DEPTH_ZERO);
			assertEquals(1, breakpoints.length);
			// The marker's LINE_NUMBER must be 1, the program's first line.
			assertEquals(1, breakpoints[0].getAttribute(IMarker.LINE_NUMBER, -1));
			TerminalView view = PythonAppLaunchTest.terminal("DigiPythonAppConsoleOutputDebugApp127.0.0.1");
			LaunchProjects.waitForLine(view, "ready", 30000);
			view.sendCommand("hello device");
			LaunchProjects.waitForLine(view, "got hello device", 10000);
			waitForEnd(target);

			// Terminated as the Debug view does it, while the program waits for its input.
			target = debug(project, "&No");
			target.getLaunch().terminate();
			waitForEnd(target);
		} finally {
			// Runs even on failure, so later tests start with no launches.
			launches.removeLaunches(launches.getLaunches());
		}
	}
}
