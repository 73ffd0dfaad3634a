/*
 * At workbench startup, checks that the configured DPDev and Dia directories are set, exist and
 * are recognized, and sets up PyDev Python interpreters from the plugin's configured list if that
 * has not been done yet. It then queues a preference dialog holding only the pages whose checks
 * failed. earlyStartup sets the two flags, and initializePythonInterpreter persists the
 * interpreter list into PyDev. openPreferencePages later reads the flags on the display thread, so
 * the flags must be set before the queued runnable runs.
 */
package com.pelviza.dpdev;

import com.pelviza.dpdev.preferences.DpDevPreferencePage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.REF;
import org.python.pydev.core.Tuple;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.runners.SimplePythonRunner;
import org.python.pydev.ui.pythonpathconf.InterpreterInfo;
import org.python.pydev.ui.pythonpathconf.PythonInterpreterPreferencesPage;

public class DpDevStartup implements IStartup{
	
	/**
	 * Set in earlyStartup and read in openPreferencePages; when true, the matching page is added
	 * to the dialog.
	 */
	private boolean openDirPage;
	private boolean openPythonPage;
	
	public DpDevStartup() {
		this.openDirPage = false;
		this.openPythonPage = false;
	}

	public void earlyStartup() {
		
		// Make sure the dpdev and dia configured directories are valid, otherwise open preferences page
		String dpDevConfDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		String diaConfDir = DPDevPlugin.getDefault().getDigiDIADir();
		
		// The null and empty tests come before the File and directory checks, so those checks
		// never receive a null or empty path.
		this.openDirPage = dpDevConfDir == null || dpDevConfDir.length() == 0 
						   || diaConfDir == null || diaConfDir.length() == 0
						   || !new File(dpDevConfDir).exists()
						   || !DPDevPlugin.isDPDDirectory(dpDevConfDir)
						   || !new File(diaConfDir).exists()
						   || !DPDevPlugin.isDiaDirectory(diaConfDir);
		
		// Make sure python is initialized
		 
		//execute python setup
		try{
			//the first thing is to check it it was already initialized 
			//(because if it was, we don't want to override the configuration)
			if(!DPDevPlugin.getDefault().getPythonInitializedPreference()){
				// The initialized flag is stored only if initialization returns normally; if it
				// throws, the flag stays false and the next startup tries again.
				initializePythonInterpreter();
				DPDevPlugin.getDefault().setPythonInitializedPreference(true);
			}else{
				//already initialized, but no interpreter is configured: initialize again
				if(!pythonConfigured()){
					initializePythonInterpreter();
				}
			}
		}finally{
			// The finally block runs even when initialization throws, so the Python page check and
			// the dialog are still scheduled; the exception still propagates afterwards.
			if(!pythonConfigured()){
				this.openPythonPage = true;
			}
			
			// Widgets must be created on the display thread, so the dialog is queued there with
			// asyncExec.
			DPDevPlugin.getStandardDisplay().asyncExec(new Runnable() {
				public void run() {
					openPreferencePages();
				}
			});
		}

	}
	
	@SuppressWarnings("unchecked")
	private void initializePythonInterpreter(){
		final String interpretersStrings[] = DPDevPlugin.getDefault().getPythonConfiguredInterpreters().split("\\*\\*");
		String interpretersParam = "";
		ArrayList newElements = new ArrayList();
		String strs[];
		for(int i=0; i<interpretersStrings.length; i++){
			strs = interpretersStrings[i].split("@@");

			String name="";
			String interpreter="";
			if(strs.length > 1){
				name = strs[0];
				interpreter = DPDevPlugin.completePath(strs[1]) + "python";
			}else{
				interpreter = DPDevPlugin.completePath(strs[0]) + "python";
			}
			if(DPDevPlugin.isWindows()){
				interpreter = interpreter + ".exe";
			}

			InterpreterInfo info = null;
			Tuple output = null;
			try{
				File script = PydevPlugin.getScriptWithinPySrc("interpreterInfo.py");
				SimplePythonRunner runner = new SimplePythonRunner ();
				// Runs PyDev's interpreterInfo.py with the candidate interpreter; o1 holds the
				// standard output that is parsed into the info, and o2 holds the error output used
				// in messages.
				output = runner.runAndGetOutputWithInterpreter(interpreter, REF.getFileAbsolutePath(script), null, null, null, new NullProgressMonitor());
				if(output.o1 == null || ((String)output.o1).trim().length() == 0){
					throw new RuntimeException("No output was in the standard output when trying to create the interpreter info."+
							"\nThe error output contains:>>"+output.o2+"<<");
				}
				info = InterpreterInfo.fromString((String)output.o1, false);
		        if(info != null){
		        	info.restoreCompiledLibs(new NullProgressMonitor());
		            output = new Tuple(info, (String)output.o1);
		        }
		        // A null info returns from the whole method, so any entries not yet handled are
		        // skipped and nothing is persisted.
		        if(info == null){
		        	return;
		        }
			}catch (RuntimeException e) {
				PydevPlugin.log(e);
				throw e;
			}catch (Exception e) {
				PydevPlugin.log(e);
				throw new RuntimeException(e);
			}
			if(info != null && info.executableOrJar != null && info.executableOrJar.trim().length() != 0){
				if(name.length() < 1){
					// Entries are joined with "&&&&&"; a named entry is wrapped as
					// "Name:<name>:EndName:" before the info text.
					interpretersParam += info.toString() + "&&&&&";
				}else{
					interpretersParam += "Name:"+name+":EndName:" + info.toString() + "&&&&&";
				}
				newElements.add(info);					
			}else{
				final String title="Invalid interpreter:"+interpreter;
				final String reason = "The interpreter (or jar): '"+interpreter+"' is not valid - info.executable found: " + info.executableOrJar+"\n"
				+ ((output != null)? ("The standard output gotten from the executed shell was: >>"+output.o2+"<<") : "");
				//let's show this info to the user
				try {
					Display.getDefault().asyncExec(
							new Runnable(){
								public void run(){
									ErrorDialog.openError( null, title, "Unable to get information on interpreter!", new Status(IStatus.ERROR, PydevPlugin.getPluginID(), 0, reason, null));
								}
							}
					);
				} catch (Throwable e) {};
				// The error dialog is only queued; this throw ends the whole initialization before
				// anything is persisted.
				throw new RuntimeException(reason);
			}
		}
		
		//set it with the new information
		PydevPlugin.getPythonInterpreterManager().setPersistedString(interpretersParam);
		// The persisted string is parsed back into interpreter infos, which are then added to the
		// manager one by one below.
		IInterpreterInfo[] infos = PydevPlugin.getPythonInterpreterManager().getInterpretersFromPersistedString(interpretersParam);
		//persist the interpreters info
		PydevPlugin.getPythonInterpreterManager().saveInterpretersInfoModulesManager();
		//and this will keep it in memory
		PydevPlugin.getPythonInterpreterManager().setInfos(newElements);
		
		for(int i=0; i<infos.length; i++){
			PydevPlugin.getPythonInterpreterManager().addInterpreterInfo(infos[i]);
		}
		
		//SIDE-EFFECT ON THE PYTHON PATH IS DONE HERE:
		PydevPlugin.getPythonInterpreterManager().restorePythopathForAllInterpreters(new NullProgressMonitor());

		//now save it to the preference store
		IPreferenceStore store = PydevPlugin.getDefault().getPreferenceStore();
		
		PydevPlugin.getDefault().getPluginPreferences().setValue("INTERPRETER_PATH_NEW", interpretersParam);
		store.setValue("INTERPRETER_PATH_NEW", interpretersParam);
	}
	
	
	
	/**
	 * Returns false when there is no default interpreter, including when the lookup throws
	 * MisconfigurationException.
	 */
	private boolean pythonConfigured() {
		//let's check if we have any interpreter configured.
		PydevPlugin.getDefault();
		String defaultInterpreter = null;
		try {
			defaultInterpreter = PydevPlugin.getPythonInterpreterManager().getDefaultInterpreter();
		} catch (MisconfigurationException e) {
		}
		if(defaultInterpreter == null || defaultInterpreter.length() <= 0){
			return false;
		}
		return true;
	}

	private void openPreferencePages() {

		// If both checks passed, no dialog is shown.
		if (!this.openDirPage && !this.openPythonPage ) {
			return;
		}

		PreferenceManager mgr = new PreferenceManager();

		if (this.openDirPage) {
			IPreferencePage generalPage = new DpDevPreferencePage();
			generalPage.setTitle("Digi Python and Dia Configuration");
			mgr.addToRoot(new PreferenceNode("1", generalPage));
		}

		if (this.openPythonPage) {
			IPreferencePage pytonPage = new PythonInterpreterPreferencesPage();
			pytonPage.setTitle("Interpreter - Python");
			mgr.addToRoot(new PreferenceNode("2", pytonPage));
		}
		PreferenceDialog dialog = new PreferenceDialog(
				DPDevPlugin.getStandardDisplay().getActiveShell(), mgr);

		// Select the directories page if it is shown, otherwise the Python page.
		if (this.openDirPage) {
			// Node ids "1" and "2" match the nodes added above; when both pages are present, the
			// directories page is selected first.
			dialog.setSelectedNode("1");
		} else {
			dialog.setSelectedNode("2");
		}
		dialog.create();
		dialog.open();
	}
}
