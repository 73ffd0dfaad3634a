/*
 * Tests the plugin's preference page by opening it in a private PreferenceDialog and setting its
 * fields through the Page subclass, then checking the plugin's getters and the saved preference
 * file. The first test changes the shared preference store and resets its four keys to their
 * defaults in finally. The second only checks validation and applies nothing.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.preferences.DpDevPreferencePage;

/** The DPDev preference page stores the install folder, the Dia version and the firmware notice. */
public class PreferencesTest {

	/** The page as the workbench shows it, its controls reachable from the test. */
	static class Page extends DpDevPreferencePage {
		/**
		 * Set by open; each test closes it after its checks.
		 */
		PreferenceDialog dialog;

		/**
		 * init runs before dialog.create(), which builds the shell and page without opening them,
		 * so the fields that choose uses exist and no event loop is needed.
		 */
		Page open() {
			init(PlatformUI.getWorkbench());
			PreferenceManager manager = new PreferenceManager();
			manager.addToRoot(new PreferenceNode("dpdev", this));
			dialog = new PreferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), manager);
			dialog.create();
			return this;
		}

		/**
		 * setText, setSelection and select send no events, so the combo's Selection event is
		 * raised by hand to let the page react to the chosen version.
		 */
		void choose(String dpdevDir, String diaVersion, boolean notify) {
			dPDevDirField.setText(dpdevDir);
			diaVersionButton.setSelection(true);
			// A version the combo does not list gives -1, which select ignores.
			diaCombo.select(diaCombo.indexOf(diaVersion));
			diaCombo.notifyListeners(SWT.Selection, new Event());
			notifyFirmUpdatesButton.setSelection(notify);
		}
	}

	@Test
	public void storesTheInstallFolderAndDiaVersion() throws Exception {
		// Checks the registration in the workbench's own preference manager, not the private one
		// the test builds.
		assertNotNull("Window > Preferences lists the page",
				PlatformUI.getWorkbench().getPreferenceManager().find("com.pelviza.dpdev.preferences.DpDevPreferencePage"));
		String install = UI.installFolder().getAbsolutePath();
		DPDevPlugin plugin = DPDevPlugin.getDefault();
		try {
			UI.sync(() -> {
				Page page = new Page().open();
				// The assertions below expect version 2.0.3 to lead to the install folder's
				// Dia/Dia_2.0.
				page.choose(install, "2.0.3", false);
				assertTrue(page.getErrorMessage(), page.isValid());
				assertTrue(page.performOk());
				page.dialog.close();
				return null;
			});
			assertEquals(DPDevPlugin.completePath(install), plugin.getDPDevDirPreference());
			assertEquals(DPDevPlugin.completePath(install + "/Dia/Dia_2.0"), plugin.getDigiDIADir());
			assertTrue(plugin.getDiaVersionSelection());
			assertFalse(plugin.getNotifyFirmUpdatesPreference());

			// Saved where the next start reads them.
			((IPersistentPreferenceStore) plugin.getPreferenceStore()).save();
			// The store is saved explicitly first so the file exists; this path is the workspace's
			// instance-scope settings file.
			File saved = ResourcesPlugin.getWorkspace().getRoot().getLocation()
					.append(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.pelviza.dpdev.prefs").toFile();
			String text = new String(Files.readAllBytes(saved.toPath()));
			assertTrue(text, text.contains("DIGIDIADIR=" + DPDevPlugin.completePath(install + "/Dia/Dia_2.0")));
			assertTrue(text, text.contains("NOFITYFIRMUPDATES=false"));
		} finally {
			// The tests that follow use the tests' own install folder and Dia.
			for (String key : new String[] { DPDevPlugin.P_DPDEV_FRAMEWORK, DPDevPlugin.P_DIA_DIR, DPDevPlugin.P_DIA_VERSION_SELECTION, DPDevPlugin.P_NOTIFY_FIRM_UPDATES }) {
				// Runs even when an assertion fails, undoing what performOk stored.
				plugin.getPreferenceStore().setToDefault(key);
			}
		}
	}

	@Test
	public void refusesAFolderWithoutTheInstallLayout() throws Exception {
		// A new empty temporary folder, so the page's install-layout check fails.
		File empty = Files.createTempDirectory("notdpdev").toFile();
		UI.sync(() -> {
			Page page = new Page().open();
			// Nothing is applied here, so the notice value true never reaches the store.
			page.choose(empty.getAbsolutePath(), "2.0.3", true);
			assertFalse(page.isValid());
			assertEquals(empty.getAbsolutePath() + " is not the Digi ESP for Python installation directory.",
					page.getErrorMessage());
			page.dialog.close();
			return null;
		});
	}
}
