/*
 * Extends the standard input dialog with a "Select..." button. It opens a device list for the
 * given device and copies the MAC chosen there into the text field, where the inherited validator
 * checks it like typed input.
 */
package com.pelviza.dpdev.ui.editors.dialogs;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.ui.dialogs.XBeeDevicesDialog;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a MAC address, typed or chosen with "Select..." among the XBee devices the project's
 * device discovers.
 */
public class MacSelectDialog extends InputDialog {

	private IDevice device;

	public MacSelectDialog(Shell parentShell, String title, String message, String initialValue, IDevice device,
			IInputValidator validator) {
		super(parentShell, title, message, initialValue, validator);
		this.device = device;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Added below the input dialog's own message, text field and error line.
		Button select = new Button(composite, SWT.PUSH);
		select.setText("Select...");
		select.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				XBeeDevicesDialog xbeeDialog = new XBeeDevicesDialog(getShell(), device);
				xbeeDialog.open();
				// The field is changed only when a MAC was chosen, so closing the list without a
				// choice keeps what was typed. Setting the text runs the input dialog's validation
				// as if the user had typed it.
				if (xbeeDialog.getSelectedDeviceMAC() != null)
					getText().setText(xbeeDialog.getSelectedDeviceMAC());
			}
		});
		return composite;
	}
}
