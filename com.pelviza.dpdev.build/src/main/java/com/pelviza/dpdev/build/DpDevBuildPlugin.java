package com.pelviza.dpdev.build;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.internal.ProjectCreator;
import com.pelviza.workbench.core.AbstractProjectDescriptor;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.PythonNatureWithoutProjectException;
import org.python.pydev.plugin.nature.IPythonNatureListener;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.plugin.nature.PythonNatureListenersManager;

/**
 * Internal plugin for Digi Python SDK build.
 */
public class DpDevBuildPlugin extends AbstractUIPlugin {

	// Constants.
	/** The plug-in ID. */
	public static final String PLUGIN_ID = "com.pelviza.dpdev.build";

	/** Default name of the output ZIP file for DIA projects. */
	public static final String DEFAULT_DIA_ZIP_RESULT = "dia.zip";

	/** Launch configuration type IDs. */
	public static final String ID_DIGI_PYTHON_APP_LAUNCH_CONFIGURATION_TYPE =
			"com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration";
	public static final String ID_DIGI_DIA_LAUNCH_CONFIGURATION_TYPE =
			"com.pelviza.dpdev.debug.DigiDIALaunchConfiguration";
	public static final String ID_DIGI_DIA_LOCAL_LAUNCH_CONFIGURATION_TYPE =
			"com.pelviza.dpdev.debug.LocalDIALaunchConfiguration";

	/** Launch configurations attributes IDs. */
	public static final String ATTR_PROJECT =
			"com.pelviza.dpdev.debug.ATTR_PROJECT";
	public static final String ATTR_MAIN_MODULE =
			"com.pelviza.dpdev.debug.ATTR_MAIN_MODULE";
	public static final String ATTR_YML_FILE =
			"com.pelviza.dpdev.debug.ATTR_YML_FILE";

	// Properties IDs.

	/** 'compile_sources' boolean property ID. */
	public static final QualifiedName compileSources =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "compile_sources");
	/** 'remove_docstrings' boolean property ID. */
	public static final QualifiedName removeDocStrings =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "remove_docstrings");
	/** 'use_current_remote_config' boolean property ID. */
	public static final QualifiedName useCurrentRemoteConfig =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "use_current_remote_config");
	/** 'remote_config_name' String property ID. */
	public static final QualifiedName remoteConfigName =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "remote_config_name");
	/**  'device' property ID. */
	public static final QualifiedName selectedDevice =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "device");
	/**  'IP' property ID. */
	public static final QualifiedName selectedIP =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "IP");
	/** 'entry_point' String property ID. */
	public static final QualifiedName entryPoint =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "entry_point");
	/** 'configuration_file'String property ID. */
	public static final QualifiedName configurationFile =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "configuration_file");
	/** 'autocontained_project' boolean property ID. */
	public static final QualifiedName autoContainedProject =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "autocontained_project");
	/** 'use_Dia_defaults' boolean property ID.*/
	public static final QualifiedName useDiaDefaults =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "use_Dia_defaults");
	/** 'use_Dia_version' String property ID. */
	public static final QualifiedName useDiaVersion =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "use_Dia_version");
	/** 'Dia_path' String property ID. */
	public static final QualifiedName diaPath =
			new QualifiedName("com.pelviza.dpdev.build.prjProperties", "Dia_path");

	// Constants.
	/** The custom devices folder. */
	public static final String CUSTOM_DEVICES_FOLDER = "custom_devices";
	/** The custom presentations folder. */
	public static final String CUSTOM_PRESENTATIONS_FOLDER = "custom_presentations";
	/** The custom loggers folder. */
	public static final String CUSTOM_LOGGERS_FOLDER = "custom_loggers";
	/** The custom services folder. */
	public static final String CUSTOM_SERVICES_FOLDER = "custom_services";
	/** The source folder. */
	public static final String SRC_FOLDER = "src";
	/** The build folder. */
	public static final String BUILD_FOLDER = "build";
	/** The release build folder. */
	public static final String RELEASE_FOLDER = "release";
	/** The debug build folder. */
	public static final String DEBUG_FOLDER = "debug";
	/** The resources folder. */
	public static final String RESOURCES_FOLDER = "resources";
	/** The package file name. */
	public static final String PACKAGE_FILE_NAME = "__init__";
	/** The debug zip deployment file name. */
	public static final String DEBUG_ZIP_FILE_NAME = "dpdebug";
	/** The launch server file name. */
	public static final String LAUNCH_FILE_NAME = "dpdsrv";
	/** Release mode constant. */
	public static final int RELEASE_MODE = 1;
	/** Debug mode constant. */
	public static final int DEBUG_MODE = 0;
	/** DIA project constant.*/
	public static final int DIA_PROJECT = 1;
	/** Python App. project constant. */
	public static final int PYTHON_PROJECT = 0;

	/** YML file extension. */
	public static final String YML_EXTENSION = "yml";
	/** PY module extension. */
	public static final String PY_EXTENSION = "py";
	/** PYC module suffix. */
	public static final String SUFFIX_PYC = "_pyc";
	public static final String SUFFIX_PY = "_py";
	
	// Variables.
	/** The shared instance. */
	private static DpDevBuildPlugin plugin;
	/** The DPDev ProjectCreator. */
	private static ProjectCreator dpDevProjectCreator;
	/** The resource change listener. */
	private IResourceChangeListener changeListener;
	/** The Python nature listener. */
	private IPythonNatureListener pythonNatureLister;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The shared instance is set before the listeners exist, because logError inside them goes
		// through getDefault().
		super.start(context);
		plugin = this;
		// Both listeners are created before they are registered below, so the add calls never
		// receive a null listener.
		initializeResourceListener();
		initializePythonNatureListener();

		// Registered only for POST_BUILD, so problem markers are checked once a build has finished
		// rather than on every resource change.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(changeListener, IResourceChangeEvent.POST_BUILD);
		PythonNatureListenersManager.addPythonNatureListener(pythonNatureLister);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Null checks cover a start() that failed before the listeners were created.
		if (changeListener != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(changeListener);
		if (pythonNatureLister != null)
			PythonNatureListenersManager.removePythonNatureListener(pythonNatureLister);
		// Cleared before super.stop(), so getDefault() returns null once shutdown has begun.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static DpDevBuildPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 * 
	 * @param path the path
	 * 
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Get the current standard display.
	 * 
	 * @return The current Display
	 */
	public static Display getStandardDisplay() {
		// Display.getCurrent() is non-null only on a UI thread; other threads fall back to the
		// default display.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * Initializes a resource listener for changes in the workspace projects.
	 * Checks for critical errors and shows the Problems View if so.
	 */
	private void initializeResourceListener() {
		changeListener = new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				// Only the top-level children of the workspace delta are inspected, and only those
				// of type PROJECT are checked for problems.
				IResourceDelta[] delta = event.getDelta().getAffectedChildren();
				for (int i = 0; i < delta.length; i++) {
					try {
						if (delta[i].getResource().getType() == IResource.PROJECT) {
							if (areThereProblems((IProject) delta[i].getResource())) {
								// Opening a view must happen on the UI thread; asyncExec queues it
								// without blocking the notifying thread.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										showProblemsView();
									}
								});
								// The view is shown at most once per event, even when several
								// changed projects have problems.
								break;
							}
						}
					} catch (CoreException e) {
						// Ignored, continue with the next project.
					}
				}
			}
		};
	}

	/**
	 * Creates the PyDev listener that marks Digi projects with the session property "forceBuild" =
	 * "true" whenever PyDev rebuilds their Python path.
	 */
	private void initializePythonNatureListener() {
		pythonNatureLister = new IPythonNatureListener() {
			@Override
			public void notifyPythonPathRebuilt(IProject project, IPythonNature nature) {
				// Projects with neither Digi nature, and projects whose natures cannot be read,
				// are left untouched.
				if (project == null)
					return;
				AbstractPrjDescriptor prjDescriptor = null;
				try {
					// The Python App nature is tested first, so a project with both natures gets a
					// PythonAppPrjDescriptor.
					if (project.hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature()))
						prjDescriptor = new PythonAppPrjDescriptor(project);
					else if (project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature()))
						prjDescriptor = new DIAPrjDescriptor(project);
				} catch (CoreException e) {
					return;
				}
				if (prjDescriptor != null)
					prjDescriptor.setPropertyForSession("forceBuild", "true");
			}
		};
	}

	/**
	 * Checks if there are problems in this project.
	 * 
	 * @param prj The project to check.
	 * @return {@code true} if there are errors or warnings in the project, {@code false} otherwise.
	 * @throws CoreException If the project markers cannot be read.
	 */
	private boolean areThereProblems(IProject prj) throws CoreException {
		// Includes marker subtypes of PROBLEM and searches every depth of the project.
		IMarker[] markers = prj.findMarkers(IMarker.PROBLEM, true,
				IResource.DEPTH_INFINITE);
		for (int i=0; i < markers.length; i++) {
			// A marker with no severity reads as 0 (SEVERITY_INFO), so it never counts; warnings
			// count the same as errors.
			if (markers[i].getAttribute(IMarker.SEVERITY, 0) ==
					IMarker.SEVERITY_ERROR
					|| markers[i].getAttribute(IMarker.SEVERITY, 0) ==
					IMarker.SEVERITY_WARNING)
				return true;
		}
		return false;
	}

	/**
	 * Shows the Problems View.
	 */
	private void showProblemsView() {
		// Must run on the UI thread; it is called through asyncExec from the resource listener.
		IWorkbenchWindow window = this.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		IViewReference viewRef =  page.findViewReference("org.eclipse.ui.views.ProblemView");
		// Opens the Problems view if the page does not have it yet; otherwise brings the existing
		// one to the front, restoring it if needed.
		if (viewRef == null) {
			try {
				page.showView("org.eclipse.ui.views.ProblemView");
			} catch (PartInitException e) {
				logError(null, e);
			}
		} else
			page.bringToTop(viewRef.getView(true));
	}

	/**
	 * Calculates the name of the resulting deployment ZIP file from the project.
	 * 
	 * @param project The Python project.
	 * @return The resulting file name, or an empty string if the project is
	 *         {@code null} or has no device type.
	 */
	public static String getZipName(IProject project) {
		// For a project named "Foo", "_Foo" and its device type go to the remote configuration
		// handler to build the ZIP name.
		if (project == null)
			return "";

		String deviceType = getProjectDeviceType(project);
		// A project with no readable remote configuration or device type has no ZIP name.
		if (deviceType == null)
			return "";

		return DPDevPlugin.getRemoteConfigurationHandler().getRemoteFileName(
				"_" + project.getName(), deviceType);
	}

	/**
	 * Returns the name of the specified month number.
	 *
	 * @param month The number of the month (1 --> January, 12 --> December).
	 * @return The name of the month, an empty string if {@code month} is not a valid month number. 
	 */
	public static String getMonthName(int month) {
		// Any value outside 1..12, including 0 and negatives, yields an empty string.
		String retMonth = "";

		switch (month) {
		case 1:
			retMonth = "January";
			break;
		case 2:
			retMonth = "February";
			break;
		case 3:
			retMonth = "March";
			break;
		case 4:
			retMonth = "April";
			break;
		case 5:
			retMonth = "May";
			break;
		case 6:
			retMonth = "June";
			break;
		case 7:
			retMonth = "July";
			break;
		case 8:
			retMonth = "August";
			break;
		case 9:
			retMonth = "September";
			break;
		case 10:
			retMonth = "October";
			break;
		case 11:
			retMonth = "November";
			break;
		case 12:
			retMonth = "December";
			break;
		}
		return retMonth;
	}

	/**
	 * Sets new attribute values in the Digi Launch Configurations of a project.
	 * 
	 * @param project The Launch Configuration {@code project} attribute must end with the name of {@code project}.
	 * @param configurationTypes The launch configuration type IDs to look for.
	 * @param attrName The Configuration attributes to be modified.
	 * @param attrType The new values of the attributes.
	 */
	public static void refreshLaunchConfigurations(IProject project,
			String[] configurationTypes,
			String[] attrName,
			String[] attrType
			) {

		final ILaunchConfiguration[] configs = DebugUIPlugin.getDefault()
				.getLaunchConfigurationManager()
				.getApplicableLaunchConfigurations(configurationTypes, project);
		for (int i=0; i<configs.length; i++) {
			try {
				String name = configs[i].getAttribute(ATTR_PROJECT, "");
				// Suffix match, so a project named "App" also matches a configuration whose
				// project attribute is "MyApp".
				if (name.endsWith(project.getName())) {
					final ILaunchConfigurationWorkingCopy wc =
							configs[i].copy(configs[i].getName());
					// Pairs names and values by index and stops at the shorter array; with 3 names
					// and 2 values only the first two are set.
					for (int j=0; j<attrName.length && attrType.length >= j+1; j++) {
						wc.setAttribute(attrName[j], attrType[j]);
					}
					configs[i] = wc.doSave();
				}
			} catch (CoreException e) {
				// A configuration that cannot be read, copied or saved is skipped and the rest are
				// still processed.
				continue;
			}
		}
	}

	/**
	 * Gets the File object associated to main module of the specified driver.
	 * 
	 * @param driver The driver name.
	 * @param project The IProject where the driver may exist
	 * 
	 * @return The corresponding File object.
	 * 
	 * @see File
	 */
	public static File getDiaPythonDriverFile(String driver, IProject project) {
		// Lookup order: project folder, then "src" under the project's Dia_path, then "src" under
		// the default DIA folder.
		if (driver == null)
			return null;

		// Try the project folder.
		File driverFile = null;
		if (project != null) {
			// When no Dia_path is set, getDiaDir returns null and the File constructor treats
			// "src/<driver>" as a relative path.
			driverFile = (project.getLocation().append(driver)).toFile();
			if (!driverFile.exists() || !driverFile.isFile()) {
				// Try DIA folder/src
				driverFile = new File(getDiaDir(project), SRC_FOLDER + File.separator + driver);
			}
		}

		// Try the 'default DIA project'
		if (driverFile == null || !driverFile.exists() || !driverFile.isFile())
			driverFile = new File(DPDevPlugin.getDefault().getDefaultDigiDIADir(), SRC_FOLDER + File.separator + driver);
		// The last candidate is returned even if it does not exist, so callers must check
		// exists().
		return driverFile;
	}

	/**
	 * Returns the Python Nature ID. This ID matches the extension point defined
	 * in the {@code plugin.xml} file of this project.
	 * 
	 * @return The Python Nature ID.
	 */
	public static String getDigiPythonAppProjectNature() {
		return "com.pelviza.dpdev.build.DpDevPythonPrjNature";
	}

	/**
	 * Reads project's '.project' configuration file and obtains the
	 * corresponding value for {@code entry_point} field.
	 * 
	 * @param project The Python Project to process. Project must be open for succeed operation.
	 * @return The remote file name of the {@code entry_point} file, or an empty string if none is set.
	 */
	public static String getEntryPointFileName(IProject project) {
		// Only the entry point's file name, not its project path, is mapped to a remote name for
		// the project's device type.
		final IFile entryPoint = getEntryPointResource(project);
		if (entryPoint != null) return DPDevPlugin.getRemoteConfigurationHandler().getRemoteFileName(entryPoint.getName(), getProjectDeviceType(project));
		else return "";
	}

	/**
	 * Reads project's '.project' configuration file and obtains the
	 * corresponding value for {@code entry_point} field.
	 * 
	 * @param project The Python Project to process. Project must be open for succeed operation.
	 * @return The {@code entry_point} IFile resource
	 */
	public static IFile getEntryPointResource(IProject project) {
		if (project == null)
			return null;
		PythonAppPrjDescriptor prjDescriptor = new PythonAppPrjDescriptor(project);
		// An empty entry_point value means no entry point; otherwise it is resolved as a path
		// relative to the project.
		if (prjDescriptor != null &&
				prjDescriptor.getProjectValue("entry_point").length() != 0)
			return project.getFile(prjDescriptor.getProjectValue("entry_point"));
		else
			return null;
	}

	/**
	 * Retrieves project's DIA location property.
	 * 
	 * @param project The project to get the property of. Project must be
	 *        open for succeed operation.
	 * 
	 * @return The custom DIA folder location property if the project is properly
	 *         configured to use a particular DIA version, {@code null} otherwise.
	 */
	public static String getDiaDir(IProject project) {
		if (project == null)
			return null;
		DIAPrjDescriptor prjDescriptor = new DIAPrjDescriptor(project);
		// The raw Dia_path string is returned; an empty value maps to null.
		if (prjDescriptor != null &&
				prjDescriptor.getProjectValue("Dia_path").length() != 0)
			return prjDescriptor.getProjectValue("Dia_path");
		else
			return null;
	}

	/**
	 * Retrieves the DIA folder a build of the project uses.
	 * 
	 * @param project The project to get the folder of.
	 * 
	 * @return The project's DIA folder, ending in "/", or the default DIA folder where the
	 *         project's is unset or is not a folder.
	 */
	public static String getBuildDiaDir(IProject project) {
		String diaDir = DPDevPlugin.completePath(getDiaDir(project));
		if (diaDir == null || !(new File(diaDir)).isDirectory())
			diaDir = DPDevPlugin.getDefault().getDigiDIADir();
		return diaDir;
	}

	/**
	 * Retrieves the {@link IDevice} associated with the active configuration of the
	 * specified project.
	 * 
	 * @param project The project for which to get the {@link IDevice}.
	 * 
	 * @return The {@link IDevice} associated with the active configuration of the
	 *         specified project.
	 */
	public static IDevice getProjectDevice(IProject project) {
		if (project == null)
			return null;
		// The configuration passed on is null when the project has neither Digi nature.
		return DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(getProjectRemoteConfiguration(project));
	}
	
	/**
	 * Retrieves the device type of the {@link IRemoteConfiguration} associated with the specified project.
	 * 
	 * @param project The project for which to get the device type.
	 * 
	 * @return The device type id of the {@link IRemoteConfiguration} for the specified project.
	 */
	public static String getProjectDeviceType(IProject project) {
		if (project == null)
			return null;
		String deviceType = null;
		IRemoteConfiguration remoteConfig = getProjectRemoteConfiguration(project);
		if (remoteConfig != null)
			try {
				// Stays null when the attribute is absent or cannot be read, which makes
				// getZipName return an empty string.
				deviceType = remoteConfig.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
			} catch (CoreException e) {
			}
		return deviceType;
	}

	/**
	 * Retrieves the {@link IRemoteConfiguration} associated with the specified project.
	 * 
	 * @param project The project for which to get the {@link IRemoteConfiguration}.
	 * 
	 * @return The {@link IRemoteConfiguration} that the specified project is using.
	 */
	public static IRemoteConfiguration getProjectRemoteConfiguration(IProject project) {
		if (project == null)
			return null;
		AbstractProjectDescriptor prjDescriptor = null;
		// The DIA nature is tested first, so a project with both natures is read through
		// DIAPrjDescriptor.
		if (isDigiDIAPrj(project)) {
			prjDescriptor = new DIAPrjDescriptor(project);
		} else if (isDigiPythonAppPrj(project)) {
			prjDescriptor = new PythonAppPrjDescriptor(project);
		}
		// Projects with neither Digi nature have no remote configuration.
		if (prjDescriptor == null)
			return null;

		// Boolean.parseBoolean accepts "true" in any case; any other or empty value falls back to
		// the named configuration.
		if (Boolean.parseBoolean(prjDescriptor.getProjectValue("use_current_remote_config")))
			return RemoteConfigurationHandler.getCurrentConfiguration();
		return RemoteConfigurationHandler.getRemoteConfiguration(prjDescriptor.getProjectValue("remote_config_name"));
	}

	/**
	 * Returns the DIA Nature ID. This ID matches the extension point defined
	 * in the {@code plugin.xml} file of this project.
	 * 
	 * @return The Digi Nature ID.
	 */
	public static String getDigiPythonDIAProjectNature() {
		return "com.pelviza.dpdev.build.DpDevDIAPrjNature";
	}

	/**
	 * Checks if the provided project is a Python App. project.
	 * 
	 * @param project The project to check, it must be open.
	 * 
	 * @return {@code true} if the project is a Python App. project, {@code false} otherwise.
	 */
	public static boolean isDigiPythonAppPrj(IProject project) {
		try {
			// hasNature throws for closed or missing projects, which is reported as not a Digi
			// project.
			return project.hasNature(getDigiPythonAppProjectNature());
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Checks if the provided project is a DIA project.
	 * 
	 * @param project The project to check, it must be open.
	 * 
	 * @return {@code true} if the project is a DIA project, {@code false} otherwise.
	 */
	public static boolean isDigiDIAPrj(IProject project) {
		try {
			return project.hasNature(getDigiPythonDIAProjectNature());
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Returns the resolved YML file resource.
	 * 
	 * @param project The project that holds the YML file.
	 *
	 * @return The resolved YML file resource.
	 */
	public static IFile getYmlFileResource(IProject project) {
		if (project == null)
			return null;
		final DIAPrjDescriptor diaPrjDescriptor = new DIAPrjDescriptor(project);
		// An empty configuration_file value means no YML file; otherwise it is a path relative to
		// the project.
		if (diaPrjDescriptor != null &&
				diaPrjDescriptor.getProjectValue("configuration_file").length() != 0) {
			return project.getFile(diaPrjDescriptor.getProjectValue("configuration_file"));
		} else
			return null;
	}

	/**
	 * Returns the complete filename for the YML Application Package file.
	 * 
	 * @param project The project that holds the YML file.
	 *
	 * @return The resolved YML file resource name. If no file is specified
	 *         then empty ""
	 */
	public static String getYmlFileName(IProject project) {
		final IFile ymlFile = getYmlFileResource(project);
		if (ymlFile != null)
			return ymlFile.getName();
		else
			return "";
	}

	/**
	 * Gets the singleton {@link ProjectCreator} of DPDev plugin.
	 * 
	 * @return The singleton {@link ProjectCreator} of DPDev plugin.
	 * 
	 * @see ProjectCreator
	 */
	public static ProjectCreator getDpDevProjectCreator() {
		// Created on first use and reused by every later call.
		if (dpDevProjectCreator == null)
			dpDevProjectCreator = new ProjectCreator();
		return dpDevProjectCreator;
	}

	/**
	 * Creates source folders.
	 *
	 * @param project The current project.
	 * @param sourceFolders The list of source folders.
	 * @param monitor The progress monitor.
	 * 
	 * @see ProjectCreator
	 * @see IProject
	 * @see IProgressMonitor
	 */
	public static void createListCustomSourceFolder(IProject project, String[] sourceFolders, 
			IProgressMonitor monitor) {
		try {
			getDpDevProjectCreator().createListCustomSourceFolder(project, sourceFolders, monitor);
		} catch (CoreException e) {
			// Failures are logged rather than thrown, so the caller continues without the folders.
			logError("", e);
		}
	}

	/**
	 * Determine if the project is a autocontained project.
	 *
	 * @param project The IPorject to be check.
	 *
	 * @return true if the project is a DIA project and the Variable
	 * autocontained_project is set to true
	 *
	 * @see DIAPrjDescriptor
	 */
	public static boolean isAutoContainedProject(IProject project) {
		try {
			// Non-DIA projects return false without reading the descriptor.
			if (!project.hasNature(getDigiPythonDIAProjectNature())) {
				return false;
			}
			final DIAPrjDescriptor descriptor =	new DIAPrjDescriptor(project);
			// Only the exact lower-case string "true" counts, unlike the case-insensitive
			// parseBoolean used for use_current_remote_config.
			if (!descriptor.getProjectValue("autocontained_project").equals("true")) {
				return false;
			}
			return true;
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Processes interpreter associated with this project.
	 * Verifies if an specific interpreter is associated with the project; if no specific interpreter is associated,
	 * the default Python interpreter of the DPDev plug-in is returned.
	 *
	 * @param project The project to get the interpreter of.
	 * @return The path of the interpreter executable.
	 */
	public static String getProjectInterpreter(IProject project) {
		PythonNature pNature = PythonNature.getPythonNature(project);
		try {
			String confInterpreter = pNature.getProjectInterpreterName();
			// A missing name or "default" in any case uses the DPDev default interpreter.
			if (confInterpreter != null && !confInterpreter.equalsIgnoreCase("default"))
				return pNature.getProjectInterpreter().getExecutableOrJar();
		} catch (CoreException e) {
		} catch (MisconfigurationException e) {
		} catch (PythonNatureWithoutProjectException e) {
		}
		// Also reached when the PyDev interpreter lookup throws any of the caught exceptions.
		return DPDevPlugin.getDefault().getDefaultPythonInterpreter();
	}

	/**
	 * Returns the line delimiter preference.
	 * 
	 * @param project The project to get the line delimiter preference
	 * from. The project must be open.
	 * 
	 * @return The line delimiter configured in project preferences or in
	 * workspace if the project is {@code null}.
	 */
	public static String getLineDelimiterPreference(IProject project) {
		if (project != null) {
			IScopeContext[] scopeContext = new IScopeContext[] {new ProjectScope(project)};
			// A null default lets an unset project preference fall through to the workspace value.
			String lineDelimiter = Platform.getPreferencesService().getString(
					Platform.PI_RUNTIME, Platform.PREF_LINE_SEPARATOR, null, scopeContext);
			if (lineDelimiter != null)
				return lineDelimiter;
		}
		IScopeContext[] scopeContext = new IScopeContext[] {InstanceScope.INSTANCE};
		// Platform.PREF_LINE_SEPARATOR is the "line.separator" key, so the JVM separator is the
		// last fallback, then "\n".
		String platformDefault = System.getProperty(Platform.PREF_LINE_SEPARATOR, "\n"); //$NON-NLS-1$
		return Platform.getPreferencesService().getString(
				Platform.PI_RUNTIME, Platform.PREF_LINE_SEPARATOR, platformDefault, scopeContext);
	}

	/**
	 * Logs a warning message and optional stack trace.
	 * 
	 * @param warningMsg The warning message. May be {@code null}.
	 * @param t The {@link Throwable} object. May be {@code null}.
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		// A null warningMsg is appended as the text "null".
		getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, 4,
				"A warning occurred in the " + DpDevBuildPlugin.PLUGIN_ID + " plug-in. \n" + warningMsg, t));
	}

	/**
	 * Logs an error message and optional stack trace.
	 * 
	 * @param errorMsg The error message. May be {@code null}.
	 * @param t The {@link Throwable} object. May be {@code null}.
	 */
	public static void logError(String errorMsg, Throwable t) {
		// A null errorMsg is appended as the text "null"; both log methods use status code 4.
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 4,
				"Error occurred in the " + DpDevBuildPlugin.PLUGIN_ID + " plug-in. \n" + errorMsg, t));
	}
}
