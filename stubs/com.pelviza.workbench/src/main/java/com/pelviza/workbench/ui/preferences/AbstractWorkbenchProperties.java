/* Stand-in for the workbench framework's AbstractWorkbenchProperties, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.ui.preferences;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Preference page base with small SWT helpers. Each helper creates one control in the next cell
 * of the parent's grid; the caller may replace the layout data.
 */
public abstract class AbstractWorkbenchProperties extends PropertyPage {

	protected AbstractWorkbenchProperties() {
		super();
	}

	/**
	 * @return true if the page's values are valid; shows the first problem as the error message
	 */
	public abstract boolean checkState();

	/** Saves the page's values through {@link #performApply()}. */
	@Override
	public boolean performOk() {
		performApply();
		return true;
	}

	protected Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		setButtonLayoutData(button);
		return button;
	}

	protected Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return label;
	}

	protected Text createTextField(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * Creates a "Browse..." button that opens a directory dialog and writes the chosen path
	 * into the given text field.
	 */
	protected Button createBrowseButton(Composite parent, final String dialogTitle, final Text target) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setText(dialogTitle);
				dialog.setMessage(dialogTitle);
				String current = target.getText().trim();
				if (current.length() > 0 && new File(current).isDirectory())
					dialog.setFilterPath(current);
				String chosen = dialog.open();
				if (chosen != null)
					target.setText(chosen);
			}
		});
		setButtonLayoutData(button);
		return button;
	}

	protected Button createRadioButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return button;
	}

	protected Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	/** Creates a check box spanning the whole row of the parent's grid. */
	protected Button createCheckButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, columnsOf(parent), 1));
		return button;
	}

	private static int columnsOf(Composite parent) {
		Layout layout = parent.getLayout();
		if (layout instanceof GridLayout)
			return Math.max(1, ((GridLayout) layout).numColumns);
		return 1;
	}
}
