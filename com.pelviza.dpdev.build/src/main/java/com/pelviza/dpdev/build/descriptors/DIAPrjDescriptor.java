/*
 * Project descriptor for Dia projects. It adds five Dia-specific keys to the common build keys and
 * reads and writes values through the base class's session and persistent property calls. Reads
 * use only the session property, while writes update both the session and the persistent copy.
 */
package com.pelviza.dpdev.build.descriptors;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;

public class DIAPrjDescriptor extends AbstractPrjDescriptor {
	
	public static final String CONFIGURATION_FILE 	= "configuration_file";
	public static final String AUTOCONTAINED_PROJECT = "autocontained_project";
	public static final String USE_DIA_DEFAULTS 	= "use_Dia_defaults";
	public static final String USE_DIA_VERSION 		= "use_Dia_version";
	public static final String DIA_PATH 			= "Dia_path";
	

	/**
	 * Class-wide flag, separate from PythonAppPrjDescriptor's. Once it is set, later instances
	 * skip init(), so the map entries are added once per class load.
	 */
	private static boolean initialize = false;
	
	/**
	 * The project must be set before anything reads properties. init runs only while the flag is
	 * still false, which means for the first instance created.
	 */
	public DIAPrjDescriptor(IProject project) {
		setProject(project);
		if (!initialize)
			init();
	}
	
	@Override
	protected void init() {
		// Adds the common keys first, so these five Dia keys join the same map.
		super.init();
		nameToQualified.put(CONFIGURATION_FILE, DpDevBuildPlugin.configurationFile);
		nameToQualified.put(AUTOCONTAINED_PROJECT, DpDevBuildPlugin.autoContainedProject);
		nameToQualified.put(USE_DIA_DEFAULTS, DpDevBuildPlugin.useDiaDefaults);
		nameToQualified.put(USE_DIA_VERSION, DpDevBuildPlugin.useDiaVersion);
		nameToQualified.put(DIA_PATH, DpDevBuildPlugin.diaPath);
		initialize = true;
	}


	/**
	 * Reads only the session copy. An unknown propName gives a null map entry, and that null is
	 * passed on as the key.
	 */
	protected String getProperty(String propName) {
		return getSessionProperty((QualifiedName) nameToQualified.get(propName));
	}
	
	/**
	 * Writes the session copy first and then the persistent copy, using the same QualifiedName
	 * both times, so later reads through getProperty see the new value.
	 */
	protected void setProperty(String propName, String propValue) {
		setSessionProperty((QualifiedName) nameToQualified.get(propName), propValue);
		setPersistantProperty((QualifiedName) nameToQualified.get(propName), propValue);
	}

}
