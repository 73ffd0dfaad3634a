/*
 * Command handler that opens the cheat sheet selection dialog; it reports itself always enabled
 * and handled, and its listener and dispose methods do nothing.
 */
package com.pelviza.dpdev.commands;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.dialogs.CheatSheetsDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.swt.widgets.Shell;

/**
 * This command opens the dialog to select a cheat sheet.
 */
public class OpenCheatSheetsDialog implements IHandler {

	private Shell shell;

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// The active shell is read before syncExec so the runnable can parent its temporary shell
		// to whatever window is active when the command runs.
		shell = DPDevPlugin.getStandardDisplay().getActiveShell();
		
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				// A throwaway child shell owns the dialog and is disposed in finally, so it goes
				// away whether open() returns or throws.
				Shell parent = new Shell(shell);
				try {
					new CheatSheetsDialog(parent, "Select a Cheat Sheet").open();
				} finally {
					parent.dispose();
				}
			}
		});
		return null;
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
