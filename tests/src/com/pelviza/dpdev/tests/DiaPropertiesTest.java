/*
 * Drives the DIA property page of a newly created project 'diaprops', then the Import iDigi Dia
 * sources contribution, and checks what each leaves behind. The checks cover the project
 * descriptor, the external source paths and a launch configuration. The launch configuration is
 * saved before the page opens, so Apply can be seen to rewrite its YML attribute. The After method
 * deletes the project, so each run starts without it.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;

/**
 * The DIA property page moves a project to another DIA version and YML file, and the "Import iDigi
 * Dia sources" pop-up action makes it hold the DIA sources itself.
 */
public class DiaPropertiesTest {

	/**
	 * Passed both as the page to select and as the only page the dialog may show, so
	 * getSelectedPage later returns this page.
	 */
	static final String PAGE = "com.pelviza.dpdev.build.properties.DigiDIAProperty";

	/**
	 * JUnit runs this after the test whether it passes or fails, so a leftover 'diaprops' project
	 * cannot break the project creation in the next run.
	 */
	@org.junit.After
	public void removeProjects() throws Exception {
		DiaProjectTest.remove("diaprops");
	}

	@Test
	public void changesTheDiaAndImportsItsSources() throws Exception {
		IProject project;
		// The device is only needed while the project is created. The try block closes it before
		// the page and the pop-up action are exercised.
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("diaprops");
			DiaProjectTest.createProject("diaprops", "diaprops", null, false);
			project = DiaProjectTest.waitForProject("diaprops");
		}
		// A second, existing YML file for the page to switch to. The force flag true lets create
		// write even if the workspace and disk disagree.
		project.getFile("other.yml").create(new ByteArrayInputStream("devices:\n".getBytes()), true, null);
		// The launch starts on dia.yml and is mapped to the project. After Apply its saved YML
		// attribute must read other.yml.
		ILaunchConfigurationWorkingCopy launch = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.pelviza.dpdev.debug.DigiDIALaunchConfiguration").newInstance(null, "diaprops launch");
		launch.setAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", "diaprops");
		launch.setAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", "dia.yml");
		launch.setMappedResources(new IResource[] { project });
		ILaunchConfiguration saved = launch.doSave();

		// setBlockOnOpen(false) makes open return at once instead of running its own event loop.
		// This keeps the dialog up while the next block drives its widgets.
		PreferenceDialog dialog = UI.sync(() -> {
			PreferenceDialog opened = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					project, PAGE, new String[] { PAGE }, null);
			opened.setBlockOnOpen(false);
			opened.open();
			return opened;
		});
		// The error message is read between the two setText calls, while the field names a file
		// that does not exist. It is returned for the assertion that follows.
		String wrong = UI.sync(() -> {
			org.eclipse.jface.preference.PreferencePage properties = (org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage();
			Composite page = (Composite) properties.getControl();
			Text yml = UI.find(page, Text.class, null);
			yml.setText("missing.yml");
			String message = properties.getErrorMessage();
			yml.setText("other.yml");
			// setSelection alone fires no SWT event, so the button is also clicked for the page's
			// listeners to switch to a chosen version.
			Button version = UI.find(page, Button.class, "Select an iDigi Dia version:");
			version.setSelection(true);
			UI.click(version);
			Combo versions = UI.find(page, Combo.class, null);
			// The combo is set by the index of the label '2.0.3'. If that label were absent,
			// indexOf gives -1, which Combo.select ignores, and the Dia_2.0 assertion would fail.
			versions.select(Arrays.asList(versions.getItems()).indexOf("2.0.3"));
			// select does not notify listeners either, so a Selection event is sent explicitly.
			versions.notifyListeners(SWT.Selection, new Event());
			UI.click(UI.find(dialog.getShell(), Button.class, "&Apply"));
			return message;
		});
		assertEquals("The file \"/diaprops/missing.yml\" does not exist.", wrong);
		UI.sync(() -> dialog.close());

		// A new descriptor reads the values Apply stored: the configuration file must be other.yml
		// and the DIA path must point into a Dia_2.0 folder.
		DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
		assertEquals("other.yml", descriptor.getProjectValue("configuration_file"));
		assertTrue(descriptor.getProjectValue("Dia_path"), descriptor.getProjectValue("Dia_path").contains("Dia_2.0"));
		// The paths are joined with '|' so one string can be searched and also shown as the
		// failure message. It must hold the 2.0 sources and no 1.4 sources.
		String paths = String.join("|", DPDevPlugin.getProjectExternalSourcePaths(project));
		assertTrue(paths, paths.contains("Dia_2.0/src") && !paths.contains("1.4/src"));
		assertEquals("other.yml", saved.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", ""));

		// The pop-up action, enabled by the property tester, copies the DIA into the project.
		IConfigurationElement contribution = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				.filter(element -> "com.pelviza.dpdev.build.UpgradeFullDia".equals(element.getAttribute("id"))).findFirst().get();
		// The enablement element becomes an expression evaluated with the project as default
		// variable. It must be TRUE before the import and FALSE once the project holds its own
		// sources.
		Expression enablement = ExpressionConverter.getDefault().perform(contribution.getChildren("enablement")[0]);
		assertEquals(EvaluationResult.TRUE, enablement.evaluate(new EvaluationContext(null, project)));
		// The delegate is built from the action element's class attribute. An empty Action serves
		// as the IAction it is handed, and selectionChanged gives it the project before run.
		IObjectActionDelegate upgrade = (IObjectActionDelegate) contribution.getChildren("action")[0].createExecutableExtension("class");
		Action action = new Action() {
		};
		upgrade.selectionChanged(action, new StructuredSelection(project));
		// run is queued with asyncExec rather than called in place, because it opens a modal
		// confirmation that blocks until answered. OK is then pressed on that MessageDialog.
		UI.display().asyncExec(() -> upgrade.run(action));
		Shell confirm = UI.waitForShell(shown -> shown instanceof MessageDialog, 20000);
		assertNotNull("no confirmation", confirm);
		UI.sync(() -> {
			UI.click(UI.find(confirm, Button.class, "OK"));
			return null;
		});
		// Nothing signals when the import ends. The descriptor is therefore re-read every 200 ms
		// until autocontained_project is "true", failing once 30 seconds have passed.
		long end = System.currentTimeMillis() + 30000;
		while (!"true".equals(new DIAPrjDescriptor(project).getProjectValue("autocontained_project"))) {
			assertTrue("not self-contained", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// Joining the auto-build family waits for any running or queued auto-build before the
		// files and paths are checked.
		Job.getJobManager().join(org.eclipse.core.resources.ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		// After the import the project holds core_services.py and make.py, and its DIA path is the
		// project's own location. The Dia_2.0 sources also leave the external paths.
		assertTrue(project.getFile("src/core/core_services.py").exists());
		assertTrue(project.getFile("make.py").exists());
		assertEquals(project.getLocation().toOSString(), new DIAPrjDescriptor(project).getProjectValue("Dia_path"));
		assertFalse(String.join("|", DPDevPlugin.getProjectExternalSourcePaths(project)).contains("Dia_2.0/src"));
		assertEquals(EvaluationResult.FALSE, enablement.evaluate(new EvaluationContext(null, project)));
	}
}
