/*
 * Checks how a device's firmware is read and updated through a saved remote configuration. The
 * newest version is looked up in the device definitions, and the update dialog is driven both when
 * opened directly and when a Python app launch offers it. Two further tests need no device or UI:
 * one builds a DevicesManager over a temporary folder, the other evaluates a DeviceWarning against
 * a variable map. A private helper gathers the text of all labels in a widget tree, so a failing
 * assertion shows what a dialog said.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.bitvalidator.core.DevicesManager;
import com.pelviza.dpdev.bitvalidator.models.DeviceWarning;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.bitvalidator.ui.NewFirmAvailableDialog;
import com.pelviza.dpdev.bitvalidator.ui.UpdateFirmwareDialog;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

/**
 * The firmware check reads the device's firmware over RCI, finds a newer one in the device
 * definitions, and the update dialog's Start posts it to the device and waits for its reboot;
 * a launch offers it, and goes on once the device runs it.
 */
public class FirmwareUpdateTest {

	@Test
	public void readsTheFirmwareAndUpdatesTheDevice() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			IRemoteConfiguration config = device.saveConfiguration("firmware");
			DevicesManager devices = DPDevPlugin.getDefault().getDevicesManager();
			Firmware current = devices.getDeviceCurrentFirmware(config);
			assertEquals("2.17.0.1", current.getVersion());
			assertTrue(devices.isNewFirmwareAvailable("ConnectPort X4", current.getVersion()));
			Firmware latest = devices.getLatestFirmware("ConnectPort X4");
			assertEquals("2.18.0.1", latest.getVersion());

			// The dialog gets a fresh Shell as parent and opens without blocking. The test can
			// then read both version labels and press Start while it stays up.
			UpdateFirmwareDialog dialog = UI.sync(() -> {
				UpdateFirmwareDialog opened = new UpdateFirmwareDialog(new Shell(), "New Firmware found", "New Firmware found",
						"There is a new Firmware available for your ConnectPort X4.", MessageDialog.NONE, current, latest, config, true);
				opened.setBlockOnOpen(false);
				opened.open();
				return opened;
			});
			UI.sync(() -> {
				assertNotNull(UI.find(dialog.getShell(), Label.class, "2.17.0.1"));
				assertNotNull(UI.find(dialog.getShell(), Label.class, "2.18.0.1"));
				// Start is clicked from a queued runnable, so whatever the click opens does not
				// hold up this block. The result dialog is looked for afterwards.
				UI.display().asyncExec(() -> UI.click(UI.find(dialog.getShell(), Button.class, "Start")));
				return null;
			});
			// The update dialog itself matches MessageDialog too, so it is excluded by identity.
			// The first other MessageDialog is the result box.
			Shell done = UI.waitForShell(shown -> shown instanceof MessageDialog && shown != dialog, 90000);
			assertNotNull("no end of update", done);
			// Title, first label and all labels are joined into one string that serves as the
			// failure message. Only its start is asserted.
			String shown = UI.sync(() -> done.getText() + ": " + UI.find(done, Label.class, null).getText() + " " + labels(done));
			assertTrue(shown, shown.startsWith("Firmware update succeed!"));
			UI.sync(() -> {
				done.close();
				return null;
			});
			// The upload shows up on the device side as firmware/82001536_L.bin under its root
			// folder. A fresh read of the firmware must give the new version.
			assertTrue(new File(device.root, "firmware/82001536_L.bin").exists());
			assertEquals("2.18.0.1", devices.getDeviceCurrentFirmware(config).getVersion());
			UI.sync(() -> dialog.close());
		}
	}

	/** A device without a web login takes the classic upload form: one upload, a reboot, then the launch goes on. */
	@Test
	public void aLaunchTakesTheFirmwareOfferOnADeviceWithoutWebLogin() throws Exception {
		// With no user and no password the device has no login, so the update must go through the
		// path for such devices.
		try (DeviceStandIn device = new DeviceStandIn(null, null)) {
			IRemoteConfiguration config = device.saveConfiguration("noLogin");
			IProject project = LaunchProjects.app("FirmwareApp", "noLogin", PythonAppLaunchTest.MAIN);
			// The notification preference is switched on before the launch. The launch is then
			// expected to show NewFirmAvailableDialog.
			DPDevPlugin.getDefault().setNofityFirmUpdatesPreference(true);
			PythonAppLaunchTest.shortcut("com.pelviza.dpdev.debug.DigiPythonAppShortcut", project, "run");

			// Each wait's failure message appends the open shells, so a timeout shows which
			// dialogs were up instead of the expected one.
			Shell offer = UI.waitForShell(shown -> shown instanceof NewFirmAvailableDialog, 60000);
			assertNotNull("no firmware offer; dialogs: " + LaunchProjects.shells(), offer);
			UI.sync(() -> {
				UI.click(UI.find(offer, Button.class, "Yes"));
				return null;
			});
			Shell update = UI.waitForShell(shown -> shown instanceof UpdateFirmwareDialog, 30000);
			assertNotNull("no update dialog; dialogs: " + LaunchProjects.shells(), update);
			UI.sync(() -> {
				UI.display().asyncExec(() -> UI.click(UI.find(update, Button.class, "Start")));
				return null;
			});
			// Here the update dialog is not held in a variable, so the result box is told apart
			// from it by type.
			Shell done = UI.waitForShell(shown -> shown instanceof MessageDialog && !(shown instanceof UpdateFirmwareDialog), 90000);
			assertNotNull("no end of update", done);
			String shown = UI.sync(() -> done.getText() + ": " + labels(done));
			assertTrue(shown, shown.startsWith("Firmware update succeed!"));
			UI.sync(() -> {
				done.close();
				return null;
			});

			// The terminal name joins the console prefix, the project name FirmwareApp and the
			// address 127.0.0.1. Its 'ready' line proves the launch went on after the update.
			LaunchProjects.waitForLine(PythonAppLaunchTest.terminal("DigiPythonAppConsoleOutputFirmwareApp127.0.0.1"), "ready", 30000);
			assertEquals("2.18.0.1", DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(config).getVersion());
		}
	}

	/** A device definition may leave out the Dia and debug flags: its firmware loads as supporting neither. */
	@Test
	public void aFirmwareWithoutSupportFlagsLoads() throws Exception {
		// The definition holds a firmware with only a part number and no support flags.
		// DevicesManager is given the temporary folder to read definitions from.
		File folder = Files.createTempDirectory("devices").toFile();
		Files.write(new File(folder, "Gateway.xml").toPath(),
				"<device name=\"Gateway\"><firmware version=\"1.0\"><part_number>1</part_number></firmware></device>".getBytes());
		Firmware firmware = new DevicesManager(folder).getLatestFirmware("Gateway");
		assertEquals("1.0", firmware.getVersion());
		// With both flags absent, each must read false.
		assertFalse(firmware.supportsDia() || firmware.supportsDebug());
	}

	/** A device warning's firmware condition compares versions part by part, spaces around its operator aside. */
	@Test
	public void aWarningComparesFirmwareVersionsPartByPart() {
		java.util.HashMap<String, String> variables = new java.util.HashMap<>();
		variables.put(DeviceWarning.FIRMWARE_VERSION_VALUE, "2.9.0.1");
		assertTrue(new DeviceWarning("old", "$$firmware$$ < 2.10.0.0").evaluateWarning(variables));
		assertFalse(new DeviceWarning("old", "$$firmware$$>=2.10.0.0").evaluateWarning(variables));
	}

	/**
	 * Walks the tree depth first, appending each Label's text and a space, and descends into
	 * Composites. Other controls add nothing, and a tree without labels gives an empty string.
	 */
	private static String labels(org.eclipse.swt.widgets.Composite root) {
		StringBuilder text = new StringBuilder();
		for (org.eclipse.swt.widgets.Control child : root.getChildren()) {
			if (child instanceof Label) {
				text.append(((Label) child).getText()).append(' ');
			} else if (child instanceof org.eclipse.swt.widgets.Composite) {
				text.append(labels((org.eclipse.swt.widgets.Composite) child));
			}
		}
		return text.toString();
	}
}
