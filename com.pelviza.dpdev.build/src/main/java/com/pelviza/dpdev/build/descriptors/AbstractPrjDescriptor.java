/*
 * Maps the short property names used by build code to Eclipse QualifiedName keys in the inherited
 * nameToQualified map. It also supplies the preference node name and the default-value lookup that
 * the base descriptor relies on. Subclasses override init(), call super.init() first, and then add
 * their own keys to the same map. Default values are read from the DPDev plugin preference store,
 * keyed by the short name.
 */
package com.pelviza.dpdev.build.descriptors;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.workbench.core.AbstractProjectDescriptor;

import org.eclipse.core.runtime.QualifiedName;

public abstract class AbstractPrjDescriptor extends AbstractProjectDescriptor {
	
	public static final String IS_LAUNCHING			= "is_launching";
	public static final String FORCE_BUILD			= "forceBuild";
	public static final String COMPILE_SOURCES		= "compile_sources";
	public static final String REMOVE_DOC_STRINGS	= "remove_docstrings";
	public static final String USE_CURRENT_REMOTE_CONFIGURATION = "use_current_remote_config";
	public static final String REMOTE_CONFIGURATION_NAME = "remote_config_name";
	public static final String SELECTED_DEVICE 		= "device";
	public static final String SELECTED_IP 			= "IP";


	/**
	 * Fills the shared name-to-key map with the eight build keys common to every project type.
	 * Only IS_LAUNCHING and FORCE_BUILD get qualifiers built here. The other six reuse the
	 * QualifiedName constants held by DpDevBuildPlugin, so their qualifiers come from that class.
	 */
	protected void init() {
		// These two keys are built here under the "com.pelviza.dpdev.build.prjProperties" qualifier.
		// The remaining keys are taken from DpDevBuildPlugin constants.
		nameToQualified.put(IS_LAUNCHING, new QualifiedName("com.pelviza.dpdev.build.prjProperties", IS_LAUNCHING));
		nameToQualified.put(FORCE_BUILD, new QualifiedName("com.pelviza.dpdev.build.prjProperties", FORCE_BUILD));
		nameToQualified.put(COMPILE_SOURCES, DpDevBuildPlugin.compileSources);
		nameToQualified.put(REMOVE_DOC_STRINGS, DpDevBuildPlugin.removeDocStrings);
		nameToQualified.put(USE_CURRENT_REMOTE_CONFIGURATION, DpDevBuildPlugin.useCurrentRemoteConfig);
		nameToQualified.put(REMOTE_CONFIGURATION_NAME, DpDevBuildPlugin.remoteConfigName);
		nameToQualified.put(SELECTED_DEVICE, DpDevBuildPlugin.selectedDevice);
		nameToQualified.put(SELECTED_IP, DpDevBuildPlugin.selectedIP);
	}

	/**
	 * Fixed node name handed to the base descriptor. It is the same for every subclass and every
	 * project.
	 */
	protected String getNode() {
		return "com.pelviza.dpdev.build";
	}
	
	/**
	 * Looks up the default by the short property name, not by its QualifiedName. The preference
	 * store's getString gives an empty string when the key has no value.
	 */
	protected String getDefaultProjectValue(String propName) {
		return DPDevPlugin.getDefault().getPreferenceStore().getString(propName);
	}


}
