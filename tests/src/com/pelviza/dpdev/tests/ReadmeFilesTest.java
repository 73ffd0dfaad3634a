/*
 * Points the DPDev install folder preference at a temporary copy of the install's Samples tree,
 * runs the README action, ticks the second sample in its dialog and presses OK. It then checks
 * that only that sample's README was written. The preference is restored in finally so later tests
 * see the original folder.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.project.sample.ui.CreateReadmeFileDialog;

/** The README action writes the README files of the chosen samples into their sample folders. */
public class ReadmeFilesTest {

	@Test
	public void writesTheReadmeFilesOfTheChosenSamples() throws Exception {
		String dpdevDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		File install = Files.createTempDirectory("install").toFile();
		Path samples = new File(UI.installFolder(), "Samples").toPath();
		try (Stream<Path> files = Files.walk(samples)) {
			// Files.walk yields the Samples root first and each directory before its contents, so
			// every target folder is made before the files inside it are copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, install.toPath().resolve("Samples").resolve(samples.relativize(file).toString()));
			}
		}
		DPDevPlugin.getDefault().setDPDevDirPreference(install.getPath());
		try {
			IWorkbenchWindowActionDelegate action = (IWorkbenchWindowActionDelegate) UI.actionSetAction("com.pelviza.dpdev.projects.sample.createReadmeFiles");
			UI.sync(() -> {
				action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				// run is posted with asyncExec because the dialog it opens would otherwise hold
				// this sync call until the dialog closed.
				UI.display().asyncExec(() -> action.run(null));
				return null;
			});
			// Gives the dialog up to 10 seconds to appear; a null result means it never did.
			Shell dialog = UI.waitForShell(shown -> shown instanceof CreateReadmeFileDialog, 10000);
			assertNotNull("the README dialog opens", dialog);
			UI.sync(() -> {
				Table table = UI.find(dialog, Table.class, null);
				// setChecked sends no event, so a Selection event with detail CHECK and the item
				// is sent by hand, as a click on the check box would.
				table.getItem(1).setChecked(true);
				Event event = new Event();
				event.item = table.getItem(1);
				event.detail = SWT.CHECK;
				table.notifyListeners(SWT.Selection, event);
				UI.click(UI.find(dialog, Button.class, IDialogConstants.OK_LABEL));
				return null;
			});
			String readme = Files.readString(new File(install, "Samples/hello_device/README.txt").toPath());
			// The ticked row must be hello_device: its README starts with the title line and lists
			// ConnectPort X2e, while gateway_time gets no README.
			assertTrue(readme, readme.startsWith("Hello Device\n") && readme.contains("  - ConnectPort X2e\n"));
			assertTrue(!new File(install, "Samples/gateway_time/README.txt").exists());
			assertTrue(UI.sync(() -> dialog.isDisposed()));
		} finally {
			DPDevPlugin.getDefault().setDPDevDirPreference(dpdevDir);
		}
	}
}
