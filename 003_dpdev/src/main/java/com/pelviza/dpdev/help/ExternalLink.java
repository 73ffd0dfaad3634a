/*
 * Builds a file URL from the configured installation directory and the path given by the help
 * system, and displays it through the help system when the live help action runs.
 */
package com.pelviza.dpdev.help;

import com.pelviza.dpdev.DPDevPlugin;

import java.net.URL;

import org.eclipse.help.ILiveHelpAction;
import org.eclipse.help.internal.base.BaseHelpSystem;

public class ExternalLink implements ILiveHelpAction {

	protected String href;

	public void setInitializationString(String path) {
		href = "file:///" + DPDevPlugin.getDefault().getDPDevDirPreference();
		if (!href.endsWith("/"))
			href += "/";
		href += path;
	}

	public void run() {
		URL aurl = BaseHelpSystem.resolve(href, true);
		BaseHelpSystem.getHelpDisplay().displayHelpResource(aurl.toString(), false);
	}

}
