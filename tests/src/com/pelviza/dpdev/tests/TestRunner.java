package com.pelviza.dpdev.tests;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this bundle, by name, once the workbench is up, prints the
 * closing line "N passed, N failed", writes it to the file named by the
 * system property dpdev.test.result and closes the workbench. The system
 * property dpdev.test may name one test class (simple name) to run alone.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		String summary;
		try {
			JUnitCore core = new JUnitCore();
			// Each test's name before it runs, so that a run that stops shows where.
			core.addListener(new RunListener() {
				@Override
				public void testStarted(Description description) {
					System.out.println("RUN " + description.getDisplayName());
				}
			});
			Result result = core.run(testClasses().toArray(new Class<?>[0]));
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader());
				System.out.println(failure.getTrace());
			}
			int failed = result.getFailureCount();
			summary = (result.getRunCount() - failed) + " passed, " + failed + " failed";
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			summary = "0 passed, 1 failed";
		}
		System.out.println(summary);
		String file = System.getProperty("dpdev.test.result");
		if (file != null) {
			try (FileWriter writer = new FileWriter(new File(file))) {
				writer.write(summary + "\n");
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static List<Class<?>> testClasses() throws ClassNotFoundException {
		Bundle bundle = Platform.getBundle("com.pelviza.dpdev.tests");
		String only = System.getProperty("dpdev.test");
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		for (URL entry : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
			if (only == null || name.endsWith("." + only)) {
				classes.add(bundle.loadClass(name));
			}
		}
		// In the order of their names, the same on every machine.
		classes.sort(Comparator.comparing(Class::getName));
		return classes;
	}
}
