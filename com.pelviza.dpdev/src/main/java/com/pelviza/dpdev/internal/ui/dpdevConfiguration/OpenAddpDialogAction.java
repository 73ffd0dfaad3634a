/*
 * Lets the user discover devices either on the local network through a discovery dialog or through
 * a device server, and in the server case turns a chosen device into a saved remote configuration.
 * run captures the active shell, checks an optional confirmation requestor and asks where to
 * search. The network path always ends in openADDPDialog on the UI thread. The server path
 * resolves credentials from workbench preferences, runs a discovery runnable through
 * runWithProgress and hands any selected device to createNewConfiguration. The shell field is
 * written only by run, and every later dialog uses it as parent, so run must be the entry point.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.CustomAddpDialog;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Action delegate registered for a remote configuration type; shell holds the parent for all
 * dialogs opened by the discovery steps.
 */
public class OpenAddpDialogAction implements IConfigurationTypeActionDelegate {
	private Shell shell;
	/** The confirmation requestor */
	private IConfirmationRequestor fConfirmationRequestor;
	/**
	 * If the requestor is set and declines, the action stops before the shell is used for any
	 * dialog.
	 */
	public void run(IAction action) {
		shell = DPDevPlugin.getStandardDisplay().getActiveShell();
		// Do nothing if confirmation was requested and not given.
		if (fConfirmationRequestor != null && !fConfirmationRequestor.getConfirmation())
			return;
		SelectDiscoverLocationDialog discoverLocationDialog = new SelectDiscoverLocationDialog(shell, "Device Discovery");
		// Only OK and CANCEL are handled; any other return code from open falls out of the switch
		// and nothing happens.
		switch(discoverLocationDialog.open()) {
		case Dialog.OK :
			// A true result from searchInLAN selects local network discovery; false selects
			// discovery through the device server.
			if( discoverLocationDialog.searchInLAN() ) {
				performDiscoverInLAN();
			} else {
				performDiscoverIniDigi();
			}
			break;
		case Dialog.CANCEL :
			// ignore
			return;
		}
	}
	public void setConfirmationRequestor(IConfirmationRequestor confirmationRequestor) {
		fConfirmationRequestor = confirmationRequestor;
	}

	/**
	 * Discover devices in the LAN
	 */
	private void performDiscoverInLAN() {
		// On macOS the dialog is opened from inside a progress-service operation with an
		// indeterminate task; on other platforms BusyIndicator shows a busy cursor while it runs.
		if ( DPDevPlugin.isMacos() ) {
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Retrieving Digi device list ...", IProgressMonitor.UNKNOWN);
					openADDPDialog();
				}
			};
			runWithProgress(op);
		} else { 
			Runnable runable = new Runnable() {
				@Override
				public void run() {
					openADDPDialog();
				}
			};
			BusyIndicator.showWhile(RemoteConfigurationPlugin.getStandardDisplay(), runable);
		}
	}
	
	/**
	 * Uses syncExec so it can be called from the progress worker thread as well as the UI thread;
	 * the calling thread waits until the dialog's open returns. A child shell of the captured
	 * shell parents the dialog and is disposed afterwards.
	 */
	private void openADDPDialog() {
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
		    	Shell s = new Shell(shell);
		    	CustomAddpDialog addpDialog = new CustomAddpDialog(s, "Digi Device Discovery", "Digi Device Discovery", "Digi Device Discovery tool allows to look for Digi devices connected to your LAN or PC and register them to iDigi.", MessageDialog.NONE);
		    	addpDialog.setSize(850, 515, 850, 515);
		    	addpDialog.open();
		    	s.dispose();
			}
		});
	}
	
	/**
	 * Discover devices in iDigi server
	 */
	private void performDiscoverIniDigi() {
		// The IP selection preference decides whether the host is the stored IP address or the
		// stored host name.
		String host;
        if (WorkbenchPlugin.getDefault().getIDigiIPSelectionPreference())
            host = WorkbenchPlugin.getDefault().getIDigiIPPreference();
        else
            host = WorkbenchPlugin.getDefault().getIDigiHostNamePreference();
		String user = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		String password = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
        // A null or whitespace-only host, user or password counts as missing; for example, a
        // password of three spaces triggers the prompt.
        if(host == null || host.trim().length() == 0 || user == null || user.trim().length() == 0 || 
                password == null || password.trim().length() == 0
            )
        {
            // The user can back out at two points: by answering no here, or when
            // showiDigiPreferences returns false.
            if (!MessageDialog.openQuestion(shell, "Bad iDigi server settings", "Error: iDigi server connection settings are not correctly configured.\n\nDo you want to configure them now?")) {
                return;
            }
            if (WorkbenchPlugin.getDefault().showiDigiPreferences() == false) {
                return;
            }
            // The settings are read again after the preference page closes, and the action quietly
            // ends if they are still incomplete.
            if (WorkbenchPlugin.getDefault().getIDigiIPSelectionPreference())
                host = WorkbenchPlugin.getDefault().getIDigiIPPreference();
            else
                host = WorkbenchPlugin.getDefault().getIDigiHostNamePreference();
            user = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
            password = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
            if(host == null || host.trim().length() == 0 || user == null || user.trim().length() == 0 || 
                    password == null || password.trim().length() == 0
                )
            {
                return;
            }
        }
		// The handler is built from the resolved host and credentials, with null for the last two
		// arguments.
		final SCIHandler handler = new SCIHandler(host, user, password, null, null);
		IRunnableWithProgress op = declareDiscoverRunnable(handler);
		runWithProgress(op);
	}

	/**
	 * Runs op through the workbench progress service with fork true and cancelable false, inside
	 * syncExec. Exceptions from the operation are only printed, so the user sees no error from
	 * this step.
	 */
	private void runWithProgress(final IRunnableWithProgress op) {
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					IProgressService service = PlatformUI.getWorkbench().getProgressService();
					service.run(true, false, op);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The returned runnable searches with handler.discoveriDigiDevices(20). A null result means
	 * failure and shows the handler's error message. Any other result opens the selection dialog
	 * on the UI thread.
	 */
	private IRunnableWithProgress declareDiscoverRunnable(final SCIHandler handler) {
		return new IRunnableWithProgress(){
		    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		        monitor.beginTask("Retrieving iDigi device list ...", IProgressMonitor.UNKNOWN);
		        final ArrayList devices = handler.discoveriDigiDevices(20);
		        if(devices == null){
		            DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
		                public void run() {
		                    MessageDialog.openError(shell, "Error", handler.getErrorMessage());
		                }
		            });
		            monitor.done();
		        } else {
		            monitor.done();
		            DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
		                public void run() {
		                    DiscoveriDigiDevicesDialog dialog = new DiscoveriDigiDevicesDialog(shell, "Devices found", devices, handler);
		                    dialog.open();
		                    // If a device was selected -> create a new configuration.
		                    if(dialog.getSelectedDevice() != null){
		                        // The device receives the handler's host, user and password, so
		                        // the new configuration keeps the server credentials used for
		                        // discovery.
		                        IDigiDevice dev = dialog.getSelectedDevice();
		                        dev.setHost(handler.getHostIP());
		                        dev.setUser(handler.getUser());
		                        dev.setPassword(handler.getPassword());
		                        createNewConfiguration(dev);
		                    }
		                }
		            });
		            monitor.done();
		        }
		    }
		  };
	}

    /**
     * Does nothing if no configuration type with this id is registered.
     */
    protected void createNewConfiguration(IDigiDevice dev) {
        IRemoteConfigurationType remoteConfigurationType =
            RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager()
                .getRemoteConfigurationType("com.pelviza.dpdev.remoteConfigurationType.DPDev");
        if (remoteConfigurationType != null) {
            String name = "New_configuration";
            IRemoteConfigurationWorkingCopy wc = null;
            IRemoteConfigurationTabGroup group = null;
            try {
                // A non-empty product name becomes the base name after trimming and replacing
                // spaces and slashes. For example, " Port A/B " becomes "Port_A_B". Otherwise the
                // base is "New_configuration", and the manager then derives a unique name from it.
                if(dev.getProduct() != null && dev.getProduct().length() > 0){
                    name = dev.getProduct().trim().replace(' ', '_');
                    name = name.replace('/','_');
                }
                wc =
                    remoteConfigurationType.newInstance(
                        null,
                        RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager().generateUniqueRemoteConfigurationNameFrom(name)
                    );
                // The tab group's tabs are created and linked to the currently visible
                // configuration dialog before defaults are taken from the device and applied to
                // the working copy.
                group = wc.getType().getTabGroup();
                IRemoteConfigurationDialog dlg = RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog( );
                group.createTabs(dlg);
                IRemoteConfigurationTab[] tabs = group.getTabs();
                for (int i = 0; i < tabs.length; i++) {
                    tabs[i].setRemoteConfigurationDialog(dlg);
                }
                group.setDefaults(wc, dev);
                // The working copy is marked valid and flagged for forced validation before it is
                // applied and saved.
                wc.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", true);
                wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION", true);
                group.performApply(wc, false);
                group.dispose();
                wc.doSave();
            } catch (CoreException e) {
                ErrorDialog.openError(shell, "Remote Configuration error",
                    "Error while creating Remote Configuration "+name+"@"+dev.getIP()+": \n\n"+ e.getMessage(), e.getStatus());
            }
        }
    }
}
