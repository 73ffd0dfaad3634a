/*
 * Eclipse builder for Dia projects. preBuildCheck validates the project's YML file and works out
 * which dia.py to use, storing it in diaFile. projectBuild then depends on diaFile and runs a
 * short-circuit chain of steps: set up the release and debug folders, check external sources, run
 * make.py to produce dia.zip, copy dia.py into both build folders, translate paths, write two
 * launch files and build the debug zip. Any failing step stops the chain, refreshes the project,
 * reports the error and adds a project marker. Problems are shown as markers of the DIA_MARKER_ID
 * type and as console stream output.
 */
package com.pelviza.dpdev.build.diabuilder;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.appbuilder.BuilderMessages;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.internal.AppMainModuleParser;
import com.pelviza.dpdev.build.internal.LaunchFileGenerator;
import com.pelviza.dpdev.build.internal.ProblemMarkerInfo;
import com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder;
import com.pelviza.dpdev.internal.FileUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.console.MessageConsoleStream;

public class DIABuilder extends AbstractDpDevBuilder {
	
	/**
	 * Marker type used for every problem this builder reports, returned by getMarkerType.
	 */
	private static final String DIA_MARKER_ID = "com.pelviza.dpdev.build.diaProblemMarker";
	public static final String CONSOLE_NAME = "Dia Builder";
	
	
	private static final String BUILDER_SOURCE_ID = "digi.dia.build";
	
	/**
	 * Set only in preBuildCheck and later read by projectBuild to name the copies. A build that
	 * has not passed preBuildCheck has no value here.
	 */
	private File diaFile;
	private File releaseDiaFile;
	private File debugDiaFile;
	/**
	 * Written on the UI thread inside syncExec and read back on the build thread. It is reset at
	 * the start of every build so an earlier "No" does not carry over.
	 */
	private boolean continueBuild = true;
	

	@Override
	protected boolean preBuildCheck() {
		if (!super.preBuildCheck())
			return false;
		
		IFile entryPoint = DpDevBuildPlugin.getYmlFileResource(getProject());
		// The YML file must exist, be a plain file and have a "yml" extension, case ignored. A
		// file that exists with any other extension falls into the "is missing" branch.
		if (entryPoint != null && entryPoint.exists() && entryPoint.getType() == IResource.FILE && "yml".equalsIgnoreCase(entryPoint.getFileExtension())) {
			// Get DiaDir
			String diaDir = DpDevBuildPlugin.getDiaDir(getProject());
			String digiDiaModulePath = "";
			// Get DiaModule
			if (!DpDevBuildPlugin.isAutoContainedProject(getProject())) {
				// Uses the configured directory only if it is non-empty and an existing directory.
				// Otherwise it warns and falls back to the plugin's default dia.py.
				if (diaDir != null && diaDir.length() != 0 && (new File(diaDir)).isDirectory()) {
					digiDiaModulePath = DPDevPlugin.completePath(diaDir) + "dia.py";
				} else {
					warningStream.println("Project iDigi Dia is not configured: Default iDigi Dia version is going to be used.\n" +
							"Select a valid iDigi Dia for the project in 'Project Properties > Digi Python Properties' property page.");
					digiDiaModulePath = DPDevPlugin.getDefault().getDIADigiDIAModule();
				}
				diaFile = new File(digiDiaModulePath);
			} else {
				// Self-contained projects carry their own dia.py at the project root, and the
				// configured Dia directory is ignored.
				diaFile = new File(getProject().getLocation().toFile(), "dia.py");
			}
			// Check if main module exist
			if (diaFile == null || !diaFile.isFile()) {
				String error = "Cannot find iDigi Dia main file";
				if (diaFile != null)
					error += ", " + diaFile.getName();
				error += ", in " + diaDir;
				// A line number of -1 makes this a project-level marker rather than one on a
				// source line.
				addMarker(new ProblemMarkerInfo(getProject(), -1, error, IMarker.SEVERITY_ERROR, null, null), getMarkerType());
				errorStream.println(error + "\nSelect a valid iDigi Dia version for the project in " +
						"'Project Properties > Digi Python Properties' property page.");
				return false;
			}
			
		} else {
			String error = "Project YML file ";
			if (entryPoint != null)
				error += entryPoint.getName()+" ";
			error += "is missing";
			addMarker(new ProblemMarkerInfo(getProject(), -1, error, IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println(error + "\nSelect a valid YML Configuration File for the project in " +
					"'Project Properties > Digi Python Properties' property page.");
			return false;
		}
		return true;
	}
	
	
	@Override
	@SuppressWarnings("rawtypes")
	protected boolean projectBuild(Map args, IProgressMonitor monitor){
		continueBuild = true;
		// Both copy targets keep dia.py's file name. For example, a project at /ws/p gives
		// /ws/p/build/release/dia.py and /ws/p/build/debug/dia.py.
		releaseDiaFile = new File(getProject().getLocation().toOSString() + "/" + "build" + "/" + "release" + "/" + diaFile.getName());
		debugDiaFile = new File(getProject().getLocation().toOSString() + "/" + "build" + "/" + "debug" + "/" + diaFile.getName());

		stream.println(NLS.bind(BuilderMessages.BUILD_DIA_HEADER, getProject().getName()));
		
		printBuildConditions(stream);
		
		stream.println(BuilderMessages.SEPARATOR);
		
		monitor.worked(1);
		String deviceType = getDeviceType();
		// An empty device type ends the build with no marker and without closing the streams,
		// unlike the failure path below.
		if ((deviceType == null) || (deviceType.length() == 0))
			return false;
		/**************
		 * Start build
		 **************/
		// Folder type 1 is the release folder, 0 the debug folder
		if (!initializeFolder(1, monitor) ||
				!initializeFolder(0, monitor) ||
				!checkExternalSources(getProject(), monitor) ||
				!executeMakeScript(monitor) ||
				!copyZipFile(monitor) ||
				FileUtils.makeSingleCopy(diaFile, debugDiaFile, monitor) != 0 ||
				FileUtils.makeSingleCopy(diaFile, releaseDiaFile, monitor) != 0 ||
				!translatePaths(1, monitor) ||
				!LaunchFileGenerator.writeLaunchFile(getProject(), 1, 0, errorStream) ||
				!LaunchFileGenerator.writeLaunchFile(getProject(), 1, 1, errorStream) ||
				!executeDebugZipScript(monitor)) {

				// Refresh the project and show errors
			try {
				// Refreshes so that files written by external scripts show up in the workspace. A
				// failed refresh is ignored so the error report still runs.
				getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
			} catch (CoreException e) {}
			
			stream.println(BuilderMessages.SEPARATOR);
			errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_STRING, getProject().getName()));
			addMarker(new ProblemMarkerInfo(getProject(), -1, NLS.bind(BuilderMessages.BUILD_ERROR_STRING, getProject().getName()), IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			// Streams are closed only on this failure path; the success path leaves them open.
			closeStream(stream);
			closeStream(errorStream);
			monitor.done();
			return false;
		}
		
		// Refresh the project
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
		}
		
		return true;
	}
	
	
	@Override
	protected void cleanProject(IProgressMonitor monitor) {
		super.cleanProject(monitor);
	}


	@Override
	protected String getMarkerType() {
		return DIA_MARKER_ID;
	}
	
	@Override
	protected String getBuilderSourceId() {
		return BUILDER_SOURCE_ID;
	}

	
	/**
	 * Checks the YML file for problem markers and may ask the user whether to go on. It then runs
	 * make.py with nine arguments to write dia.zip into releaseFolder and confirms that the zip
	 * exists.
	 */
	private boolean executeMakeScript(IProgressMonitor monitor) {
		IFile entryPoint = DpDevBuildPlugin.getYmlFileResource(getProject());
		checkCancel(monitor);
		if (entryPoint != null && entryPoint.exists() && entryPoint.getType() == IResource.FILE) {
			try {
				// Includes subtypes of the YML marker type and searches the whole subtree of the
				// file.
				IMarker[] markers = entryPoint.findMarkers("com.pelviza.dpdev.YMLProblemMarker", true, IResource.DEPTH_INFINITE);
				if (markers != null && markers.length > 0) {
					final String entryPointName = entryPoint.getName();
					// syncExec blocks this thread until the dialog closes, so continueBuild is set
					// before the check below reads it.
					DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable () {
						public void run() {
							String message = "iDigi Dia project configuration file \"" + entryPointName + "\" has errors. " +
							"Launch process may fail after the build.\n\nDo you want to continue with build process?";
							continueBuild = MessageDialog.openQuestion(DpDevBuildPlugin.getStandardDisplay().getActiveShell(), "Warning", message);
						}
					});
					if (continueBuild == false) {
						errorStream.println("Error: iDigi Dia project configuration file \"" + entryPoint.getName() + "\" has errors");
						return false;
					} else 
						warningStream.println("Warning: iDigi Dia project configuration file \"" + entryPoint.getName() + "\" has errors. " +
								"The launch process may fail.");
				}
			} catch (CoreException ce) {
				// Do not report an error if markers cannot be found.
			}
			
			// Argument layout: -i includes, -o zip path, -r rewrite rules, -c True/False, then the
			// YML path. That fills all nine slots, indexes 0 to 8.
			int numArgs = 9;
			int ind = 0;
			String[] args = new String[numArgs];

			// Build arguments
			// Includes
			String deviceType = getDeviceType();
			
			if ((deviceType != null) && (deviceType.length() != 0)) {
				args[ind] = "-i";	ind++;
				args[ind] = generateIncludes(getProject());	ind++;
				args[ind] = "-o";	ind++;
				// The output is the release folder plus getZipGoalName() plus ".zip", for example
				// <release>/dia.zip. It is wrapped in double quotes on Windows only.
				args[ind] = DPDevPlugin.isWindows() ? "\"" + releaseFolder.getLocation().toOSString() + File.separator + getZipGoalName() + ".zip" + "\"" : releaseFolder.getLocation().toOSString() + File.separator + getZipGoalName() + ".zip";	ind++;
				args[ind] = "-r";	ind++;
				// Rewrite rules are derived from args[1], the includes string built two lines
				// above.
				args[ind] = generateRewriteRules(args[1]);	ind++;
				args[ind] = "-c";	ind++;
				args[ind] = getCompileSources() ? "True" : "False";	ind++;
				args[ind] = DPDevPlugin.isWindows() ? "\"" + entryPoint.getLocation().toOSString() + "\"" : entryPoint.getLocation().toOSString();
				ind++;

				String workingDir = null;
				String diaScript = null;
				// Self-contained projects run their own make.py with the project location as the
				// working directory.
				if (DpDevBuildPlugin.isAutoContainedProject(getProject())) {
					workingDir = getProject().getLocation().toOSString();
					diaScript = getProject().getFile("make.py").getLocation().toOSString();
				} else {
					workingDir = DpDevBuildPlugin.getDiaDir(getProject());
					// With no valid DIA directory configured, the plugin's default make script runs with
					// a null working directory.
					if (workingDir == null || workingDir.length() == 0 || !(new File(workingDir)).isDirectory()) {
						// Get default make script
						workingDir = null;
						diaScript = DPDevPlugin.getDefault().getDIAMakeScript();
					} else {
						diaScript = DPDevPlugin.completePath(workingDir)+"make.py";
					}
				}
				// execute
				String[] iArgs;
				// -OO is the Python interpreter option that strips docstrings. It is passed only
				// when compiling and removing docstrings are both enabled.
				if (getCompileSources() && getRemoveDocStrings())
					iArgs = new String[] {"-OO"};
				else
					iArgs = new String[0];
				if (!execZipScrip(diaScript, args, DpDevBuildPlugin.getProjectInterpreter(getProject()), iArgs, workingDir))
					return false;

				//try to refresh to check if zip file was generated
				try {
					// Refreshes first so the zip written by the external script is visible to
					// releaseFolder.getFile.
					getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
					// The hard-coded name matches getZipGoalName() + ".zip" used for the -o
					// argument.
					IFile zipFile = releaseFolder.getFile("dia.zip");
					if ((zipFile == null) || !zipFile.exists()) {
						addMarker(new ProblemMarkerInfo(getProject(), -1, "Zip file " + "dia.zip" + " not found", IMarker.SEVERITY_ERROR, null, null), getMarkerType());
						errorStream.println("Zip file " + "dia.zip" + " not found");
						return false;
					} else
						zipFile.setDerived(true, new SubProgressMonitor(monitor, 1));	
				} catch (CoreException e) { /* Do nothing */ }
				
			} else
				return false;
		} else {
			// Error description
			String errorString = "Project yml file ";
			if (entryPoint != null)
				errorString += entryPoint.getName()+" ";
				// Not guarded by the if above, so the message always ends with "is missing", with
				// or without a file name.
				errorString += "is missing";
			addMarker(new ProblemMarkerInfo(getProject(), -1, errorString, IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println("Error: " + errorString);
			return false;
		}
		
		return true;
	}
	

	/**
	 * Refreshes the project, then runs AppMainModuleParser's debug parse over file. On failure it
	 * reports the parser's own error message, naming the entry point file, both as a marker and on
	 * the error stream.
	 */
	protected boolean parseFile(File file, IProgressMonitor monitor) {
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			// Refresh error
			e.printStackTrace();
		}
		checkCancel(monitor);
		
		boolean success = false;
		
		AppMainModuleParser parser = new AppMainModuleParser(file, getProject());
		success = parser.startDiaDebugParser();
	    if (success)
	    	return true;
		else {
			addMarker(new ProblemMarkerInfo(getProject(), -1, "Error parsing " + DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " + parser.getErrorMessage(), IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println("Error parsing " + DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " + parser.getErrorMessage());
			return false;
		}
	}
	

	/**
	 * Same refresh and reporting pattern as parseFile, but asks the parser to remove the pydevd
	 * entry from file.
	 */
	protected boolean removePydevdEntry(File file, IProgressMonitor monitor) {
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			// Refresh error
			e.printStackTrace();
		}
		checkCancel(monitor);
		
		boolean success = false;
		
		AppMainModuleParser parser = new AppMainModuleParser(file, getProject());
		success = parser.removePydevdEntry();
	    if (success)
	    	return true;
		else {
			addMarker(new ProblemMarkerInfo(getProject(), -1, "Error parsing " + DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " + parser.getErrorMessage(), IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println("Error parsing " + DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " + parser.getErrorMessage());
			return false;
		}
	}
	
	/**
	 * Strips everything from the last '.' onward, so "dia.zip" becomes "dia".
	 */
	@Override
	protected String getZipGoalName() {
		String zipName = "dia.zip";
		return zipName.substring(0, zipName.lastIndexOf('.'));
	}
	

	/**
	 * Creates the descriptor only once per builder and caches it in desc. After that, the project
	 * argument is ignored.
	 */
	@Override
	protected AbstractPrjDescriptor getProjectDescriptor(IProject project) {
		if (desc == null)
			desc = new DIAPrjDescriptor(project);
		return desc;
	}
	
	/**
	 * After the common conditions, prints the Dia version read from DIA_PATH. It falls back to the
	 * plugin's default Dia directory when that path is null or empty.
	 */
	@Override
	protected void printBuildConditions(MessageConsoleStream stream) {
		super.printBuildConditions(stream);
		DIAPrjDescriptor desc = (DIAPrjDescriptor) getProjectDescriptor(getProject());
		// Get selected iDigi Dia Version
		String diaPath = desc.getProjectValue(DIAPrjDescriptor.DIA_PATH);
		if (diaPath == null || diaPath.length() == 0)
			diaPath = DPDevPlugin.getDefault().getDigiDIADir();
		String projectDiaVersion = DPDevPlugin.getDiaVersion(new File(diaPath));
		stream.println(NLS.bind(BuilderMessages.BUILD_DIA_VERSION_STRING, projectDiaVersion));
	}

}
