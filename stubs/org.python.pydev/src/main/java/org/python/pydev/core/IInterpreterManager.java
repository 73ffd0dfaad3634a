/* Stand-in for PyDev's IInterpreterManager: only the members DPDev calls. */
package org.python.pydev.core;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the configured Python interpreters. They are persisted as one string in the preference
 * store of bundle org.python.pydev: entries separated by "&&&&&", each one an
 * {@code InterpreterInfo.toString()}, optionally preceded by "Name:&lt;name&gt;:EndName:".
 */
public interface IInterpreterManager {

	/**
	 * @return the configured interpreters, in order; the first one is the default.
	 */
	IInterpreterInfo[] getInterpreterInfos();

	/**
	 * @return the executable of the default (first) interpreter.
	 * @throws MisconfigurationException when no interpreter is configured.
	 */
	String getDefaultInterpreter() throws MisconfigurationException;

	/**
	 * Replaces the stored configuration with the given persisted string.
	 */
	void setPersistedString(String persisted);

	/**
	 * Parses a persisted string without changing the stored configuration.
	 */
	IInterpreterInfo[] getInterpretersFromPersistedString(String persisted);

	/**
	 * Writes the preference store to disk.
	 */
	void saveInterpretersInfoModulesManager();

	/**
	 * Replaces the configured interpreters with the given ones.
	 */
	void setInfos(List<IInterpreterInfo> infos);

	/**
	 * Adds an interpreter, replacing one with the same name, or else an unnamed one with the same
	 * executable.
	 */
	void addInterpreterInfo(IInterpreterInfo info);

	/**
	 * Drops, from every configured interpreter, the path entries that no longer exist on disk.
	 */
	void restorePythopathForAllInterpreters(IProgressMonitor monitor);
}
