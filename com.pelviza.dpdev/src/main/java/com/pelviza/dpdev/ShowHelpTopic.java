package com.pelviza.dpdev;

import java.util.Properties;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * This class is called when the user clicks a command in either the
 * Welcome page or any of its subpages.
 * 
 */
public class ShowHelpTopic implements IIntroAction {
	/**
	 * With null params, both url and id are empty, so the resource requested is "?id=".
	 */
	public void run(IIntroSite site, Properties params) {
		final String url;
		final String id;
		if (params != null) {
			url = (String) params.get("url"); //$NON-NLS-1$
			id = (String) params.get("id"); //$NON-NLS-1$
		} else {
			url = id = ""; //$NON-NLS-1$
		}
		Runnable r = new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(url + "?id=" + id); //$NON-NLS-1$
			}
		};
		// Deferred to the display thread. This needs an active workbench window, since its shell
		// supplies the display.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay().asyncExec(r);
	}
}
