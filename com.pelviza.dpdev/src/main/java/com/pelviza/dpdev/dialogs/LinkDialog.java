/*
 * Extends the standard message dialog with an optional help link under the message and a fixed "Do
 * you want to continue?" prompt. The public constructor supplies Yes and No buttons, no title
 * image, and No as the default. createDialogArea adds the link only when both the link label and
 * the help page are non-null. Clicking the link asks the workbench help system to display the
 * page.
 */
package com.pelviza.dpdev.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LinkDialog extends MessageDialog{
	
	private Link linkControl;
	private String linkLabel = null;
	private String linkPage = null;
	
	// Simbolic dialog with help link types 
    /***
     * Simbolic error type
     */
    public static final int TYPE_ERROR        = 1;
    /***
     * Simbolic information type
     */
    public static final int TYPE_INFORMATION  = 2;
    /***
     * Simbolic question type
     */
    public static final int TYPE_QUESTION     = 3;
    /***
     * Simbolic warning type
     */
    public static final int TYPE_WARNING      = 4;
   

	/**
	 * Passes everything except the link label and link page to MessageDialog, and keeps those two
	 * for createDialogArea.
	 */
	protected LinkDialog(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage, String linkLabel,String linkPage,
			int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex) {
		
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex);
		this.linkLabel = linkLabel;
		this.linkPage = linkPage;
		
	}
	
	public LinkDialog(Shell parentShell, String dialogTitle, 
		    		 String dialogMessage, String linkLabel, String linkPage, 
		    		 int dialogImageType){
		// Default index 1 selects No, so pressing Enter declines.
		this(parentShell, dialogTitle, null, dialogMessage, linkLabel, linkPage, dialogImageType,
	    		new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL },
	    		1);
	}
	
	
	protected Control createDialogArea(Composite parent){
		
		// Draws the icon and message first, so the link and prompt are laid out after them in
		// parent.
		createMessageArea(parent);
		
		GridData gd;
		if(this.linkPage != null && this.linkLabel != null){
			
			// This blank label is a spacer placed ahead of the link.
			new Label(parent, SWT.NONE);
		
			linkControl = new Link(parent, SWT.NONE);
			// The whole link label is wrapped in an anchor, so all of its text is clickable;
			// linkPage is the help resource path given to displayHelpResource.
			linkControl.setText("<a>"+linkLabel+"</a>"); 
			linkControl.setEnabled(true);
			linkControl.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event){
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(linkPage);
				}
			});
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
			linkControl.setLayoutData(gd);
		}
	
		// The blank label and the prompt are added whether or not a link was shown.
		new Label(parent, SWT.NONE);
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Do you want to continue?");
		gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		label.setLayoutData(gd);

		return parent;
		
	}
	
}
