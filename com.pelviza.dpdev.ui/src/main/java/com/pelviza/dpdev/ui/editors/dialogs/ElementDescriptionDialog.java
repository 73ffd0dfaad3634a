/*
 * Shows an element's description read-only, with the title in the title area and its driver as the
 * message, and offers only an OK button to dismiss it.
 */
package com.pelviza.dpdev.ui.editors.dialogs;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the description of a DIA element that has no help page.
 */
public class ElementDescriptionDialog extends TitleAreaDialog {

	private String title;
	private AbstractYMlElement element;

	public ElementDescriptionDialog(Shell parentShell, String title, AbstractYMlElement element) {
		super(parentShell);
		this.title = title;
		this.element = element;
		// Adds resizing to the shell style so long descriptions can be given more room.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title + " Description");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage("Driver: " + element.getDriver());
		Text description = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		String text = element.getDescription();
		// A null or empty description is replaced by a fixed notice, so the text box never shows
		// up blank.
		description.setText(text == null || text.length() == 0 ? "No description available." : text);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 400;
		data.heightHint = 150;
		description.setLayoutData(data);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the inherited OK and Cancel pair with a single default OK button, since nothing
		// here can be changed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
