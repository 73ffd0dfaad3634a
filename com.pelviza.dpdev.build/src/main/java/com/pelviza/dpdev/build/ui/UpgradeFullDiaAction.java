/*
 * Copies the Dia sources into a selected Dia project so that it stops relying on external Dia
 * source paths. selectionChanged keeps the project only when it has the Dia nature; run asks the
 * user to confirm, then schedules a job that copies the Dia structure. A completion listener
 * removes the external source paths under the Dia tools, src and lib folders, marks the project
 * auto-contained with its own location as the Dia path, and refreshes the project.
 */
package com.pelviza.dpdev.build.ui;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.ui.wizards.dia.DpDevDIAProjectWizard;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;

public class UpgradeFullDiaAction implements IViewActionDelegate, IObjectActionDelegate {

	/**
	 * Set by selectionChanged and read by run, by the job and by its listener, which run later on
	 * a job thread.
	 */
	IProject project = null;
	
	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void run(IAction action) {

		// Copy dia sources action
		Job upgradeDia = new Job("Copy iDigi Dia sources"){

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Total work is three units plus one per Dia file, so the progress bar covers the
				// whole copy.
				monitor.beginTask("Importing iDigi Dia sources to " + project.getName(), 3 + DpDevDIAProjectWizard.getDiaNumFiles(project));
				try{
					DpDevDIAProjectWizard.copyDiaStructure(project, monitor);
				} catch (CoreException e){
					// A copy failure reports the error status, so done() skips the path and property
					// updates.
					return e.getStatus();
				}
				return Status.OK_STATUS;
			}
		};
		
		// Job completion listener
		upgradeDia.addJobChangeListener(new IJobChangeListener(){

			@Override
			public void aboutToRun(IJobChangeEvent event) {
			}

			@Override
			public void awake(IJobChangeEvent event) {
			}

			@Override
			public void done(IJobChangeEvent event) {
				// Check if the result of the import was OK.
				if (event.getResult().equals(Status.OK_STATUS)){
					
					// Get the external paths from the project
					String oldPaths = "";
					
					// Prefix of the Dia folder written with the platform's separator, so external
					// paths inside the Dia folder can be matched with startsWith.
					String diaPathRegex = DPDevPlugin.completePath(DpDevBuildPlugin.getDiaDir(project)).replace("/", File.separator);
			        IPythonPathNature nature = PythonNature.getPythonPathNature(project);
			        
			        String[] paths = DPDevPlugin.getProjectExternalSourcePaths(project);
			        for (int i = 0; i < paths.length; i++){
			        	// Each path is trimmed only for the test; kept paths are appended
			        	// unchanged, each followed by "|". With prefix D, the paths "/opt/a", D +
			        	// "src/x" and "/opt/b" give "/opt/a|/opt/b|" before the trailing bar is
			        	// dropped.
			        	if (!paths[i].trim().startsWith(diaPathRegex + "tools") &&
			        			!paths[i].trim().startsWith(diaPathRegex + "src") &&
			        			!paths[i].trim().startsWith(diaPathRegex + "lib"))
			        		oldPaths = oldPaths + paths[i] + "|";
			        }
			        
			        // When every path was removed, oldPaths stays empty and the project is left
			        // with no external source paths.
			        if (oldPaths.endsWith("|")){
			        	oldPaths = oldPaths.substring(0, oldPaths.length() - 1);
			        }

					// Keep only the external paths that are not part of the Dia sources
					try {
						nature.setProjectExternalSourcePath(oldPaths);
					
						// Set project properties
						DIAPrjDescriptor desc = new DIAPrjDescriptor(project);
						// Setting autocontained_project to "true" makes DiaPropertyTester stop
						// offering the upgrade for this project.
						desc.setProjectValue("autocontained_project", "true");
						desc.setProjectValue("Dia_path", project.getLocation().toOSString());
					} catch (CoreException e) {
						DpDevBuildPlugin.logError("Error setting project external source paths", e);
					}
				}
				
				try {
					// Runs whether or not the copy succeeded, so the workspace picks up any files
					// the job wrote.
					project.refreshLocal(IProject.DEPTH_INFINITE, new NullProgressMonitor());
				} catch (CoreException e) {
					DpDevBuildPlugin.logError("Error refreshing project", e);
				}
			}

			@Override
			public void running(IJobChangeEvent event) {
				
			}

			@Override
			public void scheduled(IJobChangeEvent event) {
				
			}

			@Override
			public void sleeping(IJobChangeEvent event) {
				
			}});
		
		// If confirmed by user, run job.
		if (MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm", "This action will import iDigi Dia sources to your project " + project.getName() + ". \nDo you want to continue?")){
			// A user job lets the platform show its progress to the user in a dialog rather than
			// only in the background.
			upgradeDia.setUser(true);
			upgradeDia.schedule();
		}
	}

	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// A null selection disables the action, and so does a structured selection whose first
		// element is not a project.
		if (selection == null){
			action.setEnabled(false);
			return;
		}
		
		if (selection instanceof IStructuredSelection){
			IStructuredSelection structuredSelection= (IStructuredSelection) selection;
			if (structuredSelection.getFirstElement() instanceof IProject){
				IProject selectedProject = (IProject)structuredSelection.getFirstElement();
				try {
					if (selectedProject.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())){
						project = selectedProject;
					}
					else{
						// A project without the Dia nature, or one whose nature cannot be read,
						// clears the stored project.
						project = null;
					}
				} catch (CoreException e) {
					project = null;
				}
			}else{
				action.setEnabled(false);
			}
		}
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		
	}

}
