package com.pelviza.dpdev.debug;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class DpDevDebugPlugin extends AbstractUIPlugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.dpdev.debug"; //$NON-NLS-1$

	// The shared instance
	private static DpDevDebugPlugin plugin;

	/**
	 * The constructor
	 */
	public DpDevDebugPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after super.start() returns, so getDefault() stays null if the superclass
		// start throws.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop(). The static log helpers call getDefault() without a null
		// check, so they throw NullPointerException before start or after stop.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static DpDevDebugPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns an available display: 
	 *   First tries to return the display of the current thread.
	 *   If there is no display associated with current thread, returns 
	 *   the default display.
	 * 
	 * @return Display, which is guaranteed to have a non-null parameter, 
	 *         if program is a GUI application.
	 */
	public static Display getStandardDisplay() {
		// Display.getCurrent() is null on a thread that is not a UI thread. Display.getDefault()
		// then supplies the shared display.
		Display display= Display.getCurrent();
		if (display == null)
			display= Display.getDefault();
		
		return display;
	}

	/**
	 * Logs the specified warning with this plug-in's log. 
	 * 
	 * @param warningMsg warning to log
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		// The severity is WARNING, but the status code passed is IStatus.ERROR.
		getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, IStatus.ERROR, "A warning occurred in the " + PLUGIN_ID + " plug-in. \n" + warningMsg, t)); //$NON-NLS-1$
	}
	
	/**
	 * Logs the specified error with this plug-in's log. 
	 * 
	 * @param errorMsg error to log
	 */
	public static void logError(String errorMsg, Throwable t) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t)); //$NON-NLS-1$
	}

	/**
	 * Logs the specified status with this plug-in's log. 
	 * 
	 * @param status status to log
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
	
	/**
	 * Prints a message if debugging is enabled in the plugin
	 * 
	 * @param message message to debug
	 */
	public void debugPrint(String message) {
		// Prints only when the plug-in's debug option is on; otherwise the message is dropped.
		if (this.isDebugging()) {
			System.out.println(message);
		}
	}
}
