/* Stand-in for PyDev's Python interpreter manager: only the members DPDev calls. */
package org.python.pydev.ui.pythonpathconf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.plugin.PydevPlugin;

/**
 * Interpreter manager backed by one preference: the stored string is read on every query and
 * rewritten on every change.
 */
public class PythonInterpreterManager implements IInterpreterManager {

	// The same key DPDev writes the persisted string under.
	private static final String INTERPRETERS_KEY = "INTERPRETER_PATH_NEW";
	private static final String ENTRY_SEPARATOR = "&&&&&";
	private static final String NAME_START = "Name:";
	private static final String NAME_END = ":EndName:";

	private final IPreferenceStore store;

	public PythonInterpreterManager(IPreferenceStore store) {
		this.store = store;
	}

	@Override
	public IInterpreterInfo[] getInterpreterInfos() {
		// This stub parses the stored preference string again on every call and returns new
		// InterpreterInfo objects each time, while PyDev's manager keeps the parsed interpreters
		// in memory.
		return getInterpretersFromPersistedString(store.getString(INTERPRETERS_KEY));
	}

	@Override
	public String getDefaultInterpreter() throws MisconfigurationException {
		IInterpreterInfo[] infos = getInterpreterInfos();
		if (infos.length == 0) {
			throw new MisconfigurationException("No Python interpreter is configured.");
		}
		return infos[0].getExecutableOrJar();
	}

	@Override
	public void setPersistedString(String persisted) {
		store.setValue(INTERPRETERS_KEY, persisted != null ? persisted : "");
	}

	@Override
	public IInterpreterInfo[] getInterpretersFromPersistedString(String persisted) {
		List<IInterpreterInfo> infos = new ArrayList<>();
		if (persisted == null) {
			return new IInterpreterInfo[0];
		}
		for (String entry : persisted.split(ENTRY_SEPARATOR)) {
			String name = null;
			if (entry.startsWith(NAME_START)) {
				int end = entry.indexOf(NAME_END);
				if (end >= 0) {
					name = entry.substring(NAME_START.length(), end);
					entry = entry.substring(end + NAME_END.length());
				}
			}
			InterpreterInfo info = InterpreterInfo.fromString(entry, false);
			if (info != null && info.executableOrJar != null) {
				infos.add(new InterpreterInfo(name, info.executableOrJar, info.getVersion(), info.libs));
			}
		}
		return infos.toArray(new IInterpreterInfo[0]);
	}

	@Override
	public void saveInterpretersInfoModulesManager() {
		// This stub only writes the preference store to disk, and only when it is an
		// IPersistentPreferenceStore with unsaved changes; PyDev's manager saves each
		// interpreter's modules manager here.
		if (store.needsSaving() && store instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				PydevPlugin.log(e);
			}
		}
	}

	@Override
	public void setInfos(List<IInterpreterInfo> infos) {
		StringBuilder persisted = new StringBuilder();
		for (IInterpreterInfo info : infos) {
			InterpreterInfo interpreter = info instanceof InterpreterInfo ? (InterpreterInfo) info
					: new InterpreterInfo(info.getName(), info.getExecutableOrJar(), info.getVersion(), List.of());
			if (!Objects.equals(interpreter.getName(), interpreter.executableOrJar)) {
				persisted.append(NAME_START).append(interpreter.getName()).append(NAME_END);
			}
			persisted.append(interpreter.toString()).append(ENTRY_SEPARATOR);
		}
		setPersistedString(persisted.toString());
	}

	@Override
	public void addInterpreterInfo(IInterpreterInfo info) {
		List<IInterpreterInfo> infos = new ArrayList<>(Arrays.asList(getInterpreterInfos()));
		int index = -1;
		for (int i = 0; i < infos.size() && index < 0; i++) {
			if (Objects.equals(infos.get(i).getName(), info.getName())) {
				index = i;
			}
		}
		for (int i = 0; i < infos.size() && index < 0; i++) {
			IInterpreterInfo existing = infos.get(i);
			boolean unnamed = Objects.equals(existing.getName(), existing.getExecutableOrJar());
			if (unnamed && Objects.equals(existing.getExecutableOrJar(), info.getExecutableOrJar())) {
				index = i;
			}
		}
		if (index >= 0) {
			infos.set(index, info);
		} else {
			infos.add(info);
		}
		setInfos(infos);
	}

	@Override
	public void restorePythopathForAllInterpreters(IProgressMonitor monitor) {
		List<IInterpreterInfo> infos = new ArrayList<>(Arrays.asList(getInterpreterInfos()));
		for (IInterpreterInfo info : infos) {
			((InterpreterInfo) info).restoreCompiledLibs(monitor);
		}
		setInfos(infos);
	}
}
