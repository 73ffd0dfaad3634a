/* Stand-in for the workbench framework's internal Dialog helper, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.ui;

import org.eclipse.swt.widgets.Control;

/**
 * Dialog helpers for the tabs.
 */
public final class Dialog {

	private Dialog() {
	}

	/** Sets the JFace dialog font on the control and its children. */
	public static void applyDialogFont(Control control) {
		org.eclipse.jface.dialogs.Dialog.applyDialogFont(control);
	}
}
