package com.pelviza.dpdev.debug.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Yes/No question plus a "remember" checkbox. The answer comes from open(), and the checkbox state
 * from getRemember().
 */
public class FirstBreakPointDialog extends MessageDialog {
	
	private Button dontAskButton; 

	/**
	 * False matches the unchecked box and stays false if the box is never toggled.
	 */
	private boolean dontAsk = false;

	/**
	 * Create a new MessageDialog with the specified parameters.
	 * 
	 * @param parentShell the parent shell
	 * @param dialogTitle the dialog's title
	 * @param dialogTitleImage the image for the dialog's title
	 * @param dialogMessage the message to display in the dialog
	 * @param dialogImageType the type of image to display
	 * @param dialogButtonLabels the buttons to display in the dialog
	 * @param defaultIndex the index of the button marked as the default.
	 */
	public FirstBreakPointDialog(Shell parentShell, String dialogTitle, 
			Image dialogTitleImage, 
			String dialogMessage, 
			int dialogImageType, 
			String[] dialogButtonLabels, int defaultIndex) {
		
		super(parentShell, 
				dialogTitle, 
				dialogTitleImage, 
				dialogMessage, 
				dialogImageType, 
				dialogButtonLabels, defaultIndex);
	}
	
	/**
	 * Creates a new MessageDialog with default the dialog's title image and
	 * a question image type of dialog. The buttons of the dialog are YES/NO
	 * and the NO button is set by default.
	 * 
	 * @param parentShell The parent shell.
	 * @param title The dialog's title.
	 * @param message The message to display in the dialog.
	 */
	public FirstBreakPointDialog(Shell parentShell, String title, 
			String message) {
		// Default index 1 makes No the default button.
		this(parentShell, title, null, message, MessageDialog.QUESTION, 
				new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 1);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.MessageDialog#createCustomArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createCustomArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));

		Label blank = new Label(parent, SWT.NONE);
		blank.setText(""); //$NON-NLS-1$

		dontAskButton = new Button(parent, SWT.CHECK);
		dontAskButton.setText("Remember my decision.");
		dontAskButton.setSelection(false);
		dontAskButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the real checkbox state, so checking and then unchecking returns false.
				dontAsk = dontAskButton.getSelection();
			}
		});
		dontAskButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		return parent;
	}	
	
	/**
	 * Reads the field, not the checkbox, because the checkbox is disposed once the dialog closes.
	 */
	public boolean getRemember() {
		return dontAsk;
	}
}
