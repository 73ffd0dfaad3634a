package com.pelviza.dpdev.debug.launch.dia;

import com.pelviza.device.core.DeviceException;
import com.pelviza.dpdev.debug.core.LocalDebugThread;
import com.pelviza.device.core.model.LinuxGatewayDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;
import com.pelviza.dpdev.debug.internal.PythonFileParser;
import com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.WebBrowserPreference;

/**
 * The restriction warning comes from WebBrowserPreference, which is in an internal Eclipse
 * package. The class uploads the DIA build output, reboots the device and opens the DIA terminal.
 * In run mode it then waits for the startup line before opening presentations.
 */
@SuppressWarnings("restriction")
public class DigiDIALaunchConfigurationDelegate extends AbstractDigiPythonLaunchConfigurationDelegate {

	/**
	 * In openPresentations the console terminal is looked up by this ID plus the project name plus
	 * the device IP.
	 */
	public static final String DIA_CONSOLE_OUTPUT_ID = "diaConsoleOutput";
	public static final String DIA_CONSOLE_PRESENTATION_ID = "diaConsolePresentation";

	/**
	 * Compared with equals against a whole console line. Only this line marks DIA as started and
	 * lets presentations open.
	 */
	public static final String CORE_SERVICES_STARTED_STRING = "Core services started.";
	
	/**
	 * Matched anywhere in a line. It ends the wait quietly, with no dialog and no presentations.
	 */
	public static final String FILE_NOT_FOUND_STRING = "File not found";

	/**
	 * The halt strings from here to ZIPFILE_ERROR end the wait with a warning dialog. Those tested
	 * with startsWith must begin the console line.
	 */
	public static final String UNABLE_TO_IMPORT_OS = "Unable to import 'os' module.";
	public static final String STARTUP_HALTED_STRING = "Startup halted.";
	public static final String DIA_VERSION_ERROR = "RuntimeError: Library files found, but bootstrap and library versions do not match!";
	public static final String DIA_ZIP_ERROR = "Unable to find dia.zip or core libraries";
	public static final String DIA_ZIP_NOT_FOUND = "No dia.zip found and unable to locate the file src/common/dia_version.py in the local path";
	public static final String ZIPFILE_ERROR = "Error reading from Zipfile";
	public static final String SETTINGS_FILE_ERROR = "Unable to locate settings file in local directory";

	/**
	 * These three are matched with contains, so text before them on the line does not prevent
	 * detection.
	 */
	public static final String FATAL_EXCEPTION_HALTING_EXECUTION =
			"CoreServices: fatal exception caught!  Halting execution.";
	public static final String FATAL_EXCEPTION_HALTING_EXECUTION_2 =
			"Core: Fatal exception caught!  Halting execution.";
	public static final String INVALID_INITIAL_SETTINGS =
			"Core: Initial settings invalid, aborting start up...";
	/**
	 * Checked only on the line right after a SEPARATOR_STRING line, and only at its start.
	 */
	public static final String EXCEPTION_STRING = "Exception during";
	public static final String FATAL_EXCEPTION = "Caught a fatal exception";

	/**
	 * A line starting with these sixty dashes arms exception detection for the following line.
	 */
	public static final String SEPARATOR_STRING =
			"------------------------------------------------------------";

	public static final String HTTP_PROTOCOL = "http://";

	/**
	 * This class will easily contain all information needed to perform a DIA launch.
	 * It extends AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation to add DIA specific fields.
	 */
	private class DiaConfigInformation extends ConfigInformation {

		/**
		 * Both flags stay false in debug mode, because getConfigInfo reads them only for run mode.
		 */
		public boolean consolePresentation = false;
		public boolean webPresentation = false;

	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getRunnerConfigRun()
	@Override
	protected String getRunnerConfigRun() {
		return "com.pelviza.dpdev.debug.apprunner";
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getProgramName(org.eclipse.debug.core.ILaunchConfiguration)
	@Override
	protected String getProgramName(ILaunchConfiguration configuration) throws CoreException {
		// Null when the launch configuration has no YML file attribute.
		return configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_YML_FILE", (String) null);
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getProjectDescriptor(org.eclipse.core.resources.IProject)
	@Override
	protected AbstractPrjDescriptor getProjectDescriptor(IProject project) {
		// The cached descriptor is reused only while the same project is launched. Another project
		// replaces it.
		if (descriptor == null || !descriptor.getProject().equals(project))
			descriptor = new DIAPrjDescriptor(project);
		return descriptor;
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#runRemoteApplication(
	//		org.eclipse.debug.core.ILaunchConfiguration, org.eclipse.debug.core.ILaunch,
	//		com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation,
	//		org.eclipse.core.runtime.IProgressMonitor)
	@Override
	protected void runRemoteApplication(final ILaunchConfiguration config, final ILaunch launch,
			final ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// The selected project from wizard.
		IProject project = null;
		// The finally block clears the launching flag and completes the monitor on every exit,
		// including early returns and exceptions.
		try {
			// Verify that the selected project exists.
			project = verifyProject(config);
			// Verify if the user canceled the launching.
			if (checkMonitorCancel(launch, project, monitor))
				return;
			// Check application compatibility.
			preCheckDeviceConfiguration(info);
			// Remove compiled file.
			removePyrFile(info);
			// Upload files to device.
			uploadFiles(project, info, monitor);
			// Reboot device.
			if (!performReboot(launch, project, info, monitor))
				return;
			// Perform pre-launch device configuration.
			preLaunchDeviceConfiguration(info);
			// Verify if the user canceled the launching.
			if (checkMonitorCancel(launch, project, monitor))
				return;
			// Stays 0 for device type 3. Otherwise it is the terminal line from which
			// openPresentations starts reading. Presentations are skipped for type 3 and for
			// connection type 128.
			int lastLine = 0;
			// Launch Device Cloud deployment service (device type 3).
			if (info.device.getType() == 3) {
				launchDeviceCloud("", info, monitor);
			} else {
				// Desktop, DIA terminal mode.
				lastLine = openTerminal(DIA_CONSOLE_OUTPUT_ID+project.getName(), "dpdsrv.py", info, project, monitor);
			}
			// Open any presentation if necessary (not for device type 3 nor connection type 128).
			if (info.device.getType() != 3 &&
					info.device.getConnectionType() != 128)
				openPresentations(project, config, launch, (DiaConfigInformation)info, lastLine, monitor);
		} finally {
			setLaunchingProperty(project, false);
			monitor.done();
		}
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#debugRemoteApplication(
	//		org.eclipse.debug.core.ILaunchConfiguration, org.eclipse.debug.core.ILaunch,
	//		com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation,
	//		org.eclipse.core.runtime.IProgressMonitor)
	@Override
	protected void debugRemoteApplication(final ILaunchConfiguration config, final ILaunch launch,
			final ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// The selected project from wizard.
		IProject project = null;
		// Unlike run mode, the startup breakpoint is set before the files are uploaded and the
		// device rebooted.
		try {
			// Verify that the selected project exists.
			project = verifyProject(config);
			// Check application compatibility.
			preCheckDeviceConfiguration(info);
			// Verify if the user canceled the launching.
			if (checkMonitorCancel(launch, project, monitor))
				return;
			// Set automatic startup breakpoint.
			setStartupBreakpoint(config, project);
			// Remove compiled file.
			removePyrFile(info);
			// Upload files to device.
			uploadFiles(project, info, monitor);
			// Reboot device.
			if (!performReboot(launch, project, info, monitor))
				return;
			// Verify if the user canceled the launching.
			if (checkMonitorCancel(launch, project, monitor))
				return;
			// Start debugging session.
			if (!startDebuggingSession()) {
				setLaunchingProperty(project, false);
				return;
			}
			// Device is a Python Local Device (type 130), create a Debugging in Local Runtime.
			if (info.device.getType() == 130) {
				// Launching local debugging session.
				LocalDebugThread localDebugThread = new LocalDebugThread(info.device.getDeviceInfo());
				// If the local debug thread fails to start, the launch aborts with the thread's
				// own error message.
				if (!localDebugThread.startThread()) {
					setLaunchingProperty(project, false);
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",
								localDebugThread.getErrorMessage(), null));
				}
			}
			// Here pre-launch configuration runs after the local debug thread has started, and it
			// is skipped for type 3.
			if (info.device.getType() == 3) {
				launchDeviceCloud("", info, monitor);
			} else {
				// Perform pre-launch device configuration.
				preLaunchDeviceConfiguration(info);
				// Desktop, DIA terminal mode.
				openTerminal(DIA_CONSOLE_OUTPUT_ID+project.getName(), "dpdsrv.py", info, project, monitor);
			}
		} finally {
			setLaunchingProperty(project, false);
			monitor.done();
		}
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#calculateCompleteWork(
	//		com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation)
	@Override
	protected int calculateCompleteWork(ConfigInformation info) {
		// Cast to retrieve DIA specific info.
		DiaConfigInformation diaInfo = null;
		// diaInfo stays null when info is a plain ConfigInformation. The presentation units are
		// then not counted.
		if (info instanceof DiaConfigInformation)
			diaInfo = (DiaConfigInformation)info;
		// To complete work includes: zip devel files, zip core files, uploading files, rebooting the device,
		// waiting for DIA starting, launching the DIA terminal if necessary, open web page if necessary.
		int work = info.filesToUpload.size(); // files to upload
		work++; // Upload of the zip's
		// The reboot unit counts only when a zip is uploaded and the device has a positive reboot
		// timeout.
		if (info.zipFileToUpload && diaInfo.device.getRebootTimeout() > 0)
			work++; // Device reboot.
		work++; // Dia launch.
		work++; // Wait for DIA.
		// Terminal or ssh presentation.
		work++;
		if (diaInfo != null) {
			// Console presentation.
			if (diaInfo.consolePresentation)
				work++;
			// Web presentation.
			if (diaInfo.webPresentation)
				work++;
		}

		return work;
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getConfigInfo(IProject, ILaunchConfiguration, String)
	@Override
	protected ConfigInformation getConfigInfo(IProject project, ILaunchConfiguration config,
			String mode) throws CoreException {
		ConfigInformation info = super.getConfigInfo(project, config, mode);

		// Each base field is copied by hand. A field added to ConfigInformation must also be
		// copied here, or it is lost.
		DiaConfigInformation diaInfo = new DiaConfigInformation();
		diaInfo.contIfAnotherLaunch = info.contIfAnotherLaunch;
		diaInfo.contIfPyVersionIsDiff = info.contIfPyVersionIsDiff;
		diaInfo.device = info.device;
		diaInfo.filesToUpload = info.filesToUpload;
		diaInfo.launchApp = info.launchApp;
		diaInfo.launchTypeId = info.launchTypeId;
		diaInfo.project = info.project;
		diaInfo.sendAutostartScript = info.sendAutostartScript;
		diaInfo.uploadResources = info.uploadResources;
		diaInfo.zipFileToUpload = info.zipFileToUpload;
		diaInfo.consolePresentation = false;
		diaInfo.webPresentation = false;
		// In debug mode presentations are never opened, since both flags keep their false value.
		if (!mode.equals(ILaunchManager.DEBUG_MODE)) {
			diaInfo.consolePresentation = config.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PRESENTATION", false);
			diaInfo.webPresentation = config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PRESENTATION", false);
		}

		return diaInfo;
	}

	// @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getTransferFiles(
	//		IProject, IFile, com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate.ConfigInformation,
	//		String, IProgressMonitor)
	@Override
	protected void getTransferFiles(IProject project, IFile mainFile, ConfigInformation info, String mode,
			IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Retrieving files to transfer ...");
		// folderName is project-relative with '/' separators, and workingFolder is the OS path of
		// the same folder. Both switch to build/debug in debug mode.
		String folderName = "build" + "/" + "release";
		String workingFolder = project.getLocation().toOSString() + File.separator + "build" +
				File.separator + "release";
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			folderName = "build" + "/" + "debug";
			workingFolder = project.getLocation().toOSString() + File.separator + "build" +
					File.separator + "debug";
		}
		// Add the main file: dia.py.
		info.filesToUpload = new ArrayList<File>();
		info.filesToUpload.add(new File(workingFolder + File.separator + "dia.py"));
		// Add the dp device configuration file: dpdsrv.py.
		info.filesToUpload.add(new File(workingFolder + File.separator + "dpdsrv" +
				"." + "py"));

		// The path is project-relative, for example /build/release/dia.zip in run mode.
		if (!checkZipFile("/" + folderName + "/" + "dia.zip", project, info))
			throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Can't find " +
					"dia.zip" + " file inside project " + project.getName(), null));
		// Debug mode also requires dpdebug.zip next to dia.zip.
		if (mode.equals(ILaunchManager.DEBUG_MODE))
			if (!checkZipFile("/" + folderName + "/" + "dpdebug" + "." +
					"zip", project, info)) {
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", "Can't find " +
						"dpdebug" + "." + "zip" + " file inside project " +
						project.getName(), null));
			}

		// Files to upload have been populated.
		info.zipFileToUpload = true;
	}

	/**
	 * This method opens any available presentation for Dia.
	 * @param project
	 *          the selected project.
	 * @param config
	 *          ILaunchConfiguration to retrieve all needed information.
	 * @param launch
	 *          current launch started.
	 * @param diaInfo
	 *          DiaConfigInformation which has the device connected.
	 * @param lastLine
	 *          the last line console printed.
	 * @param monitor
	 *          the progress monitor
	 * @throws CoreException
	 *              if any error occurs.
	 */
	private void openPresentations(final IProject project, ILaunchConfiguration config, ILaunch launch,
			DiaConfigInformation diaInfo, int lastLine, IProgressMonitor monitor)
			throws CoreException {
		// Nothing is read or waited for when neither presentation is requested.
		if (diaInfo.consolePresentation || diaInfo.webPresentation) {
			// The ports are kept as strings, 4146 and 8001 by default. They are parsed or inserted
			// only when used.
			String consolePort = config.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", "4146");
			String webPage = config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PAGE", "");
			boolean defaultWebServer = config.getAttribute(
					"com.pelviza.dpdev.debug.ATTR_DEFAULT_WEB_SERVER", true);
			String webPort = config.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PORT", "8001");

			boolean launched = false;
			// To launch any presentation we need to wait for DIA to start. This time is 2 minutes defaulted.
			int timeout = 120;
			// Older configurations stored this timeout as a string. On that type mismatch the
			// string is parsed, falling back to 120 if unparsable, and the attribute is saved back
			// as an int. Any other CoreException is rethrown.
			try {
				timeout = config.getAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION",
						120);
			} catch (CoreException ce) {
				// This is an old launch configuration with timeout as string.
				if (ce.getMessage().contains(
						"Attribute " + "com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION" + " is not of type int.")) {
					String timeoutString = config.getAttribute(
							"com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION",
							"120");
					try {
						timeout = Integer.parseInt(timeoutString);
					} catch (NumberFormatException nfe) {
						// Can't parse the string to int, use default.
						timeout = 120;
					}
					// Change the launch configuration attribute to int.
					ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
					wc.setAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", timeout);
					wc.doSave();
				} else
					throw ce;
			}

			monitor.subTask("Waiting to launch presentations (" + timeout + ")");
			// second counts 200 ms ticks, and five ticks take one off timeout. The default 120
			// therefore waits about 120 seconds plus read time. excepFound is -1 unless the
			// previous line read was a separator.
			int second = 0, excepFound = -1;

			// Loop for 2 minutes, or the time indicated by the user, searching for "Core services started." line.
			do {
				if (checkMonitorCancel(launch, project, monitor))
					return;

				// Check if Dia console request has been disconnected.
				if (terminalMap.get(DIA_CONSOLE_OUTPUT_ID + project.getName() +
						diaInfo.device.getIp(false)).isDisconnected()) {
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug",
							"Couldn't launch presentations, Dia console has been disconnected.", null));
				}

				// Read target position from monitor.
				String line = terminalMap.get(DIA_CONSOLE_OUTPUT_ID + project.getName() +
						diaInfo.device.getIp(false)).readLine(lastLine);
				// A null line, meaning nothing was read, also disarms exception detection.
				if (line != null) {
					if (line.equals(CORE_SERVICES_STARTED_STRING)) {
						launched = true;
					} else {
						// This stops the wait before the halt checks, so a missing file never
						// shows the warning dialog.
						if (line.contains(FILE_NOT_FOUND_STRING)) {
							launched = false;
							break;
						}

						// If halt error is detected, stop launching presentation.
						if (line.equals(STARTUP_HALTED_STRING) ||
								line.contains(FATAL_EXCEPTION_HALTING_EXECUTION) ||
								line.contains(FATAL_EXCEPTION_HALTING_EXECUTION_2) ||
								line.contains(INVALID_INITIAL_SETTINGS) ||
								line.startsWith(UNABLE_TO_IMPORT_OS) ||
								line.startsWith(DIA_VERSION_ERROR) ||
								line.startsWith(SETTINGS_FILE_ERROR) ||
								line.startsWith(DIA_ZIP_ERROR) ||
								line.startsWith(DIA_ZIP_NOT_FOUND) ||
								line.startsWith(ZIPFILE_ERROR)) {
							// The launch is marked finished before the dialog. syncExec runs the
							// dialog on the display thread and waits for it to be closed.
							setLaunchingProperty(project, false);
							monitor.done();
							DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openWarning(new Shell(),
											project.getName() + " startup halted",
											"Application startup halted. See " + project.getName() +
											" DIA Terminal view to get more information.");

								}
							});
							return;
						}

						// Detect exceptions in the console.
						if (line.startsWith(SEPARATOR_STRING))
							excepFound = lastLine;
						else if (excepFound > -1 && (line.startsWith(EXCEPTION_STRING) ||
								line.startsWith(FATAL_EXCEPTION))) {
							// Problem detected. Stop waiting for the presentations.
							launched = false;
							// Reached only when the line right after a separator begins with an
							// exception header. Any other line disarms detection.
							break;
						} else
							excepFound = -1;
					}

				} else
					excepFound = -1;

				// lastLine advances at most one line per tick, and only while the terminal cursor
				// is past it. Lines are therefore read in order without skipping.
				if (terminalMap.get(DIA_CONSOLE_OUTPUT_ID + project.getName() + diaInfo.device.getIp(false)).getCursorLine() > lastLine)
					lastLine++;

				sleep(200);

				// Add a second.
				if (++second == 5) {
					// Decrement timeout because 1 second has passed.
					timeout--;
					// Reset counter.
					second = 0;
				}

				monitor.subTask("Waiting to launch presentations (" + timeout + ")");
			} while (!launched && timeout != 0);

			// After a timeout or a detected failure, two work units are reported and no
			// presentation is opened.
			if (!launched) {
				monitor.worked(2);
				return;
			}

			// Presentations can be launched.

			// Console presentation.
			if (diaInfo.consolePresentation) {
				// An empty port skips the console without reporting work. parseInt throws
				// NumberFormatException for a non-numeric port.
				if (consolePort != null && consolePort.length() > 0) {
					// 5 applies to devices that are neither RCIDevice nor LinuxGatewayDevice.
					int tcpTimeout = 5;
					if (diaInfo.device instanceof RCIDevice)
						tcpTimeout = ((RCIDevice)diaInfo.device).getTCPTimeout();
					else
						if (diaInfo.device instanceof LinuxGatewayDevice)
							tcpTimeout = ((LinuxGatewayDevice)diaInfo.device).getTCPTimeout();
					// Open the remote telnet terminal.
					openRemoteTelnetTerminal(project.getName() + " CLI",
							DIA_CONSOLE_PRESENTATION_ID + project.getName(),
							diaInfo.device.getIp(false), Integer.parseInt(consolePort), tcpTimeout);
					// Check value from HashMap.
					if (terminalMap.get(DIA_CONSOLE_PRESENTATION_ID+project.getName()) == null)
						throw new CoreException(new Status(
								IStatus.ERROR, "com.pelviza.dpdev.debug", "Couldn't initialize terminal console", null));

					monitor.worked(1);
				}
			}
			
			if (diaInfo.device instanceof LinuxGatewayDevice) {
				// Web presentation (http), for gateways.
				if (diaInfo.webPresentation) {
					if (webPage != null && webPage.length() > 0) {
						// Open the browser with the configured port, if any.
						if (webPort != null) {
							openWebBrowser(HTTP_PROTOCOL + diaInfo.device.getIp(false) + ":" + webPort + "/" + webPage);
						} else {
							openWebBrowser(HTTP_PROTOCOL + diaInfo.device.getIp(false) + "/" + webPage);
						}
						monitor.worked(1);
					}
				}
			} else {
				// Web presentation (http), for desktop.
				if (diaInfo.webPresentation) {
					if (webPage != null && webPage.length() > 0) {
						// Open the browser with standard port 80.
						if (defaultWebServer || webPort == null) {
							openWebBrowser(HTTP_PROTOCOL + diaInfo.device.getIp(false) + "/" + webPage);
						} else {
							openWebBrowser(HTTP_PROTOCOL + diaInfo.device.getIp(false) + ":" + webPort + "/" + webPage);
						}
						monitor.worked(1);
					}
				}
			}
		}
	}

	/**
	 * A DeviceException gives false, and both launch paths ignore the result. A failed delete
	 * therefore never stops a launch.
	 */
	private boolean removePyrFile(ConfigInformation info) {
		String filePath = "/WEB/python/dia.pyr";
		try {
			return info.device.deleteFile(filePath, 20);
		} catch (DeviceException e) {
			return false;
		}
	}

	/**
	 * Sets the automatic startup breakpoint at the first line.
	 * @param config
	 *           ILaunchConfiguration to retrieve lines.
	 * @throws CoreException
	 *              if any error occurs.
	 */

	@SuppressWarnings("restriction")
	protected void setStartupBreakpoint(final ILaunchConfiguration config, final IProject project) throws CoreException {
		// Get the startup breakpoint preference (0: stop, 1: don't stop, 2: ask).
		int stopAtMain = config.getAttribute("com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", 2);
		// Ask the user if stopAtMain is not in Preferences or Environment tab.
		if (stopAtMain == 2) {
			// Open the dialog asking to set the startup breakpoint.
			showStopDialog(config);
			// Check result from showStopDialog.
			stopAtMain = (addFirstBreakpoint ? 0 :
				1);
		}
		// Only 0 adds the breakpoint. With 2, the dialog answer read from addFirstBreakpoint
		// chooses 0 or 1.
		if (stopAtMain != 0)
			return;

		// The automatic breakpoint will be added in the main file specified in the project finder.
		// That file is auto generated file with the first code line containing some classes.
		DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				String errorMsg = "";
				File diaFile = null;
				IEditorPart editor = null;
				boolean opened = false;
				// Open the main python file editor.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// Try to open file for auto-contained projects.
				if (DpDevBuildPlugin.isAutoContainedProject(project)) {
					// Auto-contained projects keep dia.py at the project root in the workspace.
					IFile file = project.getFile("dia.py");
					diaFile = file.getLocation().toFile();
					if (!diaFile.isFile()) {
						errorMsg = "Error setting the startup breakpoint: Python file " + diaFile.getName() + "doesn't exist.";
					} else {
						try {
							editor = IDE.openEditor(page, file);
							opened = true;
						} catch (PartInitException e) {
							opened = false;
						}
					}
				} else {
					// Try to open file for 3d parties projects imported.
					// Without a valid DIA directory the build used the default DIA, so its dia.py is the one run.
					diaFile = new File(DpDevBuildPlugin.getBuildDiaDir(project), "dia.py");
					// Other projects take dia.py from the DIA directory and open it as a local file store
					// outside the workspace.
					if (!diaFile.isFile()) {
						errorMsg = "Error setting the startup breakpoint: Python file " + diaFile.getName() + "doesn't exist.";
					} else {
						IFileStore fileLocation = EFS.getLocalFileSystem().getStore(diaFile.toURI());
						try {
							editor = IDE.openEditorOnFileStore(page, fileLocation);
							opened = true;
						} catch (PartInitException e) {
							opened = false;
						}
					}
				}
				// A non-empty errorMsg means dia.py was not found, and that overrides any opened
				// state.
				if (errorMsg != null && errorMsg.length() > 0)
					opened = false;
				// Set the marker on the IResource for the editor or in the workspace
				// if the editor is not available.
				IResource resource = null;
				// Marker resource preference matches getResourceForDebugMarkers: the input's
				// IFile, then any IResource adapter, then the workspace root.
				if (opened && editor != null) {
					IEditorInput input = editor.getEditorInput();
					resource = (IResource) input.getAdapter(IFile.class);
					if (resource == null) {
						resource = (IResource) input.getAdapter(IResource.class);
					}
					if (resource == null) {
						resource = ResourcesPlugin.getWorkspace().getRoot();
					}
				} else {
					// Without an editor, only auto-contained projects get a resource. An external
					// dia.py needs the editor to have opened.
					if (DpDevBuildPlugin.isAutoContainedProject(project))
						resource = project.getFile("dia.py");
				}
				// diaFile is set on every path that reaches here, so the parser always gets a
				// file.
				if (opened || resource != null) {
					// Get the first line of valid Python code.
					PythonFileParser myFileParser = new PythonFileParser(diaFile);
					// -1 means the parser found no code line. Its error message is shown and no
					// breakpoint is added.
					int firstCodeLine = myFileParser.getFirstCodeLine();
					if (firstCodeLine == -1) {
						MessageDialog.openInformation(new Shell(), "Couldn't set the startup breakpoint",
								"Error setting the startup breakpoint: " + myFileParser.getErrorMessage());
					} else {
						// The editor input is passed only for non-auto-contained projects with an
						// open editor. Otherwise it is null.
						IEditorInput input = null;
						// Only needed for 3rd party imported projects
						if (!DpDevBuildPlugin.isAutoContainedProject(project) && editor != null)
							input = editor.getEditorInput();
						// Add the breakpoint in the main file.
						addBreakpoint(resource, firstCodeLine, input);
					}
				} else {
					MessageDialog.openInformation(new Shell(), "Couldn't set the startup breakpoint", errorMsg);
				}
			}
		});
	}

	/**
	 * Returns the preferred IResource to use for a brekapoint.
	 * @param editor editor preferred as breakpoint holder.
	 *
	 * @return IResource preferred for breakpoint marker.
	 */
	public static IResource getResourceForDebugMarkers(IEditorPart editor) {
		// Null is returned only for a null editor. Otherwise the workspace root is the last
		// fallback, so the result is non-null.
		if (editor == null) {
			return null;
		}
		IEditorInput input = editor.getEditorInput();
		IResource resource = (IResource) input.getAdapter(IFile.class);
		if (resource == null) {
			resource = (IResource) input.getAdapter(IResource.class);
		}
		if (resource == null) {
			resource = ResourcesPlugin.getWorkspace().getRoot();
		}
		return resource;
	}

	/**
	 * Opens the given URL in the internal or external web browser, depending on the browser preference.
	 * @param url
	 *          the URL to open.
	 */
    protected void openWebBrowser(final String url) {
		// syncExec blocks the caller until the browser has been requested on the display thread.
		DpDevDebugPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
            public void run() {
				// Open an Inner Web Browser
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();

				try {
					// The internal browser uses the URL as its id. The external one uses a fixed
					// id, so it is reused across calls.
					if (WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.INTERNAL) {
						support.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
								url, null, null).openURL(new URL(url));
					} else {
						support.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL | IWorkbenchBrowserSupport.LOCATION_BAR
								| IWorkbenchBrowserSupport.NAVIGATION_BAR,
								"org.eclipse.ui.browser", null, null).openURL(new URL(url));
					}

				} catch (PartInitException e) {
					// Failures are only logged, and the launch continues without the page.
					DpDevDebugPlugin.logError(e.getMessage(), e);
				} catch (MalformedURLException e) {
					DpDevDebugPlugin.logError(e.getMessage(), e);
				}
			}
		});

	}

}
