package com.pelviza.dpdev.debug.launch.pyApp;

import com.pelviza.dpdev.debug.core.LocalDebugThread;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;
import com.pelviza.dpdev.debug.internal.PythonFileParser;
import com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Launch configuration delegate for Application Runner (Digi Python App Launch Configuration).
 */
public class DigiPythonAppLaunchConfigurationDelegate extends AbstractDigiPythonLaunchConfigurationDelegate {

	/**
	 * Combined with the project name when the terminal opens, so each project gets its own console
	 * output id.
	 */
	private static final String D_PY_APP_CONSOLE_OUTPUT_ID	= "DigiPythonAppConsoleOutput"; //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getRunnerConfigRun()
	 */
	@Override
	protected String getRunnerConfigRun() {
		return "com.pelviza.dpdev.debug.apprunner"; //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getProgramName
	 */
	@Override
	protected String getProgramName(ILaunchConfiguration configuration) throws CoreException {
		// Returns null when the main module attribute is not set.
		return configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_MAIN_MODULE", (String)null); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#getProjectDescriptor(IProject)
	 */
	@Override
	protected AbstractPrjDescriptor getProjectDescriptor(IProject project) {
		// Buffer the project descriptor.
		if (descriptor == null || !descriptor.getProject().equals(project))
			descriptor = new PythonAppPrjDescriptor(project);
		// Repeated calls for the same project return the same descriptor; asking for a different
		// project replaces it.
		return descriptor;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#runRemoteApplication
	 */
	@Override
	protected void runRemoteApplication(ILaunchConfiguration config,
			ILaunch launch, ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// Declared outside the try so the finally block can clear the launching property; it stays
		// null if verifyProject throws.
		IProject project = null;
		try {
			// Check the project configured in the launch configuration.
			project = verifyProject(config);

			// Check if we can continue with the operation.
			if(this.checkMonitorCancel(launch, project, monitor))
				return;

			// Prepare the device depending on the target device type.
			preCheckDeviceConfiguration(info);

			// Send files to the device.
			uploadFiles(project, info, monitor);

			// Reboot device if allowed.
			if (!this.performReboot(launch, project, info, monitor))
				return;

			// Set necessary attributes depending on the target device type.
			preLaunchDeviceConfiguration(info);

			// Check if we can continue with the operation.
			if(this.checkMonitorCancel(launch, project, monitor))
				return;

			// Defaults to an empty string, which leaves a trailing space after "dpdsrv.py" in the
			// command.
			String arguments = config.getAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", "");//$NON-NLS-1$ //$NON-NLS-2$

			// If the target device is a device cloud, launch through it.
			if (info.device.getType() == 3)
				launchDeviceCloud(arguments, info, monitor);

			// Open a terminal window and execute the application runner.
			else
				openTerminal(D_PY_APP_CONSOLE_OUTPUT_ID + project.getName(), "dpdsrv.py " + arguments, info, project, monitor); //$NON-NLS-1$

		} finally {
			// Clear the launching property.
			if (info.device.getType() != 5)
				setLaunchingProperty(project, false);

			// Runs on every exit path, including the early returns after a cancel or a refused
			// reboot. For device type 5 the launching property is left as it is.
			monitor.done();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractDigiPythonLaunchConfigurationDelegate#debugRemoteApplication
	 */
	@Override
	protected void debugRemoteApplication(ILaunchConfiguration config,
			ILaunch launch, ConfigInformation info, IProgressMonitor monitor) throws CoreException {
		// Declared outside the try so the finally block can reach it; it stays null if
		// verifyProject throws.
		IProject project = null;
		try {
			// Check the project configured in the launch configuration.
			project = verifyProject(config);

			// Prepare the device depending on the target device type.
			preCheckDeviceConfiguration(info);

			// Check if we can continue with the operation.
			if (this.checkMonitorCancel(launch, project, monitor))
				return;

			// Get the main application file.
			IFile mainFile = project.getFile(this.checkFile(config));

			// Check if the first breakpoint must be added (0 = yes, 1 = no, 2 = ask).
			int stopAtMain = config.getAttribute("com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", 2); //$NON-NLS-1$
			// 2 means ask. The dialog sets addFirstBreakpoint, which is then mapped to 0 (add) or
			// 1 (skip).
			if (stopAtMain == 2) {
				showStopDialog(config);
				stopAtMain = (addFirstBreakpoint) ? 0 : 1;
			}
			if (stopAtMain == 0) {
				// The parser reads the file at its local file system location, not the uploaded
				// copy.
				PythonFileParser myFileParser = new PythonFileParser(mainFile.getLocation().toFile());
				int firstCodeLine = myFileParser.getFirstCodeLine();
				// -1 means the parser could not find a code line.
				if (firstCodeLine == -1) {
					// If the first code line cannot be found, just show a message,
					// but don't stop the launch.
					final String msg = "Error setting the startup breakpoint: " + //$NON-NLS-1$
						myFileParser.getErrorMessage();
					// syncExec runs the dialog on the display thread and blocks the launch until
					// the user closes it.
					DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openInformation(new Shell(),"Couldn't set the startup breakpoint", msg); //$NON-NLS-1$
						}
					});
				} else {
					// The first code line was found, open the main file in the editor.
					DpDevDebugPlugin.getStandardDisplay().syncExec(new Runnable() {
						public void run() {
							// mainFile is captured by this anonymous class, so it must stay
							// effectively final. A failure to open the editor is ignored and the
							// launch goes on.
							final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							try {
								IDE.openEditor(page, mainFile);
							} catch (PartInitException e) {}
						}
					});

				}
				this.addBreakpoint(mainFile, firstCodeLine, null);
			}

			// Send files to the device.
			uploadFiles(project, info, monitor);

			// Reboot device if allowed.
			if (!this.performReboot(launch, project, info, monitor))
				return;

			// Check if we can continue with the operation.
			if(this.checkMonitorCancel(launch, project, monitor))
				return;

			// Check if we can start a new debug session.
			if(!startDebuggingSession()){
				setLaunchingProperty(project, false);
				return;
			}

			// For this device type, launch a local debug thread.
			if (info.device.getType() == 130) {
				// Start the Local Debug Thread for handling the communications.
				LocalDebugThread localDebugThread = new LocalDebugThread(info.device.getDeviceInfo());
				// On failure the thread's error message is thrown as a CoreException. The finally
				// block still clears the launching property and ends the monitor.
				if (!localDebugThread.startThread()){
					setLaunchingProperty(project, false);
					throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", //$NON-NLS-1$
							localDebugThread.getErrorMessage(), null));
				}
			}

			// Read only after the debug session and any local debug thread have started.
			String arguments = config.getAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", "");//$NON-NLS-1$ //$NON-NLS-2$

			// If the target device is a device cloud, launch through it.
			if (info.device.getType() == 3)
				launchDeviceCloud(arguments, info, monitor);

			// Otherwise, set necessary attributes depending on the target device type
			// and open a terminal window and execute the application runner in debug mode.
			else {
				// Unlike run mode, device configuration is applied only on this branch, after the
				// debug session has started, and never for device cloud targets.
				preLaunchDeviceConfiguration(info);
				openTerminal(D_PY_APP_CONSOLE_OUTPUT_ID + project.getName(), "dpdsrv.py " + arguments, info, project, monitor); //$NON-NLS-1$
			}

		} finally {
			// Clear the launching property.
			setLaunchingProperty(project, false);


			// In debug mode the launching property is cleared on every exit, whatever the device
			// type.
			monitor.done();
		}
	}

	/**
	 * Empties the given folder (container) recursively, but it does NOT remove
	 * the folder. Files ending in ".md5" are kept.
	 *
	 * @param folder The folder to be emptied.
	 */
	protected void emptyFolder(File folder) {
		// Create a list of the children of the folder.
		File[] children = folder.listFiles();
		// listFiles returns null if the path is not a directory or cannot be read; nothing is
		// removed then.
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isFile()) {
				// Matched against the full path, so ".md5" files are kept at every depth.
				// Sub-folders are emptied but never deleted, and a failed delete is ignored.
				if (children[i].toString().endsWith(".md5")) //$NON-NLS-1$
					continue;
				// If the item is a file, then we must remove the file.
				children[i].delete();
			} else if (children[i].isDirectory())
				// If the item is a folder, then we need to call
				// recursively the function again.
				emptyFolder(children[i]);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.debug.launch.AbstractLaunchConfigurationDelegate#calculateCompleteWork
	 */
	@Override
	protected int calculateCompleteWork(ConfigInformation info) {
		// Upload the main file and dpdsrv.py.
		int ticks = info.filesToUpload.size();
		// Upload the zip file if it exists.
		ticks++;
		// Wait time if the zip file is uploaded.
		if (info.zipFileToUpload) {
			// Wait until disconnection.
			if (info.device.getRebootTimeout() > 0)
				ticks += 2;
		}
		// Start the application.
		ticks++;
		// Example: two files to upload, a zip to upload and a reboot timeout above 0 gives 2 + 1 +
		// 2 + 1 = 6 ticks; without the zip it gives 4. The zip tick is always counted.
		return ticks;
	}

	@Override
	protected void getTransferFiles(IProject project, IFile mainFile,
			ConfigInformation info, String mode, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Retrieving files to transfer ..."); //$NON-NLS-1$
		// The project-relative folder is used for the zip checks and the OS path for the uploaded
		// files. Both must point at the same build output.
		String folderName = "build/release"; //$NON-NLS-1$
		String workingFolder = project.getLocation().toOSString() +
				File.separator + "build" + File.separator + "release"; //$NON-NLS-1$ //$NON-NLS-2$
		// Debug mode switches both paths to the debug build output.
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			folderName = "build/debug"; //$NON-NLS-1$
			workingFolder = project.getLocation().toOSString() +
				File.separator + "build" + File.separator + "debug"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Create the list of files to transfer.
		info.filesToUpload = new ArrayList<File>();

		// Main file (first of the list).
		String name = DPDevPlugin.getRemoteConfigurationHandler().getRemoteFileName(mainFile.getName(),
				DpDevBuildPlugin.getProjectDeviceType(project));
		// The name is mapped for the project's device type, so it can differ from the workspace
		// file name.
		info.filesToUpload.add(new File(workingFolder + File.separator + name));

		// Remote runner.
		info.filesToUpload.add(new File(workingFolder + File.separator +
				"dpdsrv" + "." + "py")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// zip file if it exists.
		info.zipFileToUpload = checkZipFile("/" + folderName + "/" + DpDevBuildPlugin.getZipName(project) + ".zip", project, info); //$NON-NLS-1$ //$NON-NLS-2$
		// Debug mode requires dpdebug.zip and fails the launch without it. It also forces a zip
		// upload even when the project zip is missing.
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			if (!checkZipFile("/" + folderName + "/" + "dpdebug" + ".zip", project, info)) //$NON-NLS-1$ //$NON-NLS-2$
				throw new CoreException(new Status(IStatus.ERROR, "com.pelviza.dpdev.debug", //$NON-NLS-1$
						"Can't find dpdebug.zip file inside project " + project.getName(), null)); //$NON-NLS-1$
			info.zipFileToUpload = true;
		}
	}
}
