/*
 * Drives the Device Manager's DPDev tabs on the display thread to create, edit and validate
 * configurations, then checks what was saved through the plugin. Creation and type change need no
 * answering device, so connection validation is off for them. The validation test uses a
 * DeviceStandIn and reads each result from the modal message that the check opens.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/**
 * A DPDev configuration made in the Device Manager through the DPDev tabs is saved and read back;
 * a device type chosen on the General tab keeps the LAN settings; the General tab validates the
 * connection to the device, on its button and on Apply.
 */
public class DeviceManagerTest {

	private static final String IP_ADDRESS = "com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS";

	@Test
	public void createsADPDevConfigurationThroughItsTabs() throws Exception {
		// The whole creation runs in one UI.sync, since none of these clicks opens a modal dialog;
		// the manager is closed in finally even when an assertion fails.
		String name = UI.sync(() -> {
			RemoteTargetsConfigurationDialog dialog = UI.deviceManager("DPDev");
			try {
				UI.click(UI.find(dialog.getShell(), Button.class, "New"));
				String created = dialog.getWorkingCopy().getName();
				// No device answers here: the connection check has its own tests.
				Button validate = UI.find(dialog.getShell(), Button.class, "Validate Connection on Apply");
				// setSelection sends no event, so the click follows to let the tab see the change.
				validate.setSelection(false);
				UI.click(validate);

				// The IP address choice is selected and its Selection sent, and the text control
				// right after it then gets the address.
				Button ipButton = UI.find(dialog.getShell(), Button.class, "IP Address:");
				ipButton.setSelection(true);
				ipButton.notifyListeners(SWT.Selection, new Event());
				Text ipField = (Text) UI.next(ipButton);
				ipField.setText("127.0.0.1");
				UI.click(UI.find(dialog.getShell(), Button.class, "Apply"));

				// The saved configuration is shown again, with new controls.
				Button apply = UI.find(dialog.getShell(), Button.class, "Apply");
				((Text) UI.next(UI.find(dialog.getShell(), Button.class, "IP Address:"))).setText("300.1");
				// An address of only two parts is rejected, and Apply stays disabled while the
				// error stands.
				assertEquals("LAN Connection: The IP 300.1 is not a correct IP.", dialog.getErrorMessage());
				assertFalse(apply.isEnabled());
				return created;
			} finally {
				dialog.close();
			}
		});
		// Read back through the plugin after the dialog has closed.
		IRemoteConfiguration saved = DPDevPlugin.getRemoteConfiguration(name);
		assertNotNull(name + " saved", saved);
		assertEquals("127.0.0.1", saved.getAttribute(IP_ADDRESS, ""));
		assertTrue(saved.getType().getTabGroup() != null);
	}

	@Test
	public void changingTheDeviceTypeKeepsTheLANSettings() throws Exception {
		// A configuration with a type, LAN and telnet settings is saved directly, without the
		// dialog, so the test can see what a type change keeps.
		String key = "com.pelviza.workbench.remoteConfiguration.DPDev.";
		IRemoteConfiguration old = DPDevPlugin.getRemoteConfiguration("typeChange");
		if (old != null) {
			old.delete();
		}
		IRemoteConfigurationWorkingCopy wc = DPDevPlugin.getDPDevRemoteConfigType().newInstance(null, "typeChange");
		wc.setAttribute(key + "DEVICE_TYPE", "ConnectPort X4");
		wc.setAttribute(key + "VALIDATE_CONNECTION", false);
		wc.setAttribute(IP_ADDRESS, "127.0.0.1");
		wc.setAttribute(key + "TELNET_PORT", 2323);
		wc.setAttribute(key + "TCP_TIMEOUT", 4);
		wc.setAttribute(key + "REBOOT_TIMEOUT", 20);
		wc.setAttribute(key + "TELNET_REQUIRES_LOGIN", true);
		wc.setAttribute(key + "TELNET_USER", "root");
		wc.setAttribute(key + "TELNET_PASS", "dbps");
		wc.doSave();

		UI.sync(() -> {
			RemoteTargetsConfigurationDialog dialog = UI.deviceManager("typeChange");
			try {
				// The shell's first Combo is the device type; select sends no event, so Selection
				// is fired to apply the change.
				Combo type = UI.find(dialog.getShell(), Combo.class, null);
				type.select(type.indexOf("ConnectPort X2e"));
				type.notifyListeners(SWT.Selection, new Event());

				// After the switch, the LAN controls and the working copy still hold the earlier
				// values.
				assertEquals("127.0.0.1", ((Text) UI.next(UI.find(dialog.getShell(), Button.class, "IP Address:"))).getText());
				assertEquals("root", ((Text) UI.next(UI.find(dialog.getShell(), Label.class, "Login:"))).getText());
				assertEquals("2323", ((Text) UI.next(UI.find(dialog.getShell(), Label.class, "Telnet port:"))).getText());
				assertEquals(4, dialog.getWorkingCopy().getAttribute(key + "TCP_TIMEOUT", 0));
				UI.click(UI.find(dialog.getShell(), Button.class, "Apply"));
				return null;
			} finally {
				dialog.close();
			}
		});
		IRemoteConfiguration saved = DPDevPlugin.getRemoteConfiguration("typeChange");
		assertEquals("ConnectPort X2e", saved.getAttribute(key + "DEVICE_TYPE", ""));
		assertEquals("127.0.0.1", saved.getAttribute(IP_ADDRESS, ""));
		assertEquals(2323, saved.getAttribute(key + "TELNET_PORT", 0));
		assertEquals("dbps", saved.getAttribute(key + "TELNET_PASS", ""));
		// Deleted so that reruns start from the configuration built here; an old one is also
		// deleted at the start.
		saved.delete();
	}

	@Test
	public void validatesTheConnectionFromTheGeneralTabAndOnApply() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			// Saves a configuration named validate for the running device.
			device.saveConfiguration("validate");
			RemoteTargetsConfigurationDialog manager = UI.sync(() -> UI.deviceManager("validate"));
			try {
				// Each validation reports in a modal message, so the button is pressed with
				// clickLater, and closeMessage returns the message text once it appears.
				UI.clickLater(manager.getShell(), "Validate Connection");
				assertEquals("No problems were detected in the selected connection", UI.closeMessage("Connection validation", 30000));

				UI.sync(() -> {
					// The user goes to the LAN tab to change the password.
					TabFolder tabs = manager.getTabViewer().getTabFolder();
					// setSelection sends no event, so Selection is sent by hand as a real tab
					// click would send it.
					tabs.setSelection(1);
					tabs.notifyListeners(SWT.Selection, new Event());
					((Text) UI.next(UI.find(manager.getShell(), Label.class, "Password:"))).setText("nope");
					return null;
				});
				// Apply also runs the validation, and the wrong password is reported together with
				// the configuration's name.
				UI.clickLater(manager.getShell(), "Apply");
				assertEquals("Following problems were detected: \nLogin/password incorrect. Check the 'validate' remote configuration",
						UI.closeMessage("Connection validation", 60000));

				// Closing the device first makes the next check fail to connect at all.
				device.close();
				UI.clickLater(manager.getShell(), "Validate Connection");
				assertEquals("Following problems were detected: \nUnable to connect to target device",
						UI.closeMessage("Connection validation", 60000));
			} finally {
				UI.sync(() -> manager.close());
			}
		}
	}
}
