/*
 * A preference page for choosing the installation directory and the Dia location. The Dia location
 * is either an installed version picked from a combo, which is resolved to a directory under the
 * installation, or a free directory path. initSavedValues or initDefaults fills the three value
 * fields, and loadPageValues copies them into the widgets. Every widget edit re-runs checkState,
 * which sets the messages and the page validity. performApply reads the widgets back, not the
 * fields, and writes the three preferences. The combo's first item is always a placeholder, so
 * real versions start at index 1.
 */
package com.pelviza.dpdev.preferences;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DpDevPreferencePage extends AbstractWorkbenchProperties implements IWorkbenchPreferencePage {

	/**
	 * This placeholder always occupies index 0. If it stays selected, getDiaPath resolves it like
	 * a version name and checkState reports it as an invalid version.
	 */
	protected final static String SELECT_ONE = "<Select one>";

	protected Text dPDevDirField;
	protected Text diaDirField;

	protected Button diaVersionButton;
	protected Button diaDirButton;
	protected Button dPDevDirBrowse;
	protected Button diaDirBrowse;

	protected Combo diaCombo;

	/**
	 * These values are only staging between init and loadPageValues; later widget edits do not
	 * update them.
	 */
	protected String dPDevDir;
	protected String diaDir;
	protected boolean diaVersionSelection;

	public DpDevPreferencePage() {
		super();

		setDescription("Set Digi ESP for Python and iDigi Dia Settings:");
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(DPDevPlugin.getDefault().getPreferenceStore());
	}

	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		applyDialogFont(composite);

		// The widgets must exist before loadPageValues writes into them, and the saved values must
		// be read before they are loaded.
		addDpDevFrameworkGroup(composite);

		addDiaGroup(composite);

		initSavedValues();

		loadPageValues();

		setValid(checkState());

		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(
				parent, "com.pelviza.dpdev.dpdev_preferences");

		return composite;
	}

	protected void addDpDevFrameworkGroup(Composite parent) {
		Label label = createLabel(parent, "Digi ESP for Python installation path:");

		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		label.setLayoutData(data);

		dPDevDirField = createTextField(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);

		dPDevDirField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {

				// getDiaPath is evaluated before refreshDiaVersions clears the combo. The current
				// version name is therefore resolved under the new installation path and
				// reselected if that installation has it.
				refreshDiaVersions(getDiaPath());

				setValid(checkState());
			}
		});

		dPDevDirBrowse = createBrowseButton(parent, "Select the Digi ESP for Python installation path",
				dPDevDirField);
	}

	protected void addDiaGroup(Composite parent) {
		Group diaSettingsGroup = new Group(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		diaSettingsGroup.setLayoutData(data);
		GridLayout layout = new GridLayout(3, false);
		diaSettingsGroup.setLayout(layout);
		diaSettingsGroup.setText("iDigi Dia Settings");

		diaVersionButton = createRadioButton(diaSettingsGroup, "Select an iDigi Dia version:");

		diaVersionButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				diaCombo.setEnabled(diaVersionButton.getSelection());
				diaDirField.setEnabled(!diaVersionButton.getSelection());
				diaDirBrowse.setEnabled(!diaVersionButton.getSelection());

				// Switching to version mode with nothing selected falls back to the placeholder.
				if (diaVersionButton.getSelection() && diaCombo.getSelectionIndex() < 0)
					diaCombo.select(0);

				setValid(checkState());
			}

		});

		diaCombo = createCombo(diaSettingsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);

		diaCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		diaCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				setValid(checkState());
			}

		});

		diaDirButton = createRadioButton(diaSettingsGroup, "iDigi Dia Path:");

		diaDirField = createTextField(diaSettingsGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);

		diaDirField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {

				setValid(checkState());
			}
		});

		diaDirBrowse = createBrowseButton(diaSettingsGroup, "Select iDigi Dia Path", diaDirField);
	}

	protected String getDPDevFrameworkPath() {
		return dPDevDirField.getText().trim();
	}

	protected String getDiaPath() {
		if (diaVersionButton.getSelection()) {
			int index = diaCombo.getSelectionIndex();
			// An unselected combo is treated as the placeholder at index 0.
			if (index < 0)
				index = 0;
			return DPDevPlugin.getDiaDirectory(getDPDevFrameworkPath(), diaCombo.getItem(index));
		} else {
			return diaDirField.getText().trim();
		}
	}

	/**
	 * Sets default values.
	 */
	protected void initDefaults() {
		dPDevDir = DPDevPlugin.getDefault().getDefaultDPDevDirPreference();
		diaDir = DPDevPlugin.getDefault().getDefaultDigiDIADir();
		diaVersionSelection = DPDevPlugin.getDefault().getDefaultDiaVersionSelection();
	}

	/**
	 * Sets values from settings.
	 */
	protected void initSavedValues() {
		dPDevDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		diaDir = DPDevPlugin.getDefault().getDigiDIADir();
		diaVersionSelection = DPDevPlugin.getDefault().getDiaVersionSelection();
	}

	protected void loadPageValues() {
		dPDevDirField.setText(dPDevDir);
		diaVersionButton.setSelection(diaVersionSelection);
		diaDirButton.setSelection(!diaVersionSelection);
		diaCombo.setEnabled(diaVersionSelection);
		diaDirField.setEnabled(!diaVersionSelection);
		diaDirBrowse.setEnabled(!diaVersionSelection);
		if (!diaVersionSelection)
			diaDirField.setText(diaDir);

		// The saved Dia path is passed so its version can be reselected; in path mode the combo is
		// refilled but left unselected.
		refreshDiaVersions(diaDir);
	}

	private void refreshDiaVersions(String diaPath) {

		diaCombo.removeAll();

		ArrayList<String> diaVersions = DPDevPlugin.getDiaInstalledVersions(getDPDevFrameworkPath());

		diaCombo.add(SELECT_ONE);

		// With no version list, only the placeholder is shown and selected.
		if (diaVersions == null) {
			diaCombo.select(0);
			return;
		}

		for (int i = 0; i < diaVersions.size(); i++)
			diaCombo.add(diaVersions.get(i));

		if (diaVersionButton.getSelection()) {
			// The version is read from the given directory and matched against the combo items by
			// text; no match selects the placeholder.
			String version = DPDevPlugin.getDiaVersion(diaPath);
			int index = -1;
			if (version != null) {
				index = diaCombo.indexOf(version);
			}

			if (index != -1)
				diaCombo.select(index);
			else
				diaCombo.select(0);
		}
	}

	// When the Defaults button is clicked.
	protected void performDefaults() {
		initDefaults();
		loadPageValues();

		setValid(checkState());

		super.performDefaults();
	}

	// When the Ok button is clicked.
	public boolean performOk() {
		// The settings are saved before the superclass finishes the OK handling.
		performApply();
		return super.performOk();
	}

	// Save settings.
	protected void performApply() {
		// Both paths are passed through completePath before storing, and the Dia path is resolved
		// from the combo in version mode.
		DPDevPlugin.getDefault().setDPDevDirPreference(DPDevPlugin.completePath(getDPDevFrameworkPath()));
		DPDevPlugin.getDefault().setDiaDirPreference(DPDevPlugin.completePath(getDiaPath()));
		DPDevPlugin.getDefault().setDigiDiaVersionSelectionPreference(diaVersionButton.getSelection());
	}

	public boolean checkState() {

		// The installation path is checked before the Dia path. An empty path gives an information
		// message with no error, while every other failure sets an error message.
		if (getDPDevFrameworkPath() == null || getDPDevFrameworkPath().length() < 1) {
			setErrorMessage(null);
			setMessage("Digi ESP for Python installation path must be specified.", IMessageProvider.INFORMATION);
			return false;
		}

		File file = new File(getDPDevFrameworkPath());
		if (!file.exists() || (!file.isDirectory())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not an existing directory.");
			return false;
		}

		// isValidPath checks only whether the string is a valid path, not whether anything exists
		// there.
		IPath path = new Path("");
		if (!path.isValidPath(getDPDevFrameworkPath())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not an existing directory.");
			return false;
		}

		if (!DPDevPlugin.isDPDDirectory(getDPDevFrameworkPath())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not the Digi ESP for Python installation directory.");
			return false;
		}

		String diaPath = getDiaPath();
		if (diaPath == null || diaPath.length() < 1) {
			setErrorMessage(null);
			if (diaVersionButton.getSelection()) {
				setMessage("Select an iDigi Dia version.", IMessageProvider.INFORMATION);
			} else {
				setMessage("iDigi Dia path must be specified.", IMessageProvider.INFORMATION);
			}
			return false;
		}

		file = new File(diaPath);
		if (!file.exists() || (!file.isDirectory())) {
			// In version mode, the errors name the selected combo item instead of the directory
			// resolved from it.
			if (diaVersionButton.getSelection()) {
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
			} else {
				setErrorMessage(diaPath + " is not an existing directory.");
			}
			return false;
		}

		path = new Path("");
		if (!path.isValidPath(diaPath)) {
			if (diaVersionButton.getSelection()) {
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
			} else {
				setErrorMessage(diaPath + " is not an existing directory.");
			}
			return false;
		}

		if (!DPDevPlugin.isDiaDirectory(diaPath)) {
			if (diaVersionButton.getSelection()) {
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
			} else {
				setErrorMessage(diaPath + " is not an iDigi Dia directory.");
			}
			return false;
		}

		setErrorMessage(null);
		setMessage("Digi Python and Dia Configuration");
		return true;
	}
}
