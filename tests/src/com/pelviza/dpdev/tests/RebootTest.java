/*
 * Saves two configurations for one device, reads the Reboot pulldown, fires the rebootB item and
 * follows the device through its reboot; afterwards rebootB must head the list. The second part
 * opens the action's dialog, presses New..., checks that the Device Manager dialog appears, and
 * then closes both dialogs.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.ui.actions.RebootAction;
import com.pelviza.dpdev.ui.dialogs.RebootDialog;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/** The Reboot pulldown of the DPDev action set reboots the chosen configuration's device; its dialog reaches the Device Manager. */
public class RebootTest {

	/**
	 * Builds the pulldown for the workbench shell, copies the item labels in menu order and
	 * disposes the menu, so no call leaves a menu behind.
	 */
	private static List<String> pulldown(RebootAction action) throws Exception {
		return UI.sync(() -> {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Menu menu = action.getMenu(shell);
			List<String> names = new ArrayList<>();
			for (MenuItem item : menu.getItems()) {
				names.add(item.getText());
			}
			menu.dispose();
			return names;
		});
	}

	@Test
	public void rebootsTheChosenDeviceAndListsItFirst() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("rebootA");
			device.saveConfiguration("rebootB");
			RebootAction action = (RebootAction) UI.actionSetAction("com.pelviza.dpdev.ui.actions.RebootAction");
			UI.sync(() -> {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				action.init(window);
				// Both init forms are called, with the window and with a bare Action, before
				// getMenu is used.
				action.init(new Action() {
				});
				return null;
			});
			List<String> before = pulldown(action);
			assertTrue(before.toString(), before.contains("rebootA") && before.contains("rebootB"));

			UI.sync(() -> {
				Menu menu = action.getMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
				for (MenuItem item : menu.getItems()) {
					if (item.getText().equals("rebootB")) {
						// The item's Selection listeners are notified directly, as a menu click
						// would do.
						item.notifyListeners(SWT.Selection, null);
					}
				}
				return null;
			});
			device.waitFor("rebooting", 30000);
			// A connection during the reboot must fail with ConnectException; if the socket opens,
			// the AssertionError escapes and fails the test.
			try (Socket socket = new Socket("127.0.0.1", device.telnetPort)) {
				throw new AssertionError("the device answers while rebooting");
			} catch (ConnectException e) {
				// away for the reboot time
			}
			File log = new File(device.root, "reboots.log");
			// Exactly one line in reboots.log means one reboot was requested, although two
			// configurations name the same device.
			assertEquals(1, Files.readAllLines(log.toPath()).size());
			device.waitFor("up again", 20000);
			// After the reboot, the configuration last used is listed first.
			assertEquals("rebootB", pulldown(action).get(0));

			// The dialog's configuration choice reaches the Device Manager through "New...".
			UI.display().asyncExec(() -> action.run(null));
			Shell dialog = UI.waitForShell(shown -> shown instanceof RebootDialog, 10000);
			// New... also opens a modal dialog, which is why it goes through asyncExec too; the
			// label keeps its surrounding spaces.
			UI.display().asyncExec(() -> UI.click(UI.find(dialog, Button.class, " New... ")));
			Shell manager = UI.waitForShell(shown -> shown instanceof RemoteTargetsConfigurationDialog, 10000);
			assertNotNull(manager);
			// The manager shell's data holds the dialog object, which is closed through its own
			// close so the reboot dialog can then be cancelled.
			UI.sync(() -> ((RemoteTargetsConfigurationDialog) manager.getData()).close());
			UI.sync(() -> {
				UI.click(UI.find(dialog, Button.class, "Cancel"));
				return null;
			});
		}
	}
}
