/*
 * Project descriptor for Python application projects. It adds the ENTRY_POINT key to the common
 * build keys and reads and writes values the same way the Dia descriptor does.
 */
package com.pelviza.dpdev.build.descriptors;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;

public class PythonAppPrjDescriptor extends AbstractPrjDescriptor {

	public static final String ENTRY_POINT 	= "entry_point";

	/**
	 * Class-wide flag, so init() runs only for the first instance of this class.
	 */
	private static boolean initialize = false;

	public PythonAppPrjDescriptor(IProject project) {
		setProject(project);
		if (!initialize)
			init();
	}
	
	@Override
	protected void init() {
		super.init();
		nameToQualified.put(ENTRY_POINT, DpDevBuildPlugin.entryPoint);
		initialize = true;
	}


	/**
	 * Reads the session property only. The persistent copy is never consulted here.
	 */
	protected String getProperty(String propName) {
		return getSessionProperty((QualifiedName) nameToQualified.get(propName));
	}
	
	/**
	 * Stores the value as both a session and a persistent property under the same key.
	 */
	protected void setProperty(String propName, String propValue) {
		setSessionProperty((QualifiedName) nameToQualified.get(propName), propValue);
		setPersistantProperty((QualifiedName) nameToQualified.get(propName), propValue);
	}

}
