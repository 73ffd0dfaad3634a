/* Stand-in for the workbench framework's IRemoteConfigurationTab, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One page of a configuration type's tab group in the Device Manager dialog.
 */
public interface IRemoteConfigurationTab {

	/** Creates the tab's controls under the given parent (the dialog's tab folder). */
	void createControl(Composite parent);

	/** The top control made by {@link #createControl(Composite)}, or null before. */
	Control getControl();

	void setRemoteConfigurationDialog(IRemoteConfigurationDialog dialog);

	IRemoteConfigurationDialog getRemoteConfigurationDialog();

	String getName();

	Image getImage();

	/** Fills the controls from the configuration. */
	void initializeFrom(IRemoteConfiguration configuration);

	/**
	 * Writes the controls' values into the working copy.
	 *
	 * @param validateOnApply true when the user pressed Apply (a tab may then check the
	 *            connection); false for the dialog's own updates.
	 */
	void performApply(IRemoteConfigurationWorkingCopy configuration, boolean validateOnApply);

	/** Writes the default values of a new configuration. */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration);

	/**
	 * Writes the default values of a new configuration made from a source object (e.g. a
	 * discovered device). Tabs that do not care use {@link #setDefaults(IRemoteConfigurationWorkingCopy)}.
	 */
	default void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object source) {
		setDefaults(configuration);
	}

	/** Whether the tab's values are valid; otherwise {@link #getErrorMessage()} says why. */
	boolean isValid(IRemoteConfiguration configuration);

	String getErrorMessage();

	String getMessage();

	/** Disposes the tab's controls. */
	void dispose();
}
