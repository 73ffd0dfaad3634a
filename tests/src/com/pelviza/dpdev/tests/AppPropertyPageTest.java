/*
 * The test drives the properties action as a user would: it selects the project, opens the dialog,
 * edits its controls and presses Apply, all on the display thread. Afterwards it reads back the
 * stored project values and the session property, and checks the launch configuration it saved
 * before opening the dialog.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewActionDelegate;
import org.junit.Test;

import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

/**
 * The DPDev project properties, opened by the Project Explorer's "DPDev Project Properties"
 * action: Apply stores the main module and build options, marks the project for a rebuild and
 * updates the main module of the project's launch configurations.
 */
public class AppPropertyPageTest {

	@Test
	public void applyStoresTheProjectValues() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("props");
			IProject project = PythonProjects.create("props", "props");
			project.getFile("src/other.py").create(new ByteArrayInputStream(new byte[0]), true, null);
			// The configuration names the project and the old main module, src/props.py, and is
			// mapped to the project, so Apply has a configuration to update.
			ILaunchConfigurationWorkingCopy launch = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType("com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration").newInstance(null, "props");
			launch.setAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", "props");
			launch.setAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", "src/props.py");
			launch.setMappedResources(new IResource[] { project });
			ILaunchConfiguration saved = launch.doSave();

			IViewActionDelegate open = (IViewActionDelegate) ProjectActionsTest.popupAction("com.pelviza.dpdev.build.projectExplorer.openProperties");
			// run is posted with asyncExec so this sync block returns while the dialog is open;
			// calling it directly would block here until the dialog closed.
			UI.sync(() -> {
				open.selectionChanged(new Action() {}, new StructuredSelection(project));
				UI.display().asyncExec(() -> open.run(new Action() {}));
				return null;
			});
			// Waits at most 10000 ms for a PreferenceDialog shell; null means none opened.
			Shell shell = UI.waitForShell(data -> data instanceof PreferenceDialog, 10000);
			assertNotNull("no properties dialog", shell);
			PythonAppPrjDescriptor values = new PythonAppPrjDescriptor(project);
			String forceBuild = UI.sync(() -> {
				// The main-module field is found by its current text, src/props.py, which the page
				// filled from the stored entry point.
				text(shell, "src/props.py").setText("src/other.py");
				Button compile = UI.find(shell, Button.class, "Generate compiled sources zip file");
				// In SWT, setSelection sends no selection event, so the click is needed for the
				// page to see the change.
				compile.setSelection(false);
				UI.click(compile);
				UI.click(UI.find(shell, Button.class, "&Apply"));
				// forceBuild is a session property, read right after Apply and before the shell
				// closes.
				String force = values.getPropertyForSession("forceBuild");
				shell.close();
				return force;
			});
			assertEquals("true", forceBuild);
			assertEquals("src/other.py", values.getProjectValue("entry_point"));
			assertEquals("false", values.getProjectValue("compile_sources"));
			assertEquals("src/other.py", saved.getAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", ""));
		}
	}

	/**
	 * Depth-first search for the first Text control whose content equals the given string; returns
	 * null when none matches.
	 */
	private static Text text(Composite root, String content) {
		for (Control child : root.getChildren()) {
			if (child instanceof Text && ((Text) child).getText().equals(content)) {
				return (Text) child;
			}
			Text found = child instanceof Composite ? text((Composite) child, content) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
