/*
 * At workbench startup, checks the saved installation directory and the Python interpreter setup.
 * On first start, or when no default interpreter exists, it autoconfigures interpreters from a
 * saved list. It then opens, asynchronously, a preference dialog that holds only the pages needed
 * to correct what failed. earlyStartup sets the two boolean flags, and openPreferencePages reads
 * them later on the display thread. initializePythonInterpreter runs a script through each listed
 * executable, joins the results into one persisted string, and pushes it into the interpreter
 * manager and into both preference stores.
 */
package com.pelviza.dpdev;

import com.pelviza.dpdev.preferences.DpDevPreferencePage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.REF;
import org.python.pydev.core.Tuple;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.runners.SimplePythonRunner;
import org.python.pydev.ui.pythonpathconf.InterpreterInfo;
import org.python.pydev.ui.pythonpathconf.PythonInterpreterPreferencesPage;

public class DpDevStartup implements IStartup {

	/**
	 * Set when the directory preference is empty, names a missing path, or fails isDPDDirectory;
	 * read only by openPreferencePages.
	 */
	private boolean openDirPage = false;

	/**
	 * Set when no default interpreter exists even after autoconfiguration was attempted.
	 */
	private boolean openPythonPage = false;

	public void earlyStartup() {

		// Validate the Digi ESP for Python directory at startup
		String environmentDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		// An empty preference means the directory was never chosen, so the page must open without
		// checking the disk.
		if (environmentDir.length() == 0) {
			openDirPage = true;
		} else {
			File dir = new File(environmentDir);
			if (!dir.exists() || !DPDevPlugin.isDPDDirectory(environmentDir)) {
				openDirPage = true;
			}
		}

		boolean initialized = DPDevPlugin.getDefault().getPythonInitializedPreference();
		try {
			// The initialized flag is stored only when autoconfiguration returns normally, so a
			// first start that throws is retried on the next start.
			if (!initialized) {
				// Autoconfigure the Python interpreter at DPDev first start
				initializePythonInterpreter();
				DPDevPlugin.getDefault().setPythonInitializedPreference(true);
			} else {
				if (!pythonConfigured()) {
					initializePythonInterpreter();
				}
			}
		} catch (RuntimeException e) {
			// The interpreter page opened below lets the user correct the configuration.
			PydevPlugin.log(e);
		}

		// Re-checked after autoconfiguration, so the interpreter page opens only if a default
		// interpreter is still missing.
		if (!pythonConfigured()) {
			openPythonPage = true;
		}

		// Open preference page dialogs for correcting configuration issues
		DPDevPlugin.getStandardDisplay().asyncExec(new Runnable() {
			public void run() {
				openPreferencePages();
			}
		});
	}

	/**
	 * Autoconfiguration for the Python interpreter
	 */
	private void initializePythonInterpreter() {

		// Get the previously saved Python configured interpreters
		String paths = DPDevPlugin.getDefault().getPythonConfiguredInterpreters();

		// Split on entries separator "**"
		String[] pyPaths = paths.split("\\*\\*");

		// Entries are separated by "**", and each entry is either "name@@dir" or just "dir". For
		// example, "Py25@@C:/py25**C:/py26" gives a named entry and an unnamed one. An empty saved
		// list still yields one entry with an empty directory, because String.split returns a
		// single empty element.
		String pythonInterpreterString = "";
		ArrayList<IInterpreterInfo> list = new ArrayList<IInterpreterInfo>();
		for (int i = 0; i < pyPaths.length; i++) {

			// Split on name - python separator "@@"
			String[] pythonSettigns = pyPaths[i].split("@@");
			String pythonPath = "";
			String name = "";
			if (pythonSettigns.length > 1) {
				name = pythonSettigns[0];
				// The directory is passed through completePath and "python" is appended; on
				// Windows ".exe" is added below.
				pythonPath = DPDevPlugin.completePath(pythonSettigns[1]) + "python";
			} else {
				pythonPath = DPDevPlugin.completePath(pythonSettigns[0]) + "python";
			}
			if (DPDevPlugin.isWindows())
				pythonPath += ".exe";

			InterpreterInfo info = null;
			Tuple<InterpreterInfo, String> tup = null;
			try {
				File script = PydevPlugin.getScriptWithinPySrc("interpreterInfo.py");
				// Runs PyDev's interpreterInfo.py with the candidate executable. o1 holds the
				// standard output that describes the interpreter, and o2 holds the error output.
				Tuple<String, String> outTup = new SimplePythonRunner().runAndGetOutputWithInterpreter(pythonPath, REF
						.getFileAbsolutePath(script), null, null, null, new NullProgressMonitor());

				if (outTup.o1 == null || outTup.o1.trim().length() == 0) {
					throw new RuntimeException(
							"No output was in the standard output when trying to create the interpreter info.\n"
							+ "The error output contains:>>" + outTup.o2 + "<<");
				}

				info = InterpreterInfo.fromString(outTup.o1, false);
				if (info != null) {
					info.restoreCompiledLibs(new NullProgressMonitor());
					tup = new Tuple<InterpreterInfo, String>(info, outTup.o1);
				}

				// A null parse returns from the whole method, so interpreters parsed from earlier
				// entries are not saved either.
				if (tup == null)
					return;

				info = tup.o1;
			} catch (RuntimeException e) {
				PydevPlugin.log(e);
				throw e;
			} catch (Exception e) {
				PydevPlugin.log(e);
				throw new RuntimeException(e);
			}

			// A parsed result without an executable shows an error dialog on the UI thread and
			// throws, which stops processing of the remaining entries.
			if ((info.executableOrJar == null) || (info.executableOrJar.trim().length() == 0)) {
				final String title = "Invalid interpreter:" + pythonPath;
				String reasonCreation = "The interpreter (or jar): '" + pythonPath
						+ "' is not valid - info.executable found: " + info.executableOrJar + "\n";

				if (tup != null) {
					reasonCreation += "The standard output gotten from the executed shell was: >>" + tup.o2 + "<<";
				}

				final String reason = reasonCreation;
				try {
					Display disp = Display.getDefault();
					disp.asyncExec(new Runnable() {
						public void run() {
							ErrorDialog.openError(null, title, "Unable to get information on interpreter!", new Status(
									Status.ERROR, PydevPlugin.getPluginID(), 0, reason, null));
						}
					});

				} catch (Throwable e1) {
					// Ignored: the error dialog can't be shown without a display.
				}
				throw new RuntimeException(reason);
			}

			// Each entry ends with "&&&&&", and named entries are prefixed with
			// "Name:<name>:EndName:" in the same persisted string.
			if (name.length() < 1)
				pythonInterpreterString += info.toString() + "&&&&&";
			else
				pythonInterpreterString += ("Name:" + name + ":EndName:" + info.toString() + "&&&&&");

			list.add(info);
		}

		// The joined string is set as the manager's persisted string and parsed back into
		// interpreter infos, which are then added one by one. It is also stored under
		// INTERPRETER_PATH_NEW in both the legacy Preferences and the IPreferenceStore.
		PydevPlugin.getPythonInterpreterManager().setPersistedString(pythonInterpreterString);
		final IInterpreterInfo[] PythonInterpreters = PydevPlugin.getPythonInterpreterManager()
				.getInterpretersFromPersistedString(pythonInterpreterString);

		PydevPlugin.getPythonInterpreterManager().saveInterpretersInfoModulesManager();
		PydevPlugin.getPythonInterpreterManager().setInfos(list);

		for (int i = 0; i < PythonInterpreters.length; i++) {
			PydevPlugin.getPythonInterpreterManager().addInterpreterInfo(PythonInterpreters[i]);
		}
		PydevPlugin.getPythonInterpreterManager().restorePythopathForAllInterpreters(new NullProgressMonitor());

		IPreferenceStore store = PydevPlugin.getDefault().getPreferenceStore();
		Preferences prefs = PydevPlugin.getDefault().getPluginPreferences();

		prefs.setValue("INTERPRETER_PATH_NEW", pythonInterpreterString);
		store.setValue("INTERPRETER_PATH_NEW", pythonInterpreterString);
	}

	/**
	 * @return true if a default python interpreter is set and false otherwise.
	 */
	private boolean pythonConfigured() {
		PydevPlugin.getDefault();
		String pythonInterpreter = null;
		try {
			// A MisconfigurationException leaves the value null, so it counts as not configured.
			pythonInterpreter = PydevPlugin.getPythonInterpreterManager().getDefaultInterpreter();
		} catch (MisconfigurationException e) {

		}
		if (pythonInterpreter != null && pythonInterpreter.length() > 0) {
			return true;
		}
		return false;
	}

	private void openPreferencePages() {
		// When both checks passed, no dialog is shown.
		if ((!openDirPage) && (!openPythonPage)) {
			return;
		}

		PreferenceManager mgr = new PreferenceManager();

		if (openDirPage) {
			IPreferencePage page = new DpDevPreferencePage();
			page.setTitle("Digi Python and Dia Configuration");
			// The node ids "1" and "2" are the keys that setSelectedNode uses below; when both
			// pages are present, the directory page is selected first.
			IPreferenceNode node = new PreferenceNode("1", page);
			mgr.addToRoot(node);
		}

		if (openPythonPage) {
			IPreferencePage page = new PythonInterpreterPreferencesPage();
			page.setTitle("Interpreter - Python");
			IPreferenceNode node = new PreferenceNode("2", page);
			mgr.addToRoot(node);
		}

		Shell shell = DPDevPlugin.getStandardDisplay().getActiveShell();
		PreferenceDialog dialog = new PreferenceDialog(shell, mgr);
		if (openDirPage) {
			dialog.setSelectedNode("1");
		} else {
			dialog.setSelectedNode("2");
		}

		dialog.create();
		dialog.open();
	}

}
