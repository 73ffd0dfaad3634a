/*
 * Drives the plugin's popup-menu actions the way a view would. popupAction finds an action in the
 * popupMenus extensions and instantiates its class. The rebuild test runs that action twice: first
 * it expects the build output, then, with the project's is_launching session property set, it
 * expects a message and no output. popup fills a view's context menu by sending SWT.Show and
 * records each item's enabled state; the properties test uses it to check that the item is enabled
 * for a project and disabled for a folder in two views.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

/**
 * The Project Explorer's Rebuild DPDev Project action builds the selected project, and refuses
 * while the project is launching; DPDev Project Properties is offered on projects alone.
 */
public class ProjectActionsTest {

	/** A new delegate of the popup-menu action with this id, as the workbench creates it. */
	static Object popupAction(String id) throws Exception {
		// The first action with a matching id, across all popupMenus contributions, wins.
		for (IConfigurationElement menus : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			for (IConfigurationElement action : menus.getChildren("action")) {
				if (action.getAttribute("id").equals(id)) {
					// Each call creates a new instance of the action's class.
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new AssertionError("no popup action " + id);
	}

	@Test
	public void rebuildBuildsTheSelectedProjectUnlessItIsLaunching() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("actions");
			IProject project = PythonProjects.create("actions", "actions");
			IViewActionDelegate rebuild = (IViewActionDelegate) popupAction("com.pelviza.dpdev.build.projectExplorer.rebuildProject");
			UI.sync(() -> {
				IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer");
				// init and selectionChanged give the delegate its view and the selected project
				// before run, in the order the workbench uses.
				rebuild.init(explorer);
				rebuild.selectionChanged(new Action() {}, new StructuredSelection(project));
				rebuild.run(new Action() {});
				return null;
			});
			// join returns at once if no manual-build job exists yet, so the sleep gives the
			// action time to schedule one.
			Thread.sleep(500);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
			assertTrue(project.getFile("build/release/_actions.zip").exists());

			project.getFile("build/release/_actions.zip").delete(true, null);
			// Waits for any auto-build the deletion may start, so it cannot recreate the zip
			// before the check below.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			// Set back to false at the end of the try, so later runs of the action are not
			// refused.
			new PythonAppPrjDescriptor(project).setPropertyForSession("is_launching", "true");
			UI.sync(() -> {
				rebuild.run(new Action() {});
				return null;
			});
			// The message text must match exactly; the dialog is found by its title within 10
			// seconds.
			assertEquals("Cannot build project since it is currently being launched. Wait for resources uploading.",
					UI.closeMessage("Project is launching", 10000));
			assertFalse(project.getFile("build/release/_actions.zip").exists());
			new PythonAppPrjDescriptor(project).setPropertyForSession("is_launching", "false");
		}
	}

	/** The items of the view's popup menu with the element selected, each with whether it is enabled. */
	static Map<String, Boolean> popup(String viewId, Object element) throws Exception {
		Viewer viewer = UI.sync(() -> (Viewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId)
				.getSite().getSelectionProvider());
		// Retries setting the selection, since a new element may not be in the view yet; an empty
		// selection gives a null first element, which never equals element.
		UI.waitUntil(() -> UI.sync(() -> {
			viewer.setSelection(new StructuredSelection(element));
			return element.equals(((IStructuredSelection) viewer.getSelection()).getFirstElement());
		}), 10000);
		return UI.sync(() -> {
			Menu menu = viewer.getControl().getMenu();
			// Show makes the menu's contributors fill it without displaying it; Hide afterwards
			// lets them tidy up.
			menu.notifyListeners(SWT.Show, new Event());
			Map<String, Boolean> items = new HashMap<>();
			for (MenuItem item : menu.getItems()) {
				// Keyed by item text, so of two items with the same text only the last one's state
				// is kept.
				items.put(item.getText(), item.getEnabled());
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return items;
		});
	}

	@Test
	public void projectPropertiesAreOfferedOnProjectsAlone() throws Exception {
		// A bare project with no natures, plus one folder for the negative case.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("offered");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("docs");
		folder.create(true, true, null);
		try {
			for (String view : new String[] { "org.eclipse.ui.navigator.ProjectExplorer", "org.python.pydev.navigator.view" }) {
				// A missing item gives null from get, which fails both the true and the false
				// assertion.
				assertEquals(view, true, popup(view, project).get("DPDev Project Properties"));
				assertEquals(view, false, popup(view, folder).get("DPDev Project Properties"));
			}
		} finally {
			project.delete(true, true, null);
		}
	}

}
