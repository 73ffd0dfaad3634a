/*
 * Checks the DPDev start-up hook in two ways: that DpDevStartup is registered under
 * org.eclipse.ui.startup, and, when earlyStartup is called directly, that it opens the DPDev
 * preference page for a folder that is not an install and sets up the PyDev interpreter when none
 * is configured. Both tests change plugin preferences, so keepFolders and restoreFolders save and
 * put back the DPDev and DIA folder preferences around each test.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.plugin.PydevPlugin;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DpDevStartup;
import com.pelviza.dpdev.preferences.DpDevPreferencePage;

/** The start-up check opens the DPDev preferences for a wrong folder and configures the interpreter. */
public class StartupTest {

	/**
	 * Folder preferences as they were before the test, put back afterwards so that later tests
	 * find the install they expect.
	 */
	private String dpdevDir;
	private String diaDir;

	@Before
	public void keepFolders() {
		dpdevDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		diaDir = DPDevPlugin.getDefault().getDigiDIADir();
	}

	@After
	public void restoreFolders() {
		DPDevPlugin.getDefault().setDPDevDirPreference(dpdevDir);
		DPDevPlugin.getDefault().setDiaDirPreference(diaDir);
	}

	/**
	 * Matches shells by their window data: only a PreferenceDialog whose selected page is the
	 * DPDev page counts.
	 */
	private static boolean dpdevPreferences(Object window) {
		return window instanceof PreferenceDialog
				&& ((PreferenceDialog) window).getSelectedPage() instanceof DpDevPreferencePage;
	}

	@Test
	public void opensTheDPDevPreferencesForAWrongFolder() throws Exception {
		boolean registered = false;
		for (IConfigurationElement startup : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
			// The |= keeps the flag true once any startup extension names DpDevStartup, in
			// whatever order the registry returns them.
			registered |= DpDevStartup.class.getName().equals(startup.getAttribute("class"));
		}
		assertTrue("runs at start", registered);
		// A freshly created empty temp folder, which cannot hold a DPDev install.
		File empty = Files.createTempDirectory("notdpdev").toFile();
		DPDevPlugin.getDefault().setDPDevDirPreference(empty.getAbsolutePath());
		new DpDevStartup().earlyStartup();
		Shell shell = UI.waitForShell(StartupTest::dpdevPreferences, 10000);
		assertNotNull("the DPDev preference page opens", shell);
		// Closed through syncExec on the UI thread, so the dialog does not stay open over later
		// tests.
		UI.display().syncExec(shell::close);
	}

	@Test
	public void configuresTheInterpreterFromPYTHONDIR() throws Exception {
		IInterpreterManager manager = PydevPlugin.getPythonInterpreterManager();
		// Emptying the interpreter list and the persisted string and clearing the initialized flag
		// leave PyDev unconfigured, the state the start-up code acts on.
		manager.setInfos(new ArrayList<>());
		manager.setPersistedString("");
		DPDevPlugin.getDefault().setPythonInitializedPreference(false);

		new DpDevStartup().earlyStartup();

		// The expected executable comes from the configured-interpreters preference: the field
		// after the first "@@", completed by completePath, with "python" appended.
		String python = DPDevPlugin.completePath(DPDevPlugin.getDefault().getPythonConfiguredInterpreters().split("@@")[1]) + "python";
		assertEquals(python, manager.getDefaultInterpreter());
		assertEquals("python", manager.getInterpreterInfos()[0].getName());
		assertTrue(DPDevPlugin.getDefault().getPythonInitializedPreference());
		// Any preference dialog within these 2 seconds would mean the start-up still found
		// something to configure.
		assertNull("nothing left to configure", UI.waitForShell(window -> window instanceof PreferenceDialog, 2000));
	}
}
