/* Stand-in for the workbench framework's IConfigurationTypeActionDelegate, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.jface.action.IAction;

/**
 * Extra action of a configuration type (class named by the actionDelegate attribute of the
 * type's element). The Device Manager dialog shows it as a button, sets the confirmation
 * requestor and then calls {@link #run(IAction)}.
 */
public interface IConfigurationTypeActionDelegate {

	/**
	 * Asked by the delegate before it acts, e.g. whether unsaved changes in the dialog may be
	 * given up.
	 */
	interface IConfirmationRequestor {

		/** @return true when the delegate may go on. */
		boolean getConfirmation();
	}

	void run(IAction action);

	void setConfirmationRequestor(IConfirmationRequestor confirmationRequestor);
}
