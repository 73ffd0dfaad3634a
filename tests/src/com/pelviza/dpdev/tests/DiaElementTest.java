/*
 * Drives the New iDigi Dia Element wizard on a DIA project created against a DeviceStandIn, then
 * checks the Python sources, icon and element descriptions it writes. nameElement opens the wizard
 * with the project as its selection and fills the type combo and name field. The test steps on
 * with DiaProjectTest.press, which clicks only later, so every result is waited for by a pause or
 * a poll before it is read. The @After method deletes the "elements" project, so each run starts
 * without it.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.diautils.XMLParser;

/**
 * The New iDigi Dia Element wizard, opened on a DIA project, writes a device, a presentation and a
 * service from the bundle's templates with their element descriptions, and opens the new file.
 */
public class DiaElementTest {

	/**
	 * Id the element wizard is registered under in org.eclipse.ui.newWizards; openWizard compares
	 * it with each registration's id attribute.
	 */
	static final String WIZARD = "com.pelviza.dpdev.build.wizards.DiaElement";

	/** Fills the name page of the element wizard for the type and name; returns the dialog. */
	static WizardDialog nameElement(IProject project, int type, String name) throws Exception {
		WizardDialog dialog = DiaProjectTest.openWizard("org.eclipse.ui.newWizards", WIZARD, project);
		UI.sync(() -> {
			Composite page = (Composite) dialog.getCurrentPage().getControl();
			Combo types = UI.find(page, Combo.class, null);
			// Index 0 is the device type, whose file lands in custom_devices; the test also uses 2
			// for a presentation and 3 for a service.
			types.select(type);
			// Combo.select sends no SWT.Selection event, so the listeners that react to the chosen
			// type are notified by hand.
			types.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			UI.find(page, Text.class, null).setText(name);
			return null;
		});
		return dialog;
	}

	static String read(IProject project, String path) throws Exception {
		// Reads the file's bytes from its file-system location and decodes them with the platform
		// default charset.
		return new String(Files.readAllBytes(project.getFile(path).getLocation().toFile().toPath()));
	}

	@org.junit.After
	public void removeProjects() throws Exception {
		// Runs after the test whether it passed or failed, so a later createProject never meets a
		// leftover "elements" project.
		DiaProjectTest.remove("elements");
	}

	@Test
	public void writesElementsFromTheTemplates() throws Exception {
		IProject project;
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("elements");
			DiaProjectTest.createProject("elements", "elements", null, false);
			project = DiaProjectTest.waitForProject("elements");
		}

		// A device: XBee with Sleep ticked, then XBee unticked again.
		WizardDialog dialog = nameElement(project, 0, "Thermometer");
		DiaProjectTest.press(dialog, "&Next >");
		// press clicks asynchronously, so this half-second pause lets the second page appear
		// before its checkboxes are looked up.
		Thread.sleep(500);
		UI.sync(() -> {
			Composite page = (Composite) dialog.getCurrentPage().getControl();
			Button xbee = UI.find(page, Button.class, "My Device will be XBee based");
			// setSelection alone fires no event, so each change is followed by a click to run the
			// checkbox's listener; XBee is unticked last, and the generated code must then hold no
			// XBee at all.
			xbee.setSelection(true);
			UI.click(xbee);
			Button sleep = UI.find(page, Button.class, "Add XBee Sleep configuration");
			sleep.setSelection(true);
			UI.click(sleep);
			xbee.setSelection(false);
			UI.click(xbee);
			return null;
		});
		DiaProjectTest.press(dialog, "&Finish");
		File python = project.getFile("custom_devices/Thermometer.py").getLocation().toFile();
		// Finish also runs later, so the device source is polled every 200 ms for up to 20 s; if
		// it is still missing, read throws.
		long end = System.currentTimeMillis() + 20000;
		while (!python.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		String code = read(project, "custom_devices/Thermometer.py");
		assertTrue(code, code.contains("class Thermometer(DeviceBase):"));
		assertFalse(code, code.contains("XBee"));
		// python3 -m py_compile checks that the generated source is valid Python; stderr is merged
		// into stdout, so any compiler message becomes the assertion message when the exit code
		// isn't 0.
		Process compile = new ProcessBuilder("python3", "-m", "py_compile", python.getPath()).redirectErrorStream(true).start();
		assertEquals(new String(compile.getInputStream().readAllBytes()), 0, compile.waitFor());
		assertTrue(project.getFile("xml_elements/icons/Thermometer.png").exists());
		// The wizard leaves the new file open as the active editor, whose title is the file name.
		assertEquals("Thermometer.py", UI.sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getTitle()));

		// A presentation as a thread and a service.
		for (int type : new int[] { 2, 3 }) {
			// Type 2 gets the name Dashboard and goes to custom_presentations; type 3 gets
			// Heartbeat and goes to custom_services.
			WizardDialog next = nameElement(project, type, type == 2 ? "Dashboard" : "Heartbeat");
			DiaProjectTest.press(next, "&Next >");
			Thread.sleep(500);
			UI.sync(() -> {
				// The thread checkbox is looked for on both pages; the null check lets a page
				// without it pass untouched.
				Button thread = UI.find((Composite) next.getCurrentPage().getControl(), Button.class, "My Presentation will behave as a thread.");
				if (thread != null) {
					thread.setSelection(true);
					UI.click(thread);
				}
				return null;
			});
			DiaProjectTest.press(next, "&Finish");
		}
		// Only the file of the last finished wizard is polled for; reading Dashboard.py relies on
		// the earlier wizard having written its file first.
		end = System.currentTimeMillis() + 20000;
		while (!project.getFile("custom_services/Heartbeat.py").exists() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(read(project, "custom_presentations/Dashboard.py").contains("class Dashboard(PresentationBase, threading.Thread):"));
		assertTrue(read(project, "custom_services/Heartbeat.py").contains("class Heartbeat(ServiceBase):"));

		// The element descriptions read back as the YML editor reads them.
		XMLParser.parseResourcesFolder(project.getFolder("xml_elements").getLocation().toFile(), true, true);
		assertEquals("Thermometer", XMLParser.getDevicesTemplates().get("custom_devices.Thermometer:Thermometer").getLabel());
		// Sleep was ticked only while XBee was on, and XBee was unticked afterwards, so the
		// description carries no sleep setting.
		assertFalse(XMLParser.getDevicesTemplates().get("custom_devices.Thermometer:Thermometer").isSleep());
		assertTrue(XMLParser.getPresentationsTemplates().containsKey("custom_presentations.Dashboard:Dashboard"));
		assertTrue(XMLParser.getServicesTemplates().containsKey("custom_services.Heartbeat:Heartbeat"));

		// A name with a blank gets the page's message.
		WizardDialog wrong = nameElement(project, 0, "Bad name");
		// The message is there as soon as the name is set, before any press; the dialog is then
		// closed without finishing.
		assertEquals("iDigi Dia element name cannot contain blank spaces", UI.sync(() -> wrong.getCurrentPage().getErrorMessage()));
		UI.sync(() -> wrong.close());
	}
}
