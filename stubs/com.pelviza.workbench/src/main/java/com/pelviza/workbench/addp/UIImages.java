/* Stand-in for the workbench framework's ADDP UIImages, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images of the discovery dialogs, read from this bundle by their path.
 */
public class UIImages {

	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.pelviza.workbench", path);
	}
}
