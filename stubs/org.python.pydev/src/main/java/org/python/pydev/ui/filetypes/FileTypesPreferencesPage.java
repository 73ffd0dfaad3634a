/* Stand-in for PyDev's FileTypesPreferencesPage, written for DPDev: only the members DPDev calls. */
package org.python.pydev.ui.filetypes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.python.pydev.plugin.PydevPlugin;

/**
 * The file extensions taken as Python source, kept in the preference store of bundle
 * org.python.pydev.
 */
public class FileTypesPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/** Comma-separated extensions, without dots, of the Python source files. */
	public static final String VALID_SOURCE_FILES = "FILE_TYPES_FOR_PYTHON";
	public static final String DEFAULT_VALID_SOURCE_FILES = "py, pyw";

	/** Extension, without dot, given to new Python modules. */
	public static final String FIRST_CHOICE_PYTHON_SOURCE_FILE = "FIRST_CHOICE_PYTHON_SOURCE_FILE";
	public static final String DEFAULT_FIRST_CHOICE_PYTHON_SOURCE_FILE = "py";

	public FileTypesPreferencesPage() {
		super(GRID);
		setDescription("File types taken as Python source (comma-separated extensions, without dots).");
	}

	@Override
	public void init(IWorkbench workbench) {
		IPreferenceStore store = PydevPlugin.getDefault().getPreferenceStore();
		setDefaults(store);
		setPreferenceStore(store);
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(VALID_SOURCE_FILES, "Valid source files (comma-separated):", getFieldEditorParent()));
		addField(new StringFieldEditor(FIRST_CHOICE_PYTHON_SOURCE_FILE, "Default Python extension:", getFieldEditorParent()));
	}

	private static void setDefaults(IPreferenceStore store) {
		store.setDefault(VALID_SOURCE_FILES, DEFAULT_VALID_SOURCE_FILES);
		store.setDefault(FIRST_CHOICE_PYTHON_SOURCE_FILE, DEFAULT_FIRST_CHOICE_PYTHON_SOURCE_FILE);
	}

	private static String getValue(String key, String def) {
		PydevPlugin plugin = PydevPlugin.getDefault();
		if (plugin == null) {
			return def;
		}
		String value = plugin.getPreferenceStore().getString(key);
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	/**
	 * @return the extension of new Python modules, with its dot: ".py" unless configured otherwise.
	 */
	public static String getDefaultDottedPythonExtension() {
		String ext = getValue(FIRST_CHOICE_PYTHON_SOURCE_FILE, DEFAULT_FIRST_CHOICE_PYTHON_SOURCE_FILE);
		return ext.startsWith(".") ? ext : "." + ext;
	}

	/**
	 * @return the extensions of Python source files, without dots, such as {"py", "pyw"}.
	 */
	public static String[] getValidSourceFiles() {
		List<String> result = new ArrayList<String>();
		for (String ext : getValue(VALID_SOURCE_FILES, DEFAULT_VALID_SOURCE_FILES).split(",")) {
			ext = ext.trim();
			if (ext.startsWith(".")) {
				ext = ext.substring(1);
			}
			if (ext.length() > 0) {
				result.add(ext);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * @return the extensions of Python source files, with their dots, such as {".py", ".pyw"}.
	 */
	public static String[] getDottedValidSourceFiles() {
		String[] exts = getValidSourceFiles();
		for (int i = 0; i < exts.length; i++) {
			exts[i] = "." + exts[i];
		}
		return exts;
	}

	/**
	 * @return whether the file name ends with one of the Python source extensions (ignoring case).
	 */
	public static boolean isValidSourceFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		String lower = fileName.toLowerCase();
		for (String ext : getDottedValidSourceFiles()) {
			if (lower.endsWith(ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
