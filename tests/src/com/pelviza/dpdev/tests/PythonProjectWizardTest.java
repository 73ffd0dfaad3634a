/*
 * Walks the New DPDev Python application project wizard page by page as a user would, then
 * inspects the result: the interpreter version, the application nature, the first builder, the
 * resources folder, the generated main module and the stored project values. The two other tests
 * stay on the first page and read the error message it shows for a taken, empty or blank name.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ICommand;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

import org.python.pydev.plugin.nature.PythonNature;

import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

/**
 * The New DPDev Python application project wizard, opened from its newWizards registration:
 * the Firmware page reads the device's firmware and picks the matching interpreter, Finish makes
 * the project with both natures, the builder, the main module and the project values.
 */
public class PythonProjectWizardTest {

	@Test
	public void createsAPythonApplicationProject() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("wizard");
			// The dialog is already open when this returns, so each later step acts on the live
			// wizard.
			WizardDialog dialog = PythonProjects.open();
			PythonProjects.name(dialog, "app");
			PythonProjects.press(dialog, "&Next >");
			PythonProjects.device(dialog, "wizard");
			PythonProjects.press(dialog, "&Next >");
			// The firmware label, the preselected interpreter and the state of Finish are read in
			// one UI.sync so they describe the same page; if Finish is disabled, the page's error
			// message is put in the failure text.
			UI.sync(() -> {
				assertNotNull("firmware not shown", UI.find(dialog.getShell(), Label.class, "2.17.0.1"));
				assertEquals("python", UI.find(dialog.getShell(), Combo.class, null).getText());
				assertTrue("Finish disabled: " + dialog.getCurrentPage().getErrorMessage(),
						UI.find(dialog.getShell(), Button.class, "&Finish").isEnabled());
				return null;
			});
			PythonProjects.press(dialog, "&Finish");
			// created polls until the project is open and has the application nature, then joins
			// the auto-build jobs, so the checks below see the finished project.
			IProject project = PythonProjects.created("app");

			// The version must be "python " plus the local python3's major.minor, for example
			// "python 3.11" when python3 reports 3.11.
			assertEquals("python " + localGrammar(), PythonNature.getPythonNature(project).getVersion());
			assertTrue(project.hasNature(PythonProjects.APP_NATURE));
			ICommand[] spec = project.getDescription().getBuildSpec();
			// Only the first entry of the build spec is checked, and it must be the DPDev
			// AppBuilder.
			assertEquals("com.pelviza.dpdev.build.AppBuilder", spec[0].getBuilderName());
			assertTrue(project.getFolder("resources").exists());
			IFile main = project.getFile("src/app.py");
			String text = new String(main.getContents().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text, text.startsWith("#") && text.contains("Main module"));
			PythonAppPrjDescriptor values = new PythonAppPrjDescriptor(project);
			assertEquals("src/app.py", values.getProjectValue("entry_point"));
			// "false" matches the choice made on the remote device page, where "Select Specific
			// Remote Device" was picked instead of the current device.
			assertEquals("false", values.getProjectValue("use_current_remote_config"));
			assertEquals("wizard", values.getProjectValue("remote_config_name"));
			assertEquals("ConnectPort X4", values.getProjectValue("device"));
			assertEquals("127.0.0.1", values.getProjectValue("IP"));
		}
	}

	/** major.minor of the local python3 the tests' interpreter is. */
	private static String localGrammar() throws Exception {
		// The child prints sys.version_info[:2] as "%d.%d", so a 3.11.4 interpreter yields "3.11";
		// trim drops the trailing newline.
		Process python = new ProcessBuilder("python3", "-c", "import sys; print('%d.%d' % sys.version_info[:2])").start();
		return new String(python.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void anEmptyOrTakenNameIsRefused() throws Exception {
		// Creating the project directly in the workspace makes "taken" a name that the first page
		// must reject.
		org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("taken").create(null);
		WizardDialog dialog = PythonProjects.open();
		PythonProjects.name(dialog, "taken");
		assertEquals("A project with that name already exists in the workspace.",
				UI.sync(() -> dialog.getCurrentPage().getErrorMessage()));
		PythonProjects.name(dialog, "");
		assertEquals("Project name must be specified", UI.sync(() -> dialog.getCurrentPage().getErrorMessage()));
		// With an empty name, the page must also refuse to move on, not only show the message.
		assertTrue(!UI.sync(() -> dialog.getCurrentPage().canFlipToNextPage()));
		UI.sync(() -> dialog.close());
	}

	@Test
	public void aBlankMainModuleNameIsRefused() throws Exception {
		WizardDialog dialog = PythonProjects.open();
		PythonProjects.name(dialog, "blank");
		String message = UI.sync(() -> {
			Button useDefault = UI.find(dialog.getShell(), Button.class, "Use default main module name");
			// In SWT, setSelection fires no listener, so the click follows to let the page react
			// to the default name being turned off.
			useDefault.setSelection(false);
			UI.click(useDefault);
			((org.eclipse.swt.widgets.Text) UI.next(UI.next(useDefault))).setText("  ");
			return dialog.getCurrentPage().getErrorMessage();
		});
		// The message is read before the close because closing disposes the page.
		UI.sync(() -> dialog.close());
		assertEquals("Project entry point file not declared", message);
	}
}
