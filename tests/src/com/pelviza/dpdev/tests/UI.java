package com.pelviza.dpdev.tests;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

/** Helpers for tests that drive the workbench from the test thread. */
public final class UI {

	private UI() {
	}

	/** Runs the callable on the UI thread and returns its result, rethrowing its exception. */
	public static <T> T sync(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Waits up to the timeout until the condition holds, failing with "timed out". */
	public static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(200);
		}
	}

	/** Runs a toolbar action of the view without waiting, as its dialog blocks the UI thread. */
	public static void runToolbarAction(IViewPart view, String text) {
		display().asyncExec(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
					((ActionContributionItem) item).getAction().run();
				}
			}
		});
	}

	/** Waits up to the timeout for a shell whose window data passes the test; null if none comes. */
	public static Shell waitForShell(java.util.function.Predicate<Object> test, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			Shell shell = sync(() -> {
				for (Shell candidate : display().getShells()) {
					if (candidate.isVisible() && test.test(candidate.getData())) {
						return candidate;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** The stand-in DPDev install folder of this checkout. */
	public static File installFolder() {
		return new File(System.getProperty("dpdev.root"), "stubs/dpdev-install");
	}

	/** The first control of the type, with the text when one is given, below the composite. */
	public static <T extends Control> T find(Composite root, Class<T> type, String text) {
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(text(child)))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A new delegate of the action with this id in an action set, as the workbench creates it. */
	public static Object actionSetAction(String id) throws Exception {
		for (IConfigurationElement set : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets")) {
			for (IConfigurationElement action : set.getChildren("action")) {
				if (action.getAttribute("id").equals(id)) {
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new AssertionError("no action " + id + " in an action set");
	}

	/** Clicks the button with this text below the shell later, in the UI thread: for buttons that open a modal dialog. */
	public static void clickLater(Shell shell, String text) {
		display().asyncExec(() -> click(find(shell, Button.class, text)));
	}

	/** The control after this one in its parent. */
	public static Control next(Control control) {
		Control[] siblings = control.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == control) {
				return siblings[i + 1];
			}
		}
		return null;
	}

	/** Waits for a message dialog with this title, closes it and returns its message. */
	public static String closeMessage(String title, long timeoutMillis) throws Exception {
		Shell shell = waitForShell(data -> data instanceof MessageDialog && title.equals(((MessageDialog) data).getShell().getText()),
				timeoutMillis);
		if (shell == null) {
			throw new AssertionError("no message '" + title + "'");
		}
		return sync(() -> {
			String message = labelText(shell);
			((MessageDialog) shell.getData()).close();
			return message;
		});
	}

	/** The first label with a text below the composite. */
	private static String labelText(Composite root) {
		for (Control child : root.getChildren()) {
			String text = child instanceof Label ? ((Label) child).getText()
					: child instanceof Composite ? labelText((Composite) child) : null;
			if (text != null && !text.isEmpty()) {
				return text;
			}
		}
		return null;
	}

	/** Opens the Device Manager, not blocking, and selects the configuration or type of this name (in the UI thread). */
	public static RemoteTargetsConfigurationDialog deviceManager(String name) {
		RemoteTargetsConfigurationDialog dialog = new RemoteTargetsConfigurationDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Device Manager");
		dialog.setBlockOnOpen(false);
		dialog.open();
		Tree tree = find(dialog.getShell(), Tree.class, null);
		for (TreeItem type : tree.getItems()) {
			for (TreeItem item : type.getItems()) {
				select(tree, item, name);
			}
			select(tree, type, name);
		}
		return dialog;
	}

	private static void select(Tree tree, TreeItem item, String name) {
		if (item.getText().equals(name) || item.getText().equals(name + " (current)")) {
			tree.setSelection(item);
			Event event = new Event();
			event.item = item;
			tree.notifyListeners(SWT.Selection, event);
		}
	}

	private static String text(Control control) {
		if (control instanceof Button) {
			return ((Button) control).getText();
		}
		return control instanceof Label ? ((Label) control).getText() : null;
	}
}
