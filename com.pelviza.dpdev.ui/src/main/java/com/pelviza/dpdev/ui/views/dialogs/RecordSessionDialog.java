/*
 * A question dialog with a default "Save as..." button and a Cancel button, plus three radio
 * buttons choosing how session data is saved. Each radio carries its mode constant as widget data,
 * and one shared listener copies the chosen radio's constant into selection, which callers read
 * through getSelection after the dialog closes.
 */
package com.pelviza.dpdev.ui.views.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class RecordSessionDialog extends MessageDialog {

	public final static int SAVE_PREVIOUS_ONLY = 0;
	public final static int SAVE_PREVIOUS_AND_NEXT = 1;
	public final static int SAVE_NEXT_ONLY = 2;
	
	private static final String DIALOG_MESSAGE = "Please select the desired save method:";
	
	/**
	 * Starts at SAVE_PREVIOUS_ONLY to match the radio that createCustomArea preselects, because
	 * setSelection fires no selection event.
	 */
	private int selection = SAVE_PREVIOUS_ONLY;
	private Button savePreviousButton;
	private Button savePreviousAndNextButton;
	private Button saveNextButton;
	
	public RecordSessionDialog(Shell shell, String title) {
		super(shell, title, null, DIALOG_MESSAGE, MessageDialog.QUESTION, 
				new String[] {"Save as...", IDialogConstants.CANCEL_LABEL}, 0);
	}
	
	@Override
	protected Control createCustomArea(Composite parent) {
		super.createCustomArea(parent);
		
		savePreviousButton = new Button(parent, SWT.RADIO);
		savePreviousButton.setText("Save current data to file");
		savePreviousButton.setSelection(true);
		savePreviousButton.setData(SAVE_PREVIOUS_ONLY);
		savePreviousButton.addSelectionListener(listener);
		
		savePreviousAndNextButton = new Button(parent, SWT.RADIO);
		savePreviousAndNextButton.setText("Save current data and start saving data to file");
		savePreviousAndNextButton.setSelection(false);
		savePreviousAndNextButton.setData(SAVE_PREVIOUS_AND_NEXT);
		savePreviousAndNextButton.addSelectionListener(listener);
		
		saveNextButton = new Button(parent, SWT.RADIO);
		saveNextButton.setText("Start saving data to file");
		saveNextButton.setSelection(false);
		saveNextButton.setData(SAVE_NEXT_ONLY);
		saveNextButton.addSelectionListener(listener);
		
	    return parent;
	}
	
	/**
	 * Returns the integer corresponding to the selection of the user.
	 * 
	 * @return The user's selection.
	 * @see RecordSessionDialog#SAVE_PREVIOUS_ONLY
	 * @see RecordSessionDialog#SAVE_PREVIOUS_AND_NEXT
	 * @see RecordSessionDialog#SAVE_NEXT_ONLY
	 */
	public int getSelection() {
		return selection;
	}
	
	/**
	 * A field initializer, so it runs during construction, before createCustomArea adds it to the
	 * radios.
	 */
	private SelectionAdapter listener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// SWT sends widgetSelected to the radio losing selection as well as the one gaining
			// it. This check keeps only the newly selected one, so switching from the first to the
			// third radio stores 2, not 0.
			if (((Button) e.widget).getSelection()) {
				selection = (Integer)e.widget.getData();
			}
		};
	};

}
