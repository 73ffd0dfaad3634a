/* Stand-in for the workbench framework's ReadMeWriter, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.core.WorkbenchSample;

/**
 * Writes the README.txt of a sample: its name, description and the platforms it runs on, and for
 * a project also the project's platform.
 */
public abstract class ReadMeWriter {

	public static final String README_FILE = "README.txt";

	/** @return every platform there is, for samples that run on all */
	protected abstract String[] getAllSupportedPlatforms();

	/** @return the platform the project is made for, or null */
	protected abstract String getCurrentPlatform(IProject project);

	/** Writes the sample's README into the project. */
	public void writeReadMeFile(IWorkbenchSample sample, IProject project) throws IOException, CoreException {
		write(sample, project.getLocation().toFile(), getCurrentPlatform(project));
		project.getFile(README_FILE).refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
	}

	/** Writes the sample's README into the folder. */
	public void writeReadMeFile(IWorkbenchSample sample, File folder) throws IOException {
		write(sample, folder, null);
	}

	private void write(IWorkbenchSample sample, File folder, String currentPlatform) throws IOException {
		List<String> platforms = sample.getPlatforms();
		if (platforms.contains(WorkbenchSample.ALL_PLATFORMS))
			platforms = Arrays.asList(getAllSupportedPlatforms());
		StringBuilder text = new StringBuilder();
		text.append(sample.getName()).append('\n');
		text.append("=".repeat(sample.getName().length())).append("\n\n");
		text.append(sample.getDescription()).append("\n\n");
		text.append("Supported platforms:\n");
		for (String platform : platforms)
			text.append("  - ").append(platform).append('\n');
		if (currentPlatform != null && currentPlatform.length() > 0)
			text.append("\nProject platform: ").append(currentPlatform)
					.append(platforms.contains(currentPlatform) ? " (supported)" : " (not supported by this sample)").append('\n');
		Files.write(new File(folder, README_FILE).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
