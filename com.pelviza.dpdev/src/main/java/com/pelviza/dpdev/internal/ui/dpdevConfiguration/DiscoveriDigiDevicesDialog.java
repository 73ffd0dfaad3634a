package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.addp.UIImages;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * In addition to {@code IDigiDeviceListDialog} this dialog adds custom
 * button to create a custom configuration for the selected device.
 *
 */
public class DiscoveriDigiDevicesDialog extends IDigiDeviceListDialog {

	/**
	 * Also used as the action's text, and as the base tooltip that validatePage restores whenever
	 * the selection stops being valid.
	 */
	private final String CREATE_CONFIG_TOOLTIP = "Create a new Device Manager configuration";

	private Action createConfigAction;

	/**
	 * Constructor for the {@code DiscoveriDigiDevicesDialog}.
	 * 
	 * @param shell The shell where to open the modal dialog.
	 * @param title The dialog title.
	 * @param devices The list of devices comming from iDigi.
	 * @param handler Current SCIHandler
	 */
	public DiscoveriDigiDevicesDialog(Shell shell, String title, ArrayList<IDigiDevice> devices, SCIHandler handler) {
		super(shell, title, devices, handler);
	}

	/**
	 * Constructor for the {@code DiscoveriDigiDevicesDialog}.
	 * 
	 * @param shell The shell where to open the modal dialog.
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @param devices The list of devices comming from iDigi.
	 * @param handler Current SCIHandler
	 */
	public DiscoveriDigiDevicesDialog(Shell shell, String title, String message, ArrayList<IDigiDevice> devices, SCIHandler handler) {
		super(shell, title, message, devices, handler);
	}

	/**
	 * Adds the create action to the ADDITIONS_GROUP separator that super.createActions creates.
	 * The base call must run first, or appendToGroup has no group to add to.
	 */
	@Override
	protected void createActions(ToolBarManager tbManager) {
		super.createActions(tbManager);
		createConfigAction = new Action(CREATE_CONFIG_TOOLTIP) {
			// Closes through the same OK path as the Create Configuration button, so
			// selectedDevice is kept for the caller. With nothing selected the action does
			// nothing.
			public void run() {
				if (selectedDevice != null)
					buttonPressed(IDialogConstants.OK_ID);
			}
		};
		createConfigAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/new_dev_conf.gif"));
		createConfigAction.setToolTipText(CREATE_CONFIG_TOOLTIP);
		// Starts disabled because no row is selected when the toolbar is built; validatePage turns
		// it on.
		createConfigAction.setEnabled(false);
		tbManager.appendToGroup(ADDITIONS_GROUP, createConfigAction);
		tbManager.update(true);
	}

	/**
	 * JFace builds the dialog area before the button bar, so createConfigAction already exists
	 * when validatePage runs here.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		addButton = createButton(parent, IDialogConstants.OK_ID, "Create Configuration", true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// Validate the page.
		validatePage();
	}

	@Override
	protected void validatePage() {
		// A device qualifies only if it is selected, connected, and its product is in the plugin's
		// compatible list.
		boolean validPage = isValidDevice(selectedDevice);
		addButton.setEnabled(validPage);
		createConfigAction.setEnabled(validPage);
		String toolTip = CREATE_CONFIG_TOOLTIP;
		// When valid, the tooltip becomes the base text followed by a space and the product name.
		if (validPage)
			toolTip += " " + selectedDevice.getProduct(); 
		createConfigAction.setToolTipText(toolTip);
	}

	/**
	 * Returns the currently selected {@code IDigiDevice} in the dialog.
	 * 
	 * @return The currently selected {@code IDigiDevice} in the dialog.
	 */
	protected IDigiDevice getSelectedDevice() {
		// Null after Cancel, because buttonPressed clears it for any button other than OK.
		return selectedDevice;
	}

	/*
	 * Checks if the iDigi device is a valid platform.
	 * 
	 * @param device The iDigi device.
	 * 
	 * @return {@code true} if the device is a valid, {@code false} otherwise.
	 */
	private boolean isValidDevice(IDigiDevice device) {
		// The null check comes first so that isConnected and getProduct are never called on null.
		if (selectedDevice == null
				|| !selectedDevice.isConnected()
				|| !DPDevPlugin.getDefault().getCompatibleDevices().contains(selectedDevice.getProduct()))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.internal.ui.dpdevConfiguration.IDigiDeviceListDialog#handleDoubleClickAction()
	 */
	@Override
	protected void handleDoubleClickAction() {

		// Unlike the base dialog, a double-click closes only for a device that would also enable
		// the button; otherwise it does nothing.
		if (isValidDevice(selectedDevice))
			buttonPressed(IDialogConstants.OK_ID);
	}
	
}
