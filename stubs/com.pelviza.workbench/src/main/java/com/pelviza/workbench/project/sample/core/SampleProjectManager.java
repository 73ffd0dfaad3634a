/* Stand-in for the workbench framework's sample manager, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

import com.pelviza.workbench.WorkbenchPlugin;

/**
 * Finds the samples of a sample folder (each sub-folder of {@code <path>/Samples} with a
 * sample.properties file) and copies a sample into a project. The sample types and their names
 * come from the extension point com.pelviza.workbench.sampleTypes.
 */
public class SampleProjectManager {

	/** The folder under a sample path that holds the samples. */
	public static final String SAMPLES_FOLDER = "Samples";

	/** @return the name of the sample type, or null for an unknown type */
	public String getTypeName(String typeId) {
		for (IConfigurationElement type : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(WorkbenchPlugin.PLUGIN_ID, "sampleTypes"))
			if (type.getAttribute("id").equals(typeId))
				return type.getAttribute("name");
		return null;
	}

	/** @return the ids of the registered sample types */
	public List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		for (IConfigurationElement type : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(WorkbenchPlugin.PLUGIN_ID, "sampleTypes"))
			types.add(type.getAttribute("id"));
		return types;
	}

	/** @return the samples under the sample path, sorted by id */
	public List<IWorkbenchSample> getSamples(String samplePath) {
		List<IWorkbenchSample> samples = new ArrayList<IWorkbenchSample>();
		File[] folders = new File(samplePath, SAMPLES_FOLDER).listFiles();
		if (folders == null)
			return samples;
		Arrays.sort(folders);
		for (File folder : folders) {
			if (new File(folder, WorkbenchSample.DESCRIPTOR).isFile()) {
				try {
					samples.add(new WorkbenchSample(folder));
				} catch (IOException e) {
					ILog.of(getClass()).error("Can't read the sample " + folder, e);
				}
			}
		}
		return samples;
	}

	/**
	 * Copies the sample's files (all but its sample.properties) into the project folder and
	 * refreshes the workspace resources of that folder.
	 */
	public void copyTemplate(String projectDir, IWorkbenchSample sample) {
		Path from = sample.getFolder().toPath();
		Path to = new File(projectDir).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else if (!file.getFileName().toString().equals(WorkbenchSample.DESCRIPTOR))
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
			for (IContainer container : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(to.toUri()))
				container.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (IOException | CoreException e) {
			ILog.of(getClass()).error("Can't copy the sample " + sample.getID(), e);
		}
	}
}
