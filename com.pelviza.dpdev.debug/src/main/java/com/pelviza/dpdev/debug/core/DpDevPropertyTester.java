package com.pelviza.dpdev.debug.core;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Only IProject receivers can pass. The args and expectedValue are ignored, so the tests return
 * the plain property value.
 */
public class DpDevPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		
		if ("isDigiPythonAppPrj".equals(property)) { //$NON-NLS-1$

			return isDigiPythonAppPrj(receiver);
		} else if ("isDigiDIAPrj".equals(property)) { //$NON-NLS-1$

			return isDigiDIAPrj(receiver);
		}
		
		// Unknown property names give false rather than an exception.
		return false;
	}

	/**
	 * Determines is the specified object is a Digi Python Application project.
	 * 
	 * @param object The object to test.
	 * 
	 * @return \c True if the object is a Digi Python Application project, 
	 * 		   \c false otherwise.
	 */
	private boolean isDigiPythonAppPrj(Object object) {
		
		if (object instanceof IProject) {
			
			try {
				return ((IProject) object).hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature());
			} catch (CoreException e) {
				// hasNature throws CoreException for a project that does not exist or is closed;
				// that counts as not matching.
				return false;
			}
		}		
		return false;
	}

	/**
	 * Determines is the specified object is a Digi Python DIA project.
	 * 
	 * @param object The object to test.
	 * 
	 * @return \c True if the object is a Digi Python DIA project, 
	 * 		   \c false otherwise.
	 */
	private boolean isDigiDIAPrj(Object object) {
		
		if (object instanceof IProject) {
			
			try {
				DpDevBuildPlugin.getDefault();
				return ((IProject) object).hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature());
			} catch (CoreException e) {
				return false;
			}
		}
		return false;
	}
}
