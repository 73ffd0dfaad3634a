package com.pelviza.dpdev.bitvalidator.ui;

import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.dpdev.bitvalidator.models.Firmware;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Warn dialog that is shown at the opening of a BVE
 * if there is a new firmware version available for download.
 */
public class NewFirmAvailableDialog extends MessageDialog {
	
	/** Dialog properties */
	public static final String TITLE = "New firmware available";
	
	/** Dialog messages */
	public static final String MESSAGE_HEADER = "There is a new firmware available for your ";
	public static final String CURRENT_VERSION_MESSAGE = "- Current firmware version is ";
	public static final String NEW_VERSION_MESSAGE = "- New firmware version is ";
	public static final String MESSAGE_TAIL = "Do you want to update your device's firmware?";
	
	private Firmware currentFirmware;
	private Firmware newFirmware;
	private String deviceName;
	private Boolean donstSearchAgain = false;
	private Button dontSearchAgainButton;
	
	/**
	 * Creates a new instance with the given configuration.
	 * 
	 * @param shell The parent shell.
	 * @param deviceName The name of the BVE device.
	 * @param cFirm The current firmware version of the BVE.
	 * @param nFirm The new firmware version available for download. 
	 */
	public NewFirmAvailableDialog(Shell shell, String deviceName, Firmware cFirm, Firmware nFirm) {
		// Button index 0 is "Yes", so open() returns 0 when the user accepts. The message is
		// passed as null here because it is built below from the fields.
		super(shell, TITLE, null, null, MessageDialog.INFORMATION, new String[] {"Yes", "No"}, 0);
		this.currentFirmware = cFirm;
		this.newFirmware = nFirm;
		this.deviceName = deviceName;
		StringBuilder sb = new StringBuilder();
		// cFirm and nFirm must be non-null, since getVersion() is called on both here.
		sb.append(MESSAGE_HEADER).append(this.deviceName).append(":").append("\n\n");
		sb.append(CURRENT_VERSION_MESSAGE).append(this.currentFirmware.getVersion()).append("\n");
		sb.append(NEW_VERSION_MESSAGE).append(this.newFirmware.getVersion()).append("\n\n");
		sb.append(MESSAGE_TAIL);
		// This sets the inherited message field after super(). It is read only when the dialog
		// contents are created on open(), so the built text is what gets shown.
		message = sb.toString();
	}
	
	/**
	 * MessageDialog uses this image for the INFORMATION kind chosen in the constructor.
	 */
	@Override
	public Image getInfoImage() {
		return DPDevUIImages.getImage("IMG_BITS_VALIDATOR_ICON");
	}
	
	@Override
	protected Control createCustomArea(Composite parent) {
		
		// Empty label for vertical align.
		new Label(parent, SWT.NONE);
		
		// Don't search again button.
		dontSearchAgainButton = new Button(parent, SWT.CHECK);
		dontSearchAgainButton.setText("Do not check for firmware updates again.");
		dontSearchAgainButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection is copied into a field on every toggle, so the answer can still be
				// read after the dialog closes and the check box is disposed.
				donstSearchAgain = dontSearchAgainButton.getSelection();
			}
		});
		
		// The label and check box go straight into parent, so parent is returned as the custom
		// area.
		return parent;
	}
	
	/**
	 * Returns whether the user has selected to never 
	 * check for firmware updates again.
	 * 
	 * @return <code>true</code> if the user has selected to never 
	 * check for firmware updates again, <code>false</code> otherwise.
	 */
	public boolean getDontShowAgainChecked() {
		// The field starts false and is only assigned from getSelection(), so unboxing never sees
		// null.
		return donstSearchAgain;
	}
	
}
