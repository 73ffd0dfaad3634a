package com.pelviza.dpdev.projects.sample;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.projects.sample.utils.PythonReadMeWriter;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class DpDevPrjSamplesPlugin extends AbstractUIPlugin {
	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.pelviza.dpdev.projects.sample";

	// Project type IDs
	public static final String PYTHON_TYPE_ID = "com.pelviza.dpdev.project.python";
	public static final String DIA_TYPE_ID = "com.pelviza.dpdev.project.dia";

	// Prerequisite tags
	public static final String SOURCE_FOLDER_TAG = "sourceFolder";
	public static final String MAIN_FILE_TAG = "mainFile";
	public static final String SAMPLE_FILES_TAG = "sampleFiles";

	// The shared instance
	private static DpDevPrjSamplesPlugin plugin;

	private static PythonReadMeWriter readmeWriter = null;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault() returns null until start() has run, and logWarning and logError call
		// getDefault().getLog(), so logging needs the plug-in to be started.
		plugin = this;
	}

	/**
	 * Gets the default DP Development plug-in.
	 * 
	 * @return The default plug-in.
	 */
	public static DpDevPrjSamplesPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the Eclipse workspace.
	 * 
	 * @return The workspace.
	 * 
	 * @see IWorkspace
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
	
	/**
	 * Returns the standard display to be used. The method first checks, if the
	 * thread calling this method has an associated display. If so, this display
	 * is returned. Otherwise the method returns the default display.
	 * 
	 * @return The standard display.
	 * 
	 */
	public static Display getStandardDisplay() {
		Display display;
		// getCurrent() is null on a thread with no display, such as a non-UI thread; the default
		// display is then used.
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * Returns the Device Type of the provided project.
	 * 
	 * @param project The project.
	 * @return Device Type or null if the project does not have a remote configuration defined or this configuration does not specify a Device Type.
	 */
	public static String getProjectDeviceType(IProject project) {
		if (project == null)
			return null;
		
		AbstractPrjDescriptor descriptor = null;
		
		// The DIA test runs first, so a project that passes both tests is handled as a DIA
		// project.
		if (DpDevBuildPlugin.isDigiDIAPrj(project))
			descriptor = new DIAPrjDescriptor(project);
		else if (DpDevBuildPlugin.isDigiPythonAppPrj(project))
			descriptor = new PythonAppPrjDescriptor(project);
		
		if (descriptor == null)
			return null;
		
		IRemoteConfiguration config = null;
		
		// parseBoolean gives false for null or any value other than "true" (any case), so a
		// missing setting falls back to the named configuration.
		boolean useDefaultConfig = Boolean.parseBoolean(descriptor.getProjectValue("use_current_remote_config"));
		
		if (useDefaultConfig)
			config = RemoteConfigurationHandler.getCurrentConfiguration();
		else
			config = RemoteConfigurationHandler.getRemoteConfiguration(descriptor.getProjectValue("remote_config_name"));
		
		if (config != null) {
			try {
				// An empty string means a configuration was found but has no device type; null
				// means there is no configuration or the read failed.
				return config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "");
			} catch (CoreException e) {
				return null;
			}
		}		
			
		return null;
	}
	
	/**
	 * Returns the singleton instance of README file writer for Python project samples.
	 * 
	 * @return The writer instance.
	 * 
	 * @see PythonReadMeWriter
	 */
	public static PythonReadMeWriter getReadMeWriter() {
		// The writer is created on the first call and the same instance is returned afterwards.
		if (readmeWriter == null)
			readmeWriter = new PythonReadMeWriter();
		return readmeWriter;
	}

	/**
	 * Logs the specified message as a WARNING.
	 * 
	 * @param warningMsg
	 *            The warning message.
	 * @param t
	 *            The meta throwable object.
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		// The throwable goes to the Status, not to buildMessage, so the stack trace is not copied
		// into the message text.
		Status status = new Status(IStatus.WARNING, PLUGIN_ID, 0, buildMessage("A warning",
				warningMsg, null), t);
		getDefault().getLog().log(status);
	}
	
	/**
	 * Logs the specified message as an ERROR.
	 * 
	 * @param errorMsg
	 *            The error message.
	 * @param t
	 *            The meta throwable object.
	 */
	public static void logError(String errorMsg, Throwable t) {
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, 0, buildMessage("An error",
				errorMsg, null), t);
		getDefault().getLog().log(status);
	}

	/**
	 * For example, ("An error", "x", null) gives "An error occurred in the
	 * com.pelviza.dpdev.projects.sample plug-in. \nx \n". A non-null throwable adds its toString()
	 * followed by its stack trace.
	 */
	private static String buildMessage(String severity, String msg, Throwable t) {
		StringBuffer out = new StringBuffer();
		out.append(severity);
		out.append(" occurred in the " + PLUGIN_ID + " plug-in. \n");
		if (msg != null) {
			out.append(msg + " \n");
		}
		if (t != null) {
			out.append(t.toString());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			out.append(sw.getBuffer().toString());
		}
		return out.toString();
	}
}
