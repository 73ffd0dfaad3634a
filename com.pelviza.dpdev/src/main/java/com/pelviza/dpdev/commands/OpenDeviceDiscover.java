/*
 * Command handler that shows the device discovery dialog and, when the command's openDeviceManager
 * parameter is "true", then the device manager dialog. execute reads that parameter and the active
 * shell, then performDiscoverInLAN wraps openADDPDialog in a progress operation on macOS or in a
 * busy indicator elsewhere. Every dialog is opened inside syncExec on a temporary child of the
 * stored shell, so execute must set the shell field before any dialog is opened.
 */
package com.pelviza.dpdev.commands;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.CustomAddpDialog;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This command opens the 'Device Discover' dialog.
 */
public class OpenDeviceDiscover implements IHandler {

	private Shell shell;
	private IConfigurationTypeActionDelegate.IConfirmationRequestor fConfirmationRequestor;

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// Boolean.parseBoolean gives false for a missing (null) parameter or any text other than a
		// case-insensitive "true", so the manager dialog only opens when asked for.
		final boolean openDeviceManager = Boolean.parseBoolean(event.getParameter("com.pelviza.dpdev.commands.openDeviceDiscover.openDeviceManager"));

		shell = DPDevPlugin.getStandardDisplay().getActiveShell();

		// Discovery is skipped only when a requestor is set and declines; with no requestor it
		// always runs.
		if (this.fConfirmationRequestor != null && !this.fConfirmationRequestor.getConfirmation())
		{
			// do nothing
		}
		else performDiscoverInLAN(openDeviceManager);
		return null;
	}

	/*
	 * (non-JavaDoc)
	 * Scan for devices in LAN
	 */
	private void performDiscoverInLAN(final boolean openManager) 
	{
		// On macOS the dialog is opened from a progress operation
		if (DPDevPlugin.isMacos())
		{
			runWithProgress(new IRunnableWithProgress() 
			{
				public void run(IProgressMonitor monitor) 
				{
					// -1 is IProgressMonitor.UNKNOWN, so the monitor shows indeterminate progress
					// while the dialog is up.
					monitor.beginTask("Retrieving Digi device list ...", -1);
					openADDPDialog(openManager);
				}
			});
		}
		// Elsewhere it is opened while showing the busy indicator
		else
		{
			final Runnable runnable = new Runnable() 
			{
				public void run()
				{
					openADDPDialog(openManager);
				}
			};
			BusyIndicator.showWhile(RemoteConfigurationPlugin.getStandardDisplay(), runnable);
		}
	}	

	/**
	 * Opens the ADDP dialog in the interface display thread.
	 */
	private void openADDPDialog(final boolean openManager) 
	{
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() 
		{
			public void run() 
			{
				Shell parent = new Shell(shell);
				try
				{
					CustomAddpDialog dialog = new CustomAddpDialog(
							parent,
							"Digi Device Discovery",
							"Digi Device Discovery",
							"Digi Device Discovery tool allows to look for Digi devices connected to your LAN or PC and register them in iDigi.", //$NON-NLS-1$
							MessageDialog.NONE);
					dialog.setSize(850,515,850,515);
					dialog.open();
				}
				finally
				{
					parent.dispose();
				}
			}
		});
		// This runs only after the discovery dialog's syncExec block has returned, so the manager
		// dialog comes after the discovery dialog, never alongside it.
		if (openManager)
		{
			DPDevPlugin.getStandardDisplay().syncExec(new Runnable() 
			{
				public void run() 
				{
					RemoteTargetsConfigurationDialog device = (RemoteTargetsConfigurationDialog)RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
					// A new manager dialog is opened only when none is visible already; otherwise
					// nothing happens, so repeating the command does not stack manager dialogs.
					if (device == null) 
					{
						Shell parent = new Shell(shell);
						try
						{
							new RemoteTargetsConfigurationDialog(
									parent,
									"Device Manager").open();
						}
						finally
						{
							parent.dispose();
						}
					}
				}
			});
		}
	}
	

	private void runWithProgress(final IRunnableWithProgress op) 
	{
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// fork=true runs op on a background thread and cancelable=false offers no
					// cancel button; failures from op are only printed to standard error.
					PlatformUI.getWorkbench().getProgressService().run(true, false, op);
				} 
				catch (InvocationTargetException e1) 
				{
					e1.printStackTrace();
				} 
				catch (InterruptedException e1) 
				{
					e1.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
