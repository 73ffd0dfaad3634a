package com.pelviza.dpdev.help;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.File;
import java.net.URL;

import org.eclipse.help.ILiveHelpAction;
import org.eclipse.help.internal.base.BaseHelpSystem;

/**
 * Used for displaying files located in the DPDev directory through the help system
 */
public class ExternalLink implements ILiveHelpAction{
	
	protected String href;
	
	/**
	 * Set the string as the resource file where this link points to
	 */
	public void setInitializationString(String s) {
		href = new File(DPDevPlugin.getDefault().getDPDevDirPreference()).toURI().toString();
		// Only a trailing "/" is checked; any other ending gets a "/" added.
		if(!href.endsWith("/")) 
			href=href+"/";
		href = href + s;
	}

	public void run() {
		// The href is resolved by the help system before it is shown in the help display.
		URL url = BaseHelpSystem.resolve(href, true);
		String urlString = url.toString();
		BaseHelpSystem.getHelpDisplay().displayHelpResource(urlString, false);
	}
}
