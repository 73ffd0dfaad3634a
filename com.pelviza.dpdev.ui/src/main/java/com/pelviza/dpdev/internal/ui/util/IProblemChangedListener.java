package com.pelviza.dpdev.internal.ui.util;

import org.eclipse.core.resources.IResource;

/**
 * Registered with the plugin's problem marker manager. DpDevLabelProvider uses it to refire label
 * change events.
 */
public interface IProblemChangedListener {

	/**
	 * Notifies the listener that the problems in the resources handled by a viewer are changed.
	 * 
	 * @param changedResources the resources whose problems have changed.
	 * @param isMarkerChange <code>true</code> if the change results from a marker change,
	 * <code>false</code> if it results from changes in the project description.
	 */
	public void problemsChanged(IResource[] changedResources, boolean isMarkerChange);


}
