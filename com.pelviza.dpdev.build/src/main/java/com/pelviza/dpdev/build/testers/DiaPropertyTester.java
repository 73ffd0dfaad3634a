/*
 * Answers the "canUpgradeDia" expression property. It is true only for a project that has the Dia
 * project nature and whose descriptor does not mark it as auto-contained; any other property or
 * receiver yields false.
 */
package com.pelviza.dpdev.build.testers;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class DiaPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if ("canUpgradeDia".equals(property)){
			return checkAutoContained(receiver);
		}
		
		return false;
	}
	
	private boolean checkAutoContained(Object receiver){
		if (!(receiver instanceof IProject)){
			return false;
		}
	
		IProject project = (IProject)receiver;
		
		try {
			if (!project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature()))
				return false;
		} catch (CoreException e) {
			// A failure reading the nature is logged and treated as not upgradable.
			DpDevBuildPlugin.logError("Error testing project "+project.getName(), e);
			return false;
		}
		DIAPrjDescriptor desc = new DIAPrjDescriptor(project);
		// UpgradeFullDiaAction sets this value to "true" after a successful copy, which turns the
		// test false.
		if (desc.getProjectValue("autocontained_project").equals("true")){
			return false;
		}
		
		return true;
	}
}
