package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MCI serial test action of the DPDev Serial Test action set uploads C:/python2.zip and lists
 * its folder over MCI on COM5: here the device stand-in's pseudo-terminal in the ports folder, the
 * drive a local folder.
 */
public class SerialTestActionTest {

	/** One ports folder for the tests: the session of COM5 keeps the device file it was made with. */
	private static File PORTS;
	/** The drives folder, with C/python2.zip. */
	private static File DRIVES;
	private static final byte[] ZIP = new byte[3000];

	@BeforeClass
	public static void folders() throws Exception {
		PORTS = Files.createTempDirectory("ports").toFile();
		DRIVES = Files.createTempDirectory("drives").toFile();
		new Random(1).nextBytes(ZIP);
		new File(DRIVES, "C").mkdir();
		Files.write(new File(DRIVES, "C/python2.zip").toPath(), ZIP);
	}

	/** Runs the action as the IDE does and returns what it printed (out and err) when the text has shown up count times. */
	private static String runAction(String text, int count) throws Exception {
		System.setProperty("com.pelviza.serial.devices", PORTS.getPath());
		System.setProperty("com.pelviza.drives", DRIVES.getPath());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		System.setOut(tee(out, printed));
		System.setErr(tee(err, printed));
		try {
			IWorkbenchWindowActionDelegate action = (IWorkbenchWindowActionDelegate) UI.actionSetAction("com.pelviza.dpdev.ui.actions.TestAction");
			UI.sync(() -> {
				action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				action.run(null);
				return null;
			});
			long end = System.currentTimeMillis() + 60000;
			while (printed.toString().split(text, -1).length - 1 < count && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			return printed.toString();
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.clearProperty("com.pelviza.drives");
			System.clearProperty("com.pelviza.serial.devices");
		}
	}

	private static PrintStream tee(PrintStream original, ByteArrayOutputStream copy) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				copy.write(b);
			}
		}, true);
	}

	@Test
	public void uploadsTheFileAndListsItsFolderAHundredTimes() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps", "--mci-port", new File(PORTS, "COM5").getPath())) {
			String printed = runAction("python2.zip - 3000", 100);
			assertTrue(printed, printed.split("FILE LIST:", -1).length - 1 == 100);
			device.waitFor("mci 200: ls /WEB/python", 5000);
			assertArrayEquals(ZIP, Files.readAllBytes(new File(device.root, "WEB/python/python2.zip").toPath()));
		}
	}

	@Test
	public void withoutADeviceOnThePortItSaysSo() throws Exception {
		new File(PORTS, "COM5").delete();
		String printed = runAction("ERROR UPLOADING FILE", 1);
		assertTrue(printed, printed.contains("ERROR UPLOADING FILE: COM port COM5 not found"));
	}
}
