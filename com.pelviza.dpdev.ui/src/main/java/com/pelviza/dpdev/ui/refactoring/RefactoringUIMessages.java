/*
 * Holds localized UI strings for the resource delete handler and wizard; the static block fills
 * each public field from the message bundle named after this class.
 */
package com.pelviza.dpdev.ui.refactoring;

import org.eclipse.osgi.util.NLS;

/**
 * Refactoring UI messages.
 *
 */
@SuppressWarnings("all")
public class RefactoringUIMessages extends NLS {

	public static String DeleteResourcesHandler_title;
	public static String DeleteResourcesWizard_label_folder;
	public static String DeleteResourcesWizard_label_single;
	public static String DeleteResourcesWizard_label_multi;

	static {
		NLS.initializeMessages(RefactoringUIMessages.class.getName(), RefactoringUIMessages.class);
	}
}
