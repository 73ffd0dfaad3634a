/* Stand-in for PyDev's PydevPackageExplorer, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.ui;

import org.eclipse.ui.navigator.CommonNavigator;

/**
 * The PyDev Package Explorer view (id org.python.pydev.navigator.view): a common navigator over
 * the workspace. Its contents come from the navigator content bound to the view id in plugin.xml.
 */
public class PydevPackageExplorer extends CommonNavigator {

	/** The id the view is declared with. */
	public static final String VIEW_ID = "org.python.pydev.navigator.view";

	public PydevPackageExplorer() {
	}
}
