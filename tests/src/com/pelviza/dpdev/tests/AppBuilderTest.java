/*
 * Each test opens a DeviceStandIn in try-with-resources, saves a configuration under a name, and
 * creates a project passing that same name, so the project uses the saved configuration. It then
 * changes files, waits for pending auto-builds and runs one explicit full build. Results are
 * checked in three places: files under the project's build folder, the markers of type MARKER, and
 * the text of the "Digi Python-Build" console. The file src/<project>.py must exist after
 * creation, since the tests append to it.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.Test;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;

import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

/**
 * A build of a Python application project made by the wizard runs the install folder's
 * module_builder.py with the project's interpreter and writes the release and debug folders,
 * reporting in its console; a missing main module gets the builder's marker, and so does a module
 * with a syntax error.
 */
public class AppBuilderTest {

	/**
	 * Queried with subtypes included and at infinite depth, so a marker on any resource of the
	 * project counts; zero of them means the build found no problem.
	 */
	static final String MARKER = "com.pelviza.dpdev.build.appProblemMarker";

	@Test
	public void buildsTheApplicationZips() throws Exception {
		// Closing the device at the end of the block happens even when an assertion fails, so the
		// next test starts fresh.
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("build");
			IProject project = PythonProjects.create("built", "build");
			project.getFile("src/helper.py").create(new ByteArrayInputStream("VALUE = 1\n".getBytes()), true, null);
			// The import makes helper reachable from the main module, which is why helper.pyc is
			// expected in the release zip next to built.pyc.
			project.getFile("src/built.py").appendContents(new ByteArrayInputStream("import helper\n".getBytes()), true, false, null);
			// Waiting for the auto-build family lets builds triggered by the file edits finish
			// first, so they do not overlap the explicit full build.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);

			File build = project.getFolder("build").getLocation().toFile();
			// entries() sorts the names, so the expected list is alphabetical; exact equality also
			// means the release zip holds nothing else.
			assertEquals(List.of("built.pyc", "helper.pyc"), entries(new File(build, "release/_built.zip")));
			assertTrue(new File(build, "release/built.py").isFile());
			assertTrue(new File(build, "release/dpdsrv.py").isFile());
			assertTrue(new File(build, "debug/_built.zip").isFile());
			assertTrue(new File(build, "debug/dpdsrv.py").isFile());
			assertTrue(entries(new File(build, "debug/dpdebug.zip")).contains("dpdsrv.py"));
			// The builder writes the project's OS location into translated_paths.py under the
			// install folder, not into the project.
			String paths = Files.readString(new File(UI.installFolder(), "Python_Apps/debug_sources/translated_paths.py").toPath());
			assertTrue(paths, paths.contains("PATHS_FROM_ECLIPSE_TO_PYTHON") && paths.contains(project.getLocation().toOSString()));
			// Build outputs must be marked derived.
			assertTrue(project.getFile("build/release/_built.zip").isDerived());
			assertTrue(project.getFile("build/debug/dpdebug.zip").isDerived());
			assertEquals(0, project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE).length);
			// The console is written asynchronously, so console() polls until the success line
			// appears or about five seconds pass.
			String console = console("Build successful.");
			assertTrue(console, console.contains("Build successful."));
		}
	}

	@Test
	public void anExternalZipWithoutFolderEntriesIsUnpacked() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("zipped");
			IProject project = PythonProjects.create("zipped", "zipped");
			// Unpacked into a folder of the temporary folder named after it.
			File zip = Files.createTempFile("extlib", ".zip").toFile();
			zip.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry("pkg/__init__.py"));
				out.putNextEntry(new ZipEntry("pkg/ext.py"));
				out.write("VALUE = 2\n".getBytes());
			}
			IPythonPathNature paths = PythonNature.getPythonPathNature(project);
			// The zip is appended to the existing external source path, using "|" as the separator
			// between paths.
			paths.setProjectExternalSourcePath(paths.getProjectExternalSourcePath(false) + "|" + zip.getPath());
			project.getFile("src/zipped.py").appendContents(new ByteArrayInputStream("import pkg.ext\n".getBytes()), true, false, null);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			// No marker means that "import pkg.ext" resolved from the unpacked zip.
			assertEquals(0, project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE).length);
		}
	}

	@Test
	public void aMissingMainModuleIsMarked() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("unbuilt");
			IProject project = PythonProjects.create("unbuilt", "unbuilt");
			PythonAppPrjDescriptor values = new PythonAppPrjDescriptor(project);
			project.getFile("src/unbuilt.py").delete(true, null);
			// DPDev's UI plug-in drops the entry point of a deleted main module.
			for (int i = 0; i < 50 && !values.getProjectValue("entry_point").isEmpty(); i++) {
				Thread.sleep(200);
			}
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			List<String> messages = new ArrayList<>();
			for (IMarker marker : project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE)) {
				messages.add(marker.getAttribute(IMarker.MESSAGE, ""));
			}
			assertTrue(messages.toString(), messages.contains("Project Main Module is missing"));

			// A main module without an extension is no Python module either.
			project.getFile("src/unbuilt").create(new ByteArrayInputStream(new byte[0]), true, null);
			// An extensionless file that exists is still refused, and the expected message names
			// it "unbuilt" without the folder.
			values.setProjectValue("entry_point", "src/unbuilt");
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			messages.clear();
			for (IMarker marker : project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE)) {
				messages.add(marker.getAttribute(IMarker.MESSAGE, ""));
			}
			assertTrue(messages.toString(), messages.contains("Project Main Module unbuilt is missing"));
		}
	}

	@Test
	public void aSyntaxErrorFailsTheBuild() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			device.saveConfiguration("broken");
			IProject project = PythonProjects.create("broken", "broken");
			// "def broken(:" is invalid Python, so compiling helper fails even though the main
			// module itself is valid.
			project.getFile("src/helper.py").create(new ByteArrayInputStream("def broken(:\n    pass\n".getBytes()), true, null);
			project.getFile("src/broken.py").appendContents(new ByteArrayInputStream("import helper\n".getBytes()), true, false, null);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			String error = "SyntaxError: invalid syntax (" + project.getFile("src/helper.py").getLocation().toOSString() + ", line 1)";
			List<String> messages = new ArrayList<>();
			for (IMarker marker : project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE)) {
				messages.add(marker.getAttribute(IMarker.MESSAGE, ""));
			}
			assertTrue(messages.toString(), messages.contains("Error executing script: " + error));
			String console = console(error);
			// The build must stop at the error: the console shows it and never reaches the success
			// line.
			assertTrue(console, console.contains(error) && !console.contains("Build successful."));
		}
	}

	/**
	 * Returns the names of every entry of the zip, sorted.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile file = new ZipFile(zip)) {
			file.stream().forEach(entry -> names.add(entry.getName()));
		}
		Collections.sort(names);
		return names;
	}

	/** The text of the build console, once its streams have written the awaited text. */
	private static String console(String awaited) throws Exception {
		String text = "";
		// At most 25 rounds of 200 ms, about five seconds; the loop stops early once the awaited
		// text is present.
		for (int i = 0; i < 25 && !text.contains(awaited); i++) {
			Thread.sleep(200);
			for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
				if (console.getName().equals("Digi Python-Build")) {
					// Reads the document through UI.sync so the read is done on the display
					// thread.
					text = UI.sync(() -> ((TextConsole) console).getDocument().get());
				}
			}
		}
		// Returns the last text read even when the awaited text never appeared, so the caller's
		// assertion message shows what the console held.
		return text;
	}
}
