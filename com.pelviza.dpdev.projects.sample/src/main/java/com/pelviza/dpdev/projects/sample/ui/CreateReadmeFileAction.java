/*
 * Supplies a workbench window action that opens a dialog for creating readme files for the chosen
 * samples. The workbench calls init first to store the window, and run later uses that window's
 * shell. The dialog is an anonymous subclass that supplies the sample root directory for the
 * current project type and the shared Python readme writer.
 */
package com.pelviza.dpdev.projects.sample.ui;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.projects.sample.DpDevPrjSamplesPlugin;
import com.pelviza.workbench.project.sample.ui.CreateReadmeFileDialog;
import com.pelviza.workbench.project.sample.utils.ReadMeWriter;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CreateReadmeFileAction implements
		IWorkbenchWindowActionDelegate {

	private CreateReadmeFileDialog readmeDialog = null;

	private IWorkbenchWindow window = null;

	public void dispose() {

	}

	/**
	 * Opens a dialog allowing the user to create the readme files of the
	 * selected samples.
	 * 
	 * @param action the associated action
	 * 
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// Each run builds a new dialog, replacing any earlier one held in the field.
		readmeDialog = new CreateReadmeFileDialog(window.getShell(),
				"Readme File Creation", "Readme File Creation",
				"Select the samples to create their readme file",
				SWT.NONE) {
			@Override
			protected String getSamplePath() {
				// If the type is null or not one of the two known IDs, the sample path is an empty
				// string.
				if (getType() == null) {
					return "";
				} else {
					if (getType().equals(DpDevPrjSamplesPlugin.PYTHON_TYPE_ID)) {
						return new File(DPDevPlugin.getDefault().getDPDevDirPreference()).getAbsolutePath();
					} else if (getType().equals(DpDevPrjSamplesPlugin.DIA_TYPE_ID)) {
						// The DIA directory gets a trailing separator before being resolved to an
						// absolute path.
						return new File(DPDevPlugin.getDefault().getDigiDIADir() + File.separator).getAbsolutePath();
					} else {
						return "";
					}
				}

			}

			@Override
			protected ReadMeWriter getReadMeWriter() {
				// Returns the plug-in's lazily created writer, so every dialog gets the same
				// instance.
				return DpDevPrjSamplesPlugin.getReadMeWriter();
			}
		};
		readmeDialog.setSize(600, 500, 600, 500);
		readmeDialog.open();
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// Kept for run, which needs the window's shell; calling run before init would dereference
		// null.
		this.window = window;
		
	}

}
