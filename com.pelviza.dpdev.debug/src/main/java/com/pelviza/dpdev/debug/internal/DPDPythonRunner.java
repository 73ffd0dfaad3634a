package com.pelviza.dpdev.debug.internal;

import com.pelviza.dpdev.debug.DpDevDebugPlugin;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.python.pydev.debug.ui.launching.PythonRunnerConfig;

/**
 * Runs a Python launch configuration as a local process of the launch. The same process runs in
 * run and debug mode: in debug mode the generated dpdsrv.py connects to the remote debugger server
 * itself (pydevd.settrace), so no debug target is started here.
 */
public class DPDPythonRunner {

	/**
	 * Starts the interpreter and registers the process with the launch. The process output is
	 * captured, so the returned process has a streams proxy.
	 * 
	 * @param config the resolved configuration: command line, working directory and environment.
	 * @param launch the launch the process belongs to.
	 * @param monitor the progress monitor, may be {@code null}.
	 * @return the process of the launch.
	 * @throws IOException if the interpreter cannot be started.
	 * @throws CoreException if the process cannot be registered with the launch.
	 */
	public static IProcess run(PythonRunnerConfig config, ILaunch launch, IProgressMonitor monitor) throws CoreException, IOException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		String[] cmdLine = config.getCommandLine();
		monitor.subTask("Starting " + DebugPlugin.renderArguments(cmdLine, null));

		ProcessBuilder builder = new ProcessBuilder(cmdLine);
		File workingDirectory = config.getWorkingDirectory();
		if (workingDirectory != null)
			builder.directory(workingDirectory);
		// A null environment means the process inherits this one.
		String[] envp = config.getEnvironment();
		if (envp != null) {
			Map<String, String> environment = builder.environment();
			environment.clear();
			for (String entry : envp) {
				int equals = entry.indexOf('=');
				if (equals > 0)
					environment.put(entry.substring(0, equals), entry.substring(equals + 1));
			}
		}
		Process process = builder.start();

		// The label is the interpreter followed by the start time, as in the Debug view.
		String label = MessageFormat.format("{0} ({1})", new Object[] {cmdLine[0],
				DateFormat.getInstance().format(new Date(System.currentTimeMillis()))});
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(IProcess.ATTR_CMDLINE, DebugPlugin.renderArguments(cmdLine, null));
		IProcess iProcess = DebugPlugin.newProcess(launch, process, label, attributes);
		if (iProcess == null) {
			process.destroy();
			throw new CoreException(new Status(IStatus.ERROR, DpDevDebugPlugin.PLUGIN_ID,
					"Could not register the process " + cmdLine[0] + " with the launch.", null));
		}
		monitor.worked(1);
		return iProcess;
	}
}
