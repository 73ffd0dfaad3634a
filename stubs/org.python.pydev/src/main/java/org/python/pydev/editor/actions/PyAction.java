/* Stand-in for PyDev's PyAction, written for DPDev: only the members DPDev calls. */
package org.python.pydev.editor.actions;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of PyDev's editor actions.
 */
public class PyAction {

	/**
	 * Call on the UI thread.
	 *
	 * @return the active workbench window's shell, else the display's active or first shell, or
	 *         null when there is none
	 */
	public static Shell getShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null)
				return window.getShell();
		}
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell != null)
			return shell;
		Shell[] shells = display.getShells();
		return shells.length > 0 ? shells[0] : null;
	}
}
