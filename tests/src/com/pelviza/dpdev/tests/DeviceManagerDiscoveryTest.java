/*
 * Opens the Device Manager for the DPDev type and runs its Device Discovery through the location
 * dialog, once toward the LAN dialog and once toward the cloud account's device list. For the
 * cloud case, a CloudStandIn serves three devices: a compatible connected one, one of another
 * product, and one marked disconnected. Only the first may create a configuration, and that
 * configuration's saved attributes and password are then checked.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.DiscoveriDigiDevicesDialog;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.SelectDiscoverLocationDialog;
import com.pelviza.dpdev.ui.CustomAddpDialog;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/**
 * The DPDev type's Device Discovery in the Device Manager: the LAN choice opens the discovery
 * dialog; the cloud account choice lists the account's devices and makes a configuration of a
 * connected, compatible one.
 */
public class DeviceManagerDiscoveryTest {

	private static final String KEY = "com.pelviza.workbench.remoteConfiguration.DPDev.";
	/**
	 * Device IDs as the cloud account lists them, matched against column 5 of the device table.
	 */
	private static final String X4 = "00000000-00000000-00409DFF-FF00000A";
	private static final String OTHER = "00000000-00000000-00409DFF-FF00000B";
	private static final String AWAY = "00000000-00000000-00409DFF-FF00000C";

	/** Opens Device Discovery from the Device Manager and chooses where to look. */
	private static Shell discover(RemoteTargetsConfigurationDialog manager, String where) throws Exception {
		// Device Discovery and OK each lead to another dialog, so both are pressed with clickLater
		// while the test thread goes on to wait.
		UI.clickLater(manager.getShell(), "Device Discovery");
		Shell dialog = UI.waitForShell(shown -> shown instanceof SelectDiscoverLocationDialog, 10000);
		assertNotNull(dialog);
		UI.sync(() -> {
			// Radio selections set by code do not clear each other, so every choice is set, the
			// wanted one on and the others off. The wanted one is then clicked so its listener
			// runs.
			for (String choice : new String[] { "Local Area Network / USB / Serial devices", "Configured iDigi account" }) {
				UI.find(dialog, Button.class, choice).setSelection(choice.equals(where));
			}
			UI.click(UI.find(dialog, Button.class, where));
			return null;
		});
		UI.clickLater(dialog, "OK");
		// Returns the location dialog's shell; callers wait on the dialog that follows it.
		return dialog;
	}

	/**
	 * Selects the row whose column 5 is the id and leaves the selection as it was if none matches.
	 * It then fires Selection by hand and reports whether Create Configuration is enabled.
	 */
	private static boolean select(Shell dialog, String id) {
		Table table = UI.find(dialog, Table.class, null);
		for (TableItem item : table.getItems()) {
			if (item.getText(5).equals(id)) {
				table.setSelection(item);
			}
		}
		table.notifyListeners(SWT.Selection, null);
		return UI.find(dialog, Button.class, "Create Configuration").isEnabled();
	}

	@Test
	public void theLanChoiceOpensTheDiscoveryDialog() throws Exception {
		RemoteTargetsConfigurationDialog manager = UI.sync(() -> UI.deviceManager("DPDev"));
		try {
			discover(manager, "Local Area Network / USB / Serial devices");
			Shell addp = UI.waitForShell(shown -> shown instanceof CustomAddpDialog, 10000);
			assertNotNull(addp);
			UI.sync(() -> ((Window) addp.getData()).close());
		} finally {
			UI.sync(() -> manager.close());
		}
	}

	@Test
	public void theCloudChoiceMakesAConfigurationOfAConnectedCompatibleDevice() throws Exception {
		try (DeviceStandIn x4 = new DeviceStandIn("root", "dbps");
				DeviceStandIn other = new DeviceStandIn("root", "dbps", "--product", "Other Gateway");
				CloudStandIn cloud = new CloudStandIn(X4 + "," + x4.httpPort + ",root,dbps", OTHER + "," + other.httpPort + ",root,dbps",
						AWAY + "," + x4.httpPort + ",root,dbps,disconnected")) {
			// The configuration the test expects is removed first so the poll below waits for a
			// new one.
			IRemoteConfiguration old = RemoteConfigurationHandler.getRemoteConfiguration("ConnectPort_X4");
			if (old != null) {
				old.delete();
			}
			RemoteTargetsConfigurationDialog manager = UI.sync(() -> UI.deviceManager("DPDev"));
			try {
				discover(manager, "Configured iDigi account");
				Shell found = UI.waitForShell(shown -> shown instanceof DiscoveriDigiDevicesDialog, 20000);
				assertNotNull(found);
				assertFalse("incompatible", UI.sync(() -> select(found, OTHER)));
				assertFalse("not connected", UI.sync(() -> select(found, AWAY)));
				assertTrue(UI.sync(() -> select(found, X4)));
				UI.clickLater(found, "Create Configuration");
				// The click runs later on the display thread, so the configuration is polled for
				// up to 10 s.
				long end = System.currentTimeMillis() + 10000;
				while (RemoteConfigurationHandler.getRemoteConfiguration("ConnectPort_X4") == null) {
					assertTrue("no configuration made", System.currentTimeMillis() < end);
					Thread.sleep(200);
				}
			} finally {
				UI.sync(() -> manager.close());
			}
			IRemoteConfiguration created = RemoteConfigurationHandler.getRemoteConfiguration("ConnectPort_X4");
			assertTrue(created.getAttribute(KEY + "USE_CONNECTWARE", false));
			assertEquals(X4, created.getAttribute(KEY + "CW_DEVICE_ID", ""));
			assertEquals("127.0.0.1", created.getAttribute(KEY + "CW_HOST_NAME", ""));
			assertEquals("ConnectPort X4", created.getAttribute(KEY + "DEVICE_TYPE", ""));
			// The account password from the workbench's cloud settings is stored for the new
			// configuration.
			assertEquals(CloudStandIn.PASSWORD, WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration("ConnectPort_X4"));
		}
	}
}
