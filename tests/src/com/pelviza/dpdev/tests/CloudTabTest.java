/*
 * Builds a cloud DPDev configuration whose login is right and whose password is wrong, and opens
 * it in the Device Manager. The test presses Select... twice: first to get the error, then, with
 * the account password typed in, to pick the device from the list. Buttons that open modal dialogs
 * are pressed with clickLater so the test thread can wait for and answer those dialogs.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.IDigiDeviceListDialog;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/** The cloud tab's Select... lists the account's devices and fills the device ID; a wrong password gets the code's error. */
public class CloudTabTest {

	private static final String KEY = "com.pelviza.workbench.remoteConfiguration.DPDev.";
	private static final String ID = "00000000-00000000-00409DFF-FF00000D";

	@Test
	public void selectFillsTheDeviceIdFromTheAccountsDevices() throws Exception {
		try (DeviceStandIn x4 = new DeviceStandIn("root", "dbps");
				CloudStandIn cloud = new CloudStandIn(ID + "," + x4.httpPort + ",root,dbps")) {
			// A configuration left by an earlier run is deleted so the test starts from the
			// attributes it sets here.
			IRemoteConfiguration old = RemoteConfigurationHandler.getRemoteConfiguration("cloud");
			if (old != null) {
				old.delete();
			}
			IRemoteConfigurationWorkingCopy wc = DPDevPlugin.getDPDevRemoteConfigType().newInstance(null, "cloud");
			// Cloud mode, no connection check on save, and the address given directly.
			wc.setAttribute(KEY + "USE_CONNECTWARE", true);
			wc.setAttribute(KEY + "VALIDATE_CONNECTION", false);
			wc.setAttribute(KEY + "CW_IP_SELECTION", true);
			wc.setAttribute(KEY + "CW_IP_ADDRESS", "127.0.0.1");
			wc.doSave();
			WorkbenchPlugin.getDefault().setIDigiLoginConfiguration(CloudStandIn.USER, "cloud");
			WorkbenchPlugin.getDefault().setIDigiPasswordConfiguration("wrong", "cloud");

			RemoteTargetsConfigurationDialog manager = UI.sync(() -> UI.deviceManager("cloud"));
			try {
				// The tab is two levels above the Select... button, and later lookups by label are
				// scoped to it.
				Composite tab = UI.sync(() -> UI.find(manager.getShell(), Button.class, "Select...").getParent().getParent());
				UI.clickLater(manager.getShell(), "Select...");
				String error = UI.closeMessage("Error", 20000);
				assertTrue(error, error.startsWith("Could not get the device list from 127.0.0.1"));

				UI.sync(() -> {
					((Text) UI.next(UI.find(tab, Label.class, "Password:"))).setText(CloudStandIn.PASSWORD);
					return null;
				});
				UI.clickLater(manager.getShell(), "Select...");
				// Matched by exact class rather than instanceof.
				Shell list = UI.waitForShell(shown -> shown != null && shown.getClass() == IDigiDeviceListDialog.class, 20000);
				assertNotNull(list);
				UI.sync(() -> {
					Table table = UI.find(list, Table.class, null);
					// Column 5 holds the device ID, and Selection is fired by hand because
					// setSelection sends no event.
					for (TableItem item : table.getItems()) {
						if (item.getText(5).equals(ID)) {
							table.setSelection(item);
						}
					}
					table.notifyListeners(SWT.Selection, null);
					UI.click(UI.find(list, Button.class, "Select"));
					return null;
				});
				Text deviceId = UI.sync(() -> (Text) UI.next(UI.find(tab, Label.class, "Device ID: ")));
				// Filling the Device ID may lag behind the Select click, so the field is polled
				// for up to 5 s before the final check.
				long end = System.currentTimeMillis() + 5000;
				while (!UI.sync(deviceId::getText).equals(ID) && System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
				assertEquals(ID, UI.sync(deviceId::getText));
			} finally {
				UI.sync(() -> manager.close());
			}
		}
	}
}
