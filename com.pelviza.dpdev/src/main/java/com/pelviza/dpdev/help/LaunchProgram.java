/*
 * Resolves a help link's argument to a local path or command, then opens it with the operating
 * system's associated program. setInitializationString must run before run, because run reads the
 * href that updatePath produces.
 */
package com.pelviza.dpdev.help;

import com.pelviza.dpdev.DPDevPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.ILiveHelpAction;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class LaunchProgram implements ILiveHelpAction {
	protected String href;
	
	public void setInitializationString(String s) {
		href = updatePath(s);
	}

	public void run() {
		// Program.launch is an SWT call, so it runs on the UI thread, and the caller waits until
		// it finishes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				Program.launch(href);
			}
		});
	}
	
	private String updatePath(String argumentPath){
		// Only the first matching prefix is handled, and String.replace swaps every occurrence of
		// that keyword. For example, "DiaDir/bin/x.exe" becomes the getDigiDIADir() value followed
		// by "/bin/x.exe".
		if(argumentPath.startsWith("DigiPythonDir")){
			argumentPath=argumentPath.replace("DigiPythonDir", DPDevPlugin.getDefault().getDPDevDirPreference());
		}
		else if(argumentPath.startsWith("DiaDir")){
			argumentPath=argumentPath.replace("DiaDir", DPDevPlugin.getDefault().getDigiDIADir());
		}
		else if(argumentPath.startsWith("DigiESPDir")){
			argumentPath=argumentPath.replace("DigiESPDir", Platform.getInstallLocation().getURL().getPath());
		}
		return argumentPath;
	}
}
