/*
 * Checks that DPDevPlugin gives the same non-null configuration handler on every call and that the
 * handler can resolve a configuration just saved. It also checks that a new
 * ConfigurationSelectionControl lists a valid, non-private configuration while leaving out a
 * private one and an invalid one.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.ConfigurationSelectionControl;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/** DPDevPlugin hands out one configuration handler, and the selection control lists the usable configurations. */
public class RemoteConfigurationHandlerTest {

	/**
	 * Saves a DPDev remote configuration under the given name, with its validity and private flags
	 * set as passed and its address set to 127.0.0.1.
	 */
	private static void save(String name, boolean valid, boolean hidden) throws Exception {
		IRemoteConfigurationWorkingCopy wc = DPDevPlugin.getDPDevRemoteConfigType().newInstance(null, name);
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", valid);
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.private", hidden);
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "127.0.0.1");
		wc.doSave();
	}

	@Test
	public void oneHandlerAndTheUsableConfigurationsListed() throws Exception {
		assertNotNull(DPDevPlugin.getRemoteConfigurationHandler());
		// assertSame checks identity, so two calls must return the very same handler object, not
		// just equal ones.
		assertSame(DPDevPlugin.getRemoteConfigurationHandler(), DPDevPlugin.getRemoteConfigurationHandler());

		save("usable", true, false);
		save("hidden", true, true);
		save("unchecked", false, false);
		assertNotNull("the handler follows saved configurations",
				DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig("usable"));

		List<String> listed = UI.sync(() -> {
			// The control is built in a throwaway child shell that finally disposes even if the
			// table lookup fails; only the row texts leave the UI.sync.
			Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE);
			try {
				new ConfigurationSelectionControl(shell, true);
				List<String> names = new ArrayList<>();
				for (TableItem item : UI.find(shell, Table.class, null).getItems()) {
					names.add(item.getText());
				}
				return names;
			} finally {
				shell.dispose();
			}
		});
		assertTrue(listed.toString(), listed.contains("usable"));
		assertFalse(listed.toString(), listed.contains("hidden"));
		assertFalse(listed.toString(), listed.contains("unchecked"));
	}
}
