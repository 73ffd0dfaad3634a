package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;

/**
 * The DIA import wizard makes projects of outside YML files; the DIA export wizard zips them, the
 * DIA sources with the project that doesn't hold them, the hidden files when asked.
 */
public class DiaImportExportTest {

	/** Imports the YML file through the import wizard as a project named after it. */
	static void importYml(File yml, boolean withSources) throws Exception {
		// The DIA import wizard is opened from its org.eclipse.ui.importWizards registration with
		// an empty selection.
		WizardDialog dialog = DiaProjectTest.openWizard("org.eclipse.ui.importWizards", "com.pelviza.dpdev.build.wizards.DpDevDIAImport");
		UI.sync(() -> {
			Composite page = (Composite) dialog.getCurrentPage().getControl();
			// The YML path goes into the page's text field; the project is then named after the
			// file, without its .yml suffix.
			UI.find(page, Text.class, null).setText(yml.getPath());
			if (withSources) {
				Button include = UI.find(page, Button.class, "Include iDigi Dia source code in project");
				include.setSelection(true);
				// setSelection fires no event, so the click lets the checkbox's listener take in
				// the change.
				UI.click(include);
			}
			return null;
		});
		DiaProjectTest.press(dialog, "&Next >");
		// Next is pressed asynchronously, so each wait makes sure the wizard has reached the named
		// page before the next press.
		DiaProjectTest.waitForPage(dialog, "Remote Device");
		DiaProjectTest.press(dialog, "&Next >");
		DiaProjectTest.waitForPage(dialog, "Firmware Page");
		// waitForFinish polls until Finish is enabled and picks the first interpreter if the
		// firmware page offers one.
		DiaProjectTest.waitForFinish(dialog);
		DiaProjectTest.press(dialog, "&Finish");
	}

	static WizardDialog export(File folder, boolean hidden, IProject... projects) throws Exception {
		// The cast passes the project array as the varargs array itself, so each project becomes
		// one element of the wizard's selection.
		WizardDialog dialog = DiaProjectTest.openWizard("org.eclipse.ui.exportWizards", "com.pelviza.dpdev.build.wizards.DpDevDIAExport", (Object[]) projects);
		UI.sync(() -> {
			Composite page = (Composite) dialog.getCurrentPage().getControl();
			Text target = UI.find(page, Text.class, null);
			// The zips are written into this folder, one per project and named after it, as
			// sensors.zip and gateway.zip.
			target.setText(folder.getPath());
			if (hidden) {
				Button include = UI.find(page, Button.class, "Include hidden project files");
				// Hidden files such as .project go into the zip only when this box is ticked and
				// its listener has run.
				include.setSelection(true);
				UI.click(include);
			}
			return null;
		});
		DiaProjectTest.press(dialog, "&Finish");
		return dialog;
	}

	static void closeInformation(String title) throws Exception {
		// The export announces its end in a MessageDialog; if none shows within 30 s, the test
		// fails with "no" and the expected title.
		Shell done = UI.waitForShell(shown -> shown instanceof MessageDialog, 30000);
		assertNotNull("no " + title, done);
		UI.sync(() -> {
			// The title is checked before the shell is closed, so any other message dialog fails
			// the test.
			assertEquals(title, done.getText());
			done.close();
			return null;
		});
	}

	static void waitForClose(WizardDialog dialog) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Once the dialog is closed, getShell returns null; the loop polls every 200 ms and fails
		// once 30 s have passed.
		while (UI.sync(() -> dialog.getShell()) != null) {
			assertTrue("the wizard stays open", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@org.junit.After
	public void removeProjects() throws Exception {
		// Deletes both imported projects even if the test stopped halfway.
		DiaProjectTest.remove("sensors", "gateway");
	}

	@Test
	public void importsYmlFilesAndExportsTheProjects() throws Exception {
		File outside = Files.createTempDirectory("yml").toFile();
		File sensors = new File(outside, "sensors.yml");
		// Minimal YML files, one with a device and one with a presentation; their base names
		// become the project names.
		Files.write(sensors.toPath(), "devices:\n\n  - name: template\n    driver: devices.template_device:TemplateDevice\n".getBytes());
		File gateway = new File(outside, "gateway.yml");
		Files.write(gateway.toPath(), "presentations:\n\n  - name: web0\n    driver: presentations.web.web:Web\n".getBytes());
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("import");
			UI.sync(() -> {
				// The saved "import" configuration is made current before either import starts.
				DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(RemoteConfigurationHandler.getRemoteConfiguration("import"));
				return null;
			});
			// The first import takes in the DIA sources and the second doesn't, so the checks
			// below can tell the two apart.
			importYml(sensors, true);
			IProject withSources = DiaProjectTest.waitForProject("sensors", "sensors.yml");
			importYml(gateway, false);
			IProject plain = DiaProjectTest.waitForProject("gateway", "gateway.yml");

			// The imported YML must have the same text as the outside file.
			assertEquals(new String(Files.readAllBytes(sensors.toPath())),
					new String(Files.readAllBytes(withSources.getFile("sensors.yml").getLocation().toFile().toPath())));
			assertTrue(withSources.hasNature("com.pelviza.dpdev.build.DpDevDIAPrjNature"));
			assertTrue(withSources.getFile("src/core/core_services.py").exists());
			assertTrue(withSources.getFile("make.py").exists());
			// A project that holds the DIA sources has its own location as its Dia_path.
			assertEquals(withSources.getLocation().toOSString(), new DIAPrjDescriptor(withSources).getProjectValue("Dia_path"));
			// Without the sources, the project gets no make.py.
			assertTrue(!plain.getFile("make.py").exists());
		}

		File zips = Files.createTempDirectory("zips").toFile();
		// Both projects go out in one export; they are looked up again because the earlier
		// variables belong to the closed try block.
		WizardDialog dialog = export(zips, false, DiaProjectTest.waitForProject("sensors", "sensors.yml"), DiaProjectTest.waitForProject("gateway", "gateway.yml"));
		closeInformation("Export finished");
		waitForClose(dialog);
		try (ZipFile zip = new ZipFile(new File(zips, "sensors.zip"))) {
			// Entries are prefixed with the project name; without hidden files, .project is left
			// out.
			assertNotNull(zip.getEntry("sensors/sensors.yml"));
			assertNull(zip.getEntry("sensors/.project"));
		}
		try (ZipFile zip = new ZipFile(new File(zips, "gateway.zip"))) {
			assertNotNull(zip.getEntry("gateway/gateway.yml"));
			// Gateway was imported without sources, yet its zip has the DIA core and make.py, so
			// the export adds them.
			assertNotNull(zip.getEntry("gateway/src/core/core_services.py"));
			assertNotNull(zip.getEntry("gateway/make.py"));
		}
		// The project's own make.py gives way to the DIA one.
		DiaProjectTest.waitForProject("gateway", "gateway.yml").getFile("make.py").create(new ByteArrayInputStream("# own\n".getBytes()), true, null);
		// Gateway alone is exported again, with hidden files, into the same folder, so gateway.zip
		// is written anew before it is reopened.
		WizardDialog hidden = export(zips, true, DiaProjectTest.waitForProject("gateway", "gateway.yml"));
		closeInformation("Export finished");
		waitForClose(hidden);
		try (ZipFile zip = new ZipFile(new File(zips, "gateway.zip"))) {
			assertNotNull(zip.getEntry("gateway/.project"));
			assertNotNull(zip.getEntry("gateway/make.py"));
		}
	}

	@Test
	public void importRefusesAMissingYmlFile() throws Exception {
		WizardDialog dialog = DiaProjectTest.openWizard("org.eclipse.ui.importWizards", "com.pelviza.dpdev.build.wizards.DpDevDIAImport");
		String message = UI.sync(() -> {
			// The message is read in the same block right after setText, so the page must validate
			// on the text change itself, with no press.
			UI.find((Composite) dialog.getCurrentPage().getControl(), Text.class, null).setText("/nowhere/missing.yml");
			return dialog.getCurrentPage().getErrorMessage();
		});
		// The dialog is closed before the assertion, so a failed check doesn't leave the wizard
		// open for later tests.
		UI.sync(() -> dialog.close());
		assertEquals("YML file '/nowhere/missing.yml' does not exist.", message);
	}

	@Test
	public void importRefusesAnExistingProjectFolder() throws Exception {
		// The YML file exists, but its name "leftover" matches a folder made beside the
		// workspace's projects, so the folder the import would create is already taken.
		File yml = new File(Files.createTempDirectory("yml").toFile(), "leftover.yml");
		Files.write(yml.toPath(), "devices:\n".getBytes());
		File folder = org.eclipse.core.runtime.Platform.getLocation().append("leftover").toFile();
		folder.mkdirs();
		WizardDialog dialog = DiaProjectTest.openWizard("org.eclipse.ui.importWizards", "com.pelviza.dpdev.build.wizards.DpDevDIAImport");
		String message = UI.sync(() -> {
			UI.find((Composite) dialog.getCurrentPage().getControl(), Text.class, null).setText(yml.getPath());
			return dialog.getCurrentPage().getErrorMessage();
		});
		UI.sync(() -> dialog.close());
		// File.delete removes only an empty folder, and this one was left empty.
		folder.delete();
		assertEquals("Project location already exists", message);
	}
}
