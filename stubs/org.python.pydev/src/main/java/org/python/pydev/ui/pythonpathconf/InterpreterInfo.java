/* Stand-in for PyDev's InterpreterInfo: only the members DPDev calls. */
package org.python.pydev.ui.pythonpathconf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.python.pydev.core.IInterpreterInfo;

/**
 * A local Python interpreter: its executable, an optional name and its sys.path entries.
 * <p>
 * Text form, read by {@link #fromString(String, boolean)} and written by {@link #toString()}:
 * "key=value" items separated by new lines or "|". The keys are "executable" (once), "version"
 * (once) and "path" (once per sys.path entry, in order); other items are ignored. PySrc/interpreterInfo.py prints
 * this form one item per line; {@link #toString()} writes it on one line, separated by "|".
 */
public class InterpreterInfo implements IInterpreterInfo {

	private static final String EXECUTABLE_KEY = "executable=";
	private static final String VERSION_KEY = "version=";
	private static final String PATH_KEY = "path=";
	private static final String ITEM_SEPARATOR = "|";

	/** Path of the interpreter's executable; null when the parsed text named none. */
	public String executableOrJar;

	// Empty or null when the interpreter has no name of its own.
	private final String name;

	// The interpreter's version, "" when the text named none.
	private final String version;

	// The interpreter's sys.path entries.
	final List<String> libs;

	InterpreterInfo(String name, String executableOrJar, String version, List<String> libs) {
		this.name = name;
		this.executableOrJar = executableOrJar;
		this.version = version != null ? version : "";
		this.libs = new ArrayList<>(libs);
	}

	/**
	 * Parses the text form (see the class comment).
	 *
	 * @param received output of interpreterInfo.py or a {@link #toString()} value.
	 * @param askUser accepted for the callers' signature; this stand-in never asks, every entry
	 *        is kept.
	 * @return the interpreter, whose executableOrJar is null when the text names none, or null
	 *         for null text.
	 */
	public static InterpreterInfo fromString(String received, boolean askUser) {
		if (received == null) {
			return null;
		}
		String executable = null;
		String version = "";
		List<String> libs = new ArrayList<>();
		for (String item : received.split("[\r\n|]+")) {
			if (item.startsWith(EXECUTABLE_KEY)) {
				executable = item.substring(EXECUTABLE_KEY.length());
			} else if (item.startsWith(VERSION_KEY)) {
				version = item.substring(VERSION_KEY.length());
			} else if (item.startsWith(PATH_KEY) && item.length() > PATH_KEY.length()) {
				libs.add(item.substring(PATH_KEY.length()));
			}
		}
		if (executable != null && executable.isEmpty()) {
			executable = null;
		}
		return new InterpreterInfo(null, executable, version, libs);
	}

	/**
	 * Drops the sys.path entries that do not exist on disk.
	 */
	public void restoreCompiledLibs(IProgressMonitor monitor) {
		libs.removeIf(lib -> !new File(lib).exists());
	}

	@Override
	public String getName() {
		return name != null && !name.isEmpty() ? name : executableOrJar;
	}

	@Override
	public String getExecutableOrJar() {
		return executableOrJar;
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * @return the persisted form (see the class comment), without the name.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(EXECUTABLE_KEY);
		if (executableOrJar != null) {
			text.append(executableOrJar);
		}
		text.append(ITEM_SEPARATOR).append(VERSION_KEY).append(version);
		for (String lib : libs) {
			text.append(ITEM_SEPARATOR).append(PATH_KEY).append(lib);
		}
		return text.toString();
	}
}
