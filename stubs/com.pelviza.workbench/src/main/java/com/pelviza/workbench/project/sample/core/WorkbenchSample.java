/* Stand-in for the workbench framework's sample, written for DPDev. */
package com.pelviza.workbench.project.sample.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A sample read from the sample.properties file of its folder. */
public class WorkbenchSample implements IWorkbenchSample {

	public static final String DESCRIPTOR = "sample.properties";
	public static final String ALL_PLATFORMS = "All";

	private final File folder;
	private final Properties attributes = new Properties();

	public WorkbenchSample(File folder) throws IOException {
		this.folder = folder;
		try (InputStream in = new FileInputStream(new File(folder, DESCRIPTOR))) {
			attributes.load(in);
		}
	}

	public String getID() {
		return folder.getName();
	}

	public String getAttribute(String name) {
		return attributes.getProperty(name);
	}

	public String getName() {
		return attributes.getProperty("name", getID());
	}

	public String getDescription() {
		return attributes.getProperty("description", "");
	}

	public List<String> getPlatforms() {
		List<String> platforms = new ArrayList<String>();
		for (String platform : attributes.getProperty("platforms", ALL_PLATFORMS).split(","))
			if (platform.trim().length() > 0)
				platforms.add(platform.trim());
		return platforms;
	}

	/** @return whether the sample runs on the platform */
	public boolean runsOn(String platform) {
		return getPlatforms().contains(ALL_PLATFORMS) || getPlatforms().contains(platform);
	}

	public File getFolder() {
		return folder;
	}

	@Override
	public String toString() {
		return getName();
	}
}
