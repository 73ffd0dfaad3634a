package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/** A DPDev configuration made in the Device Manager through the DPDev tabs is saved and read back. */
public class DeviceManagerTest {

	private static final String IP_ADDRESS = "com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS";

	@Test
	public void createsADPDevConfigurationThroughItsTabs() throws Exception {
		String name = UI.sync(() -> {
			RemoteTargetsConfigurationDialog dialog = new RemoteTargetsConfigurationDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Device Manager");
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				Tree tree = UI.find(dialog.getShell(), Tree.class, null);
				for (TreeItem item : tree.getItems()) {
					if (item.getText().equals("DPDev")) {
						tree.setSelection(item);
						Event event = new Event();
						event.item = item;
						tree.notifyListeners(SWT.Selection, event);
					}
				}
				UI.click(UI.find(dialog.getShell(), Button.class, "New"));
				String created = dialog.getWorkingCopy().getName();
				// No device answers here: the connection check has its own tests.
				Button validate = UI.find(dialog.getShell(), Button.class, "Validate Connection on Apply");
				validate.setSelection(false);
				UI.click(validate);

				Button ipButton = UI.find(dialog.getShell(), Button.class, "IP Address:");
				ipButton.setSelection(true);
				ipButton.notifyListeners(SWT.Selection, new Event());
				Text ipField = (Text) next(ipButton);
				ipField.setText("127.0.0.1");
				UI.click(UI.find(dialog.getShell(), Button.class, "Apply"));

				// The saved configuration is shown again, with new controls.
				Button apply = UI.find(dialog.getShell(), Button.class, "Apply");
				((Text) next(UI.find(dialog.getShell(), Button.class, "IP Address:"))).setText("300.1");
				assertEquals("LAN Connection: The IP 300.1 is not a correct IP.", dialog.getErrorMessage());
				assertFalse(apply.isEnabled());
				return created;
			} finally {
				dialog.close();
			}
		});
		IRemoteConfiguration saved = DPDevPlugin.getRemoteConfiguration(name);
		assertNotNull(name + " saved", saved);
		assertEquals("127.0.0.1", saved.getAttribute(IP_ADDRESS, ""));
		assertTrue(saved.getType().getTabGroup() != null);
	}

	/** The control after this one in its parent. */
	private static Control next(Control control) {
		Control[] siblings = control.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == control) {
				return siblings[i + 1];
			}
		}
		return null;
	}
}
