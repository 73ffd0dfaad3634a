/*
 * Shows a dialog with links that each launch an Eclipse cheat sheet. The constructor stores the
 * title, and configureShell applies it, fixes the size at 400 by 250 and centres the shell on the
 * primary monitor. createDialogArea builds a white scrolling panel holding two links. Each link's
 * listener passes an identifier constant to openCheatSheet, which closes the dialog and then runs
 * an OpenCheatSheetAction for the matching cheat sheet id. The only button is Close; buttonPressed
 * handles its CANCEL_ID by closing the dialog.
 */
package com.pelviza.dpdev.dialogs;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;

public class CheatSheetsDialog extends TrayDialog {
	private String title;
	private Link linkByfaPython;											//link to Building your first project in python cheat sheet
	private Link linkByfaDia;												//link to Building your first diagram cheat sheet
	/**
	 * The three identifier constants are the keys that openCheatSheet switches on; each must stay
	 * distinct from the others.
	 */
	private static final int PYTHON_CHEAT_SHEET = 0;						//Identify the first cheat sheet
	private static final int DIA_CHEAT_SHEET = 1;							//Identify the second cheat sheet
	private static final int CC3G9P9215_CHEAT_SHEET = 2;					//Identify the third cheat sheet
	
	// Buttons
	protected Button cancelButton;
	
	/**
	 * Initializes the dialog class instance.
	 * @param shell The shell associated with this dialog class.
	 * @param title A string to be used as title of the dialog.
	 */
	public CheatSheetsDialog(Shell shell, String title){
		super(shell);
		// setShellStyle replaces the style bits inherited from Dialog rather than adding to them,
		// so the shell gets just these two flags.
		super.setShellStyle(SWT.CLOSE | SWT.TITLE);
		this.title = title;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell){		
		super.configureShell(newShell);
		
		if(title != null)
			newShell.setText(title);

		// The minimum size equals the initial size, so the dialog cannot be made smaller than 400
		// by 250.
		newShell.setSize(400, 250);
		newShell.setMinimumSize(400, 250);
		
		// Location
		Rectangle monitorArea = WorkbenchPlugin.getStandardDisplay().getPrimaryMonitor().getBounds();
		// The bounds are read after setSize, so the centring uses the new size. For example, a
		// 1920 by 1080 monitor at origin 0,0 places the 400 by 250 shell at x = (1920 - 400) / 2 =
		// 760 and y = (1080 - 250) / 2 = 415.
		Rectangle shellSize   = newShell.getBounds();
		newShell.setLocation(monitorArea.x + ((monitorArea.width - shellSize.width) / 2),
												monitorArea.y + ((monitorArea.height - shellSize.height) / 2));
	}
	
	/* (non-Javadoc)
 	* Method declared on Dialog.
 	*/
	protected void buttonPressed(int buttonId){
		// Only CANCEL_ID is acted on; any other button id is ignored, and Dialog's default
		// handling is not called.
		switch(buttonId){
			case IDialogConstants.CANCEL_ID:
				close();
				break;
		}
	}
	
	/* (non-Javadoc)
	 * Method declared in Dialog.
	 * Creates the buttons for the button bar.
	 */
	protected void createButtonsForButtonBar(Composite parent){		
		// Uses CANCEL_ID with the Close label, so buttonPressed closes the dialog; the false
		// argument keeps this button from being the default button.
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}
	
	/* (non-Javadoc)
	 * Method declared in Dialog.
	 * Creates the content area for the dialog.
	 */
	protected Control createDialogArea(Composite parent){
		// Create area
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData (GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL));

		// Description
		Label text = new Label(composite, SWT.WRAP);
		text.setText("Select the Builnding your first application cheat sheet you want to execute:");
		text.setLayoutData(new GridData (SWT.FILL, 
				SWT.TOP, true, false));
		
		// Separator
		new Label(composite, SWT.WRAP);

	    // The ScrolledComposite shows rootPanel, which holds the links, and adds a vertical
	    // scrollbar when the links do not fit.
	    ScrolledComposite panel = new ScrolledComposite(composite, SWT.BORDER | SWT.V_SCROLL);
	    panel.setBackground(DPDevPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE));
	    panel.setLayout(new GridLayout(1, true));
	    panel.setLayoutData(new GridData (GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL));

	    Composite rootPanel = new Composite(panel, SWT.NONE);
	    rootPanel.setBackground(DPDevPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE));
	    rootPanel.setLayout(new GridLayout(1, true));
	    rootPanel.setLayoutData(new GridData (GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL));
	    
		// Each link gets its own GridData instance, because SWT layout data must not be shared
		// between controls; this is why the object is created again further down.
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		
		layoutData.horizontalIndent = 15;
		
		linkByfaDia = new Link(rootPanel, SWT.NONE);
		// Only the text inside the anchor tags is clickable; the leading middle dot serves as a
		// bullet.
		linkByfaDia.setText("\u00b7 <a>Building your first Dia Project</a>"); 
		linkByfaDia.setEnabled(true);
		linkByfaDia.setBackground(DPDevPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE));
		linkByfaDia.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event){
				openCheatSheet(DIA_CHEAT_SHEET);
			}
		});
		linkByfaDia.setLayoutData(layoutData);		
	
		layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 15;
		linkByfaPython = new Link(rootPanel, SWT.NONE);
		linkByfaPython.setText("\u00b7 <a>Building your first Digi Python Application</a>"); 
		linkByfaPython.setEnabled(true);
		linkByfaPython.setBackground(DPDevPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE));
		linkByfaPython.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event){
				openCheatSheet(PYTHON_CHEAT_SHEET);
			}
		});
		linkByfaPython.setLayoutData(layoutData);		

	    panel.setExpandVertical(true);
	    panel.setExpandHorizontal(true);
	    // The minimum size is computed after both links are added, so it covers all of them; the
	    // panel scrolls once the visible area is smaller than that size.
	    panel.setMinSize(rootPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	    panel.setShowFocusedControl(true);
	    panel.setContent(rootPanel);
	    panel.getVerticalBar().setVisible(true);	    
	    panel.setAlwaysShowScrollBars(true);
	    panel.setFocus();
	    
		return parent;
	}
	
	/***
	 * Shows the cheat sheet associated with the given parameter.
	 * @param cheatSheetIdentifier The identifier number.
	 */
	private void openCheatSheet(int cheatSheetIdentifier){
		switch(cheatSheetIdentifier){
			case DIA_CHEAT_SHEET:
				// close() runs before run(), so the dialog is gone by the time the cheat sheet
				// opens.
				OpenCheatSheetAction openDiaCheatSheet = new OpenCheatSheetAction("com.pelviza.dpdev.doc.cheatsheet.developDiaProject");
				close();
				openDiaCheatSheet.run();
			break;

			case PYTHON_CHEAT_SHEET:
				OpenCheatSheetAction openPythonCheatSheet = new OpenCheatSheetAction("com.pelviza.dpdev.doc.cheatsheet.developPythonProject");
				close();
				openPythonCheatSheet.run();
			break;
			
			case CC3G9P9215_CHEAT_SHEET:
				OpenCheatSheetAction open3gCheatSheet = new OpenCheatSheetAction("com.pelviza.dpdev.doc.cheatsheet.developCC3G9P9215Project");
				close();
				open3gCheatSheet.run();
				break;
					
			// Any identifier not matched above falls back to the Python cheat sheet.
			default:
				OpenCheatSheetAction open = new OpenCheatSheetAction("com.pelviza.dpdev.doc.cheatsheet.developPythonProject");
				close();
				open.run();
			break;
		}
	}
	
	/***
	 * Returns the cancel button instance.
	 * @return The cancel button instance.
	 */
	protected Button getCancelButton(){
		// Stays null until createButtonsForButtonBar has run.
		return cancelButton;
	}
}
