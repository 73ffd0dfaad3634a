package com.pelviza.dpdev.ui.actions;

import com.pelviza.dpdev.ui.DpDevUIPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Abstract class action used to open Views in the workbench. Use it to avoid
 * having multiple Actions 
 *
 */
public abstract class AbstractOpenViewAction implements
		IWorkbenchWindowActionDelegate {

	/**
	 * The constructor.
	 */
	public AbstractOpenViewAction() {
	}

	/**
	 * Gets the view id
	 * @return the view id
	 */
	public abstract String getViewID();

	/**
	 * The action has been activated. The argument of the method represents the
	 * 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// The id is read once so that findView and showView look up the same view.
		try {
			String viewID = getViewID();
			// Reuse the view if it is already open, otherwise open it
			IViewPart view = DpDevUIPlugin.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(viewID);
			// showView creates the view when it is not open yet and throws PartInitException if it
			// cannot be created, in which case bringToTop and setFocus below are not reached.
			if (view == null)
				view = DpDevUIPlugin.getDefault().getWorkbench()
					.getActiveWorkbenchWindow().getActivePage().showView(viewID);
			// findView can return a view hidden behind others in its stack, so it is brought to
			// the top before it takes focus.
			DpDevUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().bringToTop(view);
			view.setFocus();
		} catch (PartInitException e) {
			DpDevUIPlugin.getDefault().getLog().log(e.getStatus());
			ErrorDialog.openError(DpDevUIPlugin.getDefault().getWorkbench()
					.getActiveWorkbenchWindow().getShell(), "Open View",
					e.getMessage(), e.getStatus());
		}
	}

	/**
	 * Selection in the workbench has been changed. We can change the state of
	 * the 'real' action here if we want, but this can only happen after the
	 * delegate has been created.
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system resources we previously
	 * allocated.
	 * 
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
	}

}
