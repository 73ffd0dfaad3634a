/*
 * Asks for one of a fixed list of strings through a read-only combo, preselecting the initial
 * value, and keeps the choice in value for getValue after the dialog closes.
 */
package com.pelviza.dpdev.ui.editors.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for one of a list of values.
 */
public class ComboSelectDialog extends Dialog {

	private String title;
	private String message;
	private String value;
	private String[] items;
	private Combo combo;

	public ComboSelectDialog(Shell parentShell, String title, String message, String initialValue, String[] items) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.value = initialValue;
		this.items = items;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		if (message != null)
			new Label(composite, SWT.WRAP).setText(message);
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(items);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null initial value, or one not among the items, falls back to the first item. For
		// example, items {"a","b"} with value "c" give indexOf -1, so "a" is selected.
		int index = value == null ? -1 : combo.indexOf(value);
		combo.select(index >= 0 ? index : 0);
		return composite;
	}

	@Override
	protected void okPressed() {
		// For a read-only combo the text is the selected item. On cancel, getValue keeps the
		// initial value, which may be null.
		value = combo.getText();
		super.okPressed();
	}

	public String getValue() {
		return value;
	}
}
