/* Stand-in for the workbench framework's workbench actions manager, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Keeps the listeners of the workbench actions' state, such as "gettingRemoteData" while a
 * device is being read.
 */
public class WorkbenchActionsManager {

	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}
}
