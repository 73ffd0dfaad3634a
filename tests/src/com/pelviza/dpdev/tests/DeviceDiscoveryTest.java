/*
 * Runs two DeviceStandIns that answer discovery on their own local ports, which the workbench's
 * discovery preferences list. The test fires the Device Discovery command with its
 * open-Device-Manager parameter set to true and waits until both devices are listed. It checks
 * that only the compatible device can create a configuration, creates that configuration, and
 * finally closes the Device Manager that follows.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.CustomAddpDialog;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/**
 * The Device Discovery command lists the devices that answer discovery; a compatible one becomes
 * a DPDev configuration, an incompatible one can't; with its parameter the Device Manager follows.
 */
public class DeviceDiscoveryTest {

	private static final String KEY = "com.pelviza.workbench.remoteConfiguration.DPDev.";

	/**
	 * Returns the first row that has the MAC in any of its first 8 columns, ignoring case, or null
	 * when none has it, so the column holding the MAC is not assumed.
	 */
	private static TableItem row(Shell dialog, String mac) {
		for (TableItem item : UI.find(dialog, Table.class, null).getItems()) {
			for (int column = 0; column < 8; column++) {
				if (mac.equalsIgnoreCase(item.getText(column))) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * setSelection sends no event, so Selection is fired by hand for the dialog to update its
	 * button; the result is whether Create Configuration can be pressed.
	 */
	private static boolean select(Shell dialog, String mac) {
		Table table = UI.find(dialog, Table.class, null);
		table.setSelection(row(dialog, mac));
		table.notifyListeners(SWT.Selection, null);
		return UI.find(dialog, Button.class, "Create Configuration").isEnabled();
	}

	@Test
	public void listsTheDevicesAndCreatesAConfigurationOfACompatibleOne() throws Exception {
		try (DeviceStandIn x4 = new DeviceStandIn("root", "dbps", "--mac", "00:40:9D:00:00:0A", "--description", "Lab X4");
				DeviceStandIn other = new DeviceStandIn("root", "dbps", "--mac", "00:40:9D:00:00:0B", "--product", "Other Gateway")) {
			WorkbenchPlugin.getDefault().getPreferenceStore().setValue("addp.address", "127.0.0.1");
			WorkbenchPlugin.getDefault().getPreferenceStore().setValue("addp.ports", x4.addpPort() + "," + other.addpPort());
			// The configuration the test expects, Lab_X4, is removed first so that the lookups
			// below see the one created here.
			IRemoteConfiguration old = RemoteConfigurationHandler.getRemoteConfiguration("Lab_X4");
			if (old != null) {
				old.delete();
			}
			// The command runs asynchronously because its dialog is modal and would block a
			// synchronous call.
			UI.display().asyncExec(() -> {
				try {
					ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
							commands.getCommand("com.pelviza.dpdev.commands.openDeviceDiscover"),
							Collections.singletonMap("com.pelviza.dpdev.commands.openDeviceDiscover.openDeviceManager", "true")), null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			Shell dialog = UI.waitForShell(shown -> shown instanceof CustomAddpDialog, 10000);
			assertNotNull(dialog);
			// Answers can arrive after the dialog opens, so the rows are polled for up to 15 s.
			long end = System.currentTimeMillis() + 15000;
			while (UI.sync(() -> row(dialog, "00:40:9D:00:00:0A") == null || row(dialog, "00:40:9D:00:00:0B") == null)) {
				assertTrue("the devices were not listed", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
			// The device with the other product cannot be made into a configuration; the
			// compatible one can.
			assertFalse(UI.sync(() -> select(dialog, "00:40:9D:00:00:0B")));
			assertTrue(UI.sync(() -> select(dialog, "00:40:9D:00:00:0A")));
			UI.sync(() -> {
				UI.click(UI.find(dialog, Button.class, "Create Configuration"));
				return null;
			});
			// The configuration exists right after the click, with the address the device was
			// found at, its type and the valid flag set.
			IRemoteConfiguration created = RemoteConfigurationHandler.getRemoteConfiguration("Lab_X4");
			assertNotNull(created);
			assertEquals("127.0.0.1", created.getAttribute(KEY + "IP_ADDRESS", ""));
			assertEquals("ConnectPort X4", created.getAttribute(KEY + "DEVICE_TYPE", ""));
			assertTrue(created.getAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", false));
			// With the parameter true the Device Manager follows.
			Shell manager = UI.waitForShell(shown -> shown instanceof RemoteTargetsConfigurationDialog, 10000);
			assertNotNull(manager);
			UI.sync(() -> ((RemoteTargetsConfigurationDialog) manager.getData()).close());
		}
	}
}
