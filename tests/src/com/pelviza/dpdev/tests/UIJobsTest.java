/*
 * Drives features of the UI plug-in through the workbench and its extension registries: it opens
 * the remote debugging perspective, moves and deletes a project's main module, reads the overlay
 * the problem decorator gives, evaluates launch-shortcut enablement and reads the new-wizard
 * drop-down menus. appProject builds a fresh Python application project that several tests start
 * from. Work on widgets and workbench pages goes through UI.sync or asyncExec because the tests
 * run off the UI thread, and questions a step opens are answered from the test thread by polling
 * the shells.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.ui.DPDevUIImages;

/**
 * The UI plug-in's smaller jobs as its plugin.xml joins them: the remote debugging perspective,
 * the main module following renames, problem overlays and the main-module property tester (Run As).
 */
public class UIJobsTest {

	/**
	 * Deletes any project left under that name by an earlier run, so each test starts from the
	 * same files and settings.
	 */
	private static IProject appProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The PyDev nature plus the DPDev Python project nature; runAs shows that swapping the
		// latter for the DIA nature changes which shortcuts apply.
		description.setNatureIds(new String[] { "org.python.pydev.pythonNature", "com.pelviza.dpdev.build.DpDevPythonPrjNature" });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		project.getFile("src/main.py").create(new ByteArrayInputStream("print('hi')\n".getBytes()), true, null);
		// entry_point is the descriptor key the tests read back to see where the main module now
		// is.
		new PythonAppPrjDescriptor(project).setProjectValue("entry_point", "src/main.py");
		return project;
	}

	@Test
	public void remoteDebuggingPerspectiveOpensWithItsViews() throws Exception {
		// All page work runs in one sync block, so the perspective is closed before the list of
		// missing views is returned.
		List<String> missing = UI.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective("com.pelviza.dpdev.ui.debug_perspective",
					PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			List<String> absent = new ArrayList<>();
			for (String id : new String[] { "org.eclipse.debug.ui.DebugView", "org.eclipse.debug.ui.BreakpointView",
					"org.eclipse.debug.ui.VariableView", "org.eclipse.debug.ui.ExpressionView", "org.eclipse.ui.views.ProgressView",
					"org.eclipse.ui.console.ConsoleView", "org.eclipse.tm.terminal.view.TerminalView" }) {
				if (page.findViewReference(id) == null) {
					absent.add(id);
				}
			}
			// Closing without saving or asking leaves the workbench in its earlier perspective for
			// the next test.
			page.closePerspective(page.getPerspective(), false, false);
			return absent;
		});
		// Comparing with an empty list makes a failure print every missing view id.
		assertEquals(List.of(), missing);
	}

	/**
	 * Waits up to 10 seconds for any MessageDialog and clicks the button with exactly that text,
	 * so the mnemonic sign in "&Yes" must be included.
	 */
	private static void answer(String button) throws Exception {
		Shell question = UI.waitForShell(shown -> shown instanceof MessageDialog, 10000);
		assertNotNull(question);
		UI.sync(() -> {
			UI.click(UI.find(question, Button.class, button));
			return null;
		});
	}

	@Test
	public void mainModuleFollowsRenamesAndDeletes() throws Exception {
		IProject project = appProject("follows");
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration").newInstance(null, "follows");
		wc.setAttribute(DpDevBuildPlugin.ATTR_PROJECT, "follows");
		wc.setAttribute(DpDevBuildPlugin.ATTR_MAIN_MODULE, "src/main.py");
		ILaunchConfiguration config = wc.doSave();

		// The move makes the plug-in ask whether to follow it; answering Yes lets the new path
		// reach both the project descriptor and the launch configuration.
		project.getFile("src/main.py").move(project.getFile("src/app.py").getFullPath(), true, null);
		answer("&Yes");
		// Both updates arrive asynchronously, so each is polled for up to 20 seconds.
		UI.waitUntil(() -> "src/app.py".equals(new PythonAppPrjDescriptor(project).getProjectValue("entry_point")), 20000);
		UI.waitUntil(() -> "src/app.py".equals(config.getAttribute(DpDevBuildPlugin.ATTR_MAIN_MODULE, "")), 20000);

		project.getFile("src/app.py").delete(true, null);
		// After the delete both values become empty strings; the default "x" below makes a missing
		// attribute keep the wait going instead of passing.
		UI.waitUntil(() -> "".equals(new PythonAppPrjDescriptor(project).getProjectValue("entry_point")), 20000);
		UI.waitUntil(() -> "".equals(config.getAttribute(DpDevBuildPlugin.ATTR_MAIN_MODULE, "x")), 20000);
		// The saved launch configuration persists in the workspace, so the test removes it.
		config.delete();
	}

	@Test
	public void problemMarkersGiveErrorAndWarningOverlays() throws Exception {
		IProject project = appProject("overlays");
		IFile main = project.getFile("src/main.py");
		IMarker warning = main.createMarker(IMarker.PROBLEM);
		warning.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		// With only a warning marker, the file itself gets the warning overlay.
		assertEquals(DPDevUIImages.DESC_OVR_WARNING, overlay(main));
		IMarker error = main.createMarker(IMarker.PROBLEM);
		error.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		// Checked on the project, not the file: the decorator must carry the marker up to the
		// project, and an error must win over the warning still present.
		assertEquals(DPDevUIImages.DESC_OVR_ERROR, overlay(project));
		error.delete();
		warning.delete();
		// With both markers gone, no overlay is added and overlay returns null.
		assertEquals(null, overlay(project));
	}

	/** The overlay the workbench's DPDev problem decorator gives the resource. */
	private static ImageDescriptor overlay(IResource resource) throws Exception {
		// The decoration is collected with a minimal IDecoration that keeps only the last overlay
		// added and ignores prefixes, suffixes, colours and fonts.
		return UI.sync(() -> {
			ImageDescriptor[] overlay = new ImageDescriptor[1];
			PlatformUI.getWorkbench().getDecoratorManager().getLightweightLabelDecorator("com.pelviza.dpdev.ui.problemDecorator")
					.decorate(resource, new IDecoration() {
						public void addPrefix(String prefix) {
						}

						public void addSuffix(String suffix) {
						}

						public void addOverlay(ImageDescriptor image) {
							overlay[0] = image;
						}

						public void addOverlay(ImageDescriptor image, int quadrant) {
							overlay[0] = image;
						}

						public void setForegroundColor(org.eclipse.swt.graphics.Color color) {
						}

						public void setBackgroundColor(org.eclipse.swt.graphics.Color color) {
						}

						public void setFont(org.eclipse.swt.graphics.Font font) {
						}

						public IDecorationContext getDecorationContext() {
							return null;
						}
					});
			return overlay[0];
		});
	}

	@Test
	public void runAsOffersTheAppOnItsMainModuleAndDiaOnItsProjectFiles() throws Exception {
		IProject project = appProject("tester");
		project.getFile("src/other.py").create(new ByteArrayInputStream(new byte[0]), true, null);
		String app = "com.pelviza.dpdev.debug.DigiPythonAppShortcut";
		// The app shortcut applies to the main module, its folder and its project, but not to
		// another module; the DIA shortcut does not apply while the project has the Python
		// application nature.
		assertTrue(runAs(app, project.getFile("src/main.py")));
		assertTrue(runAs(app, project.getFolder("src")));
		assertTrue(runAs(app, project));
		assertFalse(runAs(app, project.getFile("src/other.py")));
		assertFalse(runAs("com.pelviza.dpdev.debug.DigiDIAShortcut", project.getFile("src/main.py")));
		// Replacing the application nature with the DIA nature turns the results round: the local
		// DIA shortcut applies to any module and the app shortcut no longer to main.py.
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "org.python.pydev.pythonNature", "com.pelviza.dpdev.build.DpDevDIAPrjNature" });
		project.setDescription(description, null);
		assertTrue(runAs("com.pelviza.dpdev.debug.LocaliDigiDIAShortcut", project.getFile("src/other.py")));
		assertFalse(runAs(app, project.getFile("src/main.py")));
	}

	/** Whether Run As offers the launch shortcut for this selection: its contextual launch enablement, evaluated as the debug UI does. */
	private static boolean runAs(String shortcut, Object selected) throws Exception {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts")) {
			if (shortcut.equals(element.getAttribute("id"))) {
				// The one-element selection is both the default variable and the "selection"
				// variable, and plug-in activation is allowed, so the enablement evaluates as it
				// would for a Run As menu.
				List<Object> selection = List.of(selected);
				EvaluationContext context = new EvaluationContext(null, selection);
				context.setAllowPluginActivation(true);
				context.addVariable("selection", selection);
				// Only the first contextualLaunch element and its first enablement child are read;
				// a shortcut lacking them fails here with an array index error.
				return ExpressionConverter.getDefault().perform(element.getChildren("contextualLaunch")[0].getChildren("enablement")[0])
						.evaluate(context) == EvaluationResult.TRUE;
			}
		}
		// Reached only when no launch shortcut has the given id.
		throw new AssertionError("no shortcut " + shortcut);
	}

	@Test
	public void newWizardDropDownsListAndOpenTheDPDevWizards() throws Exception {
		String base = "com.pelviza.dpdev.internal.ui.New";
		// Each id is base plus a suffix, for example
		// com.pelviza.dpdev.internal.ui.NewProjectDropDownAction.
		assertEquals(List.of("Digi Python Application Project", "iDigi Dia Project"), items(base + "ProjectDropDownAction"));
		assertTrue(items(base + "FileDropDownAction").containsAll(List.of("Python Module", "iDigi Dia Element")));
		assertEquals(List.of("Python Package"), items(base + "PackageDropDownAction"));
		assertFalse(items(base + "FolderDropDownAction").isEmpty());
		com.pelviza.dpdev.internal.ui.AbstractWizardDropDownAction project =
				(com.pelviza.dpdev.internal.ui.AbstractWizardDropDownAction) UI.actionSetAction(base + "ProjectDropDownAction");
		// run opens a modal wizard, so it is started with asyncExec and the wizard is then found
		// by polling the shells.
		UI.display().asyncExec(() -> project.run(null));
		Shell wizard = UI.waitForShell(shown -> shown instanceof org.eclipse.jface.wizard.WizardDialog, 10000);
		assertNotNull(wizard);
		UI.sync(() -> {
			wizard.close();
			return null;
		});
	}

	/** The labels of a drop-down's menu. */
	private static List<String> items(String id) throws Exception {
		// A new delegate builds its menu on the workbench shell inside the UI thread; a second
		// sync reads the labels and disposes of the menu.
		org.eclipse.swt.widgets.Menu menu = UI.sync(() -> ((org.eclipse.ui.IWorkbenchWindowPulldownDelegate) UI.actionSetAction(id))
				.getMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()));
		return UI.sync(() -> {
			List<String> labels = new ArrayList<>();
			for (org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
				labels.add(item.getText());
			}
			menu.dispose();
			return labels;
		});
	}
}
