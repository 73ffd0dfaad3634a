package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

/**
 * The Run Configurations dialog on the three DPDev launch types: a new configuration takes the
 * project selected in the Project Explorer with its main module or YML file, a change applied is
 * saved, and once the file is deleted the main tab shows its error.
 */
public class LaunchTabsTest {

	static final String YML = "presentations:\n  - name: console0\n    driver: presentations.console.console:Console\n"
			+ "    settings:\n        type: tcp\n        port: 4147\n";

	@Test
	public void pythonApplication() throws Exception {
		IProject project = LaunchProjects.app("TabsApp", "none", PythonAppLaunchTest.MAIN);
		ILaunchConfiguration config = edit("com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration", project, "-v");
		assertEquals("src/main.py", config.getAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", ""));
		assertEquals("-v", config.getAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", ""));
		assertEquals("Selected project has not main module file", errorWithout(config, project, "src/main.py"));
	}

	@Test
	public void diaProject() throws Exception {
		IProject project = LaunchProjects.dia("TabsDia", "none", YML);
		ILaunchConfiguration config = edit("com.pelviza.dpdev.debug.DigiDIALaunchConfiguration", project, null);
		assertEquals("dia.yml", config.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", ""));
		assertEquals("4147", config.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", ""));
		assertEquals(120, config.getAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", 0));
		assertEquals("Selected project has not yml configuration file", errorWithout(config, project, "dia.yml"));
	}

	@Test
	public void localDiaProject() throws Exception {
		IProject project = LaunchProjects.dia("TabsLocalDia", "none", YML);
		ILaunchConfiguration config = edit("com.pelviza.dpdev.debug.LocalDIALaunchConfiguration", project, null);
		assertEquals("dia.yml", config.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", ""));
		assertEquals(5, config.getAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", 0));
		assertEquals("Selected project has not yml configuration file", errorWithout(config, project, "dia.yml"));
	}

	/**
	 * With the project selected in the Project Explorer, makes a new configuration of the type in
	 * the Run Configurations dialog, picks "Never stop", types the arguments (when given) and
	 * applies; returns the saved configuration.
	 */
	static ILaunchConfiguration edit(String typeId, IProject project, String arguments) throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(typeId);
		// the explorer shows a new project a moment later
		long end = System.currentTimeMillis() + 20000;
		while (!UI.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			((ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));
			return page.getSelection() instanceof IStructuredSelection
					&& project.equals(((IStructuredSelection) page.getSelection()).getFirstElement());
		})) {
			assertTrue("the Project Explorer shows no " + project.getName(), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		Shell shell = open(type);
		try {
			assertTrue(UI.sync(() -> click(shell, "New launch configuration")));
			end = System.currentTimeMillis() + 20000;
			while (UI.sync(() -> button(shell, "Never stop at application startup.")) == null) {
				assertTrue("no Main tab", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
			UI.sync(() -> {
				UI.click(button(shell, "Never stop at application startup."));
				if (arguments != null) {
					multiLineText(shell).setText(arguments);
				}
				UI.click(button(shell, "Apply"));
				return null;
			});
		} finally {
			UI.display().syncExec(shell::close);
		}
		ILaunchConfiguration saved = null;
		for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(type)) {
			if (project.getName().equals(config.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", ""))) {
				saved = config;
			}
		}
		assertNotNull("no configuration of " + project.getName(), saved);
		assertEquals(project.getName(), saved.getName());
		assertEquals(1, saved.getAttribute("com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", -1));
		return saved;
	}

	/**
	 * Deletes the file (DPDev clears it from the project and its configurations), opens the dialog
	 * on the configuration and returns the error it shows.
	 */
	static String errorWithout(ILaunchConfiguration config, IProject project, String file) throws Exception {
		project.getFile(file).delete(true, null);
		Shell shell = open(config);
		try {
			return UI.sync(() -> ((TitleAreaDialog) shell.getData()).getErrorMessage());
		} finally {
			UI.display().syncExec(shell::close);
			config.delete();
			project.delete(true, true, null);
		}
	}

	/** Opens the Run Configurations dialog on the selection later, as the menu does, and waits for it. */
	static Shell open(Object selected) throws Exception {
		UI.display().asyncExec(() -> DebugUITools.openLaunchConfigurationDialogOnGroup(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new StructuredSelection(selected),
				"org.eclipse.debug.ui.launchGroup.run"));
		Shell shell = UI.waitForShell(data -> data instanceof ILaunchConfigurationDialog, 20000);
		assertNotNull("no Run Configurations dialog", shell);
		return shell;
	}

	/** Clicks the tool bar button with the tool tip. */
	static boolean click(Composite root, String toolTip) {
		for (Control child : root.getChildren()) {
			if (child instanceof ToolBar) {
				for (ToolItem item : ((ToolBar) child).getItems()) {
					if (toolTip.equals(item.getToolTipText())) {
						item.notifyListeners(SWT.Selection, new Event());
						return true;
					}
				}
			} else if (child instanceof Composite && click((Composite) child, toolTip)) {
				return true;
			}
		}
		return false;
	}

	/** The button with the label, mnemonic left out. */
	static Button button(Composite root, String label) {
		for (Control child : root.getChildren()) {
			if (child instanceof Button && label.equals(((Button) child).getText().replace("&", ""))) {
				return (Button) child;
			} else if (child instanceof Composite) {
				Button found = button((Composite) child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first multi-line text field: the program arguments. */
	static Text multiLineText(Composite root) {
		for (Control child : root.getChildren()) {
			if (child instanceof Text && (child.getStyle() & SWT.MULTI) != 0) {
				return (Text) child;
			} else if (child instanceof Composite) {
				Text found = multiLineText((Composite) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
