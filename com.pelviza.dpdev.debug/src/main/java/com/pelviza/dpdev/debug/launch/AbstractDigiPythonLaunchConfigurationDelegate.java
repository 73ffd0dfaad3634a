package com.pelviza.dpdev.debug.launch;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.device.core.model.LinuxGatewayDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.device.core.model.TransPortDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.bitvalidator.ui.NewFirmAvailableDialog;
import com.pelviza.dpdev.bitvalidator.ui.UpdateFirmwareDialog;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.core.VersionsComparator;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;
import com.pelviza.dpdev.debug.dialogs.AutoStartScriptDialog;
import com.pelviza.dpdev.debug.dialogs.FirstBreakPointDialog;
import com.pelviza.dpdev.debug.internal.core.RemoteProcessFactory;
import com.pelviza.dpdev.internal.FileUtils;
import com.python.pydev.debug.remote.client_api.PydevRemoteDebuggerServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.PythonNatureWithoutProjectException;
import org.python.pydev.core.REF;
import org.python.pydev.debug.model.PyBreakpoint;
import org.python.pydev.debug.model.PyDebugModelPresentation;
import org.python.pydev.editor.actions.PyAction;
import org.python.pydev.editorinput.PydevFileEditorInput;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * Class that represents a launch configuration delegate.
 * Launches the selected {@link ILaunchConfiguration} depending on the mode.
 */
public abstract class AbstractDigiPythonLaunchConfigurationDelegate 
			extends LaunchConfigurationDelegate 
			implements ILaunchConfigurationDelegate {
	
	// The run application line
	protected static final String RUN_DIGI_PYTHON_APP = "com.pelviza.dpdev.debug.apprunner";
	
	// The run DIA line
	protected static final String RUN_DIGI_DIA = "com.pelviza.dpdev.debug.diarunner";
	
	/**
	 * The trailing space lets the script path follow directly: "python " + "main.py". The same
	 * value is passed as the remote process name.
	 */
	protected static final String PYTHON_COMMAND = "python ";

	public static final String LAUNCHING_MESSAGE = "Cannot launch project because it is already running. " +
			"Please wait until current launch ends or cancel it before running another instance.";
	public static final String LAUNCHING_TITLE = "Project already launching";
	
	// Contants identifiers related to console outputs
	protected static final String D_PY_X3_APP_CONSOLE_OUTPUT_ID	= "DigiPythonX3AppConsoleOutput";
	
	protected static final String D_PY_STDIO_CONSOLE_OUTPUT_ID = "DigiPythonSTDIOConsoleOutput";
	
	// Directory names, directory prefixes, file names and file extensions that are not uploaded
	protected static final String[] CONTROL_DIRECTORIES_NAMES = {"CVS"};
	/**
	 * Prefixes are checked on directory names only.
	 */
	protected static final String[] CONTROL_DIRECTORY_PREFIXES = {"."};
	/**
	 * Empty, so no file is excluded by name or extension.
	 */
	protected static final String[] CONTROL_FILE_NAMES = new String[0];
	protected static final String[] CONTROL_FILE_EXTENSIONS = new String[0];
	
	/**
	 * The information of a launch: project, remote device, files to upload and
	 * the decisions taken by the user during the launch.
	 */
	protected class ConfigInformation {
		
		// The project selected on the launch configuration
		public IProject project;
		
		// The remote device
		public IDevice device;
		
		// Boolean indicating is application resources should be uploaded to the remote target
		public boolean uploadResources;
		
		// Boolean indicating if the saved auto start script should be replaced by the new one (no matter if it is empty or user accepts it)
		public boolean sendAutostartScript;
		
		// List containing all files to upload to the remote target
		public ArrayList<File> filesToUpload;
		
		// Boolean indicating if a zip file exists on the project (to be sent to the remote filesystem but not to its PC)
		public boolean zipFileToUpload = false;
		
		// Auxiliary variable to continue launch even if there is another process in execution
		public boolean contIfAnotherLaunch = false;
		
		// Auxiliary variable to continue (or not) even if python versions are incompatible
		public boolean contIfPyVersionIsDiff = false;
		
		//To avoid launching the application
		public boolean launchApp = true;
		
		/**
		 * Filled by getConfigInfo from the configuration type; the local DIA type skips firmware
		 * validation and the device name in the concurrent-launch prompt.
		 */
		public String launchTypeId = "";
		
		// Kills running Digi Python application if exists.
		public boolean appRuning = false;
	}
	
	// This boolean set if a first breakpoint need to be added in order to stop the
	// execution of the application at main entry.
	protected boolean addFirstBreakpoint = false;
	
	/**
	 * Assigned on the UI thread by showUpdateDialog and read by startBitValidator once syncExec
	 * returns.
	 */
	private UpdateFirmwareDialog updateDialog;
	
	protected AbstractPrjDescriptor descriptor;
	
	private IProject[] fOrderedProjects;
	
	// The launch being started: the launch manager holds it before preLaunchCheck runs.
	private ILaunch fLaunch;
	
	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		fLaunch = new Launch(configuration, mode, null);
		return fLaunch;
	}
	
	/**
	 * Holds the last transfer failure; uploadFiles resets it and transferFiles fills it.
	 */
	protected String transferErrorMessage = "";
	
	// A hashmap to store all terminals that have been opened
	protected static HashMap<String, TerminalView> terminalMap = new HashMap<String, TerminalView>();
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.LaunchConfigurationDelegate#getBuildOrder(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String)
	 */
	@Override
	protected IProject[] getBuildOrder(ILaunchConfiguration configuration, String mode) throws CoreException {
		// Null until preLaunchCheck computes it; the same array serves the build and the problem
		// search.
		return fOrderedProjects;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.LaunchConfigurationDelegate#getProjectsForProblemSearch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String)
	 */
	@Override
	protected IProject[] getProjectsForProblemSearch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return fOrderedProjects;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.LaunchConfigurationDelegate#preLaunchCheck(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
													throws CoreException {
		// Cleared first so a check that ends early never leaves another launch's project order for
		// getBuildOrder.
		fOrderedProjects = null;
		// Get the config information
		IProject project = verifyProject(configuration);
		
		// Check if launch configuration is already running
		String launchingValue = getProjectDescriptor(project).getPropertyForSession("is_launching");
		// The flag is a session property written by setLaunchingProperty as "true" or "false"; a
		// missing value counts as not launching.
		if (launchingValue != null && Boolean.parseBoolean(launchingValue)) {
			// asyncExec lets the check return false at once instead of waiting for the user to
			// close the error.
			DpDevBuildPlugin.getStandardDisplay().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(DpDevBuildPlugin.getStandardDisplay().getActiveShell(), 
							LAUNCHING_TITLE, LAUNCHING_MESSAGE);
				}
			});
			return false;
		}
		
		// Get the info from the launch conf
		ConfigInformation info = getConfigInfo(project, configuration, mode);
		
		// refresh variables in case they change
		configuration = refreshLaunchConfigurationValues(configuration, project);
		
		//Asks if we want to launch even though there is another process with the same device in execution
		if(!checkLaunchesInSameDevice(info))
			return false;
		
		// start and configure bit-validator
		startBitValidator(info, mode);
		
		// forces project to build before launching
		forceProjectBuild(info);
		
		// Get the project to launch
		String projName = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", ""); //$NON-NLS-1$
		// Without a project name the build order stays null; computeReferencedBuildOrder includes
		// the projects this one references.
		if(projName.length() > 0) {
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projName);
			if (project != null) {
				fOrderedProjects = computeReferencedBuildOrder(new IProject[] {project});
			}
		}
		
		return super.preLaunchCheck(configuration, mode, monitor);
	}
	
	/**
	 * Checks if an already running process is launching this device and it's
	 * application. 
	 * @param info the launch configuration information
	 * @return true if there is no such launch or the user wants to proceed anyway
	 * @throws CoreException
	 */
	private boolean checkLaunchesInSameDevice(final ConfigInformation info) throws CoreException {
		
		// Only launches still running are compared; the first one with the same launch type and a
		// project whose "remote_config_name" equals this device's symbolic name triggers one
		// question.
		ILaunch[] launches= DebugPlugin.getDefault().getLaunchManager().getLaunches();
		boolean found = false;
		
		for(int i= 0; i < launches.length; i++) {
			if(!launches[i].isTerminated() && launches[i] != fLaunch) {
				ILaunchConfiguration lConfig = launches[i].getLaunchConfiguration();
				if(lConfig != null) {
					String lId = lConfig.getType().getIdentifier();
					
					if(lId.equals(info.launchTypeId)) {
						String pName = getProjectName(lConfig);
						if(pName != null) {
							IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(pName);
							if(proj != null) {
								AbstractPrjDescriptor desc = getProjectDescriptor(proj);
								if(desc != null) {
									String name = desc.getProjectValue("remote_config_name");
									if(name != null && name.equals(info.device.getSymbolicName())) {
										found = true;
										DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
											public void run() {
												String error = "There is another launch in process";
												// For local DIA launches the device is left out of
												// the message.
												if(!info.launchTypeId.equals("com.pelviza.dpdev.debug.LocalDIALaunchConfiguration"))
													error += " for the same device '"+info.device.getSymbolicName()+"'";
												error += ".\n\nDo you want to proceed with launch?";
												// The default button is No; closing the dialog also
												// counts as No.
												MessageDialog dialog= new MessageDialog(DpDevBuildPlugin.getStandardDisplay().getActiveShell(), "Launch in progess", null, error, MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1); 
												info.contIfAnotherLaunch = dialog.open() == 0;
											}
										});
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		// With no such launch the check passes without asking.
		if(!found)
			return true;
		return info.contIfAnotherLaunch;
	}
	
	/**
	 * Aborts with CoreException when the device is unreachable, its firmware cannot be read, an
	 * update fails or a check fails. Checks run in order: optional update, debug support (debug
	 * mode only), Python version, DIA version.
	 */
	private void startBitValidator(ConfigInformation info, String mode) throws CoreException {
		// Local device does not need validation
		if(info.launchTypeId.equals("com.pelviza.dpdev.debug.LocalDIALaunchConfiguration"))
			return;
			
		// Throws CoreException when the device cannot report its type, before any connection
		// check.
		String deviceType = getDeviceType(info.device);
		
		// An empty result means the connection is valid; any other text aborts the launch with it
		// as the message.
		String error = DPDevPlugin.getRemoteConfigurationHandler().validateConnection(info.device, 1, 10, null);
		if (error.length() > 0) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", error, null));
		}			
		
		Firmware currentFirmware = DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(info.device);
		if (currentFirmware != null) {
			// An update is offered only when the preference is on and a newer firmware exists;
			// declining keeps the current firmware and goes on to the checks.
			if (DPDevPlugin.getDefault().getNotifyFirmUpdatesPreference() && 
				// Check if there is new firmware to update
				DPDevPlugin.getDefault().getDevicesManager().isNewFirmwareAvailable(deviceType, currentFirmware.getVersion())) {
				if (wantToUpdateFirmware(info, currentFirmware, DPDevPlugin.getDefault().getDevicesManager().getLatestFirmware(deviceType))) {
					showUpdateDialog(currentFirmware, info.device);
					// updateDialog is assigned inside syncExec, so it is set by the time it is
					// read here.
					boolean success = updateDialog.getSuccess();
					if (!success) {
						throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Launch process canceled: Error updating device's firmware", null));
					} else {	
						// Read again after a successful update so the debug, Python and DIA checks
						// below use the new firmware; null is an error as on the first read.
						currentFirmware = DPDevPlugin.getDefault().getDevicesManager().getDeviceCurrentFirmware(info.device);
						if (currentFirmware == null) {
							throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev", "Error retrieving remote device's firmware: " + DPDevPlugin.getDefault().getDevicesManager().getErrorMessage(), null));
						}
					}	
				}
			}
			// Do not allow to debug a not compatible configuration
			if (mode.equals(ILaunchManager.DEBUG_MODE)) {
				checkDebugCompatible(info.device, currentFirmware);
			}
			
			checkPythonVersion(info, currentFirmware);
			
			// Check what DIA versions are supported
			checkDiaVersion(info, currentFirmware);
		} else {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev", "Error retrieving remote device's firmware: " + DPDevPlugin.getDefault().getDevicesManager().getErrorMessage(), null));
		}
	}
	
	/**
	 * The answer is stored in contIfPyVersionIsDiff and returned; a negative result from open
	 * leaves that field and the "don't show again" preference untouched. checkPythonVersion
	 * overwrites the field only when it shows its own warning.
	 */
	private boolean wantToUpdateFirmware(final ConfigInformation info, final Firmware oldFirmware, final Firmware newFirmware) throws CoreException {
		final String deviceType = getDeviceType(info.device);
		
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				NewFirmAvailableDialog dialog = new NewFirmAvailableDialog(DpDevBuildPlugin.getStandardDisplay().getActiveShell(), deviceType, oldFirmware, newFirmware);
				int result = dialog.open();
				if (result >= 0) {
					info.contIfPyVersionIsDiff = result == 0;
					if (dialog.getDontShowAgainChecked()) {
						DPDevPlugin.getDefault().setNofityFirmUpdatesPreference(false);
					}
				}
			}
		});
		return info.contIfPyVersionIsDiff;
	}
	
	private void showUpdateDialog(final Firmware currentFirmware, final IDevice device) throws CoreException {
		final String deviceType = getDeviceType(device);
		
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// Parented to a new Shell rather than the active one.
				Shell parentShell = new Shell();
				updateDialog = new UpdateFirmwareDialog(parentShell, "New Firmware found", "New Firmware found",
						"There is a new Firmware available for your " + deviceType + ".", MessageDialog.NONE,
						currentFirmware, DPDevPlugin.getDefault().getDevicesManager().getLatestFirmware(deviceType),
						device, true);
				updateDialog.setSize(420, 320, 420, 320);
				updateDialog.open();
				parentShell.dispose();
			}
		});
	}
	
	private void checkDebugCompatible(IDevice device, Firmware firmware) throws CoreException {
		// Type 3 is refused first, with the same message whatever the device and firmware support.
		if (device.getType() == 3) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error on debugging process: Configurations running through Device Cloud DO NOT SUPPORT remote debugging.", null));
		}
			
		if (!device.supportsDebug()) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error on debugging process: Your device " 
				+ firmware.getDeviceType() + " DOES NOT SUPPORT remote debugging.", null));
		}
		
		// Both the device and its firmware must support debugging; the device is checked first, so
		// its message wins when both fail.
		if (!firmware.supportsDebug()) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error on debugging process: Your remote device firmware DOES NOT SUPPORT remote debugging.\n\nYour " 
					+ firmware.getDeviceType() + " firmware version is " + firmware.getVersion() + ". Please update it to the latest firmware version.", null));
		}
		
	}

	
	private void checkPythonVersion(final ConfigInformation info, final Firmware firmware) throws CoreException {
				
		boolean showWarning = false;
		String version = null;
		String realVersion = null;
		
		// get the Python Interpreter of the current Project or the system Interpreter depending on the user's selection
		try {
			version = PythonNature.getPythonNature(info.project).getProjectInterpreter().getVersion();
			realVersion = firmware.getPythonVersion();
			// The interpreter version only has to start with the device's version: "2.4.3" against
			// "2.4" passes, "2.6.1" against "2.4" warns. A device without a reported version, or
			// an interpreter that cannot be resolved, gives no warning.
			if (realVersion != null)
				showWarning = !version.startsWith(realVersion);

		} catch (MisconfigurationException e1) {
			// no warning is shown if the interpreter cannot be resolved
		} catch (PythonNatureWithoutProjectException e1) {

		}
		
		// if there is a difference between versions then show a warning to the user
		if (showWarning) {
			final String prjVersion = version;
			final String rVersion = realVersion;
			
			DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialog dialog = new MessageDialog(DpDevBuildPlugin.getStandardDisplay().getActiveShell(), 
							"Python version incompatibility", null, "Selected Python Interpreter version " + prjVersion 
							+ " for project '" + info.project.getName() 
							+ "' is incompatible with selected remote device '" + info.device.getSymbolicName()
							+ "' Python version " + rVersion + ".\n\n"
							+ "Project may not work due to Python Interpreter version incompatibility.\n"
							+ "Do you want to proceed with launch?",
							MessageDialog.QUESTION,
							new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1) {
						public Image getQuestionImage() {
							return DPDevUIImages.getImage("IMG_BITS_VALIDATOR_ICON");
						}
					};
					// The default button is No (index 1); anything but Yes, including closing the
					// dialog, aborts below.
					info.contIfPyVersionIsDiff = dialog.open() == 0;
				}
			});
			
			if (!info.contIfPyVersionIsDiff) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",  "Process aborted by user due to incompatible python version"));
			}
		}
	}
	
	private void checkDiaVersion(final ConfigInformation info, final Firmware firmware) throws CoreException {
		// Only projects with the DIA nature are checked.
		if (info.project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())) {
			// Check it is supported by remote device
			if (!firmware.supportsDia()) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Device type " + firmware.getDeviceType() + 
						" does not support DIA Framework with" +
						" the current firmware version."));
			} else {
				// Check that the project DIA version is supported by the remote device firmware
				String supportedDiaVersion = firmware.getMinDiaVersion();
				// A minimum of "-1" is reported as DIA not being supported on the device.
				if (supportedDiaVersion.equals(String.valueOf(-1))) {
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "DIA Framework is not supported in your "
							+ firmware.getDeviceType() + " device."));
				} else {
					String diaPath = getProjectDescriptor(info.project).getProjectValue("Dia_path");
					String projectDiaVersion = DPDevPlugin.getDiaVersion(new File(diaPath));
					// Only a compareVersions result of exactly 1 aborts; any other result lets the
					// launch continue.
					if (VersionsComparator.compareVersions(projectDiaVersion, supportedDiaVersion) == 1) {
						throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "" +
								"DIA Framework version " + projectDiaVersion + 
								" is not supported in your " + firmware.getDeviceType() + " device with the current firmware." +
								" Version " + supportedDiaVersion + " or upper of the DIA framework is required to run with the current setup."));
					}
				}
			}
		}
	}
	
	private void forceProjectBuild(ConfigInformation info) throws CoreException {
		// Nothing to do if a build is already forced
		if (Boolean.parseBoolean(getProjectDescriptor(info.project).getPropertyForSession("forceBuild")))
			return;
		
		// An already true "forceBuild" returned above, so a pending forced build is never cleared
		// here.
		String deviceType = getDeviceType(info.device);
		
		// Build only if the remote configuration is not the same as the used one
		String dType = getProjectDescriptor(info.project).getProjectValue("device");
		// Stored "device" value X and a new type Y give forceBuild "true"; equal types give
		// "false" unless the IP check below changes it.
		boolean cont = dType.equals(deviceType);
		getProjectDescriptor(info.project).setPropertyForSession("forceBuild", String.valueOf(!cont));
		
		// For local configurations, 
		// check also if the IP is the same of the last time, if not then build
		if (cont == true && info.device.getConnectionType() == 0) {
			String ipSelected = getProjectDescriptor(info.project).getProjectValue("IP");
			// If either IP is null the comparison is skipped and the result of the type check
			// stands.
			if (info.device.getIp(false) != null && ipSelected!= null)
				cont = info.device.getIp(false).equals(ipSelected);
			getProjectDescriptor(info.project).setPropertyForSession("forceBuild", String.valueOf(!cont));
			// Stored even when null, so the next launch compares against this device's IP.
			getProjectDescriptor(info.project).setProjectValue("IP", info.device.getIp(false)); // set the new IP for later verification
		}
		
		// Written last, after both comparisons have read the previous value.
		getProjectDescriptor(info.project).setProjectValue("device", deviceType);
	}
	
	/**
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(ILaunchConfiguration,String,ILaunch,IProgressMonitor)
	 */
	@SuppressWarnings("unchecked")
	public void launch(ILaunchConfiguration conf, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Get the info from the launch conf
		IProject project = verifyProject(conf);
		
		// Sets the launching property to true
		setLaunchingProperty(project, true);
		
		// Callers may pass null; all progress calls then go to a NullProgressMonitor.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		// Progress view
		showProgressView();
		
		monitor.subTask("Initializing data ...");
		ConfigInformation info = null;
		try {
			info = getConfigInfo(project, conf, mode);
				
			// Get the main file, if any
			IFile mainFile = project.getFile(checkFile(conf));
			
			// Get the files to transfer
			this.getTransferFiles(project, mainFile, info, mode, monitor);
			
			// Check file names
			Pattern p = Pattern.compile("^[a-zA-Z0-9\\._\\-]+$");
			// Only files gathered by getTransferFiles are checked; resources are added after this
			// loop. "main_v2.py" passes, "my app.py" fails on the space and aborts the launch.
			for (Iterator iterator = info.filesToUpload.iterator(); iterator.hasNext();) {
				File f = (File) iterator.next();
				Matcher m = p.matcher(f.getName());
				if (!m.matches()) {
					Status status= new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "File names must only contain letters, numbers, periods, dashes and underscores.", null);
					throw new CoreException(status);
				}
			}
			
			/////////////////////////////////////////////////
			//                 RESOURCES                   //
			/////////////////////////////////////////////////
			// Add the resources
			this.addResources(project, info);
			
			// Calculate the ticks to launch
			int completeLaunchTicks = calculateCompleteWork(info);
			// The total is known only now because it depends on the final file list;
			// validateConnection below takes one tick of it.
			monitor.beginTask("Launching Digi Python Application", completeLaunchTicks);
			
			// Validate remote configuration
			monitor.subTask("Validating connection ...");
			String error = DPDevPlugin.getRemoteConfigurationHandler().validateConnection(info.device, 1, 10, new SubProgressMonitor(monitor, 1));
			if (error.length() > 0) {
				Status status = new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", error, null);
				throw new CoreException(status);
			}
			
			// Run the application if run mode conf
			if (mode.equals(ILaunchManager.RUN_MODE)) {
				runRemoteApplication(conf, launch, info, monitor);
				
			// Debug the application if debug mode conf
			} else if (mode.equals(ILaunchManager.DEBUG_MODE)) {
				debugRemoteApplication(conf, launch, info, monitor);
			}
			
			// handle Linux Gateway process id 
			if (info.device instanceof LinuxGatewayDevice) {
				
				// override the process factory
				ILaunchConfigurationWorkingCopy wc = conf.getWorkingCopy();
				// The attribute is saved into the launch configuration itself, so it stays for
				// later launches of it; conf is replaced by the saved copy before its tool
				// arguments are read.
				wc.setAttribute("process_factory_id", "com.pelviza.dpdev.debug.remoteProcessFactory");
				conf = wc.doSave();
				
				// update the launch configuration with the executed command line
				Map<String, String> processAttributes = new HashMap<String, String>();
				processAttributes.put(IProcess.ATTR_CMDLINE, "dpdsrv.py " + conf.getAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", ""));
				
				// get the remote process ID, making some assumptions on how it was launched
				int pid = this.getChildProcessPid("dpdsrv.py", info.device.getIp(false), 
						((LinuxGatewayDevice)info.device).getLogin(), 
						((LinuxGatewayDevice)info.device).getPassword());
				
				// the process ID is a requirement for debugging with our LG process factory
				if (pid != -1) {
					processAttributes.put("com.pelviza.dpdev.debug.remoteProcessID", "" + pid);
					
					// add the device IP, user and password so our interceptor can resolve the running process
					processAttributes.put("com.pelviza.dpdev.debug.deviceIP", info.device.getIp(false));
					processAttributes.put("com.pelviza.dpdev.debug.deviceUser", 
								((LinuxGatewayDevice)info.device).getLogin());
					processAttributes.put("com.pelviza.dpdev.debug.devicePassword", 
								((LinuxGatewayDevice)info.device).getPassword());
					// mainFile's location followed by the time becomes the process label.
					registerWithDebugPluginForProcessType(renderProcessLabel(mainFile.getLocation().toString()), launch, null, 
							processAttributes
						);
				} else {
					// if we could not extract the process ID, stop the launch
					setLaunchingProperty(project, false);
					// Without a pid no process is registered, so the launch is cleared and removed
					// here; the finally block skips LinuxGatewayDevice launches.
					launch.terminate();
					// Remove the launches to show that it has been terminated.
					ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
					launchManager.removeLaunch(launch);
				}
		
			}
			
		} catch (final CoreException e) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					ErrorDialog.openError(PyAction.getShell(), "Error launching configuration", "Unable to launch the selected configuration because of the following errors:", 
							PydevPlugin.makeStatus(IStatus.ERROR, e.getMessage(), e));
				}
			});
			finishLaunchWithError(project, launch);
		} finally {
			// Not for Linux Gateway devices
			if (info == null || !(info.device instanceof LinuxGatewayDevice)) {
				// Sets the launching property to false
				setLaunchingProperty(project, false);
				
				// Every launch whose device is not a LinuxGatewayDevice ends here, succeeded or
				// failed, even when info was never built; only a LinuxGatewayDevice launch
				// outlives this method, holding the process registered above.
				launch.terminate();
				// Remove the launches to show that it has been terminated.
				ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
				launchManager.removeLaunch(launch);
			}
		}
	}
	
	/**
	 * Registers our remote process with the debug view/remote debugging plugin, so that we can associate a process entry in that view.
	 * @param label the label to associate with this new process
	 * @param launch the launch to use for the process
	 * @param process the {@link Process} to use to monitor the OS process
	 * @param processAttributes
	 * @return
	 */
	private static IProcess registerWithDebugPluginForProcessType(String label, ILaunch launch, Process process, 
			Map<String, String> processAttributes) {
 		// These entries are added to the caller's map, which keeps them afterwards; launch.mode is
 		// always run mode, whatever mode the launch uses.
 		processAttributes.put(IProcess.ATTR_PROCESS_TYPE, "com.pelviza.dpdev.debug.ui.remoteProcess");
		processAttributes.put(IProcess.ATTR_PROCESS_LABEL, label);
		processAttributes.put("org.eclipse.debug.core.capture_output", "true");
		processAttributes.put("launch.mode", ILaunchManager.RUN_MODE);
		processAttributes.put("com.pelviza.dpdev.debug.remoteProcessName", PYTHON_COMMAND);
		
		// process is null, so the IProcess comes from the factory named by the configuration's
		// "process_factory_id" attribute, which launch sets just before.
		return DebugPlugin.newProcess(launch, process, label, processAttributes);
	}
	
	/**
	 * Constructs the text displayed on the process entry.
	 * @param commandLine The command line used to execute.
	 * @return The process entry label to associate with the process entry.
	 */
	protected String renderProcessLabel(String commandLine) {
		String format= "{0} ({1})";
		String timestamp = DateFormat.getInstance().format(new Date(System.currentTimeMillis()));
		// Gives "<path> (<time>)", the time formatted by DateFormat.getInstance in the SHORT date
		// and time style of the default locale.
		return MessageFormat.format(format, new String[] { commandLine, timestamp });
	}
	
	/**
	 * Returns child process 'pid'.
	 * @param programName the name of the program to look for
	 * @param IP
	 * @param user
	 * @param password
	 * @return child process pid, -1 if couldn't find process.
	 */
	private int getChildProcessPid(String programName, String IP, String user, String password) {
		String processList = "";
		// A separate SSH connection from the terminal, using password authentication only.
		Connection conn = new Connection(IP, Integer.getInteger(RemoteProcessFactory.PROPERTY_SSH_PORT, 22));
		/* Create a session */
		Session session = null;
		try {
			conn.connect();
			conn.authenticateWithPassword(user, password);
			
			while (session == null) {
				session = conn.openSession();
			}
			// "ps -f" lists processes with full command lines, which is where programName is
			// searched.
			session.execCommand("ps -f");
			
			processList = getOutput(session);
			
		} catch (IOException e) {
			DpDevDebugPlugin.logError("Error while trying to get the Process ID: " + e.getMessage(), e);
			// The finally block still closes the session and connection before -1 is returned.
			return -1;
		} finally {
			if (session != null)
				session.close();
			
			conn.close();
		}
		
		ArrayList<String> pids = new ArrayList<String>();
		ArrayList<String> elapsed = new ArrayList<String>();
		/*
		 * Pattern matching to find out the value of the PID
		 */
		String patternString = "(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)([\\S\\s]+)";
		// Same layout for lines that start with whitespace, so every group moves by one: group 4
		// is the second field and group 10 the fifth. A line can match only one of the two
		// patterns.
		String patternString2 = "(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)([\\S\\s]+)";
		String[] splitString = processList.split("\\n+");
		
		Pattern pattern = Pattern.compile(patternString);
		Pattern pattern2 = Pattern.compile(patternString2);
		for (int index = 0; index < splitString.length; index++) {

			// Any line that mentions programName anywhere counts, not only one whose command
			// column holds it.
			if (splitString[index].contains(programName)) {
				Matcher matcher = pattern.matcher(splitString[index]);
				if (matcher.matches()) {
					pids.add(matcher.group(3));
					elapsed.add(matcher.group(9));
				}
				matcher = pattern2.matcher(splitString[index]);
				if (matcher.matches()) {
					pids.add(matcher.group(4));
					elapsed.add(matcher.group(10));
				}
			}
		}
		String[] pidsStr = new String[pids.size()];
		for (int i = 0; i < pids.size(); i++) {
			pidsStr[i] = pids.get(i);
		}
		
		String elapsedTime = "";
		int time = 0;
		int minElapsedTime = -1;
		int minElapsedIndex = 0;
		
		for (int i = 0; i < elapsed.size(); i++) {
			elapsedTime = elapsed.get(i);
			// The fifth ps field of each matched line must have the form a:b with two integers and
			// becomes a*60+b; "10:23" gives 623 and "09:05" gives 545, so of those two lines the
			// "09:05" one is chosen. A tie keeps the earlier line, since only a strictly smaller
			// value replaces the minimum.
			if (elapsedTime.indexOf(":") == -1) {
				DpDevDebugPlugin.logError("Error while trying to get the Process ID: unexpected time field '" + elapsedTime + "'", null);
				return -1;
			}
			time = Integer.parseInt(elapsedTime.substring(0, elapsedTime.indexOf(":"))) * 60 + Integer.parseInt(elapsedTime.substring(elapsedTime.indexOf(":")+1));
			
			if (minElapsedTime == -1){
				minElapsedTime = time;
				minElapsedIndex = i;
			}else{
				if(minElapsedTime > time){
					minElapsedTime = time;
					minElapsedIndex = i;
				}
			}
		}
				
		// No matching line logs the failure and gives -1, which launch turns into a stopped and
		// removed launch.
		if (pidsStr.length == 0) { 
			DpDevDebugPlugin.logError("Error while trying to get the Process ID: Process '" + programName + "' not found", null);
			return -1;
		}
		
		// pids and elapsed are filled in step, so minElapsedIndex picks the pid from the same ps
		// line as the smallest time.
		return Integer.parseInt(pidsStr[minElapsedIndex]);
	}
	
	/**
	 * Reads the available standard output of the given session.
	 */
	private String getOutput(Session session) {
		String output = "";
		try {
			// Waits at most five seconds; whatever stdout holds after that is what gets read.
			session.waitForCondition(16, 5 * 1000);
			int avail = session.getStdout().available();
			byte[] buffer = new byte[255];
			for (int i = 0; i < avail; i++) {
				int read = 0;
				if ((avail-i) >= 255) {
					read = session.getStdout().read(buffer, 0, 255);
				} else {
					read = session.getStdout().read(buffer, 0, (avail-i+1));
				}
				i += read;
				for (int j = 0; j < read; j++) {
					// Each byte becomes one char, so the text is exact only for single-byte output
					// such as ASCII.
					output +=  (char) buffer[j];
				}
			}
			avail = session.getStdout().available();
		} catch (IOException e) {
			e.printStackTrace();
			session.close();
		}
		return output;
	}
	
	/**
	 * Calculates the total amount of work this launch configuration has to perform.
	 * @param info the launch configuration information bean.
	 * @return the amount of work of this launch.
	 * 
	 * @see AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation
	 */
	protected abstract int calculateCompleteWork(ConfigInformation info);
	
	/**
	 * Helper method to get the transfer files for the correspondent launch configuration type
	 * @param project the user selected project
	 * @param mainFile the main file for the project
	 * @param info the parsed information from the launch configuration
	 * @param mode the current launching mode
	 * @param monitor the progress monitor of the job associated to the launching of the project
	 * @throws CoreException if an exception occurs retrieving the files for the correspondent
	 * launch configuration type. 
	 */
	protected abstract void getTransferFiles(final IProject project, final IFile mainFile, 
			final ConfigInformation info, String mode, IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Executes the Digi Python project into the remote target in run mode.
	 * 
	 * @param conf the {@code ILaunchConfiguration}.
	 * @param launch the {@code ILaunch}.
	 * @param info the {@code ConfigInformation} with the launch configuration information.
	 * @param monitor the {@code IProgressMonitor} of the current executed job.
	 * @throws CoreException if an error occurs while running the remote target.
	 */
	protected abstract void runRemoteApplication(ILaunchConfiguration conf, ILaunch launch, 
			ConfigInformation info, IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Executes the Digi Python project into the remote target in debugging mode.
	 * 
	 * @param conf the {@code ILaunchConfiguration}.
	 * @param launch the {@code ILaunch}.
	 * @param info the {@code ConfigInformation} with the launch configuration information.
	 * @param monitor the {@code IProgressMonitor} of the current executed job.
	 * @throws CoreException if an error occurs while debugging the remote target.
	 */
	protected abstract void debugRemoteApplication(ILaunchConfiguration conf, ILaunch launch, 
			ConfigInformation info, IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Method called when an error occurs (and the process must be stopped)
	 * @param project the IProject that was been launched
	 * @param launch the ILaunch process that was used to launch the Digi Python 
	 * application into the remote target
	 * @param removeLaunch value indicating if the launch label shall be removed or not
	 */
	protected void finishLaunchWithError(IProject project, ILaunch launch, boolean removeLaunch) {
		try {
			// Failures to terminate are logged, and the launching flag is cleared in every case.
			launch.terminate();
			if (removeLaunch) {
				// Remove the launches to show that it has been terminated.
				ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
				launchManager.removeLaunch(launch);
			}
		} catch (Throwable x) {
			DPDevPlugin.logError(x.getMessage(), x);
		} finally {
			// Sets the launching property to false
			setLaunchingProperty(project, false);
		}
	}
	
	/**
	 * Method called when an error occurs (and the process must be stopped).
	 * The launch is removed.
	 * @param project the IProject that was been launched
	 * @param launch the ILaunch process that was used to launch the Digi Python 
	 * application into the remote target
	 */
	protected void finishLaunchWithError(IProject project, ILaunch launch) {
		// The launch is also removed from the launch manager.
		finishLaunchWithError(project, launch, true);
	}
	
	/**
	 * Gets the affected the project runner type constant used by the {@code DebugPlugin}.
	 * @return a {@code String} containg the project runner type (affected by each project)
	 * constant used by the {@code DebugPlugin}.
	 */
	protected abstract String getRunnerConfigRun();
	
	/**
	 * Refreshes the data of the launch configuration in case it is changed.
	 * @param config the current LaunchConfiguration
	 * @param project the current IProject
	 * @return the refreshed configuration
	 * @throws CoreException if an exception occurs while refreshing the launch configuration data.
	 */
	protected ILaunchConfiguration refreshLaunchConfigurationValues(ILaunchConfiguration config, 
								IProject project) throws CoreException {

		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		if (project != null) {
			
			// Writes back the current value, or true when unset, so the attribute is always stored
			// explicitly.
			wc.setAttribute("com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", 
					config.getAttribute("com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", true));
			
			wc.doSave();
			
			// The saved original is returned, so the caller works with the stored values.
			return wc.getOriginal();
		} else {
			Status status = new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",
					"Configuration project does not exist", null);
			throw new CoreException(status);
		}
	}
	
	/**
	 * Receives a launch configuration and parses all the required information to fit in a
	 * <tt>ConfigInformation</tt> class.
	 * 
	 * @param project the {@code IProject} related to the current launch configuration.
	 * @param config the {@code ILaunchConfiguration} launch configuration to extract the
	 * information from.
	 * @param mode the mode of the launch configuration. Can be 'run' or 'debug'.
	 * @return a {@code ConfigInformation} containing all required information in order to
	 * execute the Digi Python project described by the given launch configuration.
	 * @throws CoreException
	 */
	protected ConfigInformation getConfigInfo(final IProject project, ILaunchConfiguration config, String mode) throws CoreException {
		ConfigInformation info = new ConfigInformation();
		if (project != null) {
			info.project = project;
			boolean isCurrent = Boolean.parseBoolean(getProjectDescriptor(project).getProjectValue("use_current_remote_config"));
			String remoteConfigName = "";
			// With "use_current_remote_config" true the stored name is ignored; an empty stored
			// name also falls back to the current remote configuration.
			if (!isCurrent) {
				remoteConfigName = getProjectDescriptor(project).getProjectValue("remote_config_name");
			}
			if (remoteConfigName.equals("")) { // if nothing has been written in the project properties page
				remoteConfigName = RemoteConfigurationHandler.getCurrentConfigurationName();
			}
			info.device = DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(remoteConfigName);
			info.uploadResources = config.getAttribute("com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", true);
			
			info.launchTypeId = config.getType().getIdentifier();
			
			// A name that resolves to no device aborts the launch, pointing to the project
			// properties.
			if (info.device == null) {
				Status status = new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Project selected Remote Device does not exist. Please choose another one in 'Project Properties > Digi Python Properties' property page.", null);
				throw new CoreException(status);
			}
			return info;
		} else {
			Status status = new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",
					"Configuration project does not exist", null);
			throw new CoreException(status);
		}
	}
	
	/**
	 * Method that returns the {@link AbstractPrjDescriptor} of the project
	 * that is going to be launched. 
	 * @param project The {@link IProject} selected to be launched
	 * @return AbstractPrjDescriptor The {@link AbstractPrjDescriptor} of the project
	 */
	protected abstract AbstractPrjDescriptor getProjectDescriptor(IProject project);
	
	/**
	 * Adds in the filesToUpload the files of a given directory with certains conditions
	 * 
	 * @param dir the directory to search for files
	 * @param info the already parsed launch conf
	 * @param onlyPackages true to search also inside the subdirectories
	 */
	protected void searchFilesToUpload(File dir, ConfigInformation info, boolean onlyPackages) {
		File[] children = dir.listFiles();

		for (int i= 0; i < children.length; i++) {
			// if its a file 
			if (children[i].isFile() && checkValidFile(children[i])) {
				// add to the list
				info.filesToUpload.add(children[i]);
				// in order to know if exists a zip file in current directory
				if (children[i].toString().endsWith(".zip")) {
					// Case-sensitive: "data.zip" sets the flag, "data.ZIP" does not. The flag
					// makes performReboot reboot the device.
					info.zipFileToUpload = true;
				}
			} else if (children[i].isDirectory() && onlyPackages == true && checkValidDir(children[i])) {
				// onlyPackages true descends into each subdirectory that passes checkValidDir;
				// false keeps only the files directly in dir. Files go into one flat list whatever
				// their depth.
				searchFilesToUpload(children[i], info, onlyPackages);
			}
		}
	}
	
	/**
	 * Checks if a given file is a valid file or not
	 * Invalid files can be MEtadata files or VCS configuration files, etc.
	 * @param f the file to check
	 * @return true if is valid false otherwise
	 */
	private boolean checkValidFile(File f) {
		boolean ret = false;
		if (f != null && f.isFile()) {
			ret = true;
			// With both control lists empty, every regular file is accepted.
			for(int i = 0; i < CONTROL_FILE_NAMES.length && ret; i++) {
				if (f.getName().equals(CONTROL_FILE_NAMES[i])) {
					ret = false;
				}
			}
			
			for (int i = 0; i < CONTROL_FILE_EXTENSIONS.length && ret; i++) {
				int pointIndex = f.getName().indexOf(".");
				if (pointIndex > -1) {
					// The extension runs from the first dot: "a.tar.gz" gives ".tar.gz" and
					// ".project" gives ".project", so entries in CONTROL_FILE_EXTENSIONS need the
					// leading dot.
					String extension = f.getName().substring(pointIndex, f.getName().length());
					if (extension.equals(CONTROL_FILE_EXTENSIONS[i])) {
						ret = false;
					}
				}
			}
			
		}
		return ret;
	}
	
	private boolean checkValidDir(File f) {
		boolean ret = false;
		if (f != null && f.isDirectory()) {
			ret = true;
			for(int i = 0; i < CONTROL_DIRECTORY_PREFIXES.length && ret; i++) {
				// Directories such as ".settings" or ".svn" are skipped, and so is "CVS"; the
				// prefix rule applies to directories only, so a file like ".project" is still
				// uploaded.
				if (f.getName().startsWith(CONTROL_DIRECTORY_PREFIXES[i])) {
					ret = false;
				}
			}
			for(int i = 0; i < CONTROL_DIRECTORIES_NAMES.length && ret; i++) {
				if (f.getName().equals(CONTROL_DIRECTORIES_NAMES[i])) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Checks if a Zip file (given path) exists in the project. If it
	 * exists, it is added to the files to upload.
	 * 
	 * @param fileName String describing the relative name of the zip file in the project
	 * @param project the related IProject
	 * @param info the launch information holding the files to upload
	 * @return true if the zip file exists
	 */
	@SuppressWarnings("unchecked")
	protected boolean checkZipFile(String fileName, IProject project, ConfigInformation info) {
		// fileName is relative to the project.
		IFile file = project.getFile(fileName);
		if (file.exists()) {
			// Added by its file system location; zipFileToUpload is not set here.
			info.filesToUpload.add(new File(file.getLocation().toOSString()));
		}
		// true exactly when the file was added.
		return file.exists();
	}
	
	/**
	 * Uploads the project files to the remote target.
	 * 
	 * @param project the {@code IProject} containing the project to upload.
	 * @param info the {@code ConfigInformation} describing the remote device configuration to upload the
	 * files to.
	 * @param monitor the {@code IProgressMonitor} of the current working job.
	 * @throws CoreException if an error occurs uploading the project files.
	 */
	protected void uploadFiles(IProject project, ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// Transfer files to remote target
		monitor.subTask("Transferring files to the remote target ...");
		
		// Reset so a message from an earlier launch through this delegate cannot fail this upload.
		transferErrorMessage = "";
		
		// Upload files to PC
		if(getDeviceType(info.device).equals("Other Device")) {
			// "Other Device" targets get a file copy instead of a device transfer.
			uploadToPC(info, monitor);
			
		} else {
			if (!transferFiles(project, info, monitor)) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error uploading files to the target: " + transferErrorMessage, null));
			}
		}
	}
	
	protected boolean transferFiles(IProject project, ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		boolean success = true;
		// Get the destination path
		String destPath = RemoteConfigurationHandler.getPythonPath(info.device);
		
		// Upload the files
		try {
			// The sub-monitor gets one tick per file.
			success = DPDevPlugin.getRemoteConfigurationHandler().transferFiles(
						info.filesToUpload, destPath, info.device, 
						60, new SubProgressMonitor(monitor, info.filesToUpload.size()));
		} catch (MalformedURLException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while transferring files to the target: " + e.getMessage(), e));
		} catch (IOException e) {
			String error;
			// An IOException message containing "redirected too many" is reported as an
			// authentication failure.
			if (e.getMessage().contains("redirected too many")) {
				error = "Connection requires authentication. User or password not valid.";
			} else {
				error = e.getMessage();
			}
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while transferring files to the target: " + error, e));
		}
			
		if (!success) {
			transferErrorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
		}
		
		// The launching flag is cleared as soon as the transfer ends, either way, so from here on
		// preLaunchCheck lets another launch of the project start while this one is still going.
		setLaunchingProperty(project, false);
		
		// The result follows transferErrorMessage only; it is set just when the handler reports
		// failure, and a failure reported with an empty or null message still returns true.
		if (transferErrorMessage != null && transferErrorMessage.length() != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Shows the Progress view
	 */
	protected void showProgressView() {
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// Always the first workbench window and its active page.
					DpDevDebugPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("org.eclipse.ui.views.ProgressView", null, IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens a Telnet terminal with the given information. 
	 * 
	 * @param name the name of the terminal to be opened.
	 * @param secondaryId the secondary ID to use to open the terminal.
	 * @param ipHost the IP to connect to.
	 * @param port the port to connect to.
	 * @param telnetTimeOut the timeout to use when connecting to the remote target.
	 */
	@SuppressWarnings("unchecked")
	protected void openRemoteTelnetTerminal(final String name, final String secondaryId, 
								final String ipHost, final int port, final int telnetTimeOut) {
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// showView with the same secondary ID reuses the existing view instead of
					// opening another.
					TerminalView terminal = (TerminalView)DpDevDebugPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("org.eclipse.tm.terminal.view.TerminalView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
					terminal.setViewTitle(name);
					// Set the telnet connector 
					Hashtable settings = new Hashtable();
					// The telnet connector takes its port under "NetworkPort"; the SSH connector
					// below uses "Port".
					settings.put("Host", ipHost);
					settings.put("NetworkPort", String.valueOf(port));
					settings.put("Timeout", String.valueOf(telnetTimeOut));
					terminal.newBackgroundConnection("org.eclipse.tm.internal.terminal.telnet.TelnetConnector", settings);
					// Overwritten on every open, so the entry refers to the latest view for this
					// ID, or null after a failure.
					terminalMap.put(secondaryId, terminal);
				} catch (PartInitException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
					// if not initialized, just notify it
					terminalMap.put(secondaryId, null);
				}
			}
		});
	}

	/**
	 * Opens a SSH Terminal with the given information
	 * 
	 * @param name 
	 * @param secondaryId
	 * @param ipHost 
	 * @param port
	 * @param telnetTimeOut
	 * @param info
	 */
	@SuppressWarnings("unchecked")
	protected void openSSHTerminal(final String name, final String secondaryId, 
					final String ipHost, final int port, final int telnetTimeOut, final ConfigInformation info) {
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					TerminalView terminal = (TerminalView)DpDevDebugPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("org.eclipse.tm.terminal.view.TerminalView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
					terminal.setViewTitle(name);
					// Set the ssh connector 
					Hashtable settings = new Hashtable();
					settings.put("Host", ipHost);
					settings.put("Port", String.valueOf(port));
					settings.put("Timeout", String.valueOf(telnetTimeOut));
					// Credentials are set only for TransPortDevice and LinuxGatewayDevice; other
					// devices connect without them.
					if(info.device instanceof TransPortDevice) {
						settings.put("User", ((TransPortDevice)info.device).getLogin());
						settings.put("Password", ((TransPortDevice)info.device).getPassword());
					} else if (info.device instanceof LinuxGatewayDevice) {
						settings.put("User", ((LinuxGatewayDevice)info.device).getLogin());
						settings.put("Password", ((LinuxGatewayDevice)info.device).getPassword());
					}
					terminal.newBackgroundConnection("org.eclipse.tm.internal.terminal.ssh.SshConnector", settings);
					terminalMap.put(secondaryId, terminal);
				} catch (PartInitException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
					// if not initialized, just notify it
					terminalMap.put(secondaryId, null);
				}
			}
		});
	}
	
	/**
	 * Opens the console of the Digi Python stdio output.
	 * 
	 * @param name the name of the console to open.
	 * @param secondaryId the secondary ID to use to open the console.
	 * @param commPort the comm port to which connect the console.
	 */
	@SuppressWarnings("unchecked")
	protected void openPythonStdioTerminal(final String name, final String secondaryId, final String commPort) {
		// open the console
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					TerminalView terminal = (TerminalView)DpDevDebugPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("org.eclipse.tm.terminal.view.TerminalView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
					terminal.setViewTitle(name);
					
					// Set the stdio connector 
					Hashtable settings = new Hashtable();
					settings.put("StdioPort", commPort);
					terminal.newBackgroundConnection("com.pelviza.dpdev.mci.stdioConnector", settings);
					terminalMap.put(secondaryId, terminal);
				} catch (PartInitException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
					// if not initialized, just notify it
					terminalMap.put(secondaryId, null);
				}
			}
		});
	}
	
	/**
	 * Opens the console of the Digi Python X3 application console output.
	 * 
	 * @param name the name of the console to open.
	 * @param secondaryId the secondary ID to use to open the console.
	 * @param commPort the comm port to which connect the console.
	 */
	@SuppressWarnings("unchecked")
	protected void openRemotePythonTerminal(final String name, final String secondaryId, final String commPort) {
		// open the console
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					TerminalView terminal = (TerminalView)DpDevDebugPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("org.eclipse.tm.terminal.view.TerminalView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
					terminal.setViewTitle(name);
					
					// Set the X3 connector 
					Hashtable settings = new Hashtable();
					settings.put("X3Port", commPort);
					terminal.newBackgroundConnection("com.pelviza.dpdev.x3.pythonConnector", settings);
					terminalMap.put(secondaryId, terminal);
				} catch (PartInitException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
					// if not initialized, just notify it
					terminalMap.put(secondaryId, null);
				}
			}
		});
	}
	
	/**
	 * Sleeps the current thread a number of milliseconds
	 * 
	 * @param milliseconds the milliseconds to sleep
	 */
	protected void sleep(long milliseconds) {
		try {
			// An interrupt ends the sleep early and is dropped; Thread.sleep has already cleared
			// the interrupt status.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Do nothing
		} 
	}
	
	/**
	 * Sets the launching property to true or false. Allows the project to mark if it is uploading files or not.
	 * @param launching the launching value property to set
	 */
	protected void setLaunchingProperty(IProject project, boolean launching) {
		if (project == null)
			return;
		AbstractPrjDescriptor descriptor = getProjectDescriptor(project);
		if(descriptor != null) {
			// Stored as "true" or "false" and read back with Boolean.parseBoolean.
			descriptor.setPropertyForSession("is_launching", "" + launching);
		}
	}
	
	/**
	 * Checks if the monitor was cancelled or not and behaves according results<br>
	 * This method checks if the user has pressed the 'cancel' button. The
	 * {@code IProgressMonitor.isCanceled()} will return true if that is the
	 * case. In that case the launch is stopped.
	 * 
	 * @param monitor the monitor to check.
	 * @return true if the {@code inProgressMonitor} was cancelled, false
	 *         otherwise.
	 */
	protected boolean checkMonitorCancel(ILaunch launch, IProject project, IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			// If we pressed cancel then we no longer need this launch
			try {
				// A DebugException is ignored and true is still returned, so the caller stops.
				stopLaunching(launch, project);
			} catch (DebugException e) {
			} // do nothing
			return true;
		}
		return false;
	}

	/**
	 * Stops the launching of an application in current mode return terminated launch configuration
	 * @param launch the ILaunch
	 * @param project the current IProject being launch
	 * @throws DebugException if an exception occurs
	 */
	protected void stopLaunching(ILaunch launch, IProject project) throws DebugException {
		// Set the launch property to false
		setLaunchingProperty(project, false);
		launch.terminate();
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		launchManager.removeLaunch(launch);		
	}
	
	/**
	 * Returns the Digi Python Project specified by the given launch
	 * configuration.
	 * 
	 * @param config
	 *            the specified launch configuration to get the project to
	 *            launch on
	 * @return IProject the project specified by the given launch configuration
	 * @exception CoreException
	 *                if exceptions occur retrieving the attribute or the
	 *                project is not valid
	 */
	protected IProject verifyProject(ILaunchConfiguration config) throws CoreException {
		String name = getProjectName(config);
		if (name == null) {
			// abort always throws, so a null name never reaches getProject.
			abort("Project not specified", null, 102);
		}
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (proj == null) {
			abort("Project not specified", null, 102);
		} else if (!proj.exists()) {
			// Code 103 for the application runner and 104 otherwise, for both a missing and a
			// closed project.
			int code = 104;
			if(getRunnerConfigRun().equals(RUN_DIGI_PYTHON_APP)) 
				code = 103;
			abort(MessageFormat.format(
							"Project {0} does not exist. " +
							"Please check that your launch " +
							"configuration specifies a valid project " +
							"in your workspace.", name),
					null, code);
		} else if (!proj.isOpen()) {
			int code = 104;
			if(getRunnerConfigRun().equals(RUN_DIGI_PYTHON_APP)) 
				code = 103;
			abort(MessageFormat.format("Project {0} is closed", name), null, code);
		}
		return proj;
	}
	
	/**
	 * Gets the name of the file that contains the code to run.
	 * 
	 * @param config
	 *            the launch config
	 * @return String
	 * @throws CoreException
	 *             if an exception occurs
	 */
	protected abstract String getProgramName(ILaunchConfiguration config) throws CoreException;
	
	/**
	 * Check name and project attributes and report errors.
	 * 
	 * @param config
	 *            launch configuration
	 * @exception CoreException
	 *                if attributes are invalid
	 * @return the program path if valid
	 */
	protected IPath checkFile(ILaunchConfiguration config) throws CoreException
        {
		IProject project = verifyProject(config);
		IPath programPath = getProgramPath(config);
		// Code 106 when no program is set, 105 when the path, taken relative to the project, does
		// not exist.
		if (programPath == null || programPath.isEmpty()) {
			abort("Program file not specified", null, 106);
		}
		IFile wsProgramPath = project.getFile(programPath);
		if (!wsProgramPath.exists()) { 
			abort("File does not exist", new FileNotFoundException(MessageFormat.format("{0} not found", new Object[]{programPath.toOSString()})), 105);
		}

		return programPath;
	}
        
        public IPath getProgramPath(ILaunchConfiguration configuration) throws CoreException
        {
		String path = getProgramName(configuration);
                // A blank name such as "   " gives null, which checkFile reports as not specified.
                if (path == null || path.trim().length() == 0) return null;
		return new Path(path);
        }
        
       /** 
        * @param configuration
        * @return the project name of the given launch configuration, or null if not set
        * @throws CoreException
        */
       public static String getProjectName(ILaunchConfiguration configuration) throws CoreException {
               // null, not "", when unset; preLaunchCheck reads the same attribute with "" as
               // default.
               return configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", (String)null);
       }

	
	/**
	 * Throws a core exception with an error status with the given code
	 * and the given message.
	 * 
	 * @param message the status message
	 * @param exception lower level exception associated with the error, or <code>null</code> if none
	 * @param code the status code to use in the message
	 * @exception CoreException the generated <code>CoreException</code>
	 */
	protected void abort(String message, Throwable exception, int code) throws CoreException {
		IStatus status;
		if (exception != null) {
			// With a cause, the MultiStatus carries the message and one child carries the cause's
			// localized message, both with the same code.
			MultiStatus multiStatus = new MultiStatus(
				"com.pelviza.dpdev.debug", code, 
				message, exception);
			multiStatus.add(new Status(IStatus.ERROR, 
			                           "com.pelviza.dpdev.debug", 
			                           code, 
			                           exception.getLocalizedMessage(),
			                           exception));
			status = multiStatus;
		} else {
			status = new Status(IStatus.ERROR, 
			                    "com.pelviza.dpdev.debug", 
			                    code, 
			                    message, 
			                    null);
		}
		throw new CoreException(status);
	}
	
	/**
	 * Starts Debugging Server
	 * @return boolean indicating the debug server is up and running
	 * 
	 * @see PydevRemoteDebuggerServer
	 * @see PydevRemoteDebuggerServer#startServer()
	 * @see PydevRemoteDebuggerServer#isRunning()
	 */
	protected boolean startDebuggingSession() throws CoreException {
		try {
			if (!PydevRemoteDebuggerServer.isRunning()){
				// The server is started on the UI thread and isRunning is asked again afterwards,
				// so false means the start did not take effect. Any exception becomes a
				// CoreException.
				DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						PydevRemoteDebuggerServer.startServer();
					}
				});
			}
			return PydevRemoteDebuggerServer.isRunning();
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, 
					"com.pelviza.dpdev.debug", "Error starting Debug server.\n\n" + e.getMessage(), e));
		}
	}
	
	/**
	 * Stops Debugging Server
	 * @return boolean indicating the debug server is not running
	 * 
	 * @see PydevRemoteDebuggerServer
	 * @see PydevRemoteDebuggerServer#stopServer()
	 * @see PydevRemoteDebuggerServer#isRunning()
	 */
	protected boolean stopDebuggingSession() {
		if (PydevRemoteDebuggerServer.isRunning()) {	
			DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
				public void run() {
					PydevRemoteDebuggerServer.stopServer();
				}
			});
		}
		// true when no server runs afterwards, including when none was running before.
		return !PydevRemoteDebuggerServer.isRunning();
	}
	
	/**
	 * Reboot the remote device from Eclipse
	 * @return boolean indicating whether the device was successfully rebooted or not
	 * 
	 * @see IDevice#reboot(int)
	 */
	protected boolean rebootRemoteDevice(IDevice device, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Rebooting device ...");
		try {
			int timeout = device.getRebootTimeout();
			
			// A timeout of 0 falls back to 240, in whatever unit reboot expects.
			if (timeout == 0)
				timeout = 240;
			
			device.reboot(timeout);
			
			// Type 129 waits two more seconds after reboot returns.
			if (device.getType() == 129) {
				sleep(2000);
			}
		} catch (DeviceException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", e.getMessage(), e));
		}
		// Allow other threads to report that the configuration is unreachable
		sleep(3000);
		// Always returns true with one tick counted; failures throw.
		monitor.worked(1);
		return true;
	}
	
	/**
	 * Performs the reboot process of the remote device if it is needed.
	 * 
	 * @param launch the {@code ILaunch} launch.
	 * @param project the {@code IProject} to relaunch.
	 * @param info the {@code ConfigInformation} of the remote configuration for the project to launch.
	 * @param monitor the {@code IProgressMonitor} of the job that is going to perform the reboot.
	 * @return {@code true} if the process did not produce any error, {@code false} if the user
	 * canceled the process.
	 * @throws CoreException if a process exception occurs.
	 */
	protected boolean performReboot(ILaunch launch, IProject project, ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// Check first of all the monitor
		if (checkMonitorCancel(launch, project, monitor)) {
			// A cancel stops and removes the launch before the device is touched.
			return false;
		}
		
		// No reboot for Device Cloud or other devices
		if (info.device.getType() == 3 || getDeviceType(info.device).equals("Other Device")) {
			// These configurations skip the autostart check and the reboot and count two ticks.
			monitor.worked(2);
			return true;
		}
		
		// Check the auto start script before rebooting
		checkAutostartscript(info, monitor);
		// launchApp false comes from status 2 in checkAutostartscript; the launch is stopped and
		// false returned, as for a cancel.
		if (!info.launchApp) {
			try {
				stopLaunching(launch, project);
			} catch (DebugException e) {
				// do nothing
			} 
			return false;
		}
		
		// The device is rebooted only for connection type 128 or when a zip file is among the
		// uploads; otherwise one tick is counted and nothing is rebooted.
		if (info.device.getConnectionType() != 128 && !info.zipFileToUpload) {
			monitor.worked(1);
			return true;
		}
		
		// Reboot the remote device
		if( info.device.getType() != 5){
			// The reboot counts one tick and the wait below two more.
			rebootRemoteDevice(info.device, monitor);
			// Check if it was canceled or not
			if (checkMonitorCancel(launch, project, monitor)) {
				return false;
			}
			// Wait for the reboot
			boolean validConnection = DPDevPlugin.getRemoteConfigurationHandler().waitForReboot(
					info.device, info.device.getRebootTimeout(), new SubProgressMonitor(monitor, 2));
			// Check if it was canceled or not
			if (checkMonitorCancel(launch, project, monitor)) {
				return false;
			}
			
			// Check if the device was rebooted or not
			if (!validConnection) {
				String errorString = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Reboot timeout.\n\nIncrease the reboot timeout of the remote configuration '" 
						+ info.device.getSymbolicName() + "' under 'Device Options > Device Manager'.\n\n" + errorString, null));
			}
		}
		
		// Reached with or without a reboot; type 5 devices skip the reboot and the wait but still
		// count this tick.
		monitor.worked(1);
		
		sleep(300);
		
		return true;
	}
	
	/**
	 * Copies the files to upload to the shared folder of a PC target.
	 */
	protected void uploadToPC(ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		for(Iterator<File> iter = info.filesToUpload.iterator(); iter.hasNext();){
			File tempFile = iter.next();
			File destFile = new File("\\\\"+info.device.getIp(false)+"\\"+"TODO<insert_login>"+"\\"+tempFile.getName());
			// A non-zero return aborts at the first failed file; files copied before it are left
			// in place. Each file has its own 100-tick sub-monitor.
			if( FileUtils.makeSingleCopy(tempFile, destFile, new SubProgressMonitor(monitor, 100)) != 0){
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error uploading files to the target: " + transferErrorMessage, null));
			}
		}
	}
	
	/**
	 * Adds the files of the resources folder to the files to upload
	 * @param project
	 * @param info
	 */
	protected void addResources(IProject project, ConfigInformation info) {
		if (info.uploadResources) {
			IFolder resources = project.getFolder("resources");
			if (resources.exists()) {
				// Searched recursively; only a "resources" folder in the project root counts, and
				// it is skipped when ATTR_UPLOAD_RESOURCES is false, which defaults to true.
				searchFilesToUpload(new File(resources.getLocation().toString()), info, true);
			}
		}
	}
	
	/**
	 * Opens a terminal depending on the current type of launch or communication
	 * 
	 * @param consoleID	The Console ID
	 * @param command the runner configuration - containing the file path to launch
	 * @param info the ConfigInformation about the launch
	 * @param project the project being launched
	 * @param monitor the progress monitor
	 * @return the number of lines in the terminal 
	 * @throws CoreException
	 */
	protected int openTerminal(String consoleID, String command, ConfigInformation info, IProject project, IProgressMonitor monitor) throws CoreException {
		int lastLine = 0;
		
		// Open the terminal
		monitor.subTask("Launching remote application ...");
		
		// Type 3, or a launch the user chose to skip, opens no terminal and returns 0; types not
		// listed below also do nothing.
		if (info.device.getType() == 3) { 
			// Do nothing
		} else if (!info.launchApp) {
			// Do nothing
		} else if (info.device.getType() == 130) {
			// Open the stdio console
			this.openPythonStdioTerminal(
					project.getName() + " Console", D_PY_STDIO_CONSOLE_OUTPUT_ID, info.device.getDeviceInfo());
			
			// If null then the console was disconnected
			if( terminalMap.get(D_PY_STDIO_CONSOLE_OUTPUT_ID) == null || terminalMap.get(D_PY_STDIO_CONSOLE_OUTPUT_ID).isDisconnected()){
				// The terminal map holds null when the view could not be opened, so both cases end
				// here.
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't initialize terminal console", null));
			}
			
			monitor.worked(1);
			
			// Run the script
			try {
				// Quotes are removed and the name placed under "WEB/python/": "\"main.py\""
				// becomes "WEB/python/main.py".
				info.device.executePythonScript("WEB/python/" + command.replace("\"",""), new String[0], false, 10);
			} catch (DeviceException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't execute python script '"+ command.replace("\"","") + "' in " + info.device.getSymbolicName() + "@" + info.device.getDeviceInfo() + ".\n\n" + e.getMessage(), e));
			}
			
		} else if (info.device.getType() == 129) {
			// Open the X3 python console
			this.openRemotePythonTerminal(
					project.getName() + " Console", D_PY_X3_APP_CONSOLE_OUTPUT_ID, info.device.getDeviceInfo());
			
			// If null then the console was disconnected
			if( terminalMap.get(D_PY_X3_APP_CONSOLE_OUTPUT_ID) == null || terminalMap.get(D_PY_X3_APP_CONSOLE_OUTPUT_ID).isDisconnected()){
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't initialize terminal console", null));
			}
			
			monitor.worked(1);
			
			// Run the script
			try {
				String destPath = RemoteConfigurationHandler.getPythonPath(info.device);
				
				// Here the device's Python path comes first, the same path transferFiles uploads
				// to.
				info.device.executePythonScript(destPath + command.replace("\"",""), new String[0], false, 5);
			} catch (DeviceException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't execute python script '"+ command.replace("\"","") + "' in " + info.device.getSymbolicName() + "@" + info.device.getDeviceInfo() + ".\n\n" + e.getMessage(), e));
			}
		} else if (info.device.getType() == 1){
			// Open Telnet console
			this.openRemoteTelnetTerminal(
					project.getName() + " Console", consoleID + info.device.getIp(false), info.device.getIp(false),
						((RCIDevice) info.device).getTelnetPort(),
								((RCIDevice)info.device).getTCPTimeout());
			// Telnet and SSH views are keyed by consoleID plus the device IP, giving each device
			// its own view per console ID.
			TerminalView view = terminalMap.get(consoleID + info.device.getIp(false));
			// If null then the console was disconnected
			if( view == null || view.isDisconnected()){
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't initialize terminal console", null));
			}
			
			monitor.worked(1);
			
			// Gives the telnet session time to print its first lines before they are read.
			sleep(2000); 
			
			// skip the empty lines until the login prompt
			String line = "";
			// Each readLine consumes one index of the terminal buffer; with blank lines at 0 and 1
			// and "login:" at 2, the loop leaves lastLine at 3, just past the prompt.
			while (line != null && line.equals("")) {
				line = view.readLine(lastLine);
				lastLine++;
			}
			// After a "Welcome" line one more line is skipped, and the line after it is read as
			// the possible login prompt.
			if (line != null && line.contains("Welcome")) {
				lastLine++;
				line = view.readLine(lastLine);
				
			}
			if (line != null && line.contains("login:")) {
				
				// no login or password is set
				if (!((RCIDevice) info.device).requiresLoginPassword()) {
					// A login prompt on a configuration without credentials is an error; the
					// terminal is disconnected first so it does not stay at the prompt.
					view.onTerminalDisconnect();
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
							"Device requires authentication: No authentication is set for current configuration.", null));
				}
				
				
				view.sendCommand(((RCIDevice) info.device).getLogin());
				sleep(1000);
				view.sendCommand(((RCIDevice) info.device).getPassword());
				sleep(2000);
				// This skips the line at the current index: with the prompt at 2, the line at 3 is
				// passed over, the line at 4 is read and lastLine becomes 5.
				lastLine++;
				
				line = view.readLine(lastLine);
				lastLine++;
				// A second password prompt means the answer is on the following line, read without
				// moving lastLine.
				if (line != null && line.contains("password:")) {
					// second time password prompt
					line = view.readLine(lastLine);
				}
				if (line != null && line.contains("Login incorrect")) {
					view.onTerminalDisconnect();
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
							"Device requires authentication: Login/password incorrect. Check the current remote configuration.", null)); 
				}
			}

			view.sendCommand(PYTHON_COMMAND + command);
			
		} else if (info.launchApp && info.device.getType() == 4){
			// Open SSH console
			this.openSSHTerminal(project.getName() + " Console", consoleID + info.device.getIp(false), info.device.getIp(false),
						((TransPortDevice)info.device).getTelnetPort(),
								((TransPortDevice)info.device).getTCPTimeout(), info);
			TerminalView view = terminalMap.get(consoleID + info.device.getIp(false));
			// If null then the console was disconnected
			if( view == null || view.isDisconnected()){
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't initialize terminal console", null));
			}
			monitor.worked(1);
			// Type 4 adds a carriage return after the command; the telnet and type 5 branches do
			// not.
			view.sendCommand( "python " + command + "\r");
						
		} else if (info.launchApp && info.device.getType() == 5) {
			this.openSSHTerminal(project.getName() + " Console", consoleID + info.device.getIp(false), info.device.getIp(false),
					((LinuxGatewayDevice)info.device).getSshPort(), ((LinuxGatewayDevice)info.device).getTCPTimeout(), info);
			
			TerminalView view = terminalMap.get(consoleID + info.device.getIp(false));
			// If null then the console was disconnected
			if( view == null || view.isDisconnected()){
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", 
						"Couldn't initialize terminal console", null));
			}
			monitor.worked(1);
			view.sendCommand( "python " + command);
		} 
		// lastLine is the first buffer index not yet read, for callers that keep reading the same
		// telnet view; every other branch returns 0.
		return lastLine;
	}
	
	/**
	 * Configures the remote device before executing the application.
	 * 
	 * @param info the {@code ConfigInformation} of the remote configuration to configure.
	 * @return {@code true} if the configuration was applied correctly or if no
	 * configuration was necessary, {@code false} if an error occurred.
	 */
	protected boolean preLaunchDeviceConfiguration(ConfigInformation info) {
		// Only device type 4 gets these settings; every other type counts as configured.
		if( info.device.getType() != 4)
			return true;
		
		boolean success = false;
		// Send the RCI commands to the transport device
		try{
			// 1. Redirect python error output to the standard output
			success = null != info.device.sendRCIRequest("<rci_request version=\"1.1\">" +
														"<set_setting>" +
															"<python index=\"1\">" +
																"<stderr2stdout>on</stderr2stdout>" +
															"</python>" +
														"</set_setting>" +
													 "</rci_request>", 20);
		}catch (DeviceException e){
			success = false;
		}
		// 2. Terminal timeout
		try{
			// Each request after the first is sent only if all earlier ones succeeded, as success
			// && short-circuits; a null response counts as failure.
			success = success && null != info.device.sendRCIRequest("<rci_request version=\"1.1\">" + 
														  "<set_setting>" +
														  		"<general index=\"1\">" +
														  			"<tremto>86400</tremto>" +
														  		"</general>" +
														  "</set_setting>" +
													  "</rci_request>", 20);
		}catch (DeviceException e){
			success = false;
		}
		// 3. Socket inactivity
		try{
			success = success && null != info.device.sendRCIRequest("<rci_request version=\"1.1\">" +
														 "<set_setting>" +
														 		"<sockopt index=\"1\">" +
														 			"<sock_inact>0</sock_inact>" +
														 		"</sockopt>" +
														 "</set_setting>" +
													 "</rci_request>", 20);
		}catch (DeviceException e){
			success = false;
		}
		
		// true only when all three requests returned a response.
		return success;
	}
	
	/**
	 * Before launching Linux Gateway, check if a Digi Python process is already running
	 * and ask the user to kill it.
	 * 
	 * @param info the {@code ConfigInformation} of the remote configuration to check.
	 * @return {@code true} if the device is not a Linux Gateway or if the running process
	 * was killed, {@code false} otherwise.
	 */
	protected boolean preCheckDeviceConfiguration(final ConfigInformation info) {
		if( info.device.getType() != 5)
			return true;
		
		boolean success = false;
		
		// Check if a Digi Python process is running
		String process = ((LinuxGatewayDevice)info.device).checkIfRunning("python dpdsrv.py");
		
		// A null result means no matching process; then nothing is asked and the method returns
		// false.
		if( process != null){
			DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					info.appRuning = MessageDialog.openQuestion(DpDevDebugPlugin.getStandardDisplay().getActiveShell(), 
										"Process already running", 
										"Digi ESP for Python has a process already running on " + info.device.getIp(false) + ".\n\nDo you want to kill it?");	
				}
			});
		}
		
		if (info.appRuning) {
			success = ((LinuxGatewayDevice)info.device).killProcess(process);
		}
		
		// true only when the process was found, the user agreed to kill it and killProcess
		// succeeded.
		return success;
	}
	
	/**
	 * Launches the python autostart command in the remote target only if allowed by the user.
	 * 
	 * @param arguments the {@code String} arguments loaded from the launch configuration.
	 * @param info the {@code ConfigInformation} of the remote configuration to configure.
	 * @param monitor the {@code IProgressMonitor} of the current job.
	 * @throws CoreException if an error occurs launching the auto start script command in the remote target.
	 */
	protected void launchDeviceCloud(String arguments, final ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// set the auto start script
		monitor.subTask("Retrieving configured auto start command ...");
		String errorMessage = "";
		String command = null;
		// Get the command
		try {
			command = info.device.getPythonAutostartCommand(0, 10);
		} catch (DeviceException e) {
			info.sendAutostartScript = false;
			monitor.worked(1);
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not read auto start script command: " + errorMessage, e));
		}
		
		info.sendAutostartScript = false;
		// 1. Is another script or empty
		monitor.worked(1);
		String destPath = RemoteConfigurationHandler.getPythonPath(info.device);
		// The device's script is replaced without asking when it is empty or already runs
		// "dpdsrv.py", with or without the device's Python path in front.
		if( command == null || command.trim().length() == 0 || command.equals(destPath + "dpdsrv" + "." + "py") 
				|| command.equals("dpdsrv.py") ) {
			// We can upload the new script
			info.sendAutostartScript = true;
		}
		
		// 2. Confirm dialog
		if (!info.sendAutostartScript) {
		    final String cmd = command;
		    DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
				public void run() {
					info.sendAutostartScript = MessageDialog.openQuestion(DpDevDebugPlugin.getStandardDisplay().getActiveShell(), 
							"Confirm autostart replacement",
							"Remote device is already configured with the following autostart script:\n" +
							"\"" + cmd + "\"\n\n" +
							"Do you want to replace it with your application?");
				}
			});
		}
		
		if (info.sendAutostartScript) {
		    monitor.subTask("Setting new auto start script command ...");
		    
		    String newCommand = "";
		    // TransPort devices need the interpreter in the command: arguments "-v" give "python
		    // dpdsrv.py -v" there and "dpdsrv.py -v" elsewhere.
		    if (getDeviceType(info.device).startsWith("TransPort"))
		    	newCommand = "python ";
		    
		    newCommand += "dpdsrv" + "." + "py";
		    if(arguments != null && arguments.length() > 0)
		    	newCommand += " " + arguments;
		    
		    try {
		    	info.device.setAutoStartScript(0, true, newCommand, "none", 10);
		    } catch (DeviceException e) {
		    	throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not send auto start script command action: " + e.getMessage(), e));
		    }
		    monitor.worked(1);
		    
		    // Reboot the remote device
		    monitor.subTask("Rebooting remote device ...");
		    try {
		    	int timeout = info.device.getRebootTimeout();
		    	
				if (timeout == 0)
					timeout = 240;
					
				// The reboot is started but not waited for; same 240 fallback as
				// rebootRemoteDevice.
				info.device.reboot(timeout);
		    } catch (DeviceException e) {
		    	throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not reboot the device: " + e.getMessage(), e));
		    }
		}
		
	}
	
	/**
	 * Checks if the remote configuration selected for launching the Digi Python application
	 * already has an auto start script configured.<br>
	 * If an enabled auto start command is found, asks the user what to do with it.
	 * 
	 * @param info the {@code ConfigInformation} of the remote configuration to configure.
	 * @param monitor the {@code IProgressMonitor} of the current job.
	 * @throws CoreException if an error occurs performing the check action.
	 */
	protected void checkAutostartscript(ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		String command = null;
		// Get the command
		try {
			command = info.device.getPythonAutostartCommand(0, 10);
		} catch (DeviceException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not retrieve auto start script command: " + e.getMessage(), e));
		}
		
		// No command, or only whitespace, leaves the launch untouched.
		if( command == null || command.trim().length() == 0) {
			// Do nothing
			return;
		}
		
		// 1. Is enabled?
		String enabled;
		try {
			enabled = info.device.isPythonAutostartEnabled(0, 10);
		} catch (DeviceException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not retrieve auto start script status: " + e.getMessage(), e));
		}
		
		// A null status, or "off" in any case and with surrounding spaces such as " OFF ", means
		// the script does not run, so nothing is asked.
		if( enabled == null || enabled.toLowerCase().trim().equals("off"))
			return;
		
	    final String cmd = command;
	    DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				AutoStartScriptDialog myAskDialog = new AutoStartScriptDialog(DpDevDebugPlugin.getStandardDisplay().getActiveShell(), 
											"Python auto start script was found", 
											null,
											"Remote device is configured to launch the following python auto start script on startup:\n" +
											"\"" + cmd + "\"\n\n" +
											"Auto start scripts may alter the behavior of your application after restarting the device. What do you want to do?",
											MessageDialog.QUESTION,
											new String[] { "OK", "Cancel" }, 0);
				// contIfAnotherLaunch is reused for the OK/Cancel answer; anything but OK,
				// including closing the dialog, aborts below.
				info.contIfAnotherLaunch = myAskDialog.open() == 0;
				// The dialog status sets the flags apart from the button: 0 disables the device's
				// script and launches, 1 keeps it and launches, 2 keeps it and skips the launch,
				// which performReboot turns into a stopped launch. Any other status leaves the
				// defaults, sendAutostartScript false and launchApp true.
				int status = myAskDialog.getStatus();
				switch (status) {
				case 0:
					info.sendAutostartScript = true;
					info.launchApp = true;
					break;
				case 1:
					info.sendAutostartScript = false;
					info.launchApp = true;
					break;
				case 2:
					info.sendAutostartScript = false;
					info.launchApp = false;
					break;
				}
			}
		});
	    
	    if (!info.contIfAnotherLaunch) {
	    	throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",  "Process aborted by user", null));
	    }
	    // Only status 0 disables the script on the device; a false result from
	    // enableAutostartPythonScript aborts the launch.
	    if (info.sendAutostartScript)  {
		    monitor.subTask("Disabling auto start script command ...");
		    
		    // Disable the command and continue launching
		    try {
		    	if( !info.device.enableAutostartPythonScript(0, false, 10)) {
		    		throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not disable python auto start script.", null));
		    	}
		    } catch (DeviceException e) {
		    	throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Error while launching remote application: Could not disable python auto start script: " + e.getMessage(), e));
		    }
	    }
	}
	
	/**
	 * Shows a dialog that the user can use to choose between add a temporal breakpoint in the
	 * begining of the main file or not. This dialog has a 'Remember my decision' check.
	 * 
	 * @param config the {@code ILaunchConfiguration} the user has chosen before start mode.
	 */
	protected void showStopDialog(final ILaunchConfiguration config){
		DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {			
				Shell myShell= DpDevDebugPlugin.getStandardDisplay().getActiveShell();
				if (myShell == null) {
					// A new Shell is used when there is no active shell.
					myShell= new Shell();
				}	
				FirstBreakPointDialog myAskDialog= new FirstBreakPointDialog(myShell, 
						"Stop application at startup", 
						"Do you want to stop the application at startup?\n");
				int answer = myAskDialog.open();
				// Only the first button sets the breakpoint flag.
				addFirstBreakpoint = answer == 0;
				boolean remember = myAskDialog.getRemember();
				// save user preference
				if (remember){
					try {
						ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
						// The button index is saved as an int; save errors are ignored and the
						// flag above is set either way.
						wc.setAttribute("com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", answer);
						wc.doSave();
					} catch (CoreException e) {
						// just do nothing
					} 
				}				
			}
		});
	}

	/**
	 * Adds a breakpoint to the given resource on the given line number.
	 * @param file the resource to add the breakpoint to. 
	 * @param line the line number for the breakpoint.
	 * @param externalFileEditorInput the editor input of an external file, or null
	 */
	protected void addBreakpoint(final IResource file, final int line, IEditorInput externalFileEditorInput) {
		try {
			// The line is stored as the marker's LINE_NUMBER, the attribute the removal below
			// compares against.
			final Map<String, Object> map= new HashMap<String, Object>();
			map.put(IMarker.MESSAGE, "PyDev breakpoint");
			map.put(IMarker.LINE_NUMBER, new Integer(line));
			map.put(IBreakpoint.ENABLED, new Boolean(true));
			map.put(IBreakpoint.ID, PyDebugModelPresentation.PY_DEBUG_MODEL_ID);
			if (externalFileEditorInput != null) {
				File f = PydevFileEditorInput.getFile(externalFileEditorInput);
				if (f != null) {
					String absolutePath = REF.getFileAbsolutePath(f);
					map.put("org.python.pydev.debug.PYDEV_EXTERNAL_PATH_ID", absolutePath);
				}
			}

			IWorkspaceRunnable runnable= new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					// Read before the marker exists: a breakpoint manager that loads its
					// breakpoints now would take the new marker for an older breakpoint.
					IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
					IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();

					// create the marker
					IMarker marker= file.createMarker("org.python.pydev.debug.pyStopBreakpointMarker");
		            marker.setAttributes(map);
					
					// set the marker for the breakpoint
					PyBreakpoint br = new PyBreakpoint();
					br.setMarker(marker);
					
					// Just remove current breakpoints to avoid having more than one the same
					for( int i = 0; i < breakpoints.length; i++) {
						IMarker anotherMarker = breakpoints[i].getMarker();
						// The new breakpoint is not registered yet, so only older breakpoints on
						// the same resource and line are removed, with their markers deleted;
						// afterwards one breakpoint remains there.
						if(anotherMarker.getResource().equals(file) && ((Integer)anotherMarker.getAttribute(IMarker.LINE_NUMBER)).equals(line)) {
				    		breakpointManager.removeBreakpoint(breakpoints[i], true);
						}
					}
					
					// add the breakpoint itself
					breakpointManager.addBreakpoint(br);
					
					// refresh the resource
		            file.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
			};
			// Running the change as one workspace runnable batches its resource change
			// notifications. A CoreException is swallowed: no breakpoint is added and nothing is
			// shown.
			file.getWorkspace().run(runnable, null);
		} catch (CoreException e1) {
			// do nothing
		}
	}

	protected String getDeviceType(IDevice device) throws CoreException {
		try {
			// The error message comes from the devices manager, not from the caught exception,
			// which is kept as the cause.
			return device.getDeviceType(false, 3);
		} catch (DeviceException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev", "Error retrieving remote device's information: " + DPDevPlugin.getDefault().getDevicesManager().getErrorMessage(), e));
		}
	}
}
