/*
 * Supplies the two hooks of AbstractLaunchShortcut: the launch configuration type identifier, and
 * a project descriptor for a given project.
 */
package com.pelviza.dpdev.debug.launch.pyApp;

import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.debug.launch.AbstractLaunchShortcut;

import org.eclipse.core.resources.IProject;

public class DigiPythonAppShortcut extends AbstractLaunchShortcut {

	@Override
	protected String getLaunchConfigurationType() {
		return "com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration"; //$NON-NLS-1$
	}
	
	@Override
	protected AbstractPrjDescriptor getPrjDescriptor(IProject project) {
		// A null project yields null; otherwise each call builds a new descriptor, with no
		// caching.
		if (project == null)
			return null;
		return (new PythonAppPrjDescriptor(project));
	}
}
