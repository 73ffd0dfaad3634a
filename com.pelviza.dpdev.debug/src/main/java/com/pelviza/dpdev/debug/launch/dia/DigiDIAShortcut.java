/*
 * Specializes AbstractLaunchShortcut for DIA projects by returning the DIA launch configuration
 * type ID and a DIAPrjDescriptor for the given project. Each call builds a new descriptor, and
 * none is cached between calls.
 */
package com.pelviza.dpdev.debug.launch.dia;

import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.debug.launch.AbstractLaunchShortcut;

import org.eclipse.core.resources.IProject;

public class DigiDIAShortcut extends AbstractLaunchShortcut {

	// @see com.pelviza.dpdev.debug.launch.AbstractLaunchShortcut#getLaunchConfigurationType()
	@Override
	protected String getLaunchConfigurationType() {
		return "com.pelviza.dpdev.debug.DigiDIALaunchConfiguration";
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractLaunchShortcut#getPrjDescriptor(org.eclipse.core.resources.IProject)
	@Override
	protected AbstractPrjDescriptor getPrjDescriptor(IProject project) {
		// A null project gives no descriptor rather than one built on null.
		if (project == null)
			return null;
		return new DIAPrjDescriptor(project);
	}

}
