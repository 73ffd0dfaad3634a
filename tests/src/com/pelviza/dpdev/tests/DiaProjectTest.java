/*
 * Holds the wizard and workspace helpers the other DIA tests call, plus two tests of the DIA
 * project wizard and the DIA builder. openWizard builds a wizard from its extension registration
 * and opens it without blocking. press queues a click so the test thread can keep waiting, and
 * waitForPage, waitForFinish and waitForProject poll with deadlines. fillProject chains these
 * steps: it makes the named configuration current, fills the first page, steps through the Remote
 * Device and Firmware information pages and waits for Finish, which createProject then presses.
 * remove closes the editors, waits for the auto-build and deletes the projects; each @After method
 * calls it.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/**
 * The New iDigi Dia Project wizard, opened from its registration, makes a DIA project for the
 * device stand-in; the DIA builder makes its zips with the stand-in DIA's make.py.
 */
public class DiaProjectTest {

	/** The wizard of the extension point with this id, opened as the workbench opens it. */
	static WizardDialog openWizard(String point, String id, Object... selected) throws Exception {
		return UI.sync(() -> {
			// Searches every configuration element contributed to the extension point, such as
			// org.eclipse.ui.newWizards, for the one whose id attribute matches.
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
				if (id.equals(element.getAttribute("id"))) {
					// createExecutableExtension instantiates the class named in the registration's
					// class attribute; init then gets the given objects as the selection, so a
					// wizard opened with a project sees it selected.
					IWorkbenchWizard wizard = (IWorkbenchWizard) element.createExecutableExtension("class");
					wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
					WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
					// With blocking off, open returns at once and the caller gets the dialog while
					// it is still showing.
					dialog.setBlockOnOpen(false);
					dialog.open();
					return dialog;
				}
			}
			// A missing registration fails the test instead of returning null.
			throw new AssertionError("no wizard " + id);
		});
	}

	/** Presses the dialog's button with the label, later, so that its dialogs may open meanwhile. */
	static void press(WizardDialog dialog, String label) throws Exception {
		UI.sync(() -> {
			Button button = UI.find(dialog.getShell(), Button.class, label);
			// A disabled button fails at once, with the page's current error message in the
			// failure text.
			assertTrue(label + " not enabled: " + dialog.getCurrentPage().getErrorMessage(), button.isEnabled());
			// asyncExec queues the click and returns, so this block ends before the button's
			// listeners run; a modal dialog they open can't hold up the caller, which then waits
			// for it.
			UI.display().asyncExec(() -> UI.click(button));
			return null;
		});
	}

	/** Waits for the wizard to show the page with that name. */
	static IWizardPage waitForPage(WizardDialog dialog, String name) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// A closed dialog has no shell, so no page is read then; the loop keeps polling until
			// the 60 s deadline.
			IWizardPage page = UI.sync(() -> dialog.getShell() == null ? null : dialog.getCurrentPage());
			if (page != null && name.equals(page.getName())) {
				return page;
			}
			Thread.sleep(200);
		}
		// The failure text carries the error message of the page the wizard stopped on.
		throw new AssertionError("no page " + name + ", message " + UI.sync(() -> dialog.getCurrentPage().getErrorMessage()));
	}

	/** Fills the DIA project wizard's pages for the configuration and finishes it. */
	static void createProject(String name, String configuration, String diaPath, boolean withSources) throws Exception {
		press(fillProject(name, configuration, diaPath, withSources), "&Finish");
	}

	/** The DIA project wizard filled up to its last page. */
	static WizardDialog fillProject(String name, String configuration, String diaPath, boolean withSources) throws Exception {
		// On the UI thread, as the Device Manager does: views that show the current device follow it.
		UI.sync(() -> {
			// The configuration is looked up by name, so it must have been saved first, for
			// example by DeviceStandIn.saveConfiguration.
			DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(
					com.pelviza.dpdev.RemoteConfigurationHandler.getRemoteConfiguration(configuration));
			return null;
		});
		WizardDialog dialog = openWizard("org.eclipse.ui.newWizards", "com.pelviza.dpdev.build.wizards.DpDevDIAProject");
		UI.sync(() -> {
			Shell shell = dialog.getShell();
			// The project name goes into the shell's text field.
			UI.find(shell, Text.class, null).setText(name);
			if (diaPath != null) {
				// Setting a DIA path starts with the default-version checkbox: it is unticked and
				// then clicked so that its listener sees the change.
				UI.click(uncheck(UI.find(shell, Button.class, "Use default iDigi Dia version")));
				// A click on the path radio unselects the version radio, whose listener follows.
				Button path = UI.find(shell, Button.class, "iDigi Dia Path:");
				path.setSelection(true);
				UI.click(uncheck(UI.find(shell, Button.class, "Select an iDigi Dia version:")));
				// The path's text field is the control that follows the radio button among their
				// parent's children.
				Text field = (Text) path.getParent().getChildren()[indexOf(path) + 1];
				field.setText(diaPath);
			}
			if (withSources) {
				// Same pattern as above: select, then click so the checkbox's listener runs.
				Button include = UI.find(shell, Button.class, "Include iDigi Dia source code in project");
				include.setSelection(true);
				UI.click(include);
			}
			return null;
		});
		// Each asynchronous Next is followed by a wait for the next page, so the second press
		// doesn't land on the first page.
		press(dialog, "&Next >");
		waitForPage(dialog, "Remote Device");
		press(dialog, "&Next >");
		waitForPage(dialog, "Firmware information");
		waitForFinish(dialog);
		return dialog;
	}

	static Button uncheck(Button button) {
		// Returns the button so it can be unticked and clicked in one expression.
		button.setSelection(false);
		return button;
	}

	static int indexOf(org.eclipse.swt.widgets.Control control) {
		// Position of the control among its parent's children; a control that is not found gives
		// -1.
		return java.util.Arrays.asList(control.getParent().getChildren()).indexOf(control);
	}

	/** Waits until the firmware page lets the wizard finish; picks the interpreter when asked. */
	static void waitForFinish(WizardDialog dialog) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			boolean ready = UI.sync(() -> {
				// An enabled Finish ends the wait.
				if (UI.find(dialog.getShell(), Button.class, "&Finish").isEnabled()) {
					return true;
				}
				// Otherwise the firmware page may still lack an interpreter: if its combo is
				// enabled and has items, the first one is chosen and the Selection listeners are
				// notified by hand, since select sends no event; the next round checks Finish
				// again.
				Combo interpreters = UI.find((org.eclipse.swt.widgets.Composite) dialog.getCurrentPage().getControl(), Combo.class, null);
				if (interpreters != null && interpreters.isEnabled() && interpreters.getItemCount() > 0) {
					interpreters.select(0);
					interpreters.notifyListeners(SWT.Selection, new Event());
				}
				return false;
			});
			if (ready) {
				return;
			}
			// Rounds are 300 ms apart, for at most 60 s.
			Thread.sleep(300);
		}
		throw new AssertionError("the wizard can't finish: " + UI.sync(() -> dialog.getCurrentPage().getErrorMessage()));
	}

	static IProject waitForProject(String name) throws Exception {
		// dia.yml is the YML file name the DIA project wizard gives a new project.
		return waitForProject(name, "dia.yml");
	}

	/** The project once it has its YML file and its source folders. */
	static IProject waitForProject(String name, String yml) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		long end = System.currentTimeMillis() + 60000;
		while (!project.getFile(yml).exists() || !project.getFile("custom_services/__init__.py").exists()) {
			assertTrue("no project " + name, System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
		// Joining the auto-build family waits for any running or scheduled auto-build, so the
		// caller gets a project that has been built.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return project;
	}

	/** Closes the editors and deletes the projects, so that their builds stop with the test. */
	static void remove(String... names) throws Exception {
		// closeAllEditors(false) closes without asking to save, so no dialog can stop the cleanup.
		UI.sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		// Waiting for the auto-build first keeps a build from running on a project while it is
		// deleted.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		for (String name : names) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (project.exists()) {
				// Forced delete that also removes the contents on disk, so a project of the same
				// name can be created again later.
				project.delete(true, true, null);
			}
		}
	}

	@org.junit.After
	public void removeProjects() throws Exception {
		remove("diaproject", "usbdia");
	}

	static IMarker[] diaMarkers(IProject project) throws Exception {
		// Collects the DIA problem markers, subtypes included, from the project and every resource
		// below it.
		return project.findMarkers("com.pelviza.dpdev.build.diaProblemMarker", true, IResource.DEPTH_INFINITE);
	}

	@Test
	public void refusesAUsbDeviceWithDia12() throws Exception {
		File dia = Files.createTempDirectory("Dia_1.2").toFile();
		new File(dia, "src/common").mkdirs();
		new File(dia, "lib").mkdir();
		Files.write(new File(dia, "src/common/dia_version.py").toPath(), "DIA_VERSION = '1.2.1'\n".getBytes());
		Files.copy(new File(UI.installFolder(), "Dia/1.4/dia.py").toPath(), new File(dia, "dia.py").toPath());
		Files.copy(new File(UI.installFolder(), "Dia/1.4/make.py").toPath(), new File(dia, "make.py").toPath());
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			// The working copy is taken at once; the device type is changed only after the wizard
			// has been filled for the saved ConnectPort X4 type, so only the check at Finish sees
			// ConnectPort X3.
			IRemoteConfigurationWorkingCopy usb = device.saveConfiguration("usbdia").getWorkingCopy();
			WizardDialog dialog = fillProject("usbdia", "usbdia", dia.getPath() + "/", false);
			usb.setAttribute(DeviceStandIn.KEY + "DEVICE_TYPE", "ConnectPort X3");
			usb.doSave();
			press(dialog, "&Finish");
			// Finish must be answered by a refusal dialog within 30 s; a missing one fails the
			// test.
			Shell refusal = UI.waitForShell(shown -> shown instanceof MessageDialog, 30000);
			assertNotNull("no refusal", refusal);
			UI.sync(() -> {
				assertEquals("Configuration incompatibility", refusal.getText());
				assertNotNull(UI.find(refusal, org.eclipse.swt.widgets.Label.class, "Selected platform is not supported by iDigi Dia 1.2.1 version."));
				refusal.close();
				return dialog.close();
			});
			// After the refusal, no project of that name may exist.
			assertTrue(!ResourcesPlugin.getWorkspace().getRoot().getProject("usbdia").exists());
		}
	}

	@Test
	public void createsADiaProjectThatBuildsItsZips() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("dia");
			createProject("diaproject", "dia", null, false);
			IProject project = waitForProject("diaproject");

			assertTrue(project.hasNature("com.pelviza.dpdev.build.DpDevDIAPrjNature"));
			for (String folder : new String[] { "custom_devices", "custom_presentations", "custom_loggers", "custom_services" }) {
				assertTrue(folder, project.getFile(folder + "/__init__.py").exists());
			}
			String yml = new String(Files.readAllBytes(project.getFile("dia.yml").getLocation().toFile().toPath()));
			// The default YML has at least a presentations section and a tracing section.
			assertTrue(yml, yml.contains("presentations:") && yml.contains("tracing:"));
			DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
			assertEquals("dia.yml", descriptor.getProjectValue("configuration_file"));
			assertEquals("ConnectPort X4", descriptor.getProjectValue("device"));
			assertEquals("127.0.0.1", descriptor.getProjectValue("IP"));

			// An explicit full build runs the DIA builder now instead of relying on the
			// auto-build.
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			File release = project.getFolder("build/release").getLocation().toFile();
			// dia.zip holds the YML and the compiled .pyc files of the core and custom folders.
			try (ZipFile zip = new ZipFile(new File(release, "dia.zip"))) {
				assertNotNull(zip.getEntry("dia.yml"));
				assertNotNull(zip.getEntry("core/core_services.pyc"));
				assertNotNull(zip.getEntry("custom_devices/__init__.pyc"));
			}
			assertTrue(new File(release, "dia.py").exists());
			assertTrue(new File(release, "dpdsrv.py").exists());
			assertTrue(project.getFile("build/debug/dpdebug.zip").exists());
			// A successful build leaves no DIA problem marker.
			assertEquals(0, diaMarkers(project).length);

			// A DIA folder that is gone or unset: the builder warns and builds with the default DIA.
			String diaPath = descriptor.getProjectValue("Dia_path");
			// Two unusable values are tried, each with its own full build: a path under
			// build/release that doesn't exist, and the empty string. Each value is the assertion
			// message, so a failure shows which one broke.
			for (String unusable : new String[] { new File(release, "gone").getPath(), "" }) {
				descriptor.setProjectValue("Dia_path", unusable);
				project.build(IncrementalProjectBuilder.FULL_BUILD, null);
				assertEquals(unusable, 0, diaMarkers(project).length);
				assertTrue(unusable, new File(release, "dpdsrv.py").exists());
			}
			// The original Dia_path is restored before the YML checks.
			descriptor.setProjectValue("Dia_path", diaPath);

			// A YML with problems: the builder asks first; No stops the build with its marker.
			project.getFile("dia.yml").createMarker("com.pelviza.dpdev.YMLProblemMarker");
			// The build runs on its own thread because it waits for an answer to its question;
			// this thread finds the dialog and answers it.
			Thread build = new Thread(() -> {
				try {
					project.build(IncrementalProjectBuilder.FULL_BUILD, null);
				} catch (Exception e) {
					// Runnable can't throw checked exceptions, so a failure is wrapped and ends
					// only the build thread.
					throw new IllegalStateException(e);
				}
			});
			build.start();
			Shell question = UI.waitForShell(shown -> shown instanceof MessageDialog, 30000);
			assertNotNull("no question", question);
			UI.sync(() -> {
				// Only that the question has some text is checked, not its wording.
				assertTrue(UI.find(question, org.eclipse.swt.widgets.Label.class, null).getText().length() > 0);
				UI.click(UI.find(question, Button.class, "&No"));
				return null;
			});
			// Waits at most 30 s for the build; the marker checks then show whether it stopped as
			// expected.
			build.join(30000);
			assertEquals("Errors building project diaproject", diaMarkers(project)[0].getAttribute(IMarker.MESSAGE));
			// The stopped build leaves exactly one DIA marker.
			assertTrue(diaMarkers(project).length == 1);

			project.getFile("dia.yml").delete(true, null);
			// Deleting dia.yml and building again must report the missing YML through a DIA
			// marker.
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			// The YML editor's plug-in, once started, clears the project's YML file name on the delete.
			String missing = (String) diaMarkers(project)[0].getAttribute(IMarker.MESSAGE);
			// The pattern accepts the message with and without the file name, such as "Project YML
			// file dia.yml is missing" and "Project YML file is missing".
			assertTrue(missing, missing.matches("Project YML file (dia.yml )?is missing"));
		}
	}
}
