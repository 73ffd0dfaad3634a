package com.pelviza.dpdev.build.internal.builder;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.PythonScriptsConstants;
import com.pelviza.dpdev.build.appbuilder.BuilderMessages;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.internal.ProblemMarkerInfo;
import com.pelviza.dpdev.core.PythonScriptLauncher;
import com.pelviza.dpdev.internal.DateUtils;
import com.pelviza.dpdev.internal.FileUtils;
import com.pelviza.dpdev.internal.ZipUtils;
import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.PythonNatureWithoutProjectException;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * Abstract implementation of the Eclipse Incremental Project Builder for Digi Devices Python projects. 
 * 
 * Used to generate the binaries and deployment files for the python scripts to be uploaded to the Digi Device.
 *
 * @see IncrementalProjectBuilder
 * @see PythonScriptsConstants
 * @see ProblemMarkerInfo
 * @see AbstractPrjDescriptor
 */
public abstract class AbstractDpDevBuilder extends IncrementalProjectBuilder
											implements PythonScriptsConstants{
	
	/* Constants */
	/** The console name*/
	public static final String CONSOLE_NAME = "Digi Python-Build"; //$NON-NLS-1$
	public static final String LAUNCHING_MESSAGE = "Cannot build project since it is currently being launched. Wait for resources uploading.";
	public static final String LAUNCHING_TITLE = "Project is launching";
	/**
	 * Custom attribute keys that addMarker sets on markers when the matching info is present.
	 */
	private static final String MARKER_EXTERNAL_LOCATION = "externalLocation"; //$NON-NLS-1$
	private static final String MARKER_VARIABLE = "variable"; //$NON-NLS-1$
	/** Path Translation Tag that goes into the translated paths file */
	public static final String PATHS_FROM_ECLIPSE_TO_PYTHON = "PATHS_FROM_ECLIPSE_TO_PYTHON";
	// ** Folders constants  **\\
	/** The build folder name*/
	public static final String BUILD_FOLDER = "build";
	/** The release folder name*/
	public static final String RELEASE_FOLDER = "release";
	/** The debug folder name*/
	public static final String DEBUG_FOLDER = "debug";
	/** The zip file extension*/
	public static final String ZIP_EXTENSION = ".zip";
	
	// ** Colors **\\
	protected static final Color red = new Color(DpDevBuildPlugin.getStandardDisplay(), 255, 0, 0);
	/**
	 * Created once when the class loads, on the standard display, and shared by all builder
	 * instances.
	 */
	protected static final Color yellow = new Color(DpDevBuildPlugin.getStandardDisplay(), 233, 194, 44);
	/** The line delimiter preference */
	protected String lineDelimiter = "\r\n";
	// ** Folders  **\\
	/** The release folder */
	protected IFolder releaseFolder;
	/** The debug folder */
	protected IFolder debugFolder;
	/** The main File */
	protected IFile mainFile;	
	/** The project descriptor */
	protected AbstractPrjDescriptor desc;
	
	// ** Options **\\
	private boolean compileSources;
	private boolean removeDocStrings;

	// ** Streams **\\
	private MessageConsole console;
	protected MessageConsoleStream errorStream;
	protected MessageConsoleStream warningStream;
	protected MessageConsoleStream stream;
	
	/**
	 * A visitor for resource deltas.
	 */
	public class ResourceDeltaVisitor implements IResourceDeltaVisitor {
		// ** Booleans asking if we need a full o incremental build**\\
		private boolean incrBuildNeeded = false;
		private boolean fullBuildNeeded = false;
		
		private List<String> reservedNames; // The names that should not be take into account when calculating whether to build
		private String buildGoalName; // The name of the built file
		private IProject project; // The project
		private IPath releasePath; // The full path of release folder
		private IPath debugPath; // The full path of debug folder
		
		/**
		 * Builds a new <code>IResourceDeltaVisitor</code> that will be taken into account when
		 * 		building the project
		 * @param project The <code>IProject</code> in which this deltaVisitor is build
		 */
		public ResourceDeltaVisitor(IProject project){
			this.project = project;
			// Workspace full paths, comparable with each resource's full path. isGeneratedResource
			// treats a null path as matching nothing.
			releasePath = project.getFolder(BUILD_FOLDER+"/"+RELEASE_FOLDER).getFullPath();
			debugPath = project.getFolder(BUILD_FOLDER+"/"+DEBUG_FOLDER).getFullPath();

			String ext = ZIP_EXTENSION;
			// Example: a goal name "app" gives "app.zip". Any change to that file counts as a
			// build trigger.
			String name = getZipGoalName();
			if (ext.length() > 0)
				buildGoalName = name + ext;
			else
				buildGoalName = name;
			
			// Matched by file name only, so a file with one of these names is ignored in any
			// folder of the project.
			reservedNames = Arrays.asList(
					new String[] {
							".pydevproject",
							".project",
							"com.pelviza.dpdev.build.prefs"
					});							// The file names we should not consider for a rebuild
			                        				
		}
		private boolean isGeneratedResource(IResource resource){
			IPath path = resource.getFullPath();
			if((releasePath != null && releasePath.isPrefixOf(path))
					|| (debugPath != null && debugPath.isPrefixOf(path))){
				return true; // Indicate that this resource exists in the release or debug folder
			}
			else return false;
		}
		
		private boolean isProjectFile(IResource resource){
			return reservedNames.contains(resource.getName());
		}
		
		/**
		 * 
		 * @return true if an incremental build is needed as a result of the deltas processed.
		 */
		public boolean shouldBuildIncr(){
			return incrBuildNeeded;
		}
		
		/**
		 * 
		 * @return true if a full build is needed as a result of the deltas processed.
		 */
		public boolean shouldBuildFull(){
			return fullBuildNeeded;
		}
		
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			// Resources of other projects set no flag and do not stop the traversal.
			if(resource != null && resource.getProject() == project){
				switch (resource.getType()) {
				case IResource.FILE:
					// The built zip or any other file that is not filtered out requires a build
					String name = resource.getName();
					// A file triggers a build if it is the goal zip itself, or if it is none of
					// these: derived, a reserved project file, or under the release or debug
					// folder. Outputs marked derived by initializeFolder and copyFile therefore do
					// not retrigger the builder; the goal zip is the only output that does.
					if(name.equals(buildGoalName) || (!resource.isDerived() && !isProjectFile(resource)
							&& !isGeneratedResource(resource))){
						incrBuildNeeded = true; // We should build on this case
						// Removing a qualifying file also sets the full-build flag. Additions and
						// changes set only the incremental flag.
						if(delta.getKind() == IResourceDelta.REMOVED){ // File has been removed from the project 
							fullBuildNeeded = true;
							break;
						}
					}
					// Files have no children, so traversal stops here. Returning true for every
					// other resource lets the visitor reach all files below.
					return false;
				default:
					break;
				}
			}
			return true; // Keep traversing deeper
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		
		if(getProject() == null)
			return null;
		
		// Set the line delimiter 
		lineDelimiter = DpDevBuildPlugin.getLineDelimiterPreference(getProject());
		
		try{
			// Get the descriptor
			AbstractPrjDescriptor desc = getProjectDescriptor(getProject());
			// Check if the project is currently launching, if so avoid the build (and any other problem that could arise)
			String launching = desc.getPropertyForSession("is_launching");
			// The session property "is_launching" equal to "true" (case ignored) skips the build
			// entirely. syncExec blocks the build thread until the modal warning is dismissed.
			if (launching != null && launching.equalsIgnoreCase("true")){
				DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable(){

					public void run(){
						MessageDialog.openWarning(DpDevBuildPlugin.getStandardDisplay().getActiveShell(),
								LAUNCHING_TITLE, LAUNCHING_MESSAGE);
					}
					
				});
				return null;
			}
			
			// Later steps call the monitor without null checks, so a null monitor is replaced
			// here.
			if(monitor == null)
				monitor = new NullProgressMonitor();
			// shouldBuild also consumes the one-shot forceBuild flag, so it must run exactly once
			// per build.
			if(!shouldBuild(kind))
				return new IProject[0];
			switch(kind){ // Check if we need a conditional build or not
			case IncrementalProjectBuilder.FULL_BUILD:
				// A full build empties both output folders (keeping .md5 files) and then follows
				// the same path as an incremental build.
				cleanProject(monitor); //Remove all the contents in our release and debug folders
				return incrementalBuild(args, monitor); // Do a build
			case IncrementalProjectBuilder.AUTO_BUILD:
			case IncrementalProjectBuilder.INCREMENTAL_BUILD:
				return incrementalBuild(args, monitor); // Only build when is required
			case IncrementalProjectBuilder.CLEAN_BUILD:
				// Clean only schedules a background job and returns at once. The cleaning itself
				// runs later under a modify rule on the project.
				clean(monitor); // Clean the project in background
				break;
			default:
				break;
			}
		} catch(CoreException e){
			// The saved build state is discarded so that the next build does not start from the
			// state of this failed one.
			forgetLastBuiltState(); // An error has occurred
			throw e;
		}
		return new IProject[0]; //Nothing to build
	}
	
	/**
	 * Checks if the project should be build incrementally, full build or if
	 *  the build should be skipped.
	 * @param kind The kind of build requested as described in <code>IncrementalProjectBuilder</code>
	 * @return <code>false</code> if the build should be skipped, <code>true</code> otherwise.
	 * @throws CoreException String if something went wrong while getting the project descriptor.
	 */
	protected boolean shouldBuild(int kind) throws CoreException{
		// Get the descriptor
		AbstractPrjDescriptor desc = getProjectDescriptor(getProject());
		// forceBuild is reset to "false" here. It forces exactly one build, and then normal delta
		// checks resume.
		String forceBuild = desc.getPropertyForSession("forceBuild");
		if(forceBuild != null && forceBuild.equalsIgnoreCase("true")){
			desc.setPropertyForSession("forceBuild", "false");
			return true;
		}
		switch(kind){
		case IncrementalProjectBuilder.FULL_BUILD:
		case IncrementalProjectBuilder.CLEAN_BUILD:
			return true; // Always clean and build
		case IncrementalProjectBuilder.AUTO_BUILD:
		case IncrementalProjectBuilder.INCREMENTAL_BUILD:
			// When no delta is available, an auto or incremental build is skipped.
			IResourceDelta delta = getDelta(getProject()); // Get the delta corresponding to this kind of build
			if(delta == null)
				return false;
			IResource res = delta.getResource();
			// Only a delta rooted in this builder's project is examined.
			boolean bPerformBuild = res!=null;
			if(bPerformBuild)
				bPerformBuild = res.getProject().equals(getProject());
			//If this is not our project, we do not care about building
			if(!bPerformBuild)
				return false;			
			// Check the kind of resources that changed so we can decide whether to build or not
			ResourceDeltaVisitor visitor = new ResourceDeltaVisitor(getProject()); 
			delta.accept(visitor);
			if(!visitor.shouldBuildIncr() && !visitor.shouldBuildFull())
				return false;
			return true;
		}
		// Any other build kind is always performed.
		return true;
	}
	
	/**
	 * Clean the project
	 * 
	 * @param monitor The progress monitor to keep track of the building time
	 */
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// The same modify rule guards both the job and the workspace run, so the clean cannot
		// overlap other modifications of the project.
		IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
		ISchedulingRule rule = ruleFactory.modifyRule(getProject());
		// Create a job to handle the background clean process
		Job backgroundJob = new Job("Digi Python Build"){
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// AVOID_UPDATE holds back resource change notifications until the runnable
					// finishes.
					ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable(){
						public void run(IProgressMonitor monitor) {
							try {
								removeAllMarkers(getProject(), getMarkerType()); // Clear the old error and warning markers from Problems View
							} catch(CoreException e){
								return;
							} finally {
								// Runs in finally, so the folders are emptied and the state
								// forgotten even when marker removal throws; the catch's return
								// does not skip it.
								cleanProject(monitor); // Perform the real cleaning
								forgetLastBuiltState();
							}
						}
					}, rule, IWorkspace.AVOID_UPDATE, monitor);
				} catch (CoreException e){
						// Only a failure of the workspace run itself becomes the job status.
						// Marker removal failures are swallowed.
						return e.getStatus();
				}
				IStatus returnStatus = Status.OK_STATUS;
				return returnStatus;
			}
		};
		backgroundJob.setRule(rule);
		backgroundJob.schedule();
	}
	
	/**
	 * Empties the release and debug folders after clean build.
	 * 
	 * @param monitor the progress monitor
	 */
	protected void cleanProject(IProgressMonitor monitor){
		IFolder folder = getProject().getFolder(BUILD_FOLDER + "/" + RELEASE_FOLDER);
		// getLocation is dereferenced directly, so the project must have a local location.
		emptyFolder(new File(folder.getLocation().toOSString()));
		folder = getProject().getFolder(BUILD_FOLDER + "/" + DEBUG_FOLDER);
		emptyFolder(new File(folder.getLocation().toOSString()));

		// The refresh lets the workspace see files deleted through java.io.File. A failed refresh
		// is ignored.
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, 
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Just return
		}
	}
	
	/**
	 * Build the project depending upon which type of project is being built.
	 * 
	 * @param args kept for build method compatibility. In this case, will be null since no arguments are allowed for this build.
	 * @param monitor the progress monitor
	 * @return <code>IProject[]</code> the projects related to this project on which a build might have been performed.
	 */
	@SuppressWarnings("rawtypes")
	protected IProject[] incrementalBuild(Map args, IProgressMonitor monitor) throws CoreException {

		// Six work units cover the whole build, and each later SubProgressMonitor consumes one.
		monitor.beginTask("Invoking Digi Python Builder...", 6); //$NON-NLS-1$
		// Old markers are removed first so the Problems view shows only this build's results.
		removeAllMarkers(getProject(),getMarkerType());
		// The console and streams must exist before preBuildCheck writes to errorStream and before
		// later checkCancel calls close them.
		initializeConsole();
		// Options are re-read on every build, so property changes apply to the next build.
		initBuildOptions(getProject());
		checkCancel(monitor);
		Date date = new Date();
		// deadline holds the build start time in milliseconds, used for the elapsed-time line.
		long deadline = date.getTime();
		stream.println(DateUtils.now());
		stream.println(BuilderMessages.SEPARATOR);		

		if (preBuildCheck()) { //Checking if the build can be performed...
			// Perform the building of the project depending on the type of project being built
			if(projectBuild(args, monitor)){
				getProject().refreshLocal(IResource.DEPTH_INFINITE, 
						new SubProgressMonitor(monitor, 1));
				// Project was built...
				stream.println(BuilderMessages.SEPARATOR);
				stream.println(BuilderMessages.BUILD_SUCCESSFUL_STRING);
				date = new Date();
				long elapsed = date.getTime() - deadline;
				// Example: 2345 ms elapsed gives 2.345 seconds, printed after rounding to three
				// places.
				double value = elapsed/1000f;
				stream.println(BuilderMessages.SEPARATOR);
				stream.println(DateUtils.now() + " -- " + round(value, 3) + " seconds elapsed.");
				// Streams are closed only on this success path.
				closeStream(stream);
				closeStream(warningStream);
				closeStream(errorStream);
				checkCancel(monitor);
				// Returning the referenced projects asks Eclipse to supply their deltas on the
				// next build.
				return getProject().getReferencedProjects();
			}
		}
		// null is returned when the pre-build check or projectBuild fails. No success line is
		// printed, and the streams are left open.
		return null;
	}
	
	/**
	 * Validates if the required conditions to perform a build are met.
	 * 
	 * @return <code>true</code> if the conditions are met, <code>false</code> otherwise.
	 */
	protected boolean preBuildCheck(){
		String error = null;
		
		// ** Check if the PythonInterpreter project is configured ** \\
		String interpreterName = null;
		try {
			// Either PyDev exception becomes the error text. A null name without an exception gets
			// the generic message below.
			interpreterName = PythonNature.getPythonNature(getProject()).getProjectInterpreter().getName();
		} catch (MisconfigurationException e) {
			error = e.getMessage();
		} catch (PythonNatureWithoutProjectException e) {
			error = e.getMessage();
		}
		if(interpreterName == null && error == null)
			error = "Invalid Python Interpreter configured for the project.";
		
		if (error != null) {
			// Line -1 attaches the marker to the project without pointing at a line.
			addMarker(new ProblemMarkerInfo(getProject(), -1, error, IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println(error + "\nSelect a valid Python Interpreter for the project in "+
					"'Project Properties > PyDev - Interpreter/Grammar' property page."); //$NON-NLS-1$
			return false;
		}
		
		// ** Check if the device is properly configured ** \\
		if(getDeviceType() != null)
			return true;
		else
			return false;
	}

	/**
	 * Build the project it is called when the source file has changed or the build has been cleaned
	 * @param args kept for build method compatibility. In this case, will be null since no arguments are allowed for this build.
	 * @param monitor The progress monitor
	 * @return <code>true</code> if the project was built, <code>false</code> otherwise.
	 */
	protected abstract boolean projectBuild(@SuppressWarnings("rawtypes") Map args, IProgressMonitor monitor);
	
	/**
	 * Get the descriptor associated to the project
	 *  
	 * @param project The project on which to get the descriptor
	 * @return The descriptor of this project
	 */
	protected abstract AbstractPrjDescriptor getProjectDescriptor(IProject project);
	
	/**
	 * Remove the specified folder
	 * 
	 * @param folder The folder that needs to be removed in the form of <code>File</code>.
	 */
	protected void removeFolder(File folder){
		// Works depth first: files are deleted, subfolders are removed recursively, and the folder
		// itself is deleted only if nothing is left. A file that cannot be deleted keeps all its
		// parent folders.
		if (folder.exists()) {
			File[] children = folder.listFiles();
			// listFiles returns null for a non-directory or on an I/O error, and then nothing is
			// removed.
			if (children == null)
				return;
			for (int i = 0; i < children.length; i++) {
				if (children[i].isFile())
					children[i].delete();
				else if (children[i].isDirectory())
					removeFolder(children[i]);
			}
			if (folder.listFiles().length == 0)
				folder.delete();
		}
	}
	
	/**
	 * Remove all the contents of the folder without deleting it 
	 * 
	 * @param folder The folder that needs to be emptied in the form of <code>File</code>
	 */
	protected void emptyFolder(File folder) {
		// Subfolders are kept and only emptied, so the directory tree survives. A null listing is
		// a no-op.
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isFile()) {
				// These are needed to compare md5 between builds
				if (!children[i].toString().endsWith(".md5"))
					children[i].delete();
			}
			else if (children[i].isDirectory())
				emptyFolder(children[i]);
		}
	}
	
	/**
	 * Init the build options according to build configuration.
	 * 
	 * @param project the project with the desired configuration
	 */
	protected void initBuildOptions(IProject project){
		AbstractPrjDescriptor desc = getProjectDescriptor(getProject());

		// parseBoolean gives false for null or for any value other than "true" (case ignored), so
		// a missing property disables the option.
		compileSources = Boolean.parseBoolean(desc.getProjectValue("compile_sources"));
		removeDocStrings = Boolean.parseBoolean(desc.getProjectValue("remove_docstrings"));
	}
	
	/**
	 * Returns the Compile Sources option's value for this build.
	 * 
	 * @return <code>true</code> if Compile Sources is set, <code>false</code> otherwise.
	 */
	protected boolean getCompileSources(){
		return compileSources;
	}
	
	/**
	 * Returns the Remove Docstrings option's value for this build.
	 * 
	 * @return <code>true</code> if Remove Docstrings is set, <code>false</code> otherwise.
	 */
	protected boolean getRemoveDocStrings(){
		return removeDocStrings;
	}
	
	/**
	 * Initialize the Digi Python Build console, and message streams.
	 */
	private void initializeConsole(){
		// ** Initialize Console ** \\
		// A console will be suppressed if its name matches the console name
		IConsole[] my_consoles = ConsolePlugin.getDefault().
				getConsoleManager().getConsoles();
		// Existing consoles with this name are removed so that each build starts in a fresh, empty
		// console.
		for (int i=0; i<my_consoles.length; i++) {
			if (my_consoles[i].getName().equals(CONSOLE_NAME))
				ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{my_consoles[i]});
		}

		console = new MessageConsole (CONSOLE_NAME, null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		console.activate();
		// All three streams write to one console; only the warning and error streams get colors.
		stream = console.newMessageStream();
		warningStream = console.newMessageStream();
		errorStream = console.newMessageStream();
		// Colors are applied inside syncExec on the display thread, and the build continues only
		// after they are set.
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable(){
			public void run(){
				warningStream.setColor(yellow);
				errorStream.setColor(red);
			} });
	}
	
	/**
	 * Initialize release or debug folder
	 * 
	 * @param mode the mode on which the build depends, <code>0</code> for debug, any other value for release
	 * @param monitor the progress monitor
	 * @return true if the folder was successfully initialized, false otherwise
	 */
	protected boolean initializeFolder(int mode, IProgressMonitor monitor){
		String modeString = ""; //$NON-NLS-1$
		switch(mode){
		// Only 0 selects debug; any other value selects release.
		case 0:
			modeString = "debug"; //$NON-NLS-1$
			break;
		default:
			modeString = "release"; //$NON-NLS-1$
			break;
		}

		monitor.subTask("Creating "+modeString+" output..."); //$NON-NLS-1$ //$NON-NLS-2$
		checkCancel(monitor);
		IFolder folder = getProject().getFolder(BUILD_FOLDER);
		if(folder.exists()){
			// emptyFolder recurses, so this clears the files of both build/debug and
			// build/release, except .md5 files, before the selected subfolder is recreated.
			emptyFolder(folder.getLocation().toFile());
		} else{
			try {
				folder.create(true, true, monitor);
			} catch(CoreException e) {
				// ** Add marker **\\
				addMarker(new ProblemMarkerInfo(getProject(), -1, 
						"Error while creating build folder", IMarker.SEVERITY_ERROR, null, null), getMarkerType()); //$NON-NLS-1$
				errorStream.println("Error creating build folder: " + e.getMessage()); //$NON-NLS-1$
				DpDevBuildPlugin.logError("Error creating build folder", e); //$NON-NLS-1$
				return false;
			}
		}
		if(mode == 0)
			folder = getProject().getFolder(BUILD_FOLDER + "/" + DEBUG_FOLDER);
		else
			folder = getProject().getFolder(BUILD_FOLDER + "/" + RELEASE_FOLDER);
		if(folder.exists()){
			try {
				// A failed delete is ignored. The folder then still exists and is emptied in place
				// below.
				folder.delete(true, false, monitor);
			} catch (CoreException e) {
				// Do nothing
			}
		}

		if (!folder.exists()) {
			try {
				folder.create(true, true, monitor);
			} catch(CoreException e) {
				// ** Add marker **\\
				addMarker(new ProblemMarkerInfo(getProject(), -1, 
						"Error while creating "+modeString+
						" folder", IMarker.SEVERITY_ERROR, null, null), getMarkerType()); //$NON-NLS-1$
				errorStream.println("Error creating "+modeString+" folder: " + e.getMessage()); //$NON-NLS-1$
				DpDevBuildPlugin.logError("Error creating "+modeString+" folder", e); //$NON-NLS-1$
				return false;
			}
		} else {
			File debug = new File(folder.getLocation().toOSString());
			emptyFolder(debug);
			try {
				folder.refreshLocal(
						IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
			}
		}
		
		//Mark this folder as a derived resource
		try {
			// Marked derived so the delta visitor ignores changes inside it and they do not
			// retrigger the build.
			folder.setDerived(true, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
		}

		// Later steps such as executeDebugZipScript and checkCancel read these fields, which stay
		// null until this has run for that mode.
		if(mode == 0)
			debugFolder = folder;
		else 
			releaseFolder = folder;
		monitor.worked(1);
		return true;
	}
	
	/**
	 * Copies <i>file</i> to <i>destination</i> refreshes the local project files.
	 * @param file The file to be copied
	 * @param destination The destination where we copy the file to 
	 * @param monitor The progress monitor
	 * @return true if the file was successfully copied, false otherwise
	 */
	protected boolean copyFile(IFile file, IFile destination, IProgressMonitor monitor) {
		
		checkCancel(monitor);
		
		// Refresh the resources
		try {
			// Refresh first so that exists() reflects files written outside the workspace API.
			getProject().refreshLocal(IResource.DEPTH_INFINITE, 
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Just continue
		}
		
		//Check file and destination
		if ((file == null) 
				|| !file.exists()	|| (file.getType() != IFile.FILE)) {
			errorStream.println("Error copying file " + (file != null ? file.getName() : null) // $NON-NLS-1$ //$NON-NLS-2$
					+ ": " + "File doesn't exist"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		
		// Do the actual copy
		try {
			// IFile.copy fails when the destination exists, so any old copy is deleted first.
			if(destination.exists())
				destination.delete(true, monitor);

			// A source with any ERROR problem marker, including markers on its children, is not
			// copied. Warnings do not block the copy.
			IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE);
			boolean existError = false;
			for(int i=0; i<markers.length; i++){
				// The cast requires every problem marker on the file to carry an integer SEVERITY.
				int severity = (Integer) markers[i].getAttribute(IMarker.SEVERITY);
				if(severity == IMarker.SEVERITY_ERROR){
					existError = true;
					break;
				}
			}
			if(!existError)
				file.copy(destination.getFullPath(), true, monitor);
			else{
				for(int i=0; i<markers.length; i++){
					if(markers[i].getAttribute(IMarker.SEVERITY,0) == IMarker.SEVERITY_ERROR){
						errorStream.println("Error copying file " // $NON-NLS-1$ //$NON-NLS-2$
								+ DpDevBuildPlugin.getEntryPointFileName(getProject())+": module contains errors"); //$NON-NLS-1$
						return false;
					}
				}
			}
		} catch (CoreException e) {
			// ** Add marker ** \\
			addMarker(new ProblemMarkerInfo(getProject(), -1, 
					"Error copying file " + file.getName() // $NON-NLS-1$
					+ ": " + e.getMessage(), IMarker.SEVERITY_ERROR, null, null), getMarkerType()); //$NON-NLS-1$
			errorStream.println("Error copying file " + file.getName() // $NON-NLS-1$
					+ ": " + e.getMessage()); //$NON-NLS-1$
			DpDevBuildPlugin.logError("Error copying file " + file.getName() // $NON-NLS-1$
					+ ": ", e); //$NON-NLS-1$
			return false;
		}

		// Refresh the resources
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE,
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Just continue
		}
		
		//Mark this file as a derived resource
		try {
			// Marked derived so the copy does not trigger another build through the delta visitor.
			destination.setDerived(true, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
		}
		
		return true;
	}
	
	/**
	 * Adds an Eclipse marker to our project
	 * 
	 * @param problemMarkerInfo containing the needed information to find the marker
	 * @param markerType the type of marker
	 */
	public void addMarker(ProblemMarkerInfo problemMarkerInfo, String markerType) {
		try {
			//If the passed in info contains the resource or file on which to attach the marker, use it...
			// Otherwise use the entire project.
			IResource markerResource = problemMarkerInfo.file;
			if(markerResource == null)
				markerResource = getProject();
			
			//Add the marker on the appropriate element...
			IMarker[] cur = markerResource.findMarkers(markerType, true, IResource.DEPTH_ONE);
			if (cur!=null && cur.length>0){
				// do not add same marker again
				for(int i=0; i<cur.length; i++){
					// LOCATION is read as an Integer. Markers of this type created here always
					// store lineNumber there.
					int line = (Integer)cur[i].getAttribute(IMarker.LOCATION);
					int sev = (Integer)cur[i].getAttribute(IMarker.SEVERITY);
					String mesg = (String)cur[i].getAttribute(IMarker.MESSAGE);
					if (line == problemMarkerInfo.lineNumber && sev == problemMarkerInfo.severity && mesg.equals(problemMarkerInfo.description)){
						return;
					}
				}
			}
			IMarker marker = markerResource.createMarker(markerType);
			// The line goes into LOCATION, which the duplicate check uses, and into LINE_NUMBER,
			// which the Problems view shows.
			marker.setAttribute(IMarker.LOCATION, problemMarkerInfo.lineNumber);
			marker.setAttribute(IMarker.MESSAGE,
					problemMarkerInfo.description);
			marker.setAttribute(IMarker.SEVERITY,
					problemMarkerInfo.severity);
			marker.setAttribute(IMarker.LINE_NUMBER, problemMarkerInfo.lineNumber);
			// Offsets of -1 leave the marker without a text range.
			marker.setAttribute(IMarker.CHAR_START, -1);
			marker.setAttribute(IMarker.CHAR_END, -1);
			marker.setAttribute(IMarker.SOURCE_ID, getBuilderSourceId());
			if (problemMarkerInfo.variableName != null)
				marker.setAttribute(MARKER_VARIABLE, problemMarkerInfo.variableName);
			if (problemMarkerInfo.externalPath != null)
				marker.setAttribute(MARKER_EXTERNAL_LOCATION, problemMarkerInfo.externalPath.toOSString());
		} catch (CoreException e) {
			DPDevPlugin.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Closes the MessageConsoleStream to make it available for GC.
	 * 
	 * @param stream the <code>MessageConsoleStream</code> to be closed.
	 */
	protected void closeStream(MessageConsoleStream stream){
		try {
			stream.close();
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove the specified marker from the Problems View for the specified project.
	 * 
	 * @param currProject The <code>IProject</code> to which this marker will be associated to.
	 * @param markerType the type of marker to be removed 
	 * @throws CoreException If access to Problems View fails
	 */
	protected void removeAllMarkers(IProject currProject, String markerType) throws CoreException
	{
		if(getProject() != null)
			getProject().deleteMarkers(markerType, true, IResource.DEPTH_INFINITE);
	}
	
	/**
	 * Get the Marker Type for the current project builder.
	 * 
	 * @return The <code>Marker Type</code> as a String.
	 */
	protected abstract String getMarkerType();
	
	/**
	 * Get the Builder Source ID for the current project builder.
	 * 
	 * @return The <code>Builder Source ID</code> as a String.
	 */
	protected abstract String getBuilderSourceId();
	
	/**
	 * Get the name of the builded zip, for the current project builder.
	 * 
	 * @return The name of the builded zip as a String.
	 */
	protected abstract String getZipGoalName();

	/**
	 * Checks if the operation has been cancelled. 
	 * <p>
	 * If this method is called, it checks whether the operation has been cancelled. 
	 * This method tests the interrupted status of the build first, then the monitor.
	 * 
	 * @param monitor the progress monitor
	 */
	public void checkCancel(IProgressMonitor monitor) {
		// Interruption alone closes the streams, forgets the build state and reveals the release
		// folder, then returns normally. Only a canceled monitor throws
		// OperationCanceledException.
		if (isInterrupted() || (monitor != null && monitor.isCanceled())) {
			// for now, if a project is stopped being built, consider the build state as interrupted (not the whole workbench)
			forgetLastBuiltState(); 
			// Cancel project
			if(!stream.isClosed()){
				stream.println(BuilderMessages.SEPARATOR);
				stream.println(BuilderMessages.BUILD_CANCEL);
				closeStream(stream);
			}
			if(!errorStream.isClosed())
				closeStream(errorStream);
			if(!warningStream.isClosed())
				closeStream(warningStream);
			
			// Refresh the project
			try {
				getProject().refreshLocal(IResource.DEPTH_INFINITE, 
						new SubProgressMonitor(monitor, 1));
			} catch (CoreException e) {
				// Just continue
			}
			
			// Set release folder as selected folder (instead of last edited resource)
			BasicNewResourceWizard.selectAndReveal(releaseFolder, DpDevBuildPlugin.getDefault().
					getWorkbench().getActiveWorkbenchWindow());
			
			if(monitor != null && monitor.isCanceled())
				throw new OperationCanceledException();
			
		}
	}

	
	/**
	 * Round a <code>double</code> value to <code>decimalPlace</code> decimal places.
	 * 
	 * @param d the double we want to round
	 * @param decimalPlace the number of decimal places we want to round to
	 * @return the resulting rounded double
	 */
	public static double round(double d, int decimalPlace) {
	    // Rounding starts from the decimal text, not the binary value. round(2.675, 2) gives 2.68,
	    // whereas new BigDecimal(2.675) holds 2.67499... and would give 2.67. Example:
	    // round(1.23456, 3) = 1.235.
	    BigDecimal bd = new BigDecimal(Double.toString(d));
	    bd = bd.setScale(decimalPlace,BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue();
	}
	
	/**
	 * Remove the specified file 
	 * 
	 * @param file The file to be removed
	 * @param monitor the progress monitor
	 * @return True if the module file was successfully removed
	 */
	public boolean removeFile(IFile file, IProgressMonitor monitor){
		
		// A missing file is not an error; true is still returned after the refresh.
		if(file.exists())
			try {
				file.delete(true, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, 
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Just continue
		}
		return true;
	}
	
	/**
	 * Generates the project includes (Eclipse way) that go to the zip utility's 
	 * -I parameter and Python way (the side that the device will execute)
	 * 
	 * @param project project to be included in the zip file.
	 * @return a String containing the paths of the source folders
	 */
	protected String generateIncludes(IProject project) {
		// Builds a comma-separated list: external paths first (zips replaced by their extraction
		// folder), then the source paths for PythonAppPrjDescriptor projects, and always the
		// project location last. Example: /libs/x.zip, /libs/src, /ws/p/src and /ws/p give
		// <tmpdir>/x,/libs/src,/ws/p/src,/ws/p.
		String include = ""; //$NON-NLS-1$
		if(project == null)
			return include;
		
		// Add the includes of any external sources folders set in project properties
		String[] paths = DPDevPlugin.getProjectExternalSourcePaths(project);
		if(paths != null)
			for(int i=0; i<paths.length; i++){
				if(paths[i].endsWith(".zip")){
					include = include + getDestDir(paths[i]) + ","; //$NON-NLS-1$
				}
				else{
					include = include + paths[i] + ","; //$NON-NLS-1$
				}
			}
		
		if(getProjectDescriptor(project) instanceof PythonAppPrjDescriptor){
			String[] sources = DPDevPlugin.getProjectSourcePaths(project);
			if(sources != null)
				for(int i=0; i<sources.length; i++)
					include = include + sources[i] + ","; //$NON-NLS-1$
		}

		include = include.trim(); //Remove whitespace
		
		include+=project.getLocation().toOSString();
		
		// Remove trailing ","
		if(include.endsWith(","))
			include = include.substring(0, include.length()-1);
		
		return include;
	}
	
	/**
	 * Generates the rules to be passed to the zip utility's -r parameter.
	 * 
	 * @param includes String containing the included folders.
	 * @return String containing the rewrite rules separated by ";".
	 */
	protected String generateRewriteRules(String includes){
		ArrayList<String> rules = new ArrayList<String>();
		
		// Make an array out of the includes (use "," as the delimiter)
		StringTokenizer st = new StringTokenizer(includes,",");
		String[] paths = new String[st.countTokens()];
		int i=0;
		while(st.hasMoreTokens()){
			paths[i] = st.nextToken();
			// Each include becomes a rule that rewrites that prefix to an empty string, with both
			// sides quoted on Windows. Duplicates are dropped and rules are joined with ";".
			// Example: "/ws/p/src,/ws/p" gives "/ws/p/src,;/ws/p,".
			if(DPDevPlugin.isWindows() == true){
				if(!rules.contains("\"" + paths[i] + "\",\"\"")){
					rules.add("\"" + paths[i] + "\",\"\""); // includes and add the rule
				}
			}else{
				if(!rules.contains(paths[i] + ",")){
					rules.add(paths[i] + ","); // included and add the rule
				}
			}
			i++;
		}
		
		String rulesString = ""; //$NON-NLS-1$
		for(Iterator<String> it = rules.iterator(); it.hasNext();){
			rulesString += it.next() + ";"; //$NON-NLS-1$
		}
		
		// Remove the last ";"
		if(rulesString.endsWith(";")) //$NON-NLS-1$
			rulesString = rulesString.substring(0,rulesString.length()-1);

		return rulesString;		
	}
	

	/**
	 * Translates project paths to python format.
	 * Used in debug mode build; the translated paths are written to a
	 * translated_paths.py file in the debug sources folder.
	 * 
	 * @param projectType - the type of the project being built.
	 * @param monitor the current progress monitor
	 * @return true if the paths have been successfully translated, false otherwise
	 */
	protected boolean translatePaths(int projectType, IProgressMonitor monitor){
		// The needed data will always be:  the system install dir + the relative path from project root
		// the original system path + the zip filename inside the device
		monitor.subTask("Translating project paths...");
		// 31 spaces is the width of "PATHS_FROM_ECLIPSE_TO_PYTHON = ". Every tuple after the first
		// therefore lines up under the opening bracket in the written file.
		String indentation = ""; //$NON-NLS-1$
		for (int i=0; i<31; i++) {
			indentation += " "; //$NON-NLS-1$
		}
		
		String translatedPaths = "["; //$NON-NLS-1$
		String projectPath = getProject().getLocation().toOSString();
		String[] sourcePaths = DPDevPlugin.getProjectSourcePaths(getProject());
		String[] extSourcePaths = DPDevPlugin.getProjectExternalSourcePaths(getProject());
		String pInterpreterPath = (new File(DpDevBuildPlugin.getProjectInterpreter(getProject()))).getParent();
		String deviceType = getDeviceType(); 
		// A missing device type aborts before anything is written. getDeviceType has already added
		// the marker and the console line.
		if (deviceType == null || deviceType.length() == 0){
			return false;
		}
		// Each entry is a Python tuple pairing a local path with its place on the device, e.g.
		// ('C:\\dia\\dia.py', os.path.join(os.path.abspath('.'), 'dia.py')),. Backslashes are
		// doubled so the Python literal keeps single ones. projectType 1 takes this branch with
		// the dia entries; any other value is handled as a Python project.
		if(projectType == 1){
			// ** For the dpdev source paths and SDK **\\
			boolean autoContained = Boolean.parseBoolean(
					getProjectDescriptor(getProject()).getProjectValue("autocontained_project"));
			// An autocontained project uses its own location instead of the configured dia
			// directory.
			// Without a valid DIA directory the build uses the default DIA, as preBuildCheck warns.
			String diaDir = DpDevBuildPlugin.getBuildDiaDir(getProject());
			if (autoContained)
				diaDir = DPDevPlugin.completePath(getProject().getLocation().toOSString());
			// Normalized to the platform separator before the backslashes are doubled for the
			// Python literal.
			if(WorkbenchPlugin.isWindows()) diaDir = diaDir.replace("/", "\\");
			else diaDir = diaDir.replace("\\", "/");
			// The line to be inserted in path translation dictionary
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(diaDir
					).append("dia.py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dia.py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// Put the record for the sdk dia.zip
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(diaDir
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dia" //$NON-NLS-1$
					).append(".zip" //$NON-NLS-1$
					).append("/" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// ** For the SDK Zips **\\	
			if(sourcePaths != null)
				for(int i=0; i<extSourcePaths.length; i++){
					// Exclude the dpdebug.zip to be taken into account for translation
					if(!extSourcePaths[i].contains("debug_sources"))
					{
						translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
						).append("'" //$NON-NLS-1$
						).append(extSourcePaths[i]
						).append(File.separator
						).append("'" //$NON-NLS-1$
						).append("," //$NON-NLS-1$
						).append(" " //$NON-NLS-1$
						).append("os.path.join" //$NON-NLS-1$
						).append("(" //$NON-NLS-1$
						).append("os.path.abspath('.')" //$NON-NLS-1$
						).append(", " //$NON-NLS-1$
						).append("'" //$NON-NLS-1$
						).append("dia" //$NON-NLS-1$
						).append(".zip" //$NON-NLS-1$
						).append("/'" //$NON-NLS-1$
						).append("))," //$NON-NLS-1$
						).toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
						) + lineDelimiter
						+ indentation;
					}
				}
			// ** For the dpdsrv script that's in the build directory **\\
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append(BUILD_FOLDER
					).append(File.separator
					).append(DEBUG_FOLDER
					).append(File.separator
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;

			// ** Second entry for the dpdsrv script in the build directory **
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append(BUILD_FOLDER
					).append(File.separator
					).append(DEBUG_FOLDER
					).append(File.separator
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;

			// Now the dpdebug.zip
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append((DPDevPlugin.getDefault().getDPDevDirPreference() +
									"Python_Apps" + File.separator + "debug_sources" + File.separator 
							).replace("/", File.separator)
							).append("'" //$NON-NLS-1$
							).append("," //$NON-NLS-1$
							).append("os.path.join" //$NON-NLS-1$
							).append("(" //$NON-NLS-1$
							).append("os.path.abspath('.')" //$NON-NLS-1$
							).append(", " //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append("dpdebug" //$NON-NLS-1$
							).append(".zip" //$NON-NLS-1$
							).append("/" //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append(")" //$NON-NLS-1$
							).append(")" //$NON-NLS-1$
							).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
							) + lineDelimiter
							+ indentation;
			// ** For the sources obtained from the device **\\
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dia" //$NON-NLS-1$
					).append(".zip" //$NON-NLS-1$
					).append("/" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// ** For the external zips datasources **//
			if(sourcePaths != null)
				for(int i=0; i<extSourcePaths.length; i++){
					// Zip sources are mapped by the temporary folder they are extracted to, not by
					// the zip path. Example: /libs/extra.zip is written as <tmpdir>/extra/.
					if(extSourcePaths[i].endsWith(".zip")){ //$NON-NLS-1$
						translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(getDestDir(extSourcePaths[i]).toString()
										).append(File.separator
										).append("'" //$NON-NLS-1$
										).append("," //$NON-NLS-1$
										).append(" " //$NON-NLS-1$
										).append("os.path.join" //$NON-NLS-1$
										).append("(" //$NON-NLS-1$
										).append("os.path.abspath('.')" //$NON-NLS-1$
										).append(", " //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append("dia" //$NON-NLS-1$
										).append(".zip" //$NON-NLS-1$
										).append("/'" //$NON-NLS-1$
										).append("))," //$NON-NLS-1$
										).toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
										) + lineDelimiter
										+ indentation;
					}
				}

			// All the above are the sources. Now, the final entry is the python library that's used
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(pInterpreterPath
					).append(File.separator
					).append("lib" //$NON-NLS-1$
					).append(File.separator
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("/" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;


		}
		else { //Python Project
			
			// ** For the user sources entries the project contains**//
			// Add the directory which includes the main File
			String mainModule = "";
			String mainModuleName = "";
			if (mainFile != null) {
				mainModule = mainFile.getProjectRelativePath().toOSString();
				mainModuleName = mainFile.getName();
			}
			// Without a main module or project location there is nothing to translate
			if(mainModule.equals("") || projectPath.equals("")){
				return false;
			}
			
			// The local side is built as <project>/src/<main file name>. The device-side name
			// comes from the remote configuration handler for the project's device type.
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append("src" //$NON-NLS-1$
					).append(File.separator
					).append(mainModuleName
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'"  //$NON-NLS-1$
					).append(DPDevPlugin.getRemoteConfigurationHandler().getRemoteFileName(mainModuleName,DpDevBuildPlugin.getProjectDeviceType(getProject()))
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// ** For the user source paths of the project **
			if(sourcePaths != null)
				for(int i=0; i<sourcePaths.length; i++){
					// Source paths map into the project's zip. Example: with zip name "app",
					// /ws/p/src/ maps to os.path.join(os.path.abspath('.'), 'app.zip/').
					translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
									).append("'" //$NON-NLS-1$
									).append(sourcePaths[i]
									).append(File.separator
									).append("'" //$NON-NLS-1$
									).append("," //$NON-NLS-1$
									).append(" " //$NON-NLS-1$
									).append("os.path.join" //$NON-NLS-1$
									).append("(" //$NON-NLS-1$
									).append("os.path.abspath('.')" //$NON-NLS-1$
									).append(", " //$NON-NLS-1$
									).append("'" //$NON-NLS-1$
									).append(DpDevBuildPlugin.getZipName(getProject())
									).append(".zip" //$NON-NLS-1$
									).append("/" //$NON-NLS-1$
									).append("'" //$NON-NLS-1$
									).append(")" //$NON-NLS-1$
									).append(")" //$NON-NLS-1$
									).append(",").toString().replace("\\", "\\\\")  //$NON-NLS-1$//$NON-NLS-2$
									) + lineDelimiter
									+ indentation;
				}
			
			// ** For the external sources **
			if(sourcePaths != null)
				for(int i=0; i<extSourcePaths.length; i++){
					
					// Exclude the dpdebug.zip to be taken into account for translation
					if(!extSourcePaths[i].contains("debug_sources"))
					{
						translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(extSourcePaths[i]
										).append(File.separator
										).append("'" //$NON-NLS-1$
										).append("," //$NON-NLS-1$
										).append(" " //$NON-NLS-1$
										).append("os.path.join" //$NON-NLS-1$
										).append("(" //$NON-NLS-1$
										).append("os.path.abspath('.')" //$NON-NLS-1$
										).append(", " //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(DpDevBuildPlugin.getZipName(getProject())
										).append(".zip" //$NON-NLS-1$
										).append("/" //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(")" //$NON-NLS-1$
										).append(")" //$NON-NLS-1$
										).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
										) + lineDelimiter
										+ indentation;
					}
				}

			// ** For the dpdsrv script that's in the build directory**//
			
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append(BUILD_FOLDER
					).append(File.separator
					).append(DEBUG_FOLDER
					).append(File.separator
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("/" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// ** Second entry for the dpdsrv script in the build directory **
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(projectPath
					).append(File.separator
					).append(BUILD_FOLDER
					).append(File.separator
					).append(DEBUG_FOLDER
					).append(File.separator
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("," //$NON-NLS-1$
					).append(" " //$NON-NLS-1$
					).append("os.path.join" //$NON-NLS-1$
					).append("(" //$NON-NLS-1$
					).append("os.path.abspath('.')" //$NON-NLS-1$
					).append(", " //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("dpdsrv" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("py" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
			// ** Now the dpdebug.zip **
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append((DPDevPlugin.getDefault().getDPDevDirPreference() +
									"Python_Apps" + File.separator + "debug_sources" + File.separator 
							).replace("/", File.separator)
							).append("'" //$NON-NLS-1$
							).append("," //$NON-NLS-1$
							).append(" " //$NON-NLS-1$
							).append("os.path.join" //$NON-NLS-1$
							).append("(" //$NON-NLS-1$
							).append("os.path.abspath('.')" //$NON-NLS-1$
							).append(", " //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append("dpdebug" //$NON-NLS-1$
							).append(".zip" //$NON-NLS-1$
							).append("/" //$NON-NLS-1$
							).append("'" //$NON-NLS-1$
							).append(")" //$NON-NLS-1$
							).append(")" //$NON-NLS-1$
							).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
							) + lineDelimiter
							+ indentation;
			// ** For the external zips datasources **
			if(sourcePaths != null)
				for(int i=0; i<extSourcePaths.length; i++){
					// Zip sources are mapped by their extraction folder from getDestDir, as in the
					// other branch, but they point into the project's own zip.
					if(extSourcePaths[i].endsWith(".zip")){ //$NON-NLS-1$

						translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(getDestDir(extSourcePaths[i]).toString()
										).append(File.separator
										).append("'" //$NON-NLS-1$
										).append("," //$NON-NLS-1$
										).append(" " //$NON-NLS-1$
										).append("os.path.join" //$NON-NLS-1$
										).append("(" //$NON-NLS-1$
										).append("os.path.abspath('.')" //$NON-NLS-1$
										).append(", " //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(DpDevBuildPlugin.getZipName(getProject())
										).append(".zip" //$NON-NLS-1$
										).append("/" //$NON-NLS-1$
										).append("'" //$NON-NLS-1$
										).append(")" //$NON-NLS-1$
										).append(")" //$NON-NLS-1$
										).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
										) + lineDelimiter
										+ indentation;
					}
				}

			// All the above are the sources. Now, the final entry is the python library that's used
			translatedPaths += (new StringBuilder("(" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(pInterpreterPath
					).append(File.separator
					).append("lib" //$NON-NLS-1$
					).append(File.separator
					).append("'" //$NON-NLS-1$
					).append(","  //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append("." //$NON-NLS-1$
					).append("/" //$NON-NLS-1$
					).append("'" //$NON-NLS-1$
					).append(")" //$NON-NLS-1$
					).append(",").toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
					) + lineDelimiter
					+ indentation;
				
		}
		// ENDING
		translatedPaths += "]"; //$NON-NLS-1$
		monitor.worked(1);
		// Written into Python_Apps/debug_sources under the DPDev directory preference, the same
		// folder mapped as dpdebug.zip above. Any previous copy is deleted and replaced.
		File transFile = new File(DPDevPlugin.getDefault().getDPDevDirPreference() + File.separator + "Python_Apps" + 
				File.separator + "debug_sources" + File.separator + "translated_paths.py");
		if(transFile.exists())
			transFile.delete();
		try {
			transFile.createNewFile();
		} catch (IOException e) {
			errorStream.println(
					NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_TRANSLATE_PATHS, e.getMessage()));
			return false;
		}
		
		FileWriter translatedFile = null;
		try{
			// FileWriter writes with the platform default encoding.
			translatedFile = new FileWriter(transFile);
			// Add the initial "import os" statement
			translatedFile.write("import" + " " + "os" + lineDelimiter + lineDelimiter); 
			translatedFile.write(PATHS_FROM_ECLIPSE_TO_PYTHON + " = " + translatedPaths);
			translatedFile.close();
		} catch (IOException e) {
			errorStream.println(
					NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_TRANSLATE_PATHS, e.getMessage()));
			return false;
		} finally {
			if (translatedFile != null) {
				try {
					translatedFile.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	 }
		
	/**
	 * Builds the debug zip file that will be sent to the Device.
	 *  
	 * @param monitor the progress monitor
	 * @return true if the debug zip file was successfully built, false otherwise
	 * 
	 */
	protected boolean executeDebugZipScript(IProgressMonitor monitor){
		
		checkCancel(monitor);		
		File entryPoint = new File(getProject().getLocation().toOSString() + File.separator +
					BUILD_FOLDER + File.separator + DEBUG_FOLDER + File.separator + "dpdsrv" + "." + "py");
		// Check if the script's source file exists
		if(entryPoint == null || !entryPoint.exists() || !entryPoint.isFile()){
			errorStream.println("Error: pydevd module file is missing.");
			return false;
		}
		String deviceType = getDeviceType(); 
		if (deviceType == null || deviceType.length() == 0)
			return false;
		// Nine slots hold four flag/value pairs plus the entry point script. Two more are reserved
		// when a part number other than "no_zip_necessary" must be passed with "-p".
		int nArgs = 9;
		String pythonPartNumber = getPythonPartNumber();
		// This condition must stay identical to the one that fills args[8] and args[9] below, or
		// the array size and the filled slots disagree.
		if (pythonPartNumber != null && 
				pythonPartNumber.length()>0 && 
				!pythonPartNumber.equals("no_zip_necessary"))
			nArgs = 11;
		if(getCompileSources()){
			if(getRemoveDocStrings())
				stream.println(BuilderMessages.BUILD_DEBUG_PYC_ZIP_NO_DS);
			else
				stream.println(BuilderMessages.BUILD_DEBUG_PYC_ZIP);
		}else
			stream.println(BuilderMessages.BUILD_DEBUG_PY_ZIP);

		String[] args = new String[nArgs];
		String suffix = ZIP_EXTENSION;
		
		// Prepare the arguments
		args[0] = "-I";
		args[1] = generateIncludes(getProject());
		args[2] = "-o";
		// Example: a project at /ws/p gives /ws/p/build/debug/dpdebug.zip.
		args[3] = getProject().getLocation().toOSString() +
				File.separator + "build" + File.separator + DEBUG_FOLDER + // We don't use debugFolder.getLocation().toOSString()
				File.separator + "dpdebug" +								// because we need to manually delete it in build debug
				suffix;														// directory if already existing
		args[4] = "-r";
		// The rules are derived from the same comma-separated include list passed as args[1], so
		// every include gets a matching rewrite rule.
		args[5] = generateRewriteRules(args[1]);
		args[6] = "-c";
		args[7] = getCompileSources()?"True":"False";
		if (pythonPartNumber != null && 
				pythonPartNumber.length()>0 && 
				!pythonPartNumber.equals("no_zip_necessary")){
			args[8] = "-p";
			args[9] = pythonPartNumber;
		}
		// The entry point always takes the last slot. With 9 slots it lands in args[8]. With 11
		// slots, args[8] and args[9] hold "-p" and the part number, and the entry point lands in
		// args[10].
		args[args.length-1] = entryPoint.getAbsolutePath();

		
		// Now prepare the zip execution
		String workingDir = getProject().getLocation().toOSString() +
				File.separator + "build" + File.separator + DEBUG_FOLDER;
		String script = DPDevPlugin.getDefault().getDigiBuildZipScript();
		String[] iArgs;
		// -OO makes the interpreter drop docstrings. It is passed only when sources are compiled
		// and Remove Docstrings is set; otherwise the interpreter gets no extra arguments.
		if(getCompileSources() && getRemoveDocStrings())
			iArgs = new String[]{"-OO"}; //$NON-NLS-1$
		else iArgs = new String[0];
		if(!execZipScrip(script, args, DpDevBuildPlugin.getProjectInterpreter(getProject()), iArgs, workingDir))
			return false;
	
		// Refresh the project resources
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, 
					new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Just continue
		}
		
		// Mark this file as a derived resource
		IFile outputFile = debugFolder.getFile("dpdebug" + suffix);
		try {
			outputFile.setDerived(true, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
		}
	
		return true;
	}
	
	/**
	 * Executes the zip build script with the given arguments.
	 * 
	 * @param script the script file.
	 * @param args the arguments to pass to the script. 
	 * @param interpreter the interpreter to execute the script.
	 * @param iArgs the list of arguments that will be attached to the interpreter.
	 * @param workingDir the location where the script is going to be executed.
	 * @return <code>true</code> if the script has been sucessfelly executed, <code>false</code> otherwise.
	 */
	protected boolean execZipScrip(String script, String[] args, String interpreter, String[] iArgs, String workingDir){
		PythonScriptLauncher launcher = new PythonScriptLauncher(script, args, interpreter, iArgs,workingDir);
		// The script's output and errors go straight to the build console streams.
		launcher.setOutputWritter(stream);
		launcher.setErrorWritter(errorStream);
		boolean success = launcher.launchScript();
		// A failure produces both a project-level marker and a console line.
		if(!success){
			addMarker(new ProblemMarkerInfo(getProject(), -1, 
					"Error executing script: " + launcher.getError(), IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println("Error executing script: " + launcher.getError());
		}
		return success;
	}
	
	/**
	 * Copies the release zip file created by the zip utility to the debug folder
	 * OF THE PROJECT RESIDING IN BUILD/DEBUG FOLDER
	 *  
	 * @param monitor the progress monitor
	 * @return true if the zip file was successfully copied, false otherwise
	 */
	protected boolean copyZipFile(IProgressMonitor monitor){
		File releaseFolder = new File(getProject().getLocation().toOSString() +
				File.separator + BUILD_FOLDER + File.separator + RELEASE_FOLDER);
		// Only the first .zip in build/release is copied into build/debug, and true is returned
		// right after it. true is also returned when the folder holds no zip; a missing release
		// folder gives false.
		if(releaseFolder.exists() && releaseFolder.isDirectory()){
			File[] children = releaseFolder.listFiles();
			for(int i=0; i<children.length; i++)
				if(children[i].getName().endsWith(".zip")){ //$NON-NLS-1$
					File destFile = new File(getProject().getLocation().toOSString() +
							File.separator + BUILD_FOLDER + File.separator + DEBUG_FOLDER + 
							File.separator +children[i].getName());
					// A result of 0 is taken as success.
					if(FileUtils.makeSingleCopy(children[i], destFile, monitor)==0){
						try {
							getProject().refreshLocal(IResource.DEPTH_INFINITE, 
									new SubProgressMonitor(monitor, 1));
						} catch (CoreException e) {
							// Just continue
						}
						return true;
					}
					else return false;
				}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Gets exclusively device type from the project properties. Trying to get it
	 * from the firmware is risky because we cache the firmware.
	 * In the case of the device type it doesn't make sense to cache it.
	 * 
	 * @return The device type string, or null when not retrieved.
	 */
	protected String getDeviceType() {

			String error = null;
			String deviceType = DpDevBuildPlugin.getProjectDeviceType(getProject());
			// Each call without a device type adds a project marker (deduplicated by addMarker)
			// and a console line, so callers only need to check for null.
			if (deviceType == null){
				error = "Selected Remote Device does not exist. \nPlease choose another one in 'Project Properties > Digi Python Properties' property page.";
			}
			if (error != null) {
				addMarker(new ProblemMarkerInfo(getProject(), -1, error, IMarker.SEVERITY_ERROR, null, null), getMarkerType());
				errorStream.println(error); //$NON-NLS-1$
				return null;
			}

			return deviceType;
		}
	
	/**
	 * Gets the python part number from the current firmware of the project's device.
	 * If it cannot be obtained, a warning is reported and the part number of the
	 * default profile for the device type is used.
	 * 
	 * @return The python part number of the device firmware, or the one of the
	 * default profile if it could not be retrieved.
	 */
	protected String getPythonPartNumber(){
		
		String warning = null;
		String pythonPartNumber = null;
		
		// Check if we have a device currently (if we can connect to the selected device)
		IDevice device = DpDevBuildPlugin.getProjectDevice(getProject());
		if(device != null){
			Firmware firmware = DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(device);
			if (firmware!=null)
				pythonPartNumber = firmware.getPythonFile();
			// An empty or missing part number from the firmware is handled like an unreachable
			// device.
			if(pythonPartNumber == null || pythonPartNumber.length() == 0){
				warning = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
				// The remote handler's message is preferred as the warning text; a generic message
				// replaces it when empty.
				if(warning == null || warning.length() == 0)
					warning = "Selected Remote Device does not exist.";
				warning += "\nDefault profile for this device is going to be used.";
			}
		}
		else{
			warning = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if(warning == null || warning.length() == 0)
				warning = "Selected Remote Device does not exist.";
			warning += "\nDefault profile for this device is going to be used.";
		}
		
		if (warning != null) {
			addMarker(new ProblemMarkerInfo(getProject(), -1, warning, IMarker.SEVERITY_WARNING, null, null), getMarkerType());
			warningStream.println(warning); //$NON-NLS-1$
			// The fallback comes from a Firmware built for the device type. getDeviceType may
			// report its own error here if no type is set.
			pythonPartNumber = new Firmware("", getDeviceType()).getPythonFile();
		}

		return pythonPartNumber;

	}
	
	/**
	 * Checks if the project has external sources of type zip, and 
	 *  uncompress them in a temporal folder
	 * @param project the current project
	 * @param monitor the progress monitor
	 * @return true if the project's external paths are successfully stored
	 * and/or uncompressed, false otherwise
	 */
	protected boolean checkExternalSources(IProject project, IProgressMonitor monitor){
		
		if(project == null)
			return false;
		
		monitor.subTask("Checking external source paths...");
		
		// Only zips need work; plain folders are used where they are.
		if(hasExternalZips(project)){
			monitor.subTask("Uncompressing external zip sources...");
			return unCompressExternalZips(project);
		}
		
		return true;		
	}
	
	/**
	 * Checks if the current selected project has external zips.
	 * @param project the project to search in.
	 * @return true if the current project has external zips, false otherwise.
	 */
	protected boolean hasExternalZips(IProject project){
		
		String[] extPaths = DPDevPlugin.getProjectExternalSourcePaths(project);
		for(int i=0; i<extPaths.length; i++)
			if(extPaths[i].endsWith(".zip")) //$NON-NLS-1$
				return true;
		
		return false;
	}
	
	/**
	 * Uncompress all the external zip files under the current project.
	 * @param project the project being built.
	 * @return <code>true</code> if the uncompress was successful, <code>false</code> otherwise.
	 */
	protected boolean unCompressExternalZips(IProject project){
		String[] extPaths =  DPDevPlugin.getProjectExternalSourcePaths(project);
		for(int i=0; i<extPaths.length; i++){
			if(!extPaths[i].endsWith(".zip")) //$NON-NLS-1$
				continue;
			File destDir = getDestDir(extPaths[i]);
			if(!destDir.exists()) //Create the destination folder if we don't have it
				destDir.mkdirs();
			// Stops at the first zip that fails to extract. Zips extracted before it stay in the
			// temporary folder.
			if(!ZipUtils.unZip(new File(extPaths[i]), destDir)){
				errorStream.println(BuilderMessages.BUILD_ERROR_UNCOMPRESSING_EXT_ZIP);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the destination directory of the passed in zip file.
	 * @param extZip the zip file to uncompress.
	 * @return the destiny directory of the passed in zip file.
	 */
	protected File getDestDir(String extZip){
		String tmpPath = System.getProperty("java.io.tmpdir");
		// Strips the folder and the ".zip" suffix and places the result under java.io.tmpdir, e.g.
		// /libs/extra.zip gives <tmpdir>/extra. The path must contain ".zip", and callers only
		// pass paths ending with it.
		return new File(tmpPath+File.separator+ extZip.substring(extZip.lastIndexOf(File.separator)+1,extZip.lastIndexOf(".zip")));
	}
	
	/**
	 * Removes the external zip folders after uncompressing.
	 * @param project the current project
	 * @param monitor the current progress monitor
	 * @return <code>true</code> if the zip folders have been successfully removed, <code>false</code> otherwise.
	 */
	protected boolean removeExternalZipFolders(IProject project, IProgressMonitor monitor){
		monitor.setTaskName("Removing temporally zip folders...");
		String[] extPaths = DPDevPlugin.getProjectExternalSourcePaths(project);
		for(int i=0; i<extPaths.length; i++){
			if(!extPaths[i].endsWith(".zip")) //$NON-NLS-1$
				continue;
			File destDir = getDestDir(extPaths[i]);
			// Absent folders are skipped, so repeated calls are harmless, and the result is always
			// true.
			if(!destDir.exists() || !destDir.isDirectory()) //Now, we removing them
				continue;
			removeFolder(destDir);
		}
		return true;
	}
	
	/**
	 * Prints a projects conditions that might alter its build, such as the Python interpreter used
	 *  and the device type. It is shown when the build starts.
	 * @param stream the <code>MessageConsoleStream</code> where to print the conditions.
	 */
	protected void printBuildConditions(MessageConsoleStream stream){
		// Python interpreter name used for this build
		String interpreterName = null;
		// Interpreter errors are ignored here; preBuildCheck is where they are reported.
		try {
			interpreterName = PythonNature.getPythonNature(getProject()).getProjectInterpreter().getName();
		} catch (MisconfigurationException e) {
		} catch (PythonNatureWithoutProjectException e) {
		}
		if(interpreterName != null)
			stream.println(NLS.bind(BuilderMessages.BUILD_PYTHON_VERSION_STRING, 
					"'" + interpreterName + "'")); //$NON-NLS-1$
		// Device type
		stream.println(NLS.bind(BuilderMessages.BUILD_DEVICE_TYPE_STRING, getDeviceType())); //$NON-NLS-1$
	}
	
}
