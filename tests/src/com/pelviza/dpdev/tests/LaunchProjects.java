/*
 * Builds workspace projects for the launch tests and offers polling helpers that watch launches,
 * dialogs and terminal views. app and dia both start in project, which recreates the project with
 * one file. They then add the Python nature with the interpreter that python2 registers, add the
 * plugin's own nature and set descriptor values, and finish in bind, which sets the shared build
 * and device values and runs a full build. The wait helpers poll every 200 ms until a condition
 * holds or a deadline passes, and then fail with an AssertionError; waitForLine's failure also
 * lists the open dialogs from shells.
 */
package com.pelviza.dpdev.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.python.pydev.plugin.nature.PythonNature;

import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.nature.DpDevDIAProjectNature;
import com.pelviza.dpdev.build.nature.DpDevPythonProjectNature;

/** Python application and DIA projects made as com.pelviza.dpdev.build's ProjectCreator makes them, for launch tests. */
final class LaunchProjects {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private LaunchProjects() {
	}

	/**
	 * The stand-in Python 2 interpreter (stubs/python2/python), added without a name on PyDev's
	 * interpreter page (Window > Preferences) as a user adds it; its name is its executable.
	 */
	static String python2() throws Exception {
		// If dpdev.root is unset, File(null, child) treats the path as relative to the working
		// directory.
		String python = new File(System.getProperty("dpdev.root"), "stubs/python2/python").getPath();
		UI.sync(() -> {
			String id = "org.python.pydev.ui.pythonpathconf.interpreterPreferencesPagePython";
			// Opens the preferences dialog filtered to that one page; the last null passes no data
			// to the page.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
			// Without this, open() would block until the dialog closed, and the clicks below would
			// never run.
			dialog.setBlockOnOpen(false);
			dialog.open();
			((Text) UI.next(UI.find(dialog.getShell(), Label.class, "Executable:"))).setText(python);
			UI.click(UI.find(dialog.getShell(), Button.class, "Add"));
			// These steps repeat on every call, and both app and dia call python2 once per
			// project.
			UI.click(UI.find(dialog.getShell(), Button.class, "Apply and Close"));
			return null;
		});
		// The returned path is the interpreter that PythonNature.addNature receives.
		return python;
	}

	/** A built Python application project whose src/main.py has the text, bound to the configuration. */
	static IProject app(String name, String configuration, String main) throws Exception {
		IProject project = project(name, "src/main.py", main);
		// The source folder is given as the workspace path of src, e.g. /TabsApp/src for a project
		// named TabsApp.
		PythonNature.addNature(project, null, "python 2.7", project.getFolder("src").getFullPath().toString(), null, python2(), null);
		DpDevPythonProjectNature.addPNature(project, null);
		// The debug_sources folder under the install folder becomes an external source path, next
		// to src.
		PythonNature.getPythonPathNature(project).setProjectExternalSourcePath(
				new File(UI.installFolder(), "Python_Apps/debug_sources").getPath());
		PythonAppPrjDescriptor descriptor = new PythonAppPrjDescriptor(project);
		descriptor.setProjectValue("entry_point", "src/main.py");
		return bind(project, descriptor, configuration);
	}

	/** A built DIA project with the YML configuration dia.yml, bound to the configuration. */
	static IProject dia(String name, String configuration, String yml) throws Exception {
		// dia.yml sits at the project root, so project creates no folder for it.
		IProject project = project(name, "dia.yml", yml);
		// Unlike app, no source folder is given here.
		PythonNature.addNature(project, null, "python 2.7", null, null, python2(), null);
		DpDevDIAProjectNature.addDIANature(project, null);
		DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
		descriptor.setProjectValue("configuration_file", "dia.yml");
		descriptor.setProjectValue("autocontained_project", "false");
		// The separator is appended here, so the stored value ends with it, e.g. .../Dia/1.4/ on
		// Unix-like systems.
		descriptor.setProjectValue("Dia_path", new File(UI.installFolder(), "Dia/1.4").getPath() + File.separator);
		return bind(project, descriptor, configuration);
	}

	/**
	 * Deletes any project of that name with its contents first, so each test starts fresh; it must
	 * then be opened, because files can only be created in an open project.
	 */
	private static IProject project(String name, String path, String text) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		// Handles one folder level only: src/main.py creates src, and dia.yml creates none.
		if (path.contains("/")) {
			IFolder folder = project.getFolder(path.substring(0, path.indexOf('/')));
			folder.create(true, true, null);
		}
		// The text is written as UTF-8; the true flag forces the write even if the workspace and
		// disk disagree.
		project.getFile(path).create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return project;
	}

	/**
	 * Every value is set before project.build below runs.
	 */
	private static IProject bind(IProject project, AbstractPrjDescriptor descriptor, String configuration) throws Exception {
		descriptor.setProjectValue("compile_sources", "false");
		descriptor.setProjectValue("remove_docstrings", "false");
		descriptor.setProjectValue("use_current_remote_config", "false");
		// Tests pass either a configuration saved for a device or a name never saved, such as
		// noSuchDevice.
		descriptor.setProjectValue("remote_config_name", configuration);
		descriptor.setProjectValue("device", "ConnectPort X4");
		descriptor.setProjectValue("IP", "127.0.0.1");
		// The build runs synchronously, so the project is built by the time bind returns.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The user turned firmware update notices off: the stand-in device's firmware is old.
		com.pelviza.dpdev.DPDevPlugin.getDefault().setNofityFirmUpdatesPreference(false);
		return project;
	}

	/** Waits until the launch manager holds no launch. */
	static void waitForLaunchesToEnd(long timeoutMillis) throws Exception {
		// The deadline is checked only while launches remain, so a manager that empties just in
		// time still passes.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (DebugPlugin.getDefault().getLaunchManager().getLaunches().length > 0) {
			if (System.currentTimeMillis() > end) {
				ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
				throw new AssertionError(launches.length + " launch(es) still there");
			}
			// The wait can overshoot the timeout by up to one 200 ms interval.
			Thread.sleep(200);
		}
	}

	/** The titles and messages of the open dialogs, to tell why a launch waits. */
	static String shells() throws Exception {
		return UI.sync(() -> {
			StringBuilder text = new StringBuilder();
			for (org.eclipse.swt.widgets.Shell shell : UI.display().getShells()) {
				// Only visible shells with a parent are listed, which leaves out top-level
				// workbench windows.
				if (shell.isVisible() && shell.getParent() != null) {
					text.append('[').append(shell.getText());
					org.eclipse.swt.widgets.Label label = UI.find(shell, org.eclipse.swt.widgets.Label.class, null);
					// Each dialog adds [title] or [title: label text] followed by a space.
					text.append(label != null ? ": " + label.getText() : "").append("] ");
				}
			}
			return text.toString();
		});
	}

	/** The open terminal view with the secondary id, or null. */
	static TerminalView terminal(String secondaryId) throws Exception {
		return UI.sync(() -> {
			// Only the active page of the active window is searched; getView(false) does not
			// create the view, so a reference whose view is not created yet yields null.
			for (IViewReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
				if (secondaryId.equals(reference.getSecondaryId())) {
					return (TerminalView) reference.getView(false);
				}
			}
			return null;
		});
	}

	/** Waits for a terminal line containing the text; returns the terminal's text. */
	static String waitForLine(TerminalView view, String text, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			StringBuilder all = new StringBuilder();
			// The whole text is rebuilt on every pass by reading lines from index 0 until readLine
			// returns null.
			for (int i = 0; view.readLine(i) != null; i++) {
				all.append(view.readLine(i)).append('\n');
			}
			// The match is made on the joined text, so it can also span a line break.
			if (all.indexOf(text) >= 0) {
				return all.toString();
			}
			if (System.currentTimeMillis() > end) {
				// The failure carries the terminal text and the open dialogs.
				throw new AssertionError("no '" + text + "' in the terminal:\n" + all + "shells: " + shells());
			}
			Thread.sleep(200);
		}
	}
}
