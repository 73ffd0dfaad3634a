/*
 * Builds an Eclipse workbench preference page with three settings: the Digi ESP for Python
 * installation directory, an iDigi Dia location, and a firmware-update notification flag. The Dia
 * location comes either from a combo of installed versions or from a custom directory.
 * createContents builds the widgets first, then initSavedValues reads the stored preferences into
 * the fields and loadPageValues copies them into the controls; performDefaults repeats that load
 * using default values. Widget listeners re-run checkState, which validates the inputs in a fixed
 * order, sets the page message and drives setValid. performApply reads the widgets directly and
 * stores the values through DPDevPlugin.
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

/**
 * Digi Python preference page class.
 * 
 */
public class DpDevPreferencePage extends 
		AbstractWorkbenchProperties implements IWorkbenchPreferencePage {

	/**
	 * Always item 0 of diaCombo. getDiaPath falls back to index 0, so when nothing is selected
	 * this placeholder text is what it passes as the version name.
	 */
	protected static final String SELECT_ONE = "<Select one>";
	
	protected Text dPDevDirField;
	protected Text diaDirField;
	protected Button diaVersionButton;
	protected Button diaDirButton;
	protected Button dPDevDirBrowse;
	protected Button diaDirBrowse;
	protected Button notifyFirmUpdatesButton;
	protected Combo diaCombo;

	/**
	 * These fields only stage values between initSavedValues or initDefaults and loadPageValues.
	 * User edits never update them, and performApply reads the widgets instead.
	 */
	protected String dPDevDir;
	protected String diaDir;
	protected boolean diaVersionSelection;
	protected boolean notifyFirmUpdates;
	
	public DpDevPreferencePage() {
		setDescription("Set Digi ESP for Python and iDigi Dia Settings:");
	}
	
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(DPDevPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		composite.setLayoutData(gd);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		applyDialogFont(composite);

		// The groups must exist before loadPageValues runs, because it writes into every widget
		// these methods create.
		addDpDevFrameworkGroup(composite);
		addDiaGroup(composite);
		addOtherGroup(composite);
		
		// Setting text in loadPageValues fires the modify listeners, so checkState already runs
		// while the page is loading; the final setValid reflects the fully loaded state.
		initSavedValues();
		loadPageValues();
		setValid(checkState());

		// Workbench help.
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent,
				"com.pelviza.dpdev.dpdev_preferences");

		
		return composite;
	}

	/**
	 * Adds controls for Digi ESP for Python group.
	 * 
	 * @param composite
	 *          the parent composite of this group.
	 */
	protected void addDpDevFrameworkGroup(Composite composite) {
		Label label = createLabel(composite, "Digi ESP for Python installation path:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2,
				1));
		// dPD installation text field.
		dPDevDirField = createTextField(composite, SWT.BORDER | SWT.SINGLE
				| SWT.LEFT);
		// The installed versions are listed from the framework path, so each edit rebuilds the
		// combo. The Dia path passed in is computed from the combo selection as it was before the
		// rebuild, and it is used to reselect the matching version.
		dPDevDirField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				refreshDiaVersions(getDiaPath());
				setValid(checkState());
			}
		});
		dPDevDirBrowse = createBrowseButton(composite,
				"Select the Digi ESP for Python installation path",
				dPDevDirField);
	}
	
	/**
	 * Adds controls for iDigi Dia group.
	 * 
	 * @param composite
	 *          the parent composite of this group.
	 */
	protected void addDiaGroup(Composite composite) {
		// iDigi Dia group.
		Group diaGroup = new Group(composite, SWT.NONE);
		diaGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 
				2, 1));
		diaGroup.setLayout(new GridLayout(3, false));
		diaGroup.setText("iDigi Dia Settings");

		// Installed version selection option.
		diaVersionButton = createRadioButton(diaGroup, "Select an iDigi Dia version:");
		// SWT sends a selection event to both radio buttons in the group when the choice changes,
		// so this listener also handles a switch to diaDirButton, which has no listener of its
		// own.
		diaVersionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				diaCombo.setEnabled(diaVersionButton.getSelection());
				diaDirField.setEnabled(!diaVersionButton.getSelection());
				diaDirBrowse.setEnabled(!diaVersionButton.getSelection());
				setValid(checkState());
			}
		});
		diaCombo = createCombo(diaGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		diaCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,
				2, 1));
		diaCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValid(checkState());
			}
		});
		// Custom directory option.
		diaDirButton = createRadioButton(diaGroup, "iDigi Dia Path:");
		diaDirField = createTextField(diaGroup, SWT.BORDER | SWT.SINGLE
				| SWT.LEFT);
		diaDirField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setValid(checkState());
			}
		});
		diaDirBrowse = createBrowseButton(diaGroup,
				"Select iDigi Dia Path",
				diaDirField);
		
	}

	/**
	 * Adds controls for other group.
	 * 
	 * @param composite
	 *          the parent composite of this group.
	 */
	protected void addOtherGroup(Composite composite) {
		// Notify available firmware update checkbox button.
		notifyFirmUpdatesButton = createCheckButton(composite, 
				"Notify when new firmware updates are available for my devices");
		notifyFirmUpdatesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				setValid(checkState());
			}
		});
	}
	
	/**
	 * Retrieves the Digi ESP for Python directory path from the different 
	 * controls where the user can set it.
	 * 
	 * @return The path where Digi ESP for Python is installed.
	 */
	protected String getDPDevFrameworkPath() {
		return dPDevDirField.getText().trim();
	}

	/**
	 * Retrieves the iDigi Dia directory path from the different controls
	 * where the user can set it.
	 * 
	 * @return The iDigi Dia path.
	 */
	protected String getDiaPath() {
		// In version mode the path is derived from the framework path plus the chosen combo item.
		// A selection index of -1 is clamped to 0, which is the placeholder.
		if (diaVersionButton.getSelection()) {
			int index = diaCombo.getSelectionIndex();
			if (index < 0) index = 0;
			return DPDevPlugin.getDiaDirectory(
					getDPDevFrameworkPath(),
					diaCombo.getItem(index));
		}
		return diaDirField.getText().trim();
	}
	
	/**
	 * Loads the default settings.
	 */
	protected void initDefaults() {
		dPDevDir = DPDevPlugin.getDefault().getDefaultDPDevDirPreference();
		diaDir = DPDevPlugin.getDefault().getDefaultDigiDIADir();
		diaVersionSelection = DPDevPlugin.getDefault().getDefaultDiaVersionSelection();
		notifyFirmUpdates = DPDevPlugin.getDefault().getDefaultNotifyFirmUpdatesPreference();
	}
	
	/**
	 * Loads the saved general settings.
	 */
	protected void initSavedValues() {
		dPDevDir = DPDevPlugin.getDefault().getDPDevDirPreference();
		diaDir = DPDevPlugin.getDefault().getDigiDIADir();
		diaVersionSelection = DPDevPlugin.getDefault().getDiaVersionSelection();
		notifyFirmUpdates = DPDevPlugin.getDefault().getNotifyFirmUpdatesPreference();
	}
	
	/** 
	 * Fills controls with the loaded settings.
	 */
	protected void loadPageValues() {
		// This setText fires the framework field's listener before the radio buttons are set
		// below, so that first refresh runs under the previous radio state.
		dPDevDirField.setText(dPDevDir);

		diaVersionButton.setSelection(diaVersionSelection);
		diaDirButton.setSelection(!diaVersionSelection);
		diaCombo.setEnabled(diaVersionSelection);
		diaDirField.setEnabled(!diaVersionSelection);
		diaDirBrowse.setEnabled(!diaVersionSelection);
		// In version mode the custom field keeps whatever text it already had. The stored diaDir
		// is used only by the refresh below, to find the matching combo entry.
		if (!diaVersionSelection)
			diaDirField.setText(diaDir);
		
		refreshDiaVersions(diaDir);

		notifyFirmUpdatesButton.setSelection(notifyFirmUpdates);
	}
	
	/**
	 * Refreshes the <code>diaCombo</code> values.
	 * 
	 * @param diaPath
	 *          the path where Dia is installed.
	 * @see diaCombo
	 */
	private void refreshDiaVersions(String diaPath) {
		// The combo is rebuilt with the placeholder at index 0 and the installed versions after
		// it. For example, with supported ["1.3","1.4"] and a diaPath whose version is "1.4", the
		// items become [<Select one>, 1.3, 1.4] and index 2 is selected. When there are versions
		// but the page is in custom-directory mode, nothing is selected.
		diaCombo.removeAll();
		ArrayList<String> supported = 
				DPDevPlugin.getDiaInstalledVersions(
						getDPDevFrameworkPath());
		diaCombo.add(SELECT_ONE);
		if (supported == null) { // no installed versions available
			diaCombo.select(0);
		} else {
			for (int i = 0; i < supported.size(); i++)
				diaCombo.add(supported.get(i));
			if (diaVersionButton.getSelection()) {
				String version = DPDevPlugin.getDiaVersion(diaPath);
				int selectionIndex = -1;
				if (version != null)
					selectionIndex = diaCombo.indexOf(version);
				if (selectionIndex != -1)
					diaCombo.select(selectionIndex);
				else 
					diaCombo.select(0);
			}
		}
	}

	/** 
	 * Invoked when the defaults button is pressed. Sets all controls to 
	 * the default values.
	 */
	@Override
	protected void performDefaults() {
		// This follows the same load-then-validate order as createContents, but starts from the
		// default values instead of the saved ones.
		initDefaults();
		loadPageValues();
		setValid(checkState());
		super.performDefaults();
	}

	/** 
	 * Invoked when the OK button is pressed. Stores all settings.
	 */
	@Override
	public boolean performOk() {
		// The settings are stored before the superclass handles OK.
		performApply();
		return super.performOk();
	}

	/** 
	 * Invoked when the Apply button is pressed. Stores all settings.
	 */
	protected void performApply() {
		// Dia is always saved as a resolved directory, even in version mode. The version-mode flag
		// is stored separately, and on reload getDiaVersion maps that directory back to a combo
		// entry.
		DPDevPlugin.getDefault().setDPDevDirPreference(
				DPDevPlugin.completePath(getDPDevFrameworkPath()));
		DPDevPlugin.getDefault().setDiaDirPreference(
				DPDevPlugin.completePath(getDiaPath()));
		DPDevPlugin.getDefault().setDigiDiaVersionSelectionPreference(
				diaVersionButton.getSelection());
		DPDevPlugin.getDefault().setNofityFirmUpdatesPreference(
				notifyFirmUpdatesButton.getSelection());
	}
	
	/**
	 * Checks that the values are correctly set, and the current page's state
	 * is valid.
	 * 
	 * @return <code>true</code> if the settings are correctly set, 
	 *         <code>false</code> otherwise.
	 */
	public boolean checkState() {		
		// The checks run in order and stop at the first failure. An empty framework path is
		// treated as not yet entered: the error is cleared and only an informational prompt is
		// shown.
		if (getDPDevFrameworkPath() == null || getDPDevFrameworkPath().length() < 1) {
			setErrorMessage(null);
			setMessage("Digi ESP for Python installation path must be specified.",
					IMessageProvider.INFORMATION);
			return false;
		}
		File file = new File(getDPDevFrameworkPath());
		if (!(file.exists() && file.isDirectory())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not an existing directory.");
			return false;
		}
		// This empty Path serves only as the receiver for isValidPath, which tests the string
		// argument.
		IPath dPDevPath = new Path(""); //$NON-NLS-1$
		if (!dPDevPath.isValidPath(getDPDevFrameworkPath())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not an existing directory.");
			return false;
		} 
		if (!DPDevPlugin.isDPDDirectory(getDPDevFrameworkPath())) {
			setErrorMessage(getDPDevFrameworkPath() + " is not the Digi ESP for Python installation directory.");
			return false;
		} 
		
		// Dia is validated only after the framework path has passed every check. The messages
		// depend on the mode: in version mode the combo item name is reported instead of the
		// derived directory.
		String dPDiaPath = getDiaPath();
		if (dPDiaPath == null || dPDiaPath.length() < 1) {
			if (diaVersionButton.getSelection()) {
				setErrorMessage("Select an iDigi Dia version.");
			} else {
				setErrorMessage("iDigi Dia path must be specified.");
			}
			return false;
		}
		File dPDiaFile = new File(dPDiaPath);
		// Math.max keeps the item lookup in range when the combo has no selection, reporting the
		// placeholder in that case.
		if (!(dPDiaFile.exists() && dPDiaFile.isDirectory())) {
			if (diaVersionButton.getSelection())
				setErrorMessage(diaCombo.getItem(Math.max(0, diaCombo.getSelectionIndex())) + 
						" is not a valid iDigi Dia version.");
			else
				setErrorMessage(dPDiaPath+" is not an existing directory.");
			return false;
		}
		IPath dPDiaIPath = new Path(""); //$NON-NLS-1$
		if (!dPDiaIPath.isValidPath(dPDiaPath)) { 
			if (diaVersionButton.getSelection())
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + 
						" is not a valid iDigi Dia version.");
			else
				setErrorMessage(dPDiaPath+" is not an existing directory.");			return false;
		} 
		if (!DPDevPlugin.isDiaDirectory(dPDiaPath)) {
			if (diaVersionButton.getSelection())
				setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + 
						" is not a valid iDigi Dia version.");
			else
				setErrorMessage(dPDiaPath+" is not an iDigi Dia directory.");
			return false;
		}
		// Reaching this point means every check passed, so any earlier error is cleared and the
		// page title message is restored.
		setErrorMessage(null);
		setMessage("Digi Python and Dia Configuration");
		return true;
	}
	
}
