package com.pelviza.dpdev.tests;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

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

	private static String text(Control control) {
		if (control instanceof Button) {
			return ((Button) control).getText();
		}
		return control instanceof Label ? ((Label) control).getText() : null;
	}
}
