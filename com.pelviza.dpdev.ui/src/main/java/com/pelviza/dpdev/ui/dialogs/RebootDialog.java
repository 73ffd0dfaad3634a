/*
 * Shows a prompt where the user picks a remote configuration, either the current one or a named
 * one, whose device is to be rebooted, and can choose to skip the prompt in future. The
 * constructor records the initial choice. addContent builds a ConfigurationSelectionControl whose
 * every validation is routed through setPageValid. initializeContent seeds the control and
 * validates it once. setPageValid keeps the error message, the OK button, selectedDevice and
 * isCurrentConfig in step with the control, so callers read getSelectedDevice and
 * getIsCurrentConfig once the dialog has closed.
 */
package com.pelviza.dpdev.ui.dialogs;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.ConfigurationSelectionControl;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.workbench.ui.Dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RebootDialog extends Dialog {
	// Constants.
	public static final int WIDTH = 400;
	public static final int HEIGHT = 440;

	/**
	 * Lower bounds for resizing, 20 pixels narrower and 40 pixels shorter than the default size,
	 * which gives 380 by 400.
	 */
	public static final int MINIMUM_WIDTH = WIDTH - 20;
	public static final int MINIMUM_HEIGHT = HEIGHT - 40;

	/**
	 * Recomputed on every validation of the selection control; it is null before the first
	 * validation or when no configuration resolves to a device.
	 */
	public IDevice selectedDevice = null;

	protected static final int ID_OK_BUTTON = 0;
	protected static final int ID_CANCEL_BUTTON = 1;

	private ConfigurationSelectionControl selectionControl;

	private Button okButton;
	private String selectedConfigName = null;
	private boolean isCurrentConfig = false;
	private boolean useCurrentConfig = false;

	/**
	 * Static, so one value is shared by every RebootDialog; the check button sets it and Cancel
	 * resets it to false.
	 */
	public static boolean withoutPromp = false;

	/**
	 * Constructor.
	 * 
	 * @param shell
	 *            The parent shell.
	 * @param shellTitle
	 *            The shell title.
	 * @param title
	 *            The dialog title.
	 * @param message
	 *            The dialog message.
	 * @param imageCode
	 *            The image code.
	 * @param isCurrent
	 *            Whether the current remote configuration is used.
	 * @param configName
	 *            The name of the selected remote configuration.
	 */
	public RebootDialog(Shell shell, String shellTitle, String title,
			String message, int imageCode, boolean isCurrent,
			String configName) {
		super(shell, shellTitle, title, message, imageCode);
		// Make this dialog resizable.
		setShellStyle(getShellStyle() | SWT.RESIZE);

		selectedConfigName = configName;
		useCurrentConfig = isCurrent;
	}

	@Override
	protected void addContent(Composite composite) {
		setTitleImage(getBannerImage());

		Composite configControl = new Composite(composite, SWT.NONE);
		configControl.setLayout(new GridLayout(1, false));
		configControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Validation of the control is intercepted, so each result also refreshes the dialog's
		// error message, OK button and selection fields through setPageValid.
		selectionControl = new ConfigurationSelectionControl(configControl,
				true) {
			@Override
			public boolean validatePage() {
				return RebootDialog.this.setPageValid(super.validatePage());
			}
		};

		// Add the check button that allows to always reboot without this prompt.
		Composite checkButtonComposite = new Composite(composite, SWT.NONE);
		checkButtonComposite.setLayout(new GridLayout(1, false));
		checkButtonComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.END, true, false));

		final Button checkButton = createCheckButton(checkButtonComposite,
				"Always reboot without this prompt");
		checkButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Follows the box both ways, so unticking it before OK leaves the flag false
				// again.
				withoutPromp = checkButton.getSelection();
			}
		});

		addHelpContext(getShell());
	}

	protected void addHelpContext(Composite parent) {
		DpDevUIPlugin.getDefault().getWorkbench().getHelpSystem()
				.setHelp(parent, "com.pelviza.dpdev.ui.reboot_action");
	}

	/**
	 * @see com.pelviza.workbench.ui.Dialog#initializeContent()
	 */
	@Override
	protected void initializeContent() {
		// The named configuration is preselected only when the caller did not ask for the current
		// one and supplied a name; otherwise the current configuration is preselected, even if a
		// name was given.
		if (!useCurrentConfig && selectedConfigName != null)
			selectionControl.setValues(false, selectedConfigName);
		else
			selectionControl.setValues(true, null);

		// Validation runs once after seeding so the error message and selection fields match the
		// initial values; okButton may still be null if the button bar has not been built yet.
		if (!selectionControl.validatePage()) {
			if (okButton != null)
				okButton.setEnabled(false);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, ID_OK_BUTTON, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, ID_CANCEL_BUTTON, IDialogConstants.CANCEL_LABEL,
				true);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel discards a ticked check box, so the no-prompt choice does not persist after the
		// dialog is cancelled.
		if (buttonId == ID_CANCEL_BUTTON)
			withoutPromp = false;
		super.buttonPressed(buttonId);
	}

	@Override
	protected String getDialogSettingsSectionName() {
		return "com.pelviza.dpdev.REBOOT_DIALOG_SECTION";
	}

	/**
	 * @see com.pelviza.workbench.ui.Dialog#getBannerImage()
	 */
	@Override
	protected Image getBannerImage() {
		// The image is created once and cached in the inherited field; if the descriptor cannot be
		// found, null is returned and creation is tried again on the next call.
		if (fBannerImage == null) {
			ImageDescriptor imageDescriptor = DpDevUIPlugin.getImageDescriptor(
					"icons/full/wizban/reboot_wiz.gif");

			if (imageDescriptor != null)
				fBannerImage = imageDescriptor.createImage();
		}
		return fBannerImage;
	}

	/**
	 * Returns its argument unchanged so the overridden validatePage can pass the control's result
	 * straight through. The null checks cover validation that fires before the control is assigned
	 * or the OK button exists.
	 */
	private boolean setPageValid(boolean isValid) {
		if (isValid)
			setErrorMessage(null);
		else
			if (selectionControl != null)
				setErrorMessage(selectionControl.getErrorMessage());

		selectedDevice = determineSelectedDevice();
		isCurrentConfig = determineIsCurrentConfig();

		if (okButton != null)
			okButton.setEnabled(isValid);

		return isValid;
	}

	public IDevice determineSelectedDevice() {
		if (selectionControl == null)
			return null;

		// The current configuration takes precedence; otherwise a non-empty selected name is
		// resolved, and a null or empty name yields no device.
		if (selectionControl.getUseCurrentRemoteConfig())
			return DPDevPlugin.getRemoteConfigurationHandler()
					.getDeviceFromConfig(
							RemoteConfigurationHandler
									.getCurrentConfiguration());
		else if (selectionControl.getSelectedRemoteConfigName() != null
				&& selectionControl.getSelectedRemoteConfigName().length() > 0)
			return DPDevPlugin.getRemoteConfigurationHandler()
					.getDeviceFromConfig(
							selectionControl.getSelectedRemoteConfigName());

		return null;
	}

	public boolean determineIsCurrentConfig() {
		// Before the control exists, the answer defaults to using the current configuration.
		if (selectionControl == null)
			return true;

		return selectionControl.getUseCurrentRemoteConfig();
	}

	/**
	 * Get the selected device.
	 *
	 * @return The selected device.
	 */
	public IDevice getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Get determined isCurrentConfig
	 *
	 * @return Whether the current remote configuration is used.
	 */
	public boolean getIsCurrentConfig() {
		return isCurrentConfig;
	}
}
