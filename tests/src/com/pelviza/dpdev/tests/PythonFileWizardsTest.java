/*
 * Drives the registered Python module and package wizards against a new application project and
 * checks the files they write under src. Each wizard is opened without blocking on the src folder,
 * its name is typed and Finish is pressed, all inside one UI.sync call.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The DPDev Python module and package wizards create a module and a package in the project's source folder. */
public class PythonFileWizardsTest {

	@Test
	public void createsAModuleAndAPackage() throws Exception {
		// The device and its saved "modules" configuration are set up first because
		// PythonProjects.create picks that configuration by name on the remote device page.
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("modules");
			IProject project = PythonProjects.create("modules", "modules");
			finish("com.pelviza.dpdev.build.wizards.DpDevPythonModule", project, "tools");
			// A dotted name is expected to give nested packages, so "pkg.sub" must leave an
			// __init__.py in both src/pkg and src/pkg/sub.
			finish("com.pelviza.dpdev.build.wizards.DpDevPythonPackage", project, "pkg.sub");
			assertTrue(project.getFile("src/tools.py").exists());
			assertTrue(project.getFile("src/pkg/__init__.py").exists());
			assertTrue(project.getFile("src/pkg/sub/__init__.py").exists());
		}
	}

	/** Opens the registered wizard on the project's source folder, types the name and presses Finish. */
	private static void finish(String id, IProject project, String name) throws Exception {
		UI.sync(() -> {
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project.getFolder("src")));
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// Without this, open() would run the dialog's event loop and not return until the
			// dialog closed, so the fields below could never be filled.
			dialog.setBlockOnOpen(false);
			dialog.open();
			((Text) UI.next(UI.find(dialog.getShell(), Label.class, "Name:"))).setText(name);
			UI.click(UI.find(dialog.getShell(), Button.class, "&Finish"));
			return null;
		});
	}
}
