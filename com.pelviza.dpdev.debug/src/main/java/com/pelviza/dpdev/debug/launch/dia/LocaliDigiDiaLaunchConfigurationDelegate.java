package com.pelviza.dpdev.debug.launch.dia;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;
import com.pelviza.dpdev.debug.internal.DPDPythonRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.docutils.StringSubstitution;
import org.python.pydev.core.log.Log;
import org.python.pydev.debug.core.PydevDebugPlugin;
import org.python.pydev.debug.ui.launching.FileOrResource;
import org.python.pydev.debug.ui.launching.InvalidRunException;
import org.python.pydev.debug.ui.launching.LaunchConfigurationCreator;
import org.python.pydev.debug.ui.launching.PythonRunnerConfig;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * Runs Digi DIA project in a local distro interpreter provided by Digi DPDev.
 */
public class LocaliDigiDiaLaunchConfigurationDelegate extends DigiDIALaunchConfigurationDelegate {
	
	/**
	 * Combined with the project name to form the per-project terminal key.
	 */
	public final static String DIA_LOCAL_CONSOLE_PRESENTATION_ID = "diaLocalConsolePresentation"; //$NON-NLS-N$
	
	private static final String WORKSPACE_LOCATION_VARIABLE = "workspace_loc"; //$NON-NLS-N$
	private static final String OPEN_BRACE = "{"; //$NON-NLS-N$
	private static final String CLOSE_BRACE = "}"; //$NON-NLS-N$
	private static final String DOLLAR = "$"; //$NON-NLS-N$
	private static final String PYTHONPATH_VARIABLE = "PYTHONPATH"; //$NON-NLS-N$
	
	// Indicate if the DIA project has been launched successfully to the framework
	private volatile boolean launched = false;
	// Indicate if a fatal exception has been detected
	private volatile int excepFound = -1;
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.dia.DigiDIALaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void launch(ILaunchConfiguration conf, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// These fields are shared with the output listener from the previous run, so they are
		// reset before each launch.
		launched = false;
		excepFound = -1;
		
		// project stays null if verifyProject throws, and the finally block then runs with that
		// null.
		org.eclipse.core.resources.IProject project = null;
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // Eleven work units are shared across preparation, launching and the presentation steps.
        monitor.beginTask("Launching DIA project locally...", 11);
        monitor.subTask("Preparing configuration");
        
        try {
        	project = verifyProject(conf);
        	setLaunchingProperty(project, true);
        	
        	// Show progress view if requested
        	showProgressView();

        	if (checkMonitorCancel(launch, project, monitor)) return;
        	
            ILaunchConfigurationWorkingCopy pydevConf = createPydevLaunchConfiguration(conf, project, mode);

            monitor.worked(1);

            // If we are in debug mode we need to set the startup breakpoint
            if (mode.equals(ILaunchManager.DEBUG_MODE)) {
            	// Add a breakpoint to the dpdsrv.py script before launching the app
            	setStartupBreakpoint(conf, project);
            	// Start the debug session
            	if (!startDebuggingSession()) {
            		setLaunchingProperty(project, false);
            		return;
            	}
            }
            if (checkMonitorCancel(launch, project, monitor)) return;
        	
            final IProcess process = launchDiaProject(pydevConf, mode, launch, project, monitor);
            
            // Now if require open the required presentations (Web browser or terminal)
            sleep(1200);
            if (mode.equals(ILaunchManager.RUN_MODE)) {
	            if (!launched && (process == null || process.isTerminated()))
	        		finishLaunchWithError(project, launch, false);
	            else if (process != null && !process.isTerminated()) 
	            	openPresentations(project, conf, launch, process, monitor);
            }
        } finally {
        	// This runs on every exit, including the early returns and exceptions, so the
        	// project's launching flag is always cleared.
        	setLaunchingProperty(project, false);
        	monitor.done();
        }
	}
	
	/**
	 * Creates the launch configuration that will be used for starting the DIA application.
	 * 
	 * @param conf launch configuration.
	 * @param project project that contains the DIA application.
	 * @param mode launch mode: run or debug.
	 * @return configuration launch configuration that will be used for starting the DIA application. 
	 * @throws CoreException
	 */
	@SuppressWarnings("unchecked")
	private ILaunchConfigurationWorkingCopy createPydevLaunchConfiguration(ILaunchConfiguration conf, IProject project, String mode) throws CoreException {
		// Create a working copy of the launch configuration to include the project
        String prjName = project.getName();
        // The profile selects both the build output folder and the dia.zip that is put on
        // PYTHONPATH.
        String configProfile = "release";
        if (mode.equals(ILaunchManager.DEBUG_MODE))
        	configProfile = "debug";
        ILaunchConfigurationWorkingCopy pydevConf = LaunchConfigurationCreator.createDefaultLaunchConfiguration(FileOrResource.createArray(new IResource[] {project}),
	    		  "org.python.pydev.debug.regularLaunchConfigurationType",
	    		  LaunchConfigurationCreator.getDefaultLocation(FileOrResource.createArray(new IResource[] {project}), false),
	    		  PydevPlugin.getPythonInterpreterManager(), prjName);
        
        pydevConf.setAttribute("org.python.pydev.debug.ATTR_PROJECT", prjName);

        // Set main module
        String mainModulePath = DOLLAR + OPEN_BRACE + 
        						WORKSPACE_LOCATION_VARIABLE + ":" + 
        						(prjName + File.separator + "build" + File.separator + configProfile + File.separator + "dpdsrv" + "." + "py").replace("\\", "/") +
        						CLOSE_BRACE;
        pydevConf.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", mainModulePath);
        // The main module resolves only if the build output already exists in the workspace.
        // Otherwise getMainModuleFile returns null.
        pydevConf.setMappedResources(new IResource[] {getMainModuleFile(mainModulePath, prjName)});
        
        // set interpreter name
        PythonNature pythonNature = PythonNature.getPythonNature(project);
        pydevConf.setAttribute("org.python.pydev.debug.ATTR_INTERPRETER", pythonNature.getProjectInterpreterName());

        // Set yml config file 
        pydevConf.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", "../../" + conf.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", "dia.yml"));
        
        // Set working directory and other working directory
        String workingDirPath = DOLLAR + OPEN_BRACE + 
        						WORKSPACE_LOCATION_VARIABLE + ":" + 
        						(prjName + File.separator + "build" + File.separator + configProfile).replace("\\", "/") +
        						CLOSE_BRACE;
        pydevConf.setAttribute("org.eclipse.ui.externaltools.ATTR_OTHER_WORKING_DIRECTORY", workingDirPath);
        pydevConf.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", workingDirPath);
        
		// Set environment variables
		Map<String, String> map = new HashMap<String, String>();
		// Without a valid DIA directory the run uses the default DIA, as the build does.
		String diaPath = DpDevBuildPlugin.getBuildDiaDir(project);
		// Include build/<configProfile>/dia.zip (to be able to import dia module), the DIA dir lib and src folders and the DIA dir itself
		// (to import modules).
        map.put(PYTHONPATH_VARIABLE, (project.getLocation().append("build" + File.separator + configProfile + File.separator + "dia.zip").toOSString().replace("\\", "/") +
        		DPDevPlugin.getPathSeparator() +
        		(diaPath + "lib").replace("\\", "/") +
        		DPDevPlugin.getPathSeparator() +
        		(diaPath + "src").replace("\\", "/") +
                DPDevPlugin.getPathSeparator() +
                diaPath.replace("\\", "/")
                ));
        pydevConf.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, map);
        // The map is added to the inherited environment instead of replacing it.
        pydevConf.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);

        // Indicate the type of resource being launched
        pydevConf.setAttribute("org.python.pydev.debug.ATTR_RESOURCE_TYPE", project.getType());

        // Launch in background
        pydevConf.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", true);
        
	    // Redirect output streams so they can be added to the DIA Terminal view if needed
	    pydevConf.setAttribute(DebugPlugin.ATTR_CAPTURE_OUTPUT, true);
	    
	    return pydevConf;
	}
	
	/**
	 * Launches the DIA application.
	 * 
	 * @param pydevConf launch configuration that will be used for starting the DIA application.
	 * @param mode launch mode: run or debug. 
	 * @param launch launcher
	 * @param project project that holds the DIA application.
	 * @param monitor progress monitor. 
	 * @return launched process or <code>null</code> if there was an error.
	 * @throws CoreException
	 */
	@SuppressWarnings("unchecked")
	private IProcess launchDiaProject(final ILaunchConfigurationWorkingCopy pydevConf, String mode, ILaunch launch, IProject project, IProgressMonitor monitor) throws CoreException {
        IProcess process = null;
        try {
            PythonRunnerConfig runConfig = new PythonRunnerConfig(pydevConf, mode, getRunnerConfigRun());

            monitor.worked(1);

            try {
            	// Run the configuration with the DPDev Python runner
                process = DPDPythonRunner.run(runConfig, launch, monitor);
                if (process != null) {
                	// Check if a known exception has been captured in the terminal. If so then abort the launching process.
                	final IProcess p = process;
                	final IProject prj = project;
                	// Each output chunk is tested on its own, so a message split across two chunks
                	// is not recognised; only a fatal exception's separator counts for the next
                	// chunk too. The listener keeps scanning until one outcome is decided,
                	// then removes itself so later output cannot change launched.
                	process.getStreamsProxy().getOutputStreamMonitor().addListener(new IStreamListener() {
						@Override
						public void streamAppended(String text, IStreamMonitor monitor) {
							boolean removeListener = false;

							if (text.contains("Core services started.")) {
								// The application has been successfully activated
								removeListener = true;
								launched = true;
							} else if (text.contains("File not found")) {
								// The configuration file was not found in the application folder
								removeListener = true;
								launched = false;
							} else if (text.contains("Startup halted.") ||
									text.contains("CoreServices: fatal exception caught!  Halting execution.") ||
									text.contains("Core: Fatal exception caught!  Halting execution.") ||
									text.contains("Core: Initial settings invalid, aborting start up...") ||
									// Common DIA error messages
									text.startsWith("Unable to import 'os' module.") ||
									text.startsWith("RuntimeError: Library files found, but bootstrap and library versions do not match!") ||
									// Standalone job errors / module not found common errors
									text.startsWith("Unable to locate settings file in local directory") ||
									text.startsWith("Unable to find dia.zip or core libraries") ||
									text.startsWith("No dia.zip found and unable to locate the file src/common/dia_version.py in the local path") ||
									text.startsWith("Error reading from Zipfile")) {
								// Startup halted
								removeListener = true;
								launched = false;
								// Clear the launching property of the project
								setLaunchingProperty(prj, false);
								// Open a warning dialog to inform user that the app startup has been halted
								DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
									public void run() {
										MessageDialog.openWarning(DpDevDebugPlugin.getStandardDisplay().getActiveShell(),
												prj.getName() + " startup halted",
												"Application startup halted. See " + prj.getName() + " DIA Terminal view to get more information.");
									}});
							}
							
							// Check if a fatal exception has been detected
							if (text.contains("------------------------------------------------------------"))
								excepFound = 1;
							
							// One of these prefixes must arrive in the chunk holding the dashed
							// separator or in the next chunk, because any other chunk resets
							// excepFound to -1 before the next call.
							if (excepFound > -1 && 
									(text.startsWith("Exception during") ||
									 text.startsWith("Caught a fatal exception"))) {
								// Fatal exception detected
								removeListener = true;
								launched = false;
							} else if (!text.contains("------------------------------------------------------------")) {
								excepFound = -1;
							}

							// Remove the listener once we know if we have launched the framework or not
							if (removeListener) 
								p.getStreamsProxy().getOutputStreamMonitor().removeListener(this);
						}});
                }
                
            } catch (IOException e) {
                Log.log(e);
                finishLaunchWithError(project, launch, false);
                // The IO failure is logged and the launch is finished as failed before being
                // rethrown as a CoreException.
                throw new CoreException(
                        PydevDebugPlugin.makeStatus(IStatus.ERROR, "Unexpected IO Exception in Pydev debugger", null));
            }
        } catch (InvalidRunException e) {
        	// Configuration errors are reported in a dialog rather than thrown, so the method
        	// returns a null process.
        	handleError(launch, project, e);
        } catch (MisconfigurationException e) {
        	handleError(launch, project, e);
        }
        return process;
	}
	
	/**
	 * Opens the DIA local presentations according to user's configuration.
	 * 
	 * @param project project to which the DIA must be launched.
	 * @param config current local DIA launch configuration.
	 * @param launch launch created internally.
	 * @param process launched process.
	 * @param monitor current progress monitor.
	 * 
	 * @throws CoreException if there is any issue.
	 */
	private void openPresentations(IProject project, ILaunchConfiguration config, ILaunch launch, IProcess process, IProgressMonitor monitor)
			throws CoreException {
        boolean openConsolePresentation = config.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PRESENTATION", false);
        boolean openWebPresentation = config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PRESENTATION", false);

		// With neither presentation enabled, there is nothing to wait for.
		if (!openConsolePresentation && ! openWebPresentation)
			return; // No additional presentation requires to be opened
		
        int timeout = config.getAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", 5);
        monitor.subTask("Waiting to launch presentations...");
        // The outer loop ticks every 200 ms and counts second down from 5. It moves on after about
        // one second, or earlier once launched is set.
        int second = 5;
        while (!checkMonitorCancel(launch, project, monitor) && !process.isTerminated()) {
            sleep(200);
            second--;
            // Go on once the initial wait has elapsed or the framework has been launched
            if (second == 0 || launched) {
            	monitor.worked(1);
	            // Wait up to the number of seconds declared in ATTR_TIME_FOR_PRESENTATION until the framework has been launched
	            while (timeout != 0 && !launched) {
	            	monitor.subTask("Waiting to launch presentations (" + timeout + ")");
	            	// If the process has been canceled or terminated then exit
	                if (checkMonitorCancel(launch, project, monitor) || process.isTerminated())
	                	return;
	                sleep(200);
	                second++;
	                // Every five loops (one second) decrease the remaining timeout
	                if (second == 5) {
	                	timeout--;
	                	second = 0;
	                }
	            }
	            
            	monitor.worked(1);
                // If the process has been canceled then exit
                if (checkMonitorCancel(launch, project, monitor))
                	return;
            	
	            if (openConsolePresentation) {
					final String consolePort= config.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", "4146");
					if (consolePort != null && consolePort.length() > 0) {
						// A non-numeric port makes parseInt throw NumberFormatException. An empty
						// port skips the console entirely.
						openRemoteTelnetTerminal(project.getName() + " CLI <local>", DIA_LOCAL_CONSOLE_PRESENTATION_ID + project.getName(), "localhost", Integer.parseInt(consolePort), 5);
						// make sure the presentation was created successfully
						if (terminalMap.get(DIA_LOCAL_CONSOLE_PRESENTATION_ID + project.getName()) == null) {
							throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Couldn't initialize terminal console", null));
						}
						monitor.worked(1);
					}
				}
	            
            	monitor.worked(1);
	            if (openWebPresentation) {
					final String webPage= config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PAGE", "");
					final String port = config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PORT", "8001");
					// An empty ATTR_WEB_PAGE means no browser is opened, even when the web
					// presentation is enabled.
					if (webPage != null && webPage.length() > 0) {
						// Include the port in the URL if one is configured
						if (port != null)
							openWebBrowser("http://localhost:" + port + "/" + webPage);
						else
							openWebBrowser("http://localhost/" + webPage);
						monitor.worked(1);
					}
	            } 
            	monitor.worked(1);
	            // The presentations are opened once, then the method returns. The outer loop only
	            // repeats while it is still in the initial one-second wait.
	            return;
            }
        }		
	}
	
	/**
	 * Returns a file handle or <code>null</code> if file cannot be found
	 * 
	 * @param location path of file to be retrieved.
	 * @param projectName name of the project used to resolve variables.
	 * 
	 * @return  a file handle or <code>null</code> if file cannot be found.
	 */
	private IFile getMainModuleFile(String location, String projectName) {
		IFile mainFile = null;
		if (location.length() > 0) {
			IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
			StringSubstitution stringSubstitution = getStringSubstitution(wsroot, projectName);
			try {
				location= stringSubstitution.performStringSubstitution(location, false);
				// One location can map to several workspace files, for example through linked
				// folders, and the first one is used.
				IFile[] files = wsroot.findFilesForLocationURI(new Path(location).toFile().toURI());
				if (files.length > 0) {
					mainFile= files[0];
				}
			} catch (CoreException e) {
				Log.log(e);
			}
		}
		return mainFile;
	}
	
	/**
	 * Returns the string substitution use to resolve variables
	 *
	 * @return the string substitution use to resolve variables
	 */
	public StringSubstitution getStringSubstitution(IWorkspaceRoot wsroot, String projectName) {
		// Use the Python nature of the project where the DPDev application is placed.
		IResource resource = wsroot.findMember(projectName);
		
		PythonNature nature = null;
		if (resource instanceof IProject) {
			nature = PythonNature.getPythonNature(resource);
		}
		// nature is null when the name does not resolve to a project.
		StringSubstitution stringSubstitution = new StringSubstitution((IPythonNature) nature);
		return stringSubstitution;
	}
	
	private void handleError(final ILaunch launch, final IProject project, final Exception e) {
		// output the error to the UI
		Display.getDefault().asyncExec(new Runnable(){
			public void run(){
				ErrorDialog.openError(DpDevDebugPlugin.getStandardDisplay().getActiveShell(), "Invalid launch configuration",
				"Unable to make launch because launch configuration is not valid",
				new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 4, e.getMessage(), e));
			}
		});
		finishLaunchWithError(project, launch, false);
	}
}
