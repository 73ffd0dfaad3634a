/* Stand-in for PyDev's PythonInterpreterPreferencesPage: only the members DPDev calls. */
package org.python.pydev.ui.pythonpathconf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.REF;
import org.python.pydev.core.Tuple;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.runners.SimplePythonRunner;

/**
 * Lists the configured Python interpreters and lets the user add and remove them. Changes are
 * stored through the interpreter manager on OK or Apply.
 */
public class PythonInterpreterPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

	// Interpreters as edited on the page; the first one is the default.
	private final List<IInterpreterInfo> infos = new ArrayList<>();

	private Table table;
	private Text nameText;
	private Text executableText;
	private Button removeButton;
	private boolean loaded;

	public PythonInterpreterPreferencesPage() {
		setDescription("Python interpreters. The first one is the default interpreter.");
		noDefaultButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		// Nothing to do: the page also works in a dialog opened outside the workbench preferences.
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		table = new Table(composite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableData.heightHint = 150;
		table.setLayoutData(tableData);
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText("Name");
		nameColumn.setWidth(150);
		TableColumn executableColumn = new TableColumn(table, SWT.LEFT);
		executableColumn.setText("Executable");
		executableColumn.setWidth(300);
		table.addListener(SWT.Selection, e -> updateButtons());

		removeButton = new Button(composite, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeButton.addListener(SWT.Selection, e -> removeSelected());

		new Label(composite, SWT.NONE).setText("Name:");
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(composite, SWT.NONE).setText("Executable:");
		executableText = new Text(composite, SWT.BORDER);
		executableText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		browseButton.addListener(SWT.Selection, e -> browseExecutable());

		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setText("Add");
		addButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
		addButton.addListener(SWT.Selection, e -> addInterpreter());

		infos.addAll(Arrays.asList(PydevPlugin.getPythonInterpreterManager().getInterpreterInfos()));
		loaded = true;
		refreshTable();
		return composite;
	}

	@Override
	public boolean performOk() {
		if (loaded) {
			IInterpreterManager manager = PydevPlugin.getPythonInterpreterManager();
			manager.setInfos(new ArrayList<>(infos));
			manager.saveInterpretersInfoModulesManager();
		}
		return true;
	}

	private void browseExecutable() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select the Python executable");
		String current = executableText.getText().trim();
		if (!current.isEmpty()) {
			dialog.setFileName(current);
		}
		String selected = dialog.open();
		if (selected != null) {
			executableText.setText(selected);
		}
	}

	private void addInterpreter() {
		setErrorMessage(null);
		String name = nameText.getText().trim();
		String executable = executableText.getText().trim();
		if (executable.isEmpty()) {
			setErrorMessage("Enter the path of a Python executable.");
			return;
		}
		if (name.contains(":EndName:") || name.contains("&&&&&")) {
			setErrorMessage("The name cannot contain \":EndName:\" or \"&&&&&\".");
			return;
		}

		// Runs interpreterInfo.py with the executable to check it and read its sys.path.
		String[] problem = new String[1];
		InterpreterInfo[] read = new InterpreterInfo[1];
		BusyIndicator.showWhile(getShell().getDisplay(), () -> {
			try {
				File script = PydevPlugin.getScriptWithinPySrc("interpreterInfo.py");
				Tuple<String, String> output = new SimplePythonRunner().runAndGetOutputWithInterpreter(executable,
						REF.getFileAbsolutePath(script), null, null, null, new NullProgressMonitor());
				// Every sys.path entry that exists on disk is kept without asking, whereas PyDev
				// shows a dialog in which the user picks the folders that go into the
				// interpreter's path.
				InterpreterInfo info = InterpreterInfo.fromString(output.o1, false);
				if (info == null || info.executableOrJar == null) {
					problem[0] = "'" + executable + "' is not a working Python interpreter.\n" + output.o2.trim();
				} else {
					info.restoreCompiledLibs(new NullProgressMonitor());
					read[0] = info;
				}
			} catch (CoreException e) {
				PydevPlugin.log(e);
				problem[0] = e.getMessage();
			}
		});
		if (read[0] == null) {
			MessageDialog.openError(getShell(), "Invalid interpreter", problem[0]);
			return;
		}

		InterpreterInfo info = new InterpreterInfo(name, read[0].executableOrJar, read[0].getVersion(), read[0].libs);
		int index = -1;
		for (int i = 0; i < infos.size() && index < 0; i++) {
			if (Objects.equals(infos.get(i).getName(), info.getName())) {
				index = i;
			}
		}
		if (index >= 0) {
			infos.set(index, info);
		} else {
			infos.add(info);
		}
		nameText.setText("");
		executableText.setText("");
		refreshTable();
	}

	private void removeSelected() {
		int index = table.getSelectionIndex();
		if (index >= 0) {
			infos.remove(index);
			refreshTable();
		}
	}

	private void refreshTable() {
		table.removeAll();
		for (IInterpreterInfo info : infos) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { info.getName(), info.getExecutableOrJar() });
		}
		updateButtons();
	}

	private void updateButtons() {
		removeButton.setEnabled(table.getSelectionIndex() >= 0);
	}
}
