package com.pelviza.dpdev.ui.views.dialogs;

import com.pelviza.workbench.ui.Dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a new folder name and offers only an OK button. Enter in the text field confirms too.
 */
public class NewFolderDialog extends Dialog {

	private String selectedDirectory;

	/**
	 * Creates a new instance of <code>NewFolderDialog</code>.
	 * 
	 * @param shell The parent shell.
	 * @param shellTitle The shell title.
	 * @param title The dialog's title.
	 * @param message The dialog's message.
	 * @param imageCode The dialog's image code.
	 */
	public NewFolderDialog(Shell shell, String shellTitle, String title, String message, int imageCode) {
	    super(shell, shellTitle, title, message, imageCode);
	    // Adds resizing and keeps the dialog above other windows.
	    setShellStyle(getShellStyle() | SWT.RESIZE | SWT.ON_TOP);
    }

	/**
	 * Adds the directory name text field to the dialog.
	 * 
	 * @param composite The parent composite.
	 */
    protected void addContent(Composite composite) {
    	setTitleImage(getBannerImage());
    	
    	// Content composite.
    	final Composite topComp = new Composite(composite, SWT.NONE);
    	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		topComp.setLayoutData(gd);
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginHeight = 5;
		topLayout.marginWidth  = 5;
		topComp.setLayout(topLayout);
		
		final Text customDirectoryText = new Text(topComp, SWT.BORDER);
		// Names are limited to 32 characters.
		customDirectoryText.setTextLimit(32);
		customDirectoryText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		customDirectoryText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Updated on every keystroke. It stays null until the user types, and becomes an
				// empty string (not null) if the text is cleared.
				selectedDirectory = ((Text)e.widget).getText();
			}
		});
		// Enter presses OK directly.
		customDirectoryText.addKeyListener(introListener);
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
    	createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
	}
    
    /* (non-Javadoc)
     * @see com.pelviza.workbench.ui.Dialog#enableButton(int, boolean)
     */
    protected void enableButton(int buttonId, boolean enabled) {
    	// getButton returns null until the button bar is built, so requests made before then are
    	// ignored.
    	if (getButton(buttonId) != null) {
        	super.enableButton(buttonId, enabled);
        }
    }

	/* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    protected void buttonPressed(int buttonId) {
    	// OK only sets the return code and closes, without the superclass OK handling.
    	if (buttonId == IDialogConstants.OK_ID) {
    		setReturnCode(IDialogConstants.OK_ID);
    		this.close();
    	} else {
    		super.buttonPressed(buttonId);
    	}
    }
	
	/**
	 * Returns the image shown in the dialog's banner.
	 * 
	 * @return The banner image.
	 */
	protected Image getBannerImage() {
		// Uses the banner image held by the superclass.
		return fBannerImage;
	}
    
    /**
     * No initial content to fill in.
     */
    protected void initializeContent() {
    	// Do nothing.
    }
	
	/**
	 * Returns no dialog settings section name.
	 * 
	 * @return <code>null</code>.
	 */
	protected String getDialogSettingsSectionName() {
		return null;
	}
	
	/**
	 * Returns the directory name entered by the user, or null if nothing
	 * was entered.
	 * 
	 * @return The directory name, or null.		
	 */
	public String getSelectedDirectory() {
		return selectedDirectory;
	}

	/**
	 * Listener to analyze the pressed keys (to capture the intro key).
	 */
	public KeyListener introListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// SWT.CR is the carriage return sent by the Enter key.
			if (e.character == SWT.CR) {
				NewFolderDialog.this.buttonPressed(IDialogConstants.OK_ID);
			}
		}
	};
}
