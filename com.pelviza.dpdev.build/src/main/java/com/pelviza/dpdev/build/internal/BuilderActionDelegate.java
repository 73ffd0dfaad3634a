/*
 * Builds the projects selected in the PyDev navigator or Project Explorer through a workbench
 * BuildAction, and refuses when a selected project is marked as launching. setInitializationData
 * may first set the build type from extension data, so it must run before the init methods that
 * read it. Either init method, or setActivePart, creates the BuildAction, which is a RebuildAction
 * when the type is FULL_BUILD. selectionChanged stores accepted selections in a static field
 * shared by every instance. run checks each selected resource's project with canBuildSelection,
 * then hands that selection to the BuildAction or shows a warning on the UI thread.
 */
package com.pelviza.dpdev.build.internal;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BuildAction;

/**
 * Builder action delegate.
 * 
 */
@SuppressWarnings("restriction")
public class BuilderActionDelegate implements IViewActionDelegate,
		IObjectActionDelegate, IExecutableExtension {
	
	/**
	 * Created by an init method or setActivePart; run and selectionChanged use it without a null
	 * check, so one of those must have run first.
	 */
	BuildAction buildAction = null;
	/**
	 * Build kind given to BuildAction; stays INCREMENTAL_BUILD unless setInitializationData parses
	 * another IncrementalProjectBuilder constant.
	 */
	private int type = IncrementalProjectBuilder.INCREMENTAL_BUILD;
	/**
	 * Set to the first element of the last accepted structured selection, only when that element
	 * is an IProject; canBuildSelection uses it only when the stored selection is not structured.
	 */
	IProject project = null;
	
	/**
	 * selectionChanged keeps selections only from views with this id or the Project Explorer id.
	 */
	protected static final String PYDEV_VIEW = "org.python.pydev.navigator.view"; //$NON-NLS-1$
	protected static final String PROJECT_EXPLORER_VIEW = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
	
	public static final String BUILD_TARGET = "build"; //$NON-NLS-1$
	public static final String REBUILD_TARGET = "rebuild"; //$NON-NLS-1$
	
	/** The window for this object. */
	protected IWorkbenchWindow window;
	
	/** The view part for this object. */
	protected IViewPart viewPart;
	
	/** The current selection */
	private static ISelection selection;
	
	/**
	 * Implements RebuildAction
	 */
	private class RebuildAction extends BuildAction {
		/**
		 * Reads the enclosing delegate's window field, so that field must be set before
		 * construction, as both init methods do.
		 */
		public RebuildAction(Shell shell) {
			super(window, IncrementalProjectBuilder.FULL_BUILD);
		}

		/*
		 * @see BuildAction#invokeOperation(IResource, IProgressMonitor)
		 */
		protected void invokeOperation(IResource resource, IProgressMonitor monitor) throws CoreException {
			((IProject) resource).build(IncrementalProjectBuilder.FULL_BUILD, monitor);
		}
	}
	
	/**********
	 * Action delegate intialization
	 **********/
	
	public void init(IWorkbenchWindow window) {
		// Remembered for RebuildAction, which takes the window from this field.
		this.window = window;
		// The cast assumes the active part of the active page is a view.
		this.viewPart = (IViewPart) window.getActivePage().getActivePart();	
		// FULL_BUILD gets a RebuildAction, whose invokeOperation calls IProject.build with
		// FULL_BUILD on each resource; any other type goes to a plain BuildAction.
		if (type != IncrementalProjectBuilder.FULL_BUILD)
			buildAction = new BuildAction(window, type);
		else 
			buildAction = new RebuildAction(window.getShell());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart view) {
		viewPart = view;
		// The window comes from the view site here, so RebuildAction can read it from the field.
		this.window = view.getViewSite().getWorkbenchWindow();
		if (type != IncrementalProjectBuilder.FULL_BUILD)
			buildAction = new BuildAction(window, type);
		else 
			buildAction = new RebuildAction(window.getShell());
			
	}
	

	
	public void run(IAction action) {
		// Checks the project of every element in the last accepted selection.
		if (canBuildSelection()) {
			// Pushes the stored static selection into the build action, which may differ from this
			// instance's last selectionChanged call when another delegate stored it.
			buildAction.selectionChanged((IStructuredSelection)selection);
			buildAction.run();
		} else
			DpDevBuildPlugin.getStandardDisplay().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openWarning(
							DpDevBuildPlugin.getStandardDisplay().getActiveShell(),
							"Project is launching",
							"Cannot build project since it is currently being launched. Wait for resources uploading.");
				}
			});
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
		// Needs viewPart from one of the init methods or setActivePart; otherwise the selection is ignored.
		IViewPart view = viewPart != null ? (IViewPart)viewPart.getAdapter(IViewPart.class) : null;
		if(view != null){
			String id = view.getViewSite().getId();
			// Selections from any other view leave both the static selection and project
			// unchanged.
			if(id != null && (id.equals(PYDEV_VIEW) || id.equals(PROJECT_EXPLORER_VIEW))){
				// Static, so run on any instance builds whatever selection was last accepted by
				// any delegate.
				BuilderActionDelegate.selection = selection;
				if (selection instanceof IStructuredSelection) {
					buildAction.selectionChanged((IStructuredSelection) selection);
					// Check if selected element is project.
					IStructuredSelection sel = (IStructuredSelection)selection;
					// When the first element is not a project, project keeps its earlier value.
					if (sel.getFirstElement() instanceof IProject)
						project = (IProject) ((IStructuredSelection) selection).getFirstElement();
				}
			}
		}
		

	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Later selectionChanged calls read this view's site id to decide whether to accept a
		// selection.
		if (targetPart instanceof IViewPart)
			viewPart = (IViewPart) targetPart;
		// Creates an action only when none exists, so one already built by init, including a
		// RebuildAction, is kept.
		if (buildAction == null) {
			buildAction = new BuildAction(targetPart.getSite().getWorkbenchWindow(), type);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {		
		try {
			// Data must be a String holding a decimal integer; for example "abc" throws
			// NumberFormatException, which is caught, so type stays as it was.
			type = Integer.parseInt((String)data);
		} catch(NumberFormatException nfe) {			
		}		
	}
	
	/*
	 * ==================================================================
	 * 					LAUNCHING
	 * ==================================================================
	 */	
	
	private boolean canBuildSelection() {
		// Without a structured selection, only the remembered project is checked, and a null
		// project passes.
		if (!(selection instanceof IStructuredSelection))
			return canBuild(project);
		for (Object element : ((IStructuredSelection) selection).toList()) {
			// Elements that are neither resources nor adapt to IResource resolve to null and are
			// skipped.
			IResource resource = element instanceof IResource ? (IResource) element
					: element instanceof IAdaptable ? (IResource) ((IAdaptable) element).getAdapter(IResource.class) : null;
			// Stops at the first blocked project; for example a file from a launching project
			// makes the whole selection unbuildable, whatever else is selected.
			if (resource != null && !canBuild(resource.getProject()))
				return false;
		}
		// An empty selection, or one with no resolvable resources, passes.
		return true;
	}
	
	/**
	 * Checks if digi build action is allowed. 
	 * Prevent from executing during launching.
	 * @param project	current project
	 * @return	<code>true</code> if builder can run, <code>false</code> otherwise.
	 */
	private boolean canBuild(IProject project) {
		// A null project is always allowed.
		if (project != null) {
		try {
			// Digi Python project check.
			if (project.hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature())) {				
				// If project is digi project check if project is currently executing.
				PythonAppPrjDescriptor digiPrjDescriptor = new PythonAppPrjDescriptor(project);				
				// The build is blocked only when the session property equals exactly "true"; null
				// or any other value allows it.
				String isLaunching = digiPrjDescriptor.getPropertyForSession("is_launching");
				if ( (isLaunching != null) && (isLaunching.equals("true")) )
					return false;
				else
					return true;
			// DIA project check.
			} else if (project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())) {
				// If project is DIA project check if project is currently executing.
				DIAPrjDescriptor digiDIAPrjDescriptor = new DIAPrjDescriptor(project);				
				// DIA projects use the same "is_launching" rule, read through their own
				// descriptor.
				String isLaunching = digiDIAPrjDescriptor.getPropertyForSession("is_launching");
				if ( (isLaunching != null) && (isLaunching.equals("true")) )
					return false;
				else
					return true;
			} else
				return true;
		} catch (CoreException e) {
			// hasNature throws CoreException for a missing or closed project; the error is logged
			// and the build is allowed.
			DPDevPlugin.logError(e.getMessage(),e);
			return true;
		}
		} else
			return true;
	}	
}
