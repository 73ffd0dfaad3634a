package com.pelviza.dpdev;

import com.pelviza.dpdev.bitvalidator.core.DevicesManager;
import com.pelviza.dpdev.core.ExternalProgram;
import com.pelviza.dpdev.core.PythonRemoteCommandLauncher;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

public class DPDevPlugin extends AbstractUIPlugin {

	// The plug-in ID.
	public static final String PLUGIN_ID = "com.pelviza.dpdev";

	// Supported devices.
	public static final String DEVICE_X2										= "ConnectPort X2";
	public static final String DEVICE_X2_B										= "ConnectPort X2B";
	public static final String DEVICE_X2_D										= "ConnectPort X2D";
	public static final String DEVICE_X2_SE										= "ConnectPort X2 SE";
	public static final String DEVICE_X2_WIRELESS_M_BUS							= "ConnectPort X2 Wireless M-Bus";
	public static final String DEVICE_X3										= "ConnectPort X3";
	public static final String DEVICE_X3_R										= "ConnectPort X3R";
	public static final String DEVICE_X3_X3_R									= "ConnectPort X3/X3R";
	public static final String DEVICE_X3_S										= "ConnectPort X3S";
	public static final String DEVICE_X4										= "ConnectPort X4";
	public static final String DEVICE_X4_NEMA									= "ConnectPort X4 NEMA";
	public static final String DEVICE_X5										= "ConnectPort X5";
	/**
	 * This holds the same name as DEVICE_X5_R_ZB_GPRS, just as DEVICE_X5_F matches
	 * DEVICE_X5_F_ZB_GPRS, so string comparisons cannot tell either pair apart.
	 */
	public static final String DEVICE_X5_R										= "ConnectPort X5 R ZB GPRS";
	public static final String DEVICE_X5_R_ZB_GPRS								= "ConnectPort X5 R ZB GPRS";
	public static final String DEVICE_X5_R_WIFI_ZB_GPRS							= "ConnectPort X5 R ZB Wifi GPRS";
	public static final String DEVICE_X5_R_WIFI_ZB_CDMA							= "ConnectPort X5 R ZB Wifi CDMA";
	public static final String DEVICE_X5_F										= "ConnectPort X5 F ZB GPRS";
	public static final String DEVICE_X5_F_ZB_GPRS								= "ConnectPort X5 F ZB GPRS";
	public static final String DEVICE_X5_F_WIFI_ZB_GPRS							= "ConnectPort X5 F ZB Wifi GPRS";
	public static final String DEVICE_X8										= "ConnectPort X8";
	public static final String DEVICE_CONNECT_SP								= "Digi Connect SP Python";
	public static final String DEVICE_CONNECT_WI_SP								= "Digi Connect Wi-SP Python";
	public static final String DEVICE_EMBEDDED									= "Embedded Gateway";
	public static final String DEVICE_EMBEDDED_3G								= "ConnectCore 3G 9P 9215";
	public static final String DEVICE_CONNECT_WAN_3G_IA							= "Connect WAN 3G IA";
	public static final String DEVICE_CONNECT_WAN_GPS							= "ConnectPort WAN GPS";
	public static final String DEVICE_CONNECT_WAN_WI							= "ConnectPort WAN Wi";
	public static final String DEVICE_CONNECT_WAN_VPN							= "ConnectPort WAN VPN";
	public static final String DEVICE_CONNECT_WAN_L								= "ConnectPort WAN L";
	public static final String DEVICE_X_TRAK_3									= "X-Trak 3";
	public static final String DEVICE_OTHER										= "Other Device";

	// Array of supported devices.
	public static String[] SUPPORTED_DEVICES = null;

	// Max retries used for connection.
	public static final int MAX_CONNECTION_RETRIES	= 5;

	// DIA version constants.
	public static final String DIA_VERSION_BETA_X3				= "1.3.8";
	public static final String DIA_VERSION_NON_X3				= "1.2";
	public static final String DIA_VERSION_TRACING				= "1.4.6";

	// Folder names.
	public static final String FIRMWARES_FOLDER_NAME				= "Firmwares";
	public static final String RELEASE_NOTES_FOLDER_NAME			= "Firmwares";
	public static final String DEVICES_FOLDER_NAME					= "Devices";
	public static final String DEFINITIONS_FOLDER_NAME				= "Definitions";
	public static final String RESOURCES_FOLDER_NAME				= "resources";
	public static final String DIGI_FOLDER_NAME						= "Digi";
	public static final String PYTHON_FOLDER_NAME					= "python";
	public static final String DIA_FOLDER_NAME						= "Dia";
	public static final String TOOLS_FOLDER_NAME					= "tools";
	public static final String PYTHON_APPS_FOLDER_NAME				= "Python_Apps";
	public static final String DEBUG_SOURCES_FOLDER_NAME			= "debug_sources";
	public static final String PYTHON_SCRIPTS_FOLDER_NAME			= "Scripts";
	public static final String PYTHON_LIBS_FOLDER_NAME				= "Libs";
	public static final String LIB_FOLDER_NAME						= "lib";
	public static final String SOURCE_FOLDER_NAME					= "src";
	public static final String XML_ELEMENTS_FOLDER_NAME				= "xml_elements";
	public static final String MODULES_BUILDER_FOLDER_NAME			= "module_builder";

	// File names.
	public static final String MODULES_BUILDER_FILE 				= "module_builder.py";
	public static final String DIA_MAKE_SCRIPT						= "make.py";
	public static final String DIGI_DIA_SCRIPT						= "dia.py";
	public static final String EXECUTABLE_EXTENSION					= ".exe";
	public static final String TRANSLATED_PATHS_FILE				= "translated_paths.py";
	public static final String GATEWAY_ROOT_FOLDER					= "WEB/python/";
	public static final String DIA_PYR								= "dia.pyr";


	// Other constants.
	public static final String PYDEVD_FILE			= "pydevd.py";
	public static final String LOCAL_HOST			= "localhost";

	public static final String COLON		= ":";
	public static final String SEMICOLON 	= ";";

	public static final String DIA_DIR_PREFIX = "Dia_";
	/**
	 * Relative to a Dia directory; checked before falling back to the folder name.
	 */
	public static final String DIA_VERSION_FILE_R_PATH 		= SOURCE_FOLDER_NAME + "/common/dia_version.py";
	/**
	 * Used with matches(), so the whole line must fit. DIA_VERSION = '1.4.6' gives group 1
	 * "1.4.6"; leading spaces or double quotes make the line fail.
	 */
	public static final String DIA_VERSION_PATTERN         		= "DIA_VERSION = '(.*)'";
	public static final String DIA_VERSION_DIR_PATTERN1   		= "(Dia_)?((?:([0-9]?[0-9])(\\.(?:([0-9]?[0-9])))?)){1}";
	public static final String DIA_VERSION_DIR_PATTERN	 		= "(Dia_)?((?:([0-9]?[0-9])(\\.(?:([0-9]?[0-9])))?(\\.(?:([0-9]?[0-9])))?)){1}";


	// Properties keys for storing the plug-in preferences.
	public static final String P_DPDEV_FRAMEWORK					= "DIGIPYTHONDIR";
	/**
	 * These keys are the names under which preference values are stored; renaming one, misspelled
	 * ones included, loses values already saved under the old name.
	 */
	public static final String P_DIA_DIR							= "DIGIDIADIR";
	public static final String P_DIA_VERSION_SELECTION				= "DIAVERSIONSELECTION";
	public static final String P_PYTHON_INTERPRETER_DIR				= "PYTHONDIR";
	public static final String P_PYTHON_INTIALIZED					= "DIGIPYTHONINITIALIZED";
	public static final String P_NOTIFY_FIRM_UPDATES				= "NOFITYFIRMUPDATES";

	// Default values for preferences.
	public static final String DEFAULT_DPDEV_DIR					= "";
	public static final String DEFAULT_DIA_DIR						= "";
	public static final boolean DEFAULT_DIA_VERSION_SELECTION		= true;
	public static final String DEFAULT_PYTHON_INTERPRETER_DIR		= "";
	public static final boolean DEFAULT_PYTHON_INITIALIZED			= false;
	public static final boolean DEFAULT_NOTIFY_FIRM_UPDATES			= true;

	// Other constants.
	public static final String DIGI_PYTHON_REMOTE_CONFIGURATION_ID = "com.pelviza.dpdev.remoteConfigurationType.DPDev";


	// Colors.
	public static final int COLOR_WHITE               	= 0;
	public static final int COLOR_RED                 	= 1;
	public static final int COLOR_TITLE_BACKGROUND    	= 2;
	public static final int COLOR_DARK_BLUE           	= 3;
	public static final int COLOR_DARK_MAGENTA          = 4;

	// Marker for YML problem.
	public static final String YML_ERROR_MARKER_TYPE = "com.pelviza.dpdev.YMLProblemMarker";
	// The shared instance.
	private static DPDevPlugin plugin;
	// Registry object cache for colors.
	private static final Color[] colors = new Color[5];

	// Plug-in helpers. ******************************************************************

	private static DevicesManager devicesManager;

	private static RemoteConfigurationHandler remoteConfigurationHandler;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The shared instance is set only after the base start succeeds and cleared before the
		// base stop. getDefault() is therefore non-null only while the bundle is active.
		super.start(context);
		plugin = this;
		remoteConfigurationHandler = new RemoteConfigurationHandler();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		remoteConfigurationHandler.shutdown();
		remoteConfigurationHandler = null;
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return the shared instance.
	 */
	public static DPDevPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the handler of the DPDev remote configurations and their devices.
	 *
	 * @return the remote configuration handler.
	 */
	public static RemoteConfigurationHandler getRemoteConfigurationHandler() {
		return remoteConfigurationHandler;
	}

	/**
	 * Returns the standard display.
	 *
	 * @return The standard display.
	 */
	public static Display getStandardDisplay() {
		// Display.getCurrent() is null off the UI thread, so other threads get the default
		// display.
		Display display;
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * This method modifies the path received by adding a separator at the end
	 * in case it is needed.
	 *
	 * @param path
	 * 		Path to be completed.
	 *
	 * @return The path with the separator at the end.
	 */
	public static String completePath(String path) {
		// Null and "" are returned unchanged. Only "/" counts as a trailing separator, so
		// "C:\dir\" still gets "/" appended.
		String sep = "/";
		if (path != null && path.length() > 0) {
			if (!path.endsWith(sep)) {
				return path + sep;
			}
		}
		return path;
	}

	/**
	 * Returns whether the OS is Windows or not.
	 *
	 * @return {@code true} if the OS is Windows, {@code false} otherwise.
	 */
	public static boolean isWindows() {
		// A substring test on the upper-cased os.name, so any name containing "WINDOWS" counts.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			return true;
		else
			return false;
	}

	/**
	 * Returns whether the OS is Linux or not.
	 *
	 * @return {@code true} if the OS is Linux, {@code false} otherwise.
	 */
	public static boolean isLinux() {
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1)
			return true;
		else
			return false;
	}

	/**
	 * Returns whether the OS is Macos or not.
	 *
	 * @return {@code true} if the OS is Macos, {@code false} otherwise.
	 */
	public static boolean isMacos() {
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1)
            return true;
        else
            return false;
    }

	/**
	 * Returns the system path separator.
	 *
	 * @return The system path separator
	 */
	public static String getPathSeparator() {
		// The default applies only when the "path.separator" property is absent.
		String defaultValue = COLON;
		if (isWindows())
			defaultValue= SEMICOLON;
		return System.getProperty("path.separator", defaultValue);
	}

	/**
	 * Runs the chosen interpreter with -V and reads the version it prints. A null name
	 * or "default" (any case) uses the PyDev default interpreter. Any other value must equal an
	 * interpreter's name exactly, otherwise the default is kept. Returns the second
	 * space-separated word, or null when no interpreter is configured, on an OS that is none of
	 * Windows, Linux or Mac OS, or when the output has fewer than two words.
	 */
	public String getPythonVersion(String version) {
		String nvstring = getDefaultPythonInterpreter();
		if(version != null && !version.equalsIgnoreCase("default")){
			IInterpreterInfo[] interpreters = PydevPlugin.getPythonInterpreterManager().getInterpreterInfos();
			for (int i = 0; i < interpreters.length; i++) {
				if(interpreters[i].getName().equals(version)){
					nvstring = interpreters[i].getExecutableOrJar();
					break;
				}
			}
		}
		if (nvstring == null)
			return null;
		String versionDisplay = null;
		// Each pass launches the interpreter once and sleeps 100 ms. Passes stop at the first
		// non-empty output or after MAX_CONNECTION_RETRIES (5) launches.
		int intents = MAX_CONNECTION_RETRIES;
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
			do {
				ExternalProgram pydevConsole = new ExternalProgram(new String[]{nvstring,"-V"});
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				pydevConsole.setErrorWritter(baos);
				pydevConsole.start();
				versionDisplay = baos.toString().trim();
				intents--;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while ((versionDisplay == null || versionDisplay.length()==0) && intents>0);
		} else if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1 || System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1) {
			// If exec throws, the 100 ms sleep is skipped, but the attempt is still counted.
			do {
				Process pydevConsole = null;
				try {
					// Python 2 prints the version on its error stream, Python 3.4 and later on its output.
					pydevConsole = new ProcessBuilder(nvstring, "-V").redirectErrorStream(true).start();
					InputStream inputStream = pydevConsole.getInputStream();
					int bufferInt = -1;
					String text = "";
					while ((bufferInt=inputStream.read()) != -1) {
						text = text + (char)bufferInt;
					}
					versionDisplay = text.toString().trim();
					Thread.sleep(100);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (pydevConsole != null) {
						try {
							pydevConsole.getOutputStream().close();
							pydevConsole.getInputStream().close();
							pydevConsole.getErrorStream().close();
						} catch (IOException e2) {
						}
						pydevConsole.destroy();
					}
				}
				intents--;
			} while ((versionDisplay == null || versionDisplay.length()==0) && intents>0);
		}
		if (versionDisplay == null)
			return null;

		// "Python 2.7.3" splits into "Python" and "2.7.3"; the first word is skipped and "2.7.3"
		// is returned. Empty output gives 0 words and null.
		StringTokenizer st = new StringTokenizer(versionDisplay, " ");

		if (st.countTokens() < 2)
			return null;

		st.nextToken();

		versionDisplay = st.nextToken();
		return versionDisplay;
	}
	/**
	 * Checks whether the specified path corresponds to a valid DPDev directory or not.
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param path
	 * 			Path to be checked.
	 * @return {@code true} if the path corresponds to a valid DPDev directory, {@code false} otherwise.
	 */
	public static boolean isDPDDirectory(final String path){
		if(path == null || path.length() == 0){
			return false;
		} else {
			return isDPDDirectory(new File(path));
		}
	}

	/**
	 * Checks whether the specified file corresponds to a valid DPDev directory or not.
	 *
	 * @param file
	 * 			File to be checked.
	 * @return {@code true}	if the file corresponds to a valid DPDev directory, {@code false} otherwise.
	 */
	public static boolean isDPDDirectory(final File file) {
		if (file == null)
			return false;
		else if(!(file.exists() && file.isDirectory())) {
			return false;
		}
		// Check for Dia folder.
		File diaDir = new File(file,  DIA_FOLDER_NAME);
		if(!(diaDir.exists() && diaDir.isDirectory())) {
			return false;
		}
		// Check for Python Apps folder.
		File pythonAppsDir = new File(file, PYTHON_APPS_FOLDER_NAME);
		if(!(pythonAppsDir.exists() && pythonAppsDir.isDirectory())) {
			return false;
		}
		// Check for Doc folder.
		File docDir = new File(file, "Doc");
		if(!(docDir.exists() && docDir.isDirectory())) {
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the specified path corresponds to a valid Dia directory or not.
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param path
	 * 			Path to be checked.
	 * @return {@code true} if the path corresponds to a valid Dia directory, {@code false} otherwise.
	 */
	public static boolean isDiaDirectory(final String path){
		if(path == null || path.length() == 0){
			return false;
		} else {
			return isDiaDirectory(new File(path));
		}
	}

	/**
	 * Checks whether the specified file corresponds to a valid Dia directory or not.
	 *
	 * @param file
	 * 			File to be checked.
	 * @return {@code true}	if the file corresponds to a valid Dia directory, {@code false} otherwise.
	 */
	public static boolean isDiaDirectory(final File file) {
		if (file == null)
			return false;
		else if(!(file.exists() && file.isDirectory())) {
			return false;
		}
		// Check for dia.py file.
		File file2 = new File(file, DIGI_DIA_SCRIPT);
		if(!(file2.exists() && file2.isFile())) {
			return false;
		}
		// Check for make.py file.
		file2 = new File(file, DIA_MAKE_SCRIPT);
		if(!(file2.exists() && file2.isFile())) {
			return false;
		}
		// Check for lib folder.
		file2 = new File(file, LIB_FOLDER_NAME);
		if(!(file2.exists() && file2.isDirectory())) {
			return false;
		}
		// Check for src folder.
		file2 = new File(file, SOURCE_FOLDER_NAME);
		if(!(file2.exists() && file2.isDirectory())){
			return false;
		}
		return true;
	}

	/**
	 * Returns the list of Dia versions installed within the specified DPDev directory.
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param dpdevPath
	 * 			Absolute path of the DPDev directory from where the installed versions must be located.
	 * @return	List with all the Dia versions installed within the DPDev directory.
	 */
	public static ArrayList<String> getDiaInstalledVersions(final String dpdevPath) {
		if(dpdevPath != null && dpdevPath.length() != 0){
			return getDiaInstalledVersions(new File(dpdevPath));
		} else {
			return null;
		}

	}

	/**
	 * Returns the list of Dia versions installed within the specified DPDev directory.
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param dpdevDir
	 * 			Path of the DPDev directory from where the installed versions must be located.
	 * @return	List with all the Dia versions installed within the directory.
	 * 			<code>null</code> if the dpdevDir file is not a valid DPDev directory.
	 */
	public static ArrayList<String> getDiaInstalledVersions(final File dpdevDir) {
		// Returns null for a folder that is not a DPDev directory, and an empty list when the Dia
		// folder cannot be listed. Each Dia subfolder yields its version from dia_version.py,
		// falling back to the folder name. Folders that give neither are skipped, and the same
		// version may appear twice.
		if(!isDPDDirectory(dpdevDir)){
			return null;
		}
		ArrayList<String> diaVersions= new ArrayList<String>();
		String diaFolder = DIA_FOLDER_NAME;
		File tmp = new File(dpdevDir, diaFolder);
		File[] folders = tmp.listFiles();
		if (folders == null)
			return diaVersions;

		for (int i = 0; i < folders.length; i++) {
			if(!isDiaDirectory(folders[i])) {
				continue;
			}
			String version = null;
			File versionFile = new File(folders[i], DIA_VERSION_FILE_R_PATH);
			if(versionFile.exists() && versionFile.isFile()) {
				version = parseDiaVersion(versionFile);
			}
			// An empty version from the file counts as missing, so the folder name is tried.
			if (version == null || version.length() <= 0) {
				Pattern p = Pattern.compile(DIA_VERSION_DIR_PATTERN);
				Matcher m = p.matcher(folders[i].getName());
				if (m.matches()) {
					diaVersions.add(m.group(2).trim());
				}
			} else
				diaVersions.add(version);
		}
		return diaVersions;
	}

	/**
	 * Returns the folder where the definitions on this system are located.
	 *
	 * @return The folder where the definitions on this system are located.
	 */
	public File getDefinitionsFolder() {
		// Example: DPDev dir "/opt/dpdev/" gives "/opt/dpdev/Devices/Definitions/". With an empty
		// preference the folder is the relative path "Devices/Definitions/".
		return new File(completePath(getDPDevDirPreference() + DEVICES_FOLDER_NAME + File.separator + DEFINITIONS_FOLDER_NAME));
	}

	/**
	 * Returns the devices manager.
	 *
	 * @return The devices manager.
	 */
	public DevicesManager getDevicesManager() {
		// Built once, from the definitions folder as it is at the first call. A later change of
		// the DPDev directory preference does not rebuild it.
		if (devicesManager == null) {
			devicesManager = new DevicesManager(getDefinitionsFolder());
		}
		return devicesManager;
	}

	/**
	 * Returns the list of supported devices.
	 *
	 * @return the supported devices.
	 */
	public String[] getSupportedDevices() {
		// Cached in the public static field on first use, while getCompatibleDevices below asks
		// the manager again on every call and sorts the names.
		if (SUPPORTED_DEVICES == null) {
			SUPPORTED_DEVICES = getDevicesManager().getAvailableDevicesNames();
		}
		return SUPPORTED_DEVICES;
	}

	/**
	 * Returns the list of compatible devices.
	 *
	 * @return The list of compatible devices.
	 */
	public ArrayList<String> getCompatibleDevices() {
		// Get all devices from the library.
		String[] devices = getDevicesManager().getAvailableDevicesNames();
		ArrayList<String> toolDevices = new ArrayList<String>();
		// Add all devices to the list.
		for (int i = 0; i < devices.length; i++)
			toolDevices.add(devices[i]);
		// Sort collection.
		Collections.sort(toolDevices);

		return toolDevices;
	}


	/**
	 * Returns the trimmed value from the first line that matches DIA_VERSION_PATTERN. Returns null
	 * when the file is absent, when no line matches, or when reading fails, since errors are
	 * swallowed. The reader uses the platform default charset.
	 */
	private static String parseDiaVersion(File vFile){
		String version = null;
		if(vFile == null || !(vFile.exists() && vFile.isFile())) {
			return version;
		}
		BufferedReader reader = null;
		try {
			FileInputStream fis = new FileInputStream(vFile);
			InputStreamReader isr = new InputStreamReader(fis);
			reader = new BufferedReader(isr);
			String line;
			while ((line = reader.readLine()) != null) {
				Pattern p = Pattern.compile(DIA_VERSION_PATTERN);

				Matcher m = p.matcher(line);
				if (m.matches()) {
					version = m.group(1).trim();
					break;
				}
			}


		} catch (FileNotFoundException fnfe) {

		} catch (IOException e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return version;
	}
	/**
	 * Returns the Dia version for the specified Dia directory.
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param diaDirectory
	 * 			Absolute path of the Dia directory from where the version must be located.
	 * @return the Dia version.
	 */
	public static String getDiaVersion(String diaDirectory) {
		if(diaDirectory != null && diaDirectory.length() != 0){
			return getDiaVersion(new File(diaDirectory));
		} else {
			return null;
		}
	}


	/**
	 * Returns the Dia version for the specified Dia directory.
	 * <p>The version is read from dia_version.py; if it cannot be read,
	 * it is taken from the directory name.
	 * </p>
	 * <p>Warning: This method should not be used on the UI Thread.
	 * </p>
	 *
	 * @param diaDirectory
	 * 			The Dia directory from where the version must be located.
	 * @return the Dia version, <code>null</code> if the Dia version
	 * 		   cannot be located.
	 */
	public static String getDiaVersion(File diaDirectory) {
		if (diaDirectory == null)
			return null;
		if (!isDiaDirectory(diaDirectory)){
			return null;
		}
		String v = null;
		File versionFile = new File(diaDirectory, DIA_VERSION_FILE_R_PATH);
		if (	versionFile.exists()
					 && versionFile.isFile()) {
			v = parseDiaVersion(versionFile);
		}
		// As in getDiaInstalledVersions, an empty version read from the file falls back to the
		// folder name.
		if (v == null || v.length() <= 0) {
			Pattern p = Pattern.compile(DIA_VERSION_DIR_PATTERN);
			Matcher m = p.matcher(diaDirectory.getName());
			if (m.matches()) {
				return m.group(2).trim(); //DIA_VERSION is contained in group 2
			}
		} else
			return v;
		return null;
	}

	/**
	 * Returns the location of the desired Dia version's folder into
	 * the specified DPDev folder.
	 *
	 * @param dpdevLocation
	 * 			Absolute path of the DPDev directory from where the Dia
	 * 			version must be located.
	 * @param versionValue
	 * 			Desired Dia version.
	 * @return The location of the Dia version's folder or null if it has not been found.
	 */
	public static String getDiaDirectory(final String dpdevLocation, final String versionValue) {
		// Lookup order: first Dia/Dia_<version>, then Dia/<version>, then a scan of every Dia
		// folder's dia_version.py. The first two steps only check that a directory exists, not
		// that it is a valid Dia directory. versionValue must not be null, because File(File,
		// String) throws NullPointerException on a null child.
		if(dpdevLocation == null || dpdevLocation.length() == 0) {
			return null;
		}
		File dpdevLocationFile = new File(dpdevLocation);
		if(!isDPDDirectory(dpdevLocationFile)){
			return null;
		}

		// First try with Dia_<version> directory.
		File diaDir = new File(dpdevLocationFile, DIA_FOLDER_NAME);
		File file = new File(diaDir, DIA_DIR_PREFIX + versionValue);
		if(file.exists() && file.isDirectory()) {
			return file.getAbsolutePath();
		}
		// Now with the version alone.
		file = new File(diaDir, versionValue);
		if(file.exists() && file.isDirectory()) {
			return file.getAbsolutePath();
		}

		// Finally try parsing all existing Dias looking the version
		File[] folders = diaDir.listFiles();
		if (folders == null)
			return null;

		for (int i = 0; i < folders.length; i++) {
			if(!isDiaDirectory(folders[i])) {
				continue;
			}
			String v = null;
			File versionFile = new File(folders[i], DIA_VERSION_FILE_R_PATH);
			if(versionFile.exists() && versionFile.isFile()) {
				v = parseDiaVersion(versionFile);
			}
			// This step compares only the version read from the file, exactly; folder names are
			// not parsed here.
			if(v != null && v.equals(versionValue)) {
				file = new File(folders[i].getAbsolutePath());
				return file.getAbsolutePath();
			}
		}

		// No folder has been found that contains the desired Dia version.
		return null;
	}

	/**
	 * Retrieves the source paths for the given project.
	 *
	 * @param project
	 * 			The project to retrieve its source paths.
	 * @return The source paths of the project,
	 * 			{@code null} if the specified project is not valid or
	 * 			the source paths cannot be retrieved.
	 */
	@SuppressWarnings("restriction")
	public static String[] getProjectSourcePaths(IProject project) {
		if (project == null)
			return null;
		String[] srcPaths = null;

		try {
			// PyDev returns the paths as one string split by '|'. The result is null on
			// CoreException and an empty array when there are no entries.
			String projectStr = PythonNature.getPythonPathNature(project).getProjectSourcePath(true);
			StringTokenizer st = new StringTokenizer(projectStr, "|");
			srcPaths = new String[st.countTokens()];

            int i = 0;
			while (st.hasMoreTokens()) {
				// Each entry is appended to the parent of the project location, so it must begin
				// with a separator and the project folder. Example: parent "C:\ws" and entry
				// "/proj/src" give "C:\ws/proj/src", which becomes "C:\ws\proj\src" once "/" is
				// replaced.
				String path = project.getLocation().toFile().getParent() + st.nextToken();
				srcPaths[i] = path.replace("/", File.separator);
				i++;
			}

		}catch(CoreException ce) {
			// The error is ignored; the paths cannot be retrieved.
		}

    	return srcPaths;
	}

	/**
	 * Retrieves the external source paths for the given project.
	 *
	 * @param project
	 * 			The project to retrieve its external source paths.
	 * @return The external source paths of the project,
	 * 			{@code null} if the specified project is not valid or
	 * 			the external source paths cannot be retrieved.
	 */
	@SuppressWarnings("restriction")
	public static String[] getProjectExternalSourcePaths(final IProject project) {
		if (project == null)
			return null;
		String[] srcPaths = null;

		try {
			String projectStr = PythonNature.getPythonPathNature(project).getProjectExternalSourcePath(true);
			StringTokenizer st = new StringTokenizer(projectStr, "|");
			srcPaths = new String[st.countTokens()];
			
            int i = 0;
			while (st.hasMoreTokens()) {
				// External entries are returned exactly as PyDev gives them, with no prefix or
				// separator change.
				String path =st.nextToken();
				srcPaths[i] = path;
				i++;
			}

		}catch(CoreException ce) {
			// The error is ignored; the paths cannot be retrieved.
		}

		return srcPaths;
	}

	/**
	 * Logs an error message to the plug-in log file.
	 *
	 * @param message
	 * 			Message to be logged
	 * @param e
	 * 			Throwable to be logged.
	 */
	static public void logError(String message, Throwable e) {
		// Goes through getDefault(), so it throws NullPointerException when called before start or
		// after stop.
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Error occurred in the " + PLUGIN_ID + " plug-in. \n" + message, e));
	}

	/**
	 * Returns the remote configurations' manager.
	 *
	 * @return The remote configurations' manager.
	 */
	static public RemoteConfigurationsManager getRemoteManager() {
		return RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
	}

	/**
	 * Returns the DPDev plug-in remote configuration type.
	 *
	 * @return The remote configuration type corresponding to the DPDev plug-in.
	 */
	static public IRemoteConfigurationType getDPDevRemoteConfigType() {
		return getRemoteManager().getRemoteConfigurationType(DIGI_PYTHON_REMOTE_CONFIGURATION_ID);
	}

	/**
	 * Returns the current DPDev plug-in remote configuration.
	 *
	 * @return The current remote configuration corresponding to the DPDev plug-in.
	 */
	static public IRemoteConfiguration getCurrentConfiguration() {
		IRemoteConfiguration currentConfiguration = null;
		try {
			// A failed lookup is logged and gives null. Callers fetch the configuration again on
			// every call rather than holding it.
			currentConfiguration = getRemoteManager().getCurrentRemoteConfiguration(
					getDPDevRemoteConfigType());
		} catch (CoreException e) {
			logError("Error: get current remote configuration", e);
		}
		return currentConfiguration;
	}

	/**
	 * Returns the current DPDev plug-in remote configuration's name.
	 *
	 * @return The current remote configuration's name corresponding to the DPDev plug-in.
	 */
	static public String getCurrentConfigurationName() {
		if (getCurrentConfiguration() != null)
			return getCurrentConfiguration().getName();
		return null;
	}

	/**
	 * Returns the IP address or host name that is currently selected in the DPDev plug-in.
	 *
	 * @return The IP address or host name that is currently selected in the DPDev plug-in.
	 */
	public static String getCurrentIPHost() {
		if (getCurrentConfiguration() != null) {
			try {
				if (getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION",
						true)) {
					// IP_SELECTION defaults to true, which picks the IP address; otherwise the
					// host name is used. A configuration with an empty entry returns "", while no
					// configuration or a read error returns null.
					return getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "");
				} else {
					return getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");
				}
			} catch (CoreException e) {
				logError("Error: get current IP Address/Host name", e);
			}
		}
		return null;
	}

	/**
	 * Returns the iDigi IP address or host name that is currently selected in the DPDev plug-in.
	 *
	 * @return The iDigi IP address or host name that is currently selected in the DPDev plug-in.
	 */
	public static String getCurrentiDigiIPHost() {
		if (getCurrentConfiguration() != null) {
			try {
				if (getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION",
						true)) {
					return getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
				} else {
					return getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
				}
			} catch (CoreException e) {
				logError("Error: get current iDigi IP Address/Host name", e);
			}
		}
		return null;
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device uses iDigi or not.
	 *
	 * @return {@code true} if the current device uses iDigi, {@code false} otherwise.
	 */
	public static boolean isCurrentDeviceiDigi() {
		// Returns false when there is no current configuration or the attribute cannot be read.
		if (getCurrentDeviceType() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE",
						false);
			} catch (CoreException e) {
				logError("Error: get current device uses iDigi", e);
			}
		}
		return false;
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an USB device or not.
	 *
	 * @return {@code true} if the current device is an USB device, {@code false} otherwise.
	 */
	public static boolean isCurrentDeviceUsbDevice() {
		return isUsbDevice(getCurrentConfiguration());
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an UART device or not.
	 *
	 * @return {@code true} if the current device is an UART device, {@code false} otherwise.
	 */
	public static boolean isCurrentDeviceUartDevice() {
		return isUartDevice(getCurrentConfiguration());
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an USB or UART device or not.
	 *
	 * @return {@code true} if the current device is an USB or UART device, {@code false} otherwise.
	 */
	public static boolean isCurrentDeviceUsbUartDevice() {
		return isUsbUartDevice(getCurrentConfiguration());
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an USB or UART device or not.
	 *
	 * @param configuration
	 * 			The DPDev plugin configuration.
	 * @return {@code true} if the current device is an USB or UART device, {@code false} otherwise.
	 */
	public static boolean isUsbUartDevice(IRemoteConfiguration configuration) {
		if (isUsbDevice(configuration))
			return true;
		if (isUartDevice(configuration))
			return true;

		return false;
	}

	/**
	 * Returns whether the device with the given name is an USB or UART device or not.
	 *
	 * @param deviceName
	 * 			The name of the device.
	 * @return {@code true} if the device is an USB or UART device, {@code false} otherwise.
	 */
	public static boolean isUsbUartDeviceName(String deviceName) {
		if (isUsbDeviceName(deviceName))
			return true;
		if (isUartDeviceName(deviceName))
			return true;

		return false;
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an USB Device or not.
	 *
	 * @param configuration
	 * 			The DPDev plugin configuration.
	 * @return {@code true} if the current device is USB Device, {@code false} otherwise.
	 */
	public static boolean isUsbDevice(IRemoteConfiguration configuration) {
		if (configuration == null)
			return false;
		String deviceType;
		try {
			// An unset DEVICE_TYPE reads as DEVICE_X4. A read error is logged and answers false.
			deviceType = configuration.getAttribute(
					"com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE",
					DEVICE_X4);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			return false;
		}

		return isUsbDeviceName(deviceType);
	}

	/**
	 * Returns whether the device with the given name is an USB device or not.
	 *
	 * @param deviceName
	 * 			The name of the device.
	 * @return {@code true} if the device is USB Device, {@code false} otherwise.
	 */
	public static boolean isUsbDeviceName(String deviceName) {
		if (deviceName == null)
			return false;
		// The USB and UART classification comes from the devices manager's definitions and needs
		// the plug-in to be started, since it goes through getDefault().
		return getDefault().getDevicesManager().isUsbDevice(deviceName);
	}

	/**
	 * Returns whether the current DPDev plug-in configuration's device is an UART Device or not.
	 *
	 * @param configuration
	 * 			The DPDev plugin configuration.
	 * @return {@code true} if the current device is UART Device, {@code false} otherwise.
	 */
	public static boolean isUartDevice(IRemoteConfiguration configuration) {
		if (configuration == null)
			return false;
		String deviceType;
		try {
			deviceType = configuration.getAttribute(
					"com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE",
					DEVICE_X4);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			return false;
		}

		return isUartDeviceName(deviceType);
	}

	/**
	 * Returns whether the device with the given name is an UART device or not.
	 *
	 * @param deviceName
	 * 			The name of the device.
	 * @return {@code true} if the device is UART Device, {@code false} otherwise.
	 */
	public static boolean isUartDeviceName(String deviceName) {
		if (deviceName == null)
			return false;

		return getDefault().getDevicesManager().isUartDevice(deviceName);
	}

	/**
	 * Returns the current DPDev plug-in configuration's device type.
	 *
	 * @return The current device type.
	 */
	public static String getCurrentDeviceType() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE",
						DEVICE_X4);
			} catch (CoreException e) {
				logError("Error: get current Device Type", e);
			}
		}
		return null;
	}

	/**
	 * Returns the current DPDev plug-in configuration's COM port.
	 *
	 * @return The current COM port.
	 */
	public static String getCurrentDeviceCOMPort() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT",
						"None");
			} catch (CoreException e) {
				logError("Error: get current Device COM Port", e);
			}
		}
		return null;
	}

	public static String getCurrentiDigiDeviceID() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID",
						"");
			} catch (CoreException e) {
				logError("Error: get current Device COM Port", e);
			}
		}
		return null;
	}

	/**
	 * Returns the current DPDev plug-in configuration's TCP time out.
	 *
	 * @return The current TCP time out.
	 */
	public static int getCurrentTelnetTimeOut() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT",
						5);
			} catch (CoreException e) {
				logError("Error: get current telnet timeout", e);
			}
		}
		return 5;
	}

	/**
	 * Returns the current DPDev plug-in configuration's Telnet port.
	 *
	 * @return The current Telnet port.
	 */
	public static int getCurrentTelnetPort() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT",
						23);
			} catch (CoreException e) {
				logError("Error: get current Telnet port", e);
			}
		}
		return 23;
	}

	/**
	 * Returns the current DPDev plug-in configuration's Telnet prompt.
	 *
	 * @return The current Telnet prompt.
	 */
	public static String getCurrentTelnetPrompt() {
		// Fixed value, not read from the configuration; validateConnection passes the same literal
		// to the Telnet connect.
		return "#> ";
	}

	/**
	 * Returns whether Telnet requires login/password for the current configuration.
	 *
	 * @return {@code true} if Telnet requires login/password, {@code false} otherwise.
	 */
	public static boolean getCurrentRequiresLogPass() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN",
						false);
			} catch (CoreException e) {
				logError("Error: get current Telnet requires login/password", e);
			}
		}
		return false;
	}

	/**
	 * Returns the login for the current DPDev plug-in's configuration.
	 *
	 * @return The current Telnet login.
	 */
	public static String getCurrentTelnetLogin() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER",
						"root");
			} catch (CoreException e) {
				logError("Error: get current Telnet login", e);
			}
		}
		return "root";
	}


	/**
	 * Returns the password for the current DPDev plug-in's configuration.
	 *
	 * @return The current Telnet password.
	 */
	public static String getCurrentTelnetPassword() {
		if (getCurrentConfiguration() != null) {
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS",
						"dbps");
			} catch (CoreException e) {
				logError("Error: get current Telnet password", e);
			}
		}
		return "dbps";
	}


	/**
	 * Returns the current reboot timeout.
	 *
	 * @return  The current reboot timeout.
	 */
	public static int getCurrentRebootTimeOut() {
		if (getCurrentConfiguration() != null) {
			// The default is 15 for USB or UART devices and 60 otherwise, and a stored
			// REBOOT_TIMEOUT overrides both. With no configuration or a read error the result is
			// 60 whatever the device kind.
			int defRebootTimeout = 60;
			if (isCurrentDeviceUsbUartDevice()) {
				defRebootTimeout = 15;
			}
			try {
				return getCurrentConfiguration().getAttribute(
						"com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT",
						defRebootTimeout);
			} catch (CoreException e) {
				logError("Error: get current reboot timeout", e);
			}
		}
		return 60;
	}

	/**
	 * Validates if the connection with the device of the given configuration is working.
	 *
	 * @return  The error message if the connection fails,
	 * 			the empty String otherwise.
	 */
	public String  validateConnection(IRemoteConfiguration config, int attempts) throws CoreException  {
		if (attempts < 0)
			attempts = MAX_CONNECTION_RETRIES;
		String errorMessage ="";
		//If the user wants to use iDigi.
		if(config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false)) {
			//Get iDigi target IP Address/Host name.
			String serverIP = "";
			if(config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true)) {
				serverIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
			} else {
				serverIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
			}
			//Get Device ID.
			String deviceID = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
			//Get the iDigi login.
			String iDigiLogin = WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(config.getName());
			//Get the iDigi password.
			String iDigiPassword = WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(config.getName());

			// Launch the Discover Web Service request.
			SCIHandler scih = new SCIHandler(serverIP, iDigiLogin, iDigiPassword, null, null);

			ArrayList<IDigiDevice> devices = scih.discoveriDigiDevices(20);
			// A null list means the discovery request itself failed; the handler holds the reason.
			if (devices == null) {
				String error = scih.getErrorMessage();
				errorMessage = "Following problems were detected: \n"
						+ error;

			}
			else {
				boolean found = false;
				// Search for the device.
				Iterator<IDigiDevice> it = devices.iterator();
				while (it.hasNext()) {
					IDigiDevice digiDevice = it.next();
					// The first device with exactly this ID decides the result, and the comparison
					// is case-sensitive. A connected device leaves errorMessage empty.
					if (digiDevice.getID().equals(deviceID)) {
						found = true;
						if (digiDevice.isConnected()) // The device is connected, we are
							// done
							break;
						else { // Device not connected.
							errorMessage = "Device " + deviceID + " is not connected.";
							break;
						}
					}
				}
				if (!found)
					errorMessage = "Device " + deviceID + " was not found in iDigi server " + serverIP;

			}

		} else {


			//Get Device type.
			String deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", DEVICE_X4);
			//If the device is an USB or UART Device.
			if(DPDevPlugin.isUsbUartDeviceName(deviceType)) {
				//Get COM port name.
				String comPort = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None");
				//Check if the USB X SERIES IS OPEN or can be opened
				X3DataRouter x3 = X3Plugin.getX3RouterManager().getX3Router(comPort);
				// An existing router from the manager is reused for the port; only when none
				// exists is a new one created.
				if(x3==null){
					x3 = new X3DataRouter(comPort);
				}

				// The connection is only a probe and is released again right after a successful
				// connect.
				if (x3.connect(false)) {
					x3.disconnectIfPossible();
				}
				else {
					String error = x3.getErrorMessage();
					errorMessage = "Following problems were detected: \nError while trying to connect. " + error;
				}


			}else {

				//Get Device IP / Host Name.
				String deviceIpHost = "";
				if(config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION",
						true)) {
					deviceIpHost = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "");
				} else {
					deviceIpHost = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");
				}
				//Get TCP timeout.
				int tcpTimeout = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT",
						5);
				//Get Telnet port.
				int telnetPort = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT",
						23);
				//Get Requires login.
				boolean requiresLogin = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN",
						false);
				//Get Telnet user.
				String telnetUser = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER",
						"root");
				//Get Telnet pasword.
				String telnetPass = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS",
						"dbps");

				PythonRemoteCommandLauncher pmcc = null;
				for (int i = 0; i < attempts; i++) {
					String localError = "";
					try {
						/**
						 *  Try pinging to the device.
						 */
						InetAddress inet = null;
						inet = InetAddress.getByName( deviceIpHost );
						boolean reachable = false;
						try {
							// The ping timeout is 500 ms per unit of tcpTimeout, e.g. 5 gives 2500
							// ms. The Telnet connect below gets tcpTimeout / 2 in integer
							// division, so 5 gives 2 and 1 gives 0. A ping that fails without an
							// exception leaves localError empty.
							reachable = inet.isReachable(500 * tcpTimeout);
						} catch (IOException e) {
							localError=e.getMessage();
						}
						if (reachable) {
							/**
							 *  Ping OK, try connecting to the device.
							 */
							pmcc = PythonRemoteCommandLauncher.connect(
									deviceIpHost, telnetPort, requiresLogin,
									telnetUser, telnetPass, "#> ", tcpTimeout / 2);
							// A session that opened is closed again at once, because this is only
							// a probe. Clearing reachable on failure keeps the loop going to the
							// next attempt.
							if (pmcc == null || !pmcc.isConnected()) {
								reachable = false;
								if (pmcc != null)
									localError = pmcc.getErrorMessage();
							}
							if (pmcc != null)
								pmcc.disconnect();
							// Connected, finish retries.
							if (reachable)
								break;
						}//endif Reachable.
					} catch (UnknownHostException e) {
						localError = e.getMessage();
					}//endif Can Ping device.
					catch (IOException e) {
						localError = e.getMessage();
					}
					// Still not connected, try again if there are more attempts.
					if(localError.length() == 0){
						// Covers an unreachable host that raised no exception, so the message is
						// never blank.
						localError = "Error while trying to connect.";
					}
					// errorMessage is written only after the last attempt fails, so earlier
					// failures are not reported. A success on any attempt breaks out first and
					// leaves it empty.
					if(i+1 == attempts) {
						errorMessage = "Following problems were detected: \n"
								+ localError;
					}
				}// endFor attempts.
			}// endElse USB UART Device

		}//endElse iDigi

		return errorMessage;
	}

	public String getDefaultDPDevDirPreference() {
		return completePath(getPreferenceStore().getDefaultString(P_DPDEV_FRAMEWORK));
	}

	public static IRemoteConfiguration getRemoteConfiguration(String name) {
		// Returns null for a null name, when the lookup fails, or when no configuration matches.
		if (name != null) {

			try {
				RemoteConfigurationsManager manager =
						RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
				IRemoteConfiguration[] configurations =
						manager.getRemoteConfigurations(
								manager.getRemoteConfigurationType(DIGI_PYTHON_REMOTE_CONFIGURATION_ID));
				if (configurations != null) {
					for (int i = 0; i < configurations.length; i++) {
						// Only the given name is trimmed; stored configuration names are compared
						// exactly as they are.
						if (configurations[i].getName().equals(name.trim())) {
							return configurations[i];
						}
					}
				}
			} catch (CoreException ce) {
				return null;
			}
		}
		return null;
	}
	public String getDPDevDirPreference() {
		// Backslashes are converted after completion. Example: a stored "C:\dpdev" becomes
		// "C:\dpdev/" and then "C:/dpdev/". An unset preference gives "", so paths built from it
		// end up relative.
		return completePath(getPreferenceStore().getString(P_DPDEV_FRAMEWORK)).replace("\\", "/");
	}

	public void setDPDevDirPreference(String value) {
		// Stored without backslash conversion; the getters convert on every read.
		getPreferenceStore().setValue(P_DPDEV_FRAMEWORK, completePath(value));
	}

	public String getPythonConfiguredInterpreters() {
		return getPreferenceStore().getString(P_PYTHON_INTERPRETER_DIR);
	}

	public boolean getNotifyFirmUpdatesPreference() {
		return getPreferenceStore().getBoolean(P_NOTIFY_FIRM_UPDATES);
	}

	public boolean getDefaultNotifyFirmUpdatesPreference() {
		return getPreferenceStore().getDefaultBoolean(P_NOTIFY_FIRM_UPDATES);
	}

	public void setNofityFirmUpdatesPreference(boolean value) {
		getPreferenceStore().setValue(P_NOTIFY_FIRM_UPDATES, value);
	}

	public boolean getDefaultPythonInitializedPreference() {
		return getPreferenceStore().getDefaultBoolean(P_PYTHON_INTIALIZED);
	}

	public boolean getPythonInitializedPreference() {
		return getPreferenceStore().getBoolean(P_PYTHON_INTIALIZED);
	}

	public void setPythonInitializedPreference(boolean value) {
		getPreferenceStore().setValue(P_PYTHON_INTIALIZED, value);
	}

	public String getDefaultDigiDIADir() {
		return completePath(getPreferenceStore().getDefaultString(P_DIA_DIR)).replace("\\", "/");
	}

	public String getDigiDIADir() {
		return completePath(getPreferenceStore().getString(P_DIA_DIR)).replace("\\", "/");
	}

	public void setDiaDirPreference(String value) {
		getPreferenceStore().setValue(P_DIA_DIR, completePath(value));
	}

	public boolean getDefaultDiaVersionSelection() {
		return getPreferenceStore().getDefaultBoolean(P_DIA_VERSION_SELECTION);
	}

	public boolean getDiaVersionSelection() {
		return getPreferenceStore().getBoolean(P_DIA_VERSION_SELECTION);
	}

	public void setDigiDiaVersionSelectionPreference(boolean value) {
		getPreferenceStore().setValue(P_DIA_VERSION_SELECTION, value);
	}

	public String getDigiBuildZipScript() {
		// Example: DPDev dir "/opt/dpdev/" gives
		// "/opt/dpdev/Python_Apps/Scripts/module_builder/module_builder.py".
		return new StringBuilder(completePath(getDPDevDirPreference()
				+ PYTHON_APPS_FOLDER_NAME + File.separator
				+ PYTHON_SCRIPTS_FOLDER_NAME + File.separator
				+ MODULES_BUILDER_FOLDER_NAME)).append(MODULES_BUILDER_FILE).
				toString();
	}

	public String getDIAMakeScript() {
		// Relies on getDigiDIADir() ending in "/", which completePath ensures for a non-empty
		// preference. An unset one gives just "make.py".
		return new StringBuilder(getDigiDIADir()).append(DIA_MAKE_SCRIPT).toString();
	}

	public String getDIADigiDIAModule() {
		return new StringBuilder(getDigiDIADir()).append(DIGI_DIA_SCRIPT).toString();
	}

	public File getFirmwaresFolder() {
		return new File(completePath(getDPDevDirPreference() + DEVICES_FOLDER_NAME + File.separator + FIRMWARES_FOLDER_NAME));
	}

	public File getReleaseNotesFolder() {
		// Release notes live in the same folder as the firmwares, as RELEASE_NOTES_FOLDER_NAME
		// also holds "Firmwares".
		return getFirmwaresFolder();
	}

	public String getDefaultPythonInterpreter() {
		try {
			// Returns null when PyDev reports its interpreter configuration as invalid.
			return PydevPlugin.getPythonInterpreterManager().getDefaultInterpreter();
		} catch (MisconfigurationException e) {
			return null;
		}
	}

	/**
	 * Returns the registry object for the color corresponding to the given
	 * identifier.
	 *
	 * @param colorID
	 *            The ID of the color to retrieve.
	 * @return The Color object corresponding to the given ID.
	 */
	public static Color getColor(final int colorID) {
		Display display = getStandardDisplay();
		// colorID must be one of the COLOR_* constants, 0 to 4, to fit the five-entry cache; any
		// other value throws ArrayIndexOutOfBoundsException. The colors are SWT system colors
		// owned by the display, so they are cached here and not disposed. A new COLOR_* constant
		// needs a larger array and a new case.
		if (colors[colorID] == null){
			switch (colorID) {
			case DPDevPlugin.COLOR_WHITE:
				colors[DPDevPlugin.COLOR_WHITE] = display.getSystemColor(SWT.COLOR_WHITE);
				break;
			case DPDevPlugin.COLOR_RED:
				colors[DPDevPlugin.COLOR_RED] = display.getSystemColor(SWT.COLOR_RED);
				break;
			case DPDevPlugin.COLOR_TITLE_BACKGROUND:
				colors[DPDevPlugin.COLOR_TITLE_BACKGROUND] = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
				break;
			case DPDevPlugin.COLOR_DARK_BLUE:
				colors[DPDevPlugin.COLOR_DARK_BLUE] = display.getSystemColor(SWT.COLOR_DARK_BLUE);
				break;
			case DPDevPlugin.COLOR_DARK_MAGENTA:
				colors[DPDevPlugin.COLOR_DARK_MAGENTA] = display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
				break;
			}
		}

		return colors[colorID];
	}


}
