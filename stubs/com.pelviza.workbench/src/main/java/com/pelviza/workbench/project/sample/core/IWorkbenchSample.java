/* Stand-in for the workbench framework's IWorkbenchSample, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.core;

import java.io.File;
import java.util.List;

/**
 * A sample project: a folder holding the sample's files and a sample.properties file with its
 * attributes (name, description, mainFile, sourceFolder, platforms).
 */
public interface IWorkbenchSample {

	/** The sample's id: the name of its folder. */
	String getID();

	/** The value of the attribute in sample.properties, or null. */
	String getAttribute(String name);

	String getName();

	String getDescription();

	/** The platforms the sample runs on; "All" for every platform. */
	List<String> getPlatforms();

	/** The sample's folder. */
	File getFolder();
}
