/*
 * Asks for a boolean with a pair of radio buttons, starting from the initial value, and keeps the
 * answer in value for getValue after the dialog closes.
 */
package com.pelviza.dpdev.ui.editors.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a boolean value with two radio buttons.
 */
public class BooleanSelectDialog extends Dialog {

	private String title;
	private String message;
	private boolean value;
	/**
	 * Only the true button is kept, because in a radio pair its selection alone decides the value.
	 */
	private Button trueButton;

	public BooleanSelectDialog(Shell parentShell, String title, String message, boolean initialValue) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.value = initialValue;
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
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		trueButton = new Button(buttons, SWT.RADIO);
		trueButton.setText("true");
		// Exactly one of the two buttons starts selected, matching the initial value.
		trueButton.setSelection(value);
		Button falseButton = new Button(buttons, SWT.RADIO);
		falseButton.setText("false");
		falseButton.setSelection(!value);
		return composite;
	}

	@Override
	protected void okPressed() {
		// Read here because the widgets are disposed once the dialog closes. On cancel, getValue
		// still returns the initial value.
		value = trueButton.getSelection();
		super.okPressed();
	}

	public boolean getValue() {
		return value;
	}
}
