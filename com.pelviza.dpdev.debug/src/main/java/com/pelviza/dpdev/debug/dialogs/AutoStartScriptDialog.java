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
 * Message dialog with three radio options. getStatus() reports the chosen option regardless of
 * which button closed the dialog.
 */
public class AutoStartScriptDialog  extends MessageDialog {
	
	/** Constant indicating that it has been selected to disable the auto-start
	 * script and execute the application. */
	public static final int DISABLE_AND_LAUNCH = 0;
	
	/** Constant indicating that it has been selected not to disable the auto-start
	 * script and execute the application too. */
	public static final int DONT_DISABLE_AND_LAUNCH = 1;

	/** Constant indicating that it has been selected not to disable the auto-start
	 * script and do not execute the application either. */
	public static final int DONT_DISABLE_AND_DONT_LAUNCH = 2;

	private Button disableButton; 
	
	private Button dontDisableButton; 

	private Button dontDisableDontLaunchButton; 

	/**
	 * Starts at DISABLE_AND_LAUNCH to match the radio preselected below. It is returned unchanged
	 * if no radio is clicked.
	 */
	private int status = DISABLE_AND_LAUNCH;
	
	/**
	 * Create a new MessageDialog with the specified parameters.
	 * 
	 * @param parentShell The parent shell.
	 * @param dialogTitle The dialog's title.
	 * @param dialogTitleImage The image for the dialog's title.
	 * @param dialogMessage The message to display in the dialog.
	 * @param dialogImageType The type of image to display.
	 * @param dialogButtonLabels The buttons to display in the dialog.
	 * @param defaultIndex The index of the button marked as the default.
	 */
	public AutoStartScriptDialog(Shell parentShell, String dialogTitle, 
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
	public AutoStartScriptDialog(Shell parentShell, String title, 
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

		// Replaces the parent's layout with one column so the radios stack vertically.
		parent.setLayout(new GridLayout(1, false));

		// Empty label adds a blank row between the message and the options.
		Label blank = new Label(parent, SWT.NONE);
		blank.setText(""); //$NON-NLS-1$

		// SWT.WRAP lets the long option text wrap.
		disableButton = new Button(parent, SWT.RADIO | SWT.WRAP);
		disableButton.setText("Disable auto start script and execute application.");
		disableButton.setSelection(true);
		disableButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also notifies a radio when it is deselected. These listeners do not check
				// getSelection(), so status depends on the event for the newly selected radio.
				status = DISABLE_AND_LAUNCH;
			}
		});
		disableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		dontDisableButton = new Button(parent, SWT.RADIO | SWT.WRAP);
		dontDisableButton.setText("Don't disable auto start script and execute application.");
		dontDisableButton.setSelection(false);
		dontDisableButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				status = DONT_DISABLE_AND_LAUNCH;
			}
		});
		dontDisableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		dontDisableDontLaunchButton = new Button(parent, SWT.RADIO | SWT.WRAP);
		dontDisableDontLaunchButton.setText("Don't disable auto start script and don't execute application.");
		dontDisableDontLaunchButton.setSelection(false);
		dontDisableDontLaunchButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				status = DONT_DISABLE_AND_DONT_LAUNCH;
			}
		});
		dontDisableDontLaunchButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		// The parent itself serves as the custom area, since the widgets were added straight to
		// it.
		return parent;
	}	
	
	/**
	 * Stored in a field so it stays readable after open() returns and the radios are disposed.
	 */
	public int getStatus() {
		return status;
	}
}
