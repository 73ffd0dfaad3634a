/*
 * Opens each sample wizard from the new-wizard registry, checks the listed samples, ticks one and
 * steps through the remaining pages to Finish. It then waits until the project is recognized as
 * its kind before checking files, project values, the README and the open editors. The Python part
 * also filters by platform. The Dia part first creates a project with the sample's name, so the
 * wizard has to choose another one. The device configuration is made current first, and its name
 * and IP are expected in the project values.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

/**
 * The two sample wizards of the New Project dialog list the samples of the install folder, filter
 * them by platform and create the chosen one as a project of its kind, with its README, and open
 * its main file.
 */
public class SamplesWizardTest {

	@Test
	public void createsAPythonAndADiaSampleProject() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			// "samples" becomes the current configuration, which is what remote_config_name is
			// later expected to hold.
			DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(device.saveConfiguration("samples"));

			WizardDialog dialog = open("com.pelviza.dpdev.projects.sample.pythonSampleWizard");
			UI.sync(() -> {
				assertEquals("Digi Python Sample Project Wizard", dialog.getShell().getText());
				// Unfiltered, the list must show exactly these two samples, in this order.
				assertEquals(List.of("Gateway Time", "Hello Device"), items(dialog));
				Button filter = UI.find(dialog.getShell(), Button.class, "Filter by platform:");
				filter.setSelection(true);
				// setSelection alone fires nothing, so the click is what makes the wizard react to
				// the filter box.
				UI.click(filter);
				Combo platforms = UI.find(dialog.getShell(), Combo.class, null);
				platforms.select(platforms.indexOf("ConnectPort X4"));
				// Combo.select sends no event either; after the notification, only Hello Device is
				// expected to remain for ConnectPort X4.
				platforms.notifyListeners(SWT.Selection, new Event());
				assertEquals(List.of("Hello Device"), items(dialog));
				check(dialog, 0);
				return null;
			});
			finish(dialog);
			IProject python = ResourcesPlugin.getWorkspace().getRoot().getProject("hello_device");
			// Project setup continues after the dialog closes, so this polls for up to 60 seconds
			// until the project is a Digi Python application project.
			UI.waitUntil(() -> DpDevBuildPlugin.isDigiPythonAppPrj(python), 60000);
			assertTrue(python.getFile("src/hello_device.py").exists());
			assertTrue(python.getFolder("resources").exists());
			PythonAppPrjDescriptor pythonValues = new PythonAppPrjDescriptor(python);
			assertEquals("src/hello_device.py", pythonValues.getProjectValue("entry_point"));
			assertEquals("samples", pythonValues.getProjectValue("remote_config_name"));
			assertEquals("127.0.0.1", pythonValues.getProjectValue("IP"));
			String readme = new String(Files.readAllBytes(python.getFile("README.txt").getLocation().toFile().toPath()), StandardCharsets.UTF_8);
			// The README must record the platform chosen in the filter as supported.
			assertTrue(readme, readme.startsWith("Hello Device") && readme.contains("Project platform: ConnectPort X4 (supported)"));
			assertTrue(openEditors().contains("hello_device.py"));

			// A project of the sample's name exists, so the new one and its configuration are renamed.
			IProject taken = ResourcesPlugin.getWorkspace().getRoot().getProject("xbee_sensor");
			// With "xbee_sensor" taken, the project is expected as "xbee_sensor2", and its
			// configuration file is renamed along with it, so cfg/xbee_sensor.yml must not exist.
			taken.create(null);
			WizardDialog diaDialog = open("com.pelviza.dpdev.projects.sample.diaSampleWizard");
			UI.sync(() -> {
				assertEquals("iDigi Dia Sample Project Wizard", diaDialog.getShell().getText());
				assertEquals(List.of("XBee Sensor"), items(diaDialog));
				check(diaDialog, 0);
				return null;
			});
			finish(diaDialog);
			IProject dia = ResourcesPlugin.getWorkspace().getRoot().getProject("xbee_sensor2");
			UI.waitUntil(() -> DpDevBuildPlugin.isDigiDIAPrj(dia), 60000);
			assertTrue(dia.getFile("cfg/xbee_sensor2.yml").exists());
			assertFalse(dia.getFile("cfg/xbee_sensor.yml").exists());
			assertTrue(dia.getFile("custom_devices/counter_device.py").exists());
			assertEquals("cfg/xbee_sensor2.yml", new DIAPrjDescriptor(dia).getProjectValue("configuration_file"));
			assertTrue(openEditors().toString(), openEditors().contains("xbee_sensor2.yml"));
		}
	}

	/**
	 * Looks up the wizard by id, initializes it with an empty selection and opens it without
	 * blocking, returning the live dialog.
	 */
	static WizardDialog open(String wizardId) throws Exception {
		return UI.sync(() -> {
			IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId).createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	/**
	 * Reads table widgets, so callers run it inside UI.sync.
	 */
	private static List<String> items(WizardDialog dialog) {
		List<String> names = new ArrayList<>();
		for (TableItem item : UI.find(dialog.getShell(), Table.class, null).getItems()) {
			names.add(item.getText());
		}
		return names;
	}

	/** Ticks the sample as a click on its check box does. */
	private static void check(WizardDialog dialog, int index) {
		Table table = UI.find(dialog.getShell(), Table.class, null);
		// setChecked sends no event; the Selection event with detail CHECK and the item mimics a
		// click on the check box.
		table.getItem(index).setChecked(true);
		Event event = new Event();
		event.item = table.getItem(index);
		event.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, event);
	}

	/** Goes through the remote device, firmware and review pages and presses Finish. */
	private static void finish(WizardDialog dialog) throws Exception {
		// Each of the three presses first asserts that Next is enabled, naming the page and its
		// error message otherwise, so a blocked page fails here rather than at Finish.
		for (int page = 0; page < 3; page++) {
			UI.sync(() -> {
				Button next = UI.find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL);
				assertTrue("Next is enabled on " + dialog.getCurrentPage().getName() + ": "
						+ ((org.eclipse.jface.wizard.WizardPage) dialog.getCurrentPage()).getErrorMessage(), next.isEnabled());
				UI.click(next);
				return null;
			});
		}
		UI.sync(() -> {
			// Finish is clicked from asyncExec so this sync call returns at once and the wait
			// below can poll while the finish runs.
			UI.display().asyncExec(() -> UI.click(UI.find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL)));
			return null;
		});
		// Polls for up to 60 seconds; getShell turns null once the dialog has closed.
		UI.waitUntil(() -> UI.sync(() -> dialog.getShell() == null), 60000);
	}

	private static List<String> openEditors() throws Exception {
		return UI.sync(() -> {
			List<String> names = new ArrayList<>();
			// Editor names are the labels shown on the editor tabs, such as "hello_device.py".
			for (IEditorReference editor : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
				names.add(editor.getName());
			}
			return names;
		});
	}
}
