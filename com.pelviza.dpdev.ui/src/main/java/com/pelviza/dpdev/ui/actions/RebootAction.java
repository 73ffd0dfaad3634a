package com.pelviza.dpdev.ui.actions;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.dialogs.RebootDialog;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * Action used to reboot the currently selected remote configuration.
 * 
 */
public class RebootAction implements IWorkbenchWindowPulldownDelegate2, IMenuCreator, IActionDelegate2,
		IPropertyChangeListener {

	private IWorkbenchWindow window;
	
	/**
	 * Set only when the dialog is opened, so a run that skips the prompt reuses the previous
	 * answer.
	 */
	private boolean rebootNow = false;

	private IAction fAction = null;

	private RebootDialog rebootDialog = null;

	private Shell dialogShell = null;

	private Menu fMenu = null;
	
	private IDevice device = null;
	
	/**
	 * Passed to the dialog and read back after each run; a pulldown choice sets it to false.
	 */
	private boolean isCurrentRemoteConfig = true;
	
	/**
	 * Historic structure. Hashmap that keeps track of the historic order of the reboots according to the remote configuration
	 */
	private HashMap<Integer,String> historicReboots = new HashMap<Integer,String>();

	/**
	 * The constructor.
	 */
	public RebootAction() {
	}

	/**
	 * The action has been activated. The argument of the method represents the
	 * 'real' action sitting in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */

	public void run(IAction action){
		// The name stays empty when no device is set.
		String name ="";
		
		if(device != null)
			name = device.getSymbolicName();
		
		// Created once here so that the getters below can still be read on runs where the prompt
		// is skipped and openRebootDialog is not called.
		if(rebootDialog == null){
			rebootDialog = new RebootDialog(getDialogShell(), "Reboot", "Target Reboot", "Select the Device Configuration you want to reboot", 0, isCurrentRemoteConfig, name);
		}
		// withoutPromp is static, so it applies to every RebootAction; when set, the last dialog's
		// selection is reused.
		if(!RebootDialog.withoutPromp){
			openRebootDialog(isCurrentRemoteConfig, name);
		}
		isCurrentRemoteConfig = rebootDialog.getIsCurrentConfig();
		// This local variable hides the device field, which is not changed here.
		IDevice device = rebootDialog.getSelectedDevice();
		if (rebootNow)
			rebootConfig(device);
	}


	/**
	 * With a null device, the handler's error message is shown, or a fixed message if it has none,
	 * and nothing is scheduled.
	 */
	private void rebootConfig(final IDevice device) {
		// Only if a device was selected, otherwise do not do anything
		if (device == null) {
			String errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (errorMessage == null ||
					errorMessage.length() == 0)
				errorMessage = "Selected configuration is not valid, please change it.";
			DpDevUIPlugin.openSyncErrorDialog("Reboot", errorMessage);
			return;
		}
		
		// History is updated before the job runs, so a configuration moves to the front of the
		// pulldown even if its reboot fails.
		reOrderHistoric(device.getSymbolicName());
		
		Job job = new Job("Rebooting remote target device") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.setCanceled(false);

				// Three units are declared: one is reported after validation and one after the
				// reboot attempt.
				monitor.beginTask("Rebooting remote " + device.getSymbolicName() + " device ...", 3);

				monitor.subTask("Validating connection...");

				// Validate the connection with the device
				String error = "";
				// An empty string means the connection is valid; any other text is the error to
				// show.
				error = DPDevPlugin.getRemoteConfigurationHandler().validateConnection(device, 1, 10, monitor);
				monitor.worked(1);

				if (error.length() == 0) {
					try {
						int timeout = device.getRebootTimeout();
						// A timeout of 0 means none is set on the device, and 240 is used instead.
						if (timeout == 0)
							timeout = 240;
						device.reboot(timeout);
					} catch (DeviceException e) {
						error = "Error rebooting device: "+e.getMessage();
					}
					monitor.worked(1);
				}

				final String errorString = error;

				// Errors are shown only through this dialog; the job always returns OK_STATUS.
				if (errorString != null && errorString.length() > 0)
					DpDevUIPlugin.openSyncErrorDialog("Reboot", errorString);
				monitor.done();

				return Status.OK_STATUS;
			}
		};
		// A user job, so its progress is shown to the user.
		job.setUser(true);
		job.schedule();
	}


	private void openRebootDialog(boolean iscurrent, String configName) {
		rebootDialog = new RebootDialog(getDialogShell(), "Reboot", "Target Reboot", "Select the Device Configuration you want to reboot", 0, iscurrent, configName);
		rebootDialog.setSize((int) (400), 440, 380, 400);
		// A return code of 0 counts as confirmation to reboot; any other code leaves rebootNow
		// false.
		rebootNow = rebootDialog.open() == 0 ? true : false;	
	}

	private Shell getDialogShell() {
		if (dialogShell == null || dialogShell.isDisposed())
			dialogShell = new Shell();
		return dialogShell;
	}

	private void disposeMenu() {
		if (fMenu != null && !fMenu.isDisposed())
			fMenu.dispose();
		fMenu = null;
	}
	
	/**
	 * Selection in the workbench has been changed. We can change the state of
	 * the 'real' action here if we want, but this can only happen after the
	 * delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The proxy action is kept so that propertyChange can enable or disable it and fillMenu
		// can run it.
		fAction = action;
	}

	/**
	 * We can use this method to dispose of any system resources we previously
	 * allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
		// Pairs with the listener registration in init(IAction).
		RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().removePropertyChangeListener(this);
		disposeMenu();
		if (dialogShell != null && !dialogShell.isDisposed())
			dialogShell.dispose();
		dialogShell = null;
	}

	/**
	 * Caches the workbench window.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void init(IAction action) {
		fAction = action;
		RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().addPropertyChangeListener(this);
	}
	
	public void runWithEvent(IAction action, Event event){
		run(action);
	}


	public void propertyChange(PropertyChangeEvent event) {
		// Only events whose source is a workbench window action delegate are handled.
		if (!(event.getSource() instanceof IWorkbenchWindowActionDelegate))
			return;
		String property = event.getProperty();
		if (property.equals("gettingRemoteData")) {
			// The new value is expected to be a Boolean; the action stays disabled while remote
			// data is being fetched.
			boolean gettingData = (Boolean)event.getNewValue();
			if (fAction != null)
				fAction.setEnabled(!gettingData);
		}
	}

	public Menu getMenu(Control parent) {
		disposeMenu();
		Menu menu = new Menu(parent);
		fMenu = menu;
		fillMenu(menu);
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		disposeMenu();
		Menu menu = new Menu(parent);
		fMenu = menu;
		fillMenu(menu);
		return menu;
	}
	
	/**
	 * With no configurations to list, opening the pulldown runs the action directly and the menu
	 * stays empty.
	 */
	private void fillMenu(Menu menu){
		String[] configs = getConfigsOrder();
		
		if(configs.length == 0){
			run(fAction);
			return;
		}
		
		for(int i=0; i < configs.length;i++){
			// Items are inserted at index i, so the menu keeps the order from getConfigsOrder.
			MenuItem item = new MenuItem(menu, SWT.PUSH,i);
			// The configuration name stored here is what menuItemListener uses to look up the
			// device.
			item.setData(configs[i]);
			item.setText(configs[i]);
			item.setImage(DPDevUIImages.getImage("OBJ_DIGI_DEVICE"));
			item.addSelectionListener(menuItemListener);
		}
		
	}
	
	public SelectionAdapter menuItemListener = new SelectionAdapter() {
		
		public void widgetSelected(SelectionEvent e){
			// Only if a device was selected, otherwise do not do anything
			IDevice selected = DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig((String)e.widget.getData());
			if (selected == null) {
				String errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
				if (errorMessage == null ||
						errorMessage.length() == 0)
					errorMessage = "Selected configuration is not valid, please change it.";
				DpDevUIPlugin.openSyncErrorDialog("Reboot", errorMessage);
				return;
			}
			// A configuration picked from the pulldown is not treated as the current one on the
			// next run.
			isCurrentRemoteConfig = false;
			rebootConfig(selected);
		}
	};
	
	
	/**
	 * Method to reorder the data structure of historic configurations
	 * @param latestRebootConfig
	 */
	private void reOrderHistoric(String latestRebootConfig){
		// Keys are always 0..size-1, with 0 being the most recent reboot. For example,
		// {0:A,1:B,2:C} becomes {0:C,1:A,2:B} after rebooting C, and {0:D,1:A,2:B,3:C} after
		// rebooting a new D.
		String[] currentOrder = new String[historicReboots.size()];
		// String to keep the current order, shifted to the right able to place the last config to reboot in the index 0
		for(int i=0; i < historicReboots.size();i++)
			currentOrder[i] = historicReboots.get(i);
		
		// Check if the value received is already in the data structure, otherwise, place the new value at 0 index
		if(historicReboots.containsValue(latestRebootConfig)){
			// If the config is already at key 0, the shift loop below does nothing.
			int currentConfigKey = 0;
			// Find the index of the currently rebooted remote config
			for(int i=0; i < historicReboots.size();i++){
				if(historicReboots.get(i).equals(latestRebootConfig)) {
					currentConfigKey = i;
					break;
				}
			}
			
			// Put the current configuration at index 0
			historicReboots.put(0, latestRebootConfig);
			
			// Shift the historic values and place them in their new order, eliminating the index where the currently rebooted config was
			for(int i=0;i < currentConfigKey; i ++)
				historicReboots.put(i+1,currentOrder[i]);
		}else{
			// If it is the first time this configuration is rebooted, just shift the values and place the name of the new Config at position 0
			historicReboots.put(0, latestRebootConfig);
			for(int i=0; i < currentOrder.length;i++)
				historicReboots.put(i+1,currentOrder[i]);
		}
		
	}
	
	
	/**
	 * Method to obtain the current order of configurations from the ones already in historic and the remaining ones at the end without a fixed order
	 * @return String[]
	 */
	private String[] getConfigsOrder(){
		// History entries that still exist come first, most recent first, followed by any
		// configuration not in history, in the manager's order. For example, with history
		// {0:B,1:X}, configs [A,B,C], and X deleted, the result is [B,A,C].
		IRemoteConfiguration[] allConfigs = DPDevPlugin.getRemoteManager().getRemoteConfigurations();
		String[] finalOrder = new String[allConfigs.length];
		int ind = 0;
		
		// Enter here if there is at least one historic location
		if(historicReboots.size() > 0){
			// For each existing value in the historic, check if it contains a currently existing configuration - in case it does not exist anymore, skip the values
			for(int i=0; i < historicReboots.size();i++){
				if(configurationExists(historicReboots.get(i), allConfigs)){
					finalOrder[ind] = historicReboots.get(i);
					ind ++ ;
				}
			}
		}
		
		// If any of the remote configurations is not in the historic structure, put it at the end
		for(int i=0; i < allConfigs.length;i++){
			// Names already placed from history are skipped here so that each one appears only
			// once.
			if(!historicReboots.containsValue(allConfigs[i].getName())){
				finalOrder[ind] = allConfigs[i].getName();
				ind ++;
			}
		}
		
		return finalOrder;
	}
	
	
	/**
	 * Checks if the configuration name passed by argument exists in the set of configurations received also by argument
	 * @param configName 
	 * @param configs
	 * @return boolean
	 */
	
	private boolean configurationExists(String configName, IRemoteConfiguration[] configs){
		// Names are matched exactly, so the match is case-sensitive.
		for(int i=0; i < configs.length;i++)
			if(configs[i].getName().equals(configName))
				return true;
		return false;
	}
}
