/* Stand-in for the workbench framework's IRemoteConfigurationDialog, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteConfigurationTabViewer;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Shell;

/**
 * The Device Manager dialog as seen by the tabs. As an IRunnableContext it runs long operations
 * with a progress dialog.
 */
public interface IRemoteConfigurationDialog extends IRunnableContext {

	/** The part showing the selected configuration's tabs. */
	RemoteConfigurationTabViewer getTabViewer();

	/** The tabs of the selected configuration (empty when none is selected). */
	IRemoteConfigurationTab[] getTabs();

	/** The working copy being edited, or null. */
	IRemoteConfigurationWorkingCopy getWorkingCopy();

	/**
	 * Copies the active tab's values into the working copy, validates the tabs and updates the
	 * message and the buttons (what a tab's updateRemoteConfigurationDialog asks for).
	 */
	void update();

	Shell getShell();
}
