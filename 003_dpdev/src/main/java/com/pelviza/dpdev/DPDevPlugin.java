package com.pelviza.dpdev;

import com.pelviza.dpdev.core.ExternalProgram;
import com.pelviza.dpdev.core.PythonRemoteCommandLauncher;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.addp.AddpPlugin;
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
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

public class DPDevPlugin extends AbstractUIPlugin {

	// main plugin id
	public static final String PLUGIN_ID = "com.pelviza.dpdev";

	// supported devices
	public static final String DEVICE_X2 = "ConnectPort X2"; //$NON-NLS-1$
	public static final String DEVICE_X2_SE = "ConnectPort X2 SE"; //$NON-NLS-1$
	public static final String DEVICE_X3 = "ConnectPort X3"; //$NON-NLS-1$
	public static final String DEVICE_X3_R = "ConnectPort X3R"; //$NON-NLS-1$
	public static final String DEVICE_X4 = "ConnectPort X4"; //$NON-NLS-1$
	public static final String DEVICE_X4_NEMA = "ConnectPort X4 NEMA"; //$NON-NLS-1$
	public static final String DEVICE_X5 = "ConnectPort X5"; //$NON-NLS-1$
	public static final String DEVICE_X8 = "ConnectPort X8"; //$NON-NLS-1$
	public static final String DEVICE_EMBEDDED = "Embedded Gateway"; //$NON-NLS-1$
	public static final String DEVICE_EMBEDDED_3G = "ConnectCore 3G 9215"; //$NON-NLS-1$
	public static final String DEVICE_CONNECT_WAN_3G_IA = "Connect WAN 3G IA"; //$NON-NLS-1$
	public static final String DEVICE_CONNECT_WAN_GPS = "ConnectPort WAN GPS"; //$NON-NLS-1$
	public static final String DEVICE_CONNECT_WAN_WI = "ConnectPort WAN Wi"; //$NON-NLS-1$
	public static final String DEVICE_CONNECT_WAN_VPN = "ConnectPort WAN VPN"; //$NON-NLS-1$
	public static final String DEVICE_CONNECT_WAN_L = "ConnectPort WAN L"; //$NON-NLS-1$
	public static final String DEVICE_OTHER = "Other Device"; //$NON-NLS-1$

	/**
	 * The array is built once at class load from AddpPlugin.SUPPORTED_DEVICES and keeps its
	 * iteration order. Later changes to that collection are not seen.
	 */
	public static final String[] DEVICE_TYPES = AddpPlugin.SUPPORTED_DEVICES.toArray(new String[AddpPlugin.SUPPORTED_DEVICES.size()]);

	// hashmap used to store the Python version of each device
	public static final HashMap<String, String> PYTHON_VERSIONS = new HashMap<String, String>() {
		// HashMap is Serializable, so the anonymous subclass declares its own serialVersionUID.
		private static final long serialVersionUID = 4830208250249483269L;

		{
			// X3, X3R and DEVICE_OTHER map to 2.6 and every other type to 2.4. A type not listed
			// here gives null from get.
			put(DEVICE_X2, "2.4"); //$NON-NLS-1$
			put(DEVICE_X2_SE, "2.4"); //$NON-NLS-1$
			put(DEVICE_X3, "2.6"); //$NON-NLS-1$
			put(DEVICE_X3_R, "2.6"); //$NON-NLS-1$
			put(DEVICE_X4, "2.4"); //$NON-NLS-1$
			put(DEVICE_X4_NEMA, "2.4"); //$NON-NLS-1$
			put(DEVICE_X5, "2.4"); //$NON-NLS-1$
			put(DEVICE_X8, "2.4"); //$NON-NLS-1$
			put(DEVICE_EMBEDDED, "2.4"); //$NON-NLS-1$
			put(DEVICE_EMBEDDED_3G, "2.4"); //$NON-NLS-1$
			put(DEVICE_OTHER, "2.6"); //$NON-NLS-1$
			put(DEVICE_CONNECT_WAN_3G_IA, "2.4"); //$NON-NLS-1$
			put(DEVICE_CONNECT_WAN_GPS, "2.4"); //$NON-NLS-1$
			put(DEVICE_CONNECT_WAN_WI, "2.4"); //$NON-NLS-1$
			put(DEVICE_CONNECT_WAN_VPN, "2.4"); //$NON-NLS-1$
			put(DEVICE_CONNECT_WAN_L, "2.4"); //$NON-NLS-1$
		}
	};

	// connection retries and per-device firmware / DIA versions
	public static final int MAX_CONNECTION_RETRIES = 5;
	public static final HashMap<String, String> debugFirmwares = new HashMap<String, String>();

	static {
		// X3, X3R and DEVICE_OTHER have no entry, so lookups for them return null.
		debugFirmwares.put(DEVICE_X2, "2.10.0.0"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_X2_SE, "2.10.0.0"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_X4, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_X4_NEMA, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_X5, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_X8, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_EMBEDDED, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_EMBEDDED_3G, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_CONNECT_WAN_3G_IA, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_CONNECT_WAN_GPS, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_CONNECT_WAN_WI, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_CONNECT_WAN_VPN, "2.9.0.13"); //$NON-NLS-1$
		debugFirmwares.put(DEVICE_CONNECT_WAN_L, "2.9.0.13"); //$NON-NLS-1$	
	}

	public static final HashMap<String, String> diaVersions = new HashMap<String, String>();

	static {
		// DEVICE_OTHER has no entry, so its lookup returns null.
		diaVersions.put(DEVICE_X2, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X2_SE, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X3, "1.3.8"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X3_R, "1.3.8"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X4, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X4_NEMA, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X5, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_X8, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_EMBEDDED, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_EMBEDDED_3G, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_CONNECT_WAN_3G_IA, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_CONNECT_WAN_GPS, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_CONNECT_WAN_WI, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_CONNECT_WAN_VPN, "1.1.17"); //$NON-NLS-1$
		diaVersions.put(DEVICE_CONNECT_WAN_L, "1.1.17"); //$NON-NLS-1$
	}

	public static final String DIA_VERSION_BETA_X3 = "1.3.8"; //$NON-NLS-1$
	public static final String DIA_VERSION_NON_X3 = "1.2"; //$NON-NLS-1$

	// constants
	public static final String PYTHON_FOLDER_NAME = "python"; //$NON-NLS-1$
	public static final String DIA_FOLDER_NAME = "Dia"; //$NON-NLS-1$
	public static final String TOOLS_FOLDER_NAME = "tools"; //$NON-NLS-1$
	public static final String PYTHON_APPS_FOLDER_NAME = "Python_Apps"; //$NON-NLS-1$
	public static final String DEBUG_SOURCES_FOLDER_NAME = "debug_sources"; //$NON-NLS-1$
	public static final String PYTHON_SCRIPTS_FOLDER_NAME = "Scripts"; //$NON-NLS-1$
	public static final String PYTHON_LIBS_FOLDER_NAME = "Libs"; //$NON-NLS-1$
	public static final String LIB_FOLDER_NAME = "lib"; //$NON-NLS-1$
	public static final String SOURCE_FOLDER_NAME = "src"; //$NON-NLS-1$
	public static final String XML_ELEMENTS_FOLDER_NAME = "xml_elements"; //$NON-NLS-1$
	public static final String MODULES_BUILDER_FOLDER_NAME = "module_builder"; //$NON-NLS-1$
	public static final String MODULES_BUILDER_FILE = "module_builder.py"; //$NON-NLS-1$
	public static final String DIA_MAKE_SCRIPT = "make.py"; //$NON-NLS-1$
	public static final String DIGI_DIA_SCRIPT = "dia.py"; //$NON-NLS-1$
	public static final String EXECUTABLE_EXTENSION = ".exe"; //$NON-NLS-1$
	public static final String TRANSLATED_PATHS_FILE = "translated_paths.py"; //$NON-NLS-1$
	public static final String GATEWAY_ROOT_FOLDER = "WEB/python/"; //$NON-NLS-1$
	public static final String DIA_PYR = "dia.pyr"; //$NON-NLS-1$
	public static final String PYDEVD_FILE = "pydevd.py"; //$NON-NLS-1$

	public static final String DIA_DIR_PREFIX = "Dia_"; //$NON-NLS-1$
	public static final String DIA_VERSION_FILE_R_PATH = SOURCE_FOLDER_NAME + "/common/dia_version.py"; //$NON-NLS-1$
	/**
	 * This is used with Matcher.matches(), so the whole line must have this form. For example,
	 * DIA_VERSION = '1.3.8' gives 1.3.8, but an indented line or text after the closing quote does
	 * not match.
	 */
	public static final String DIA_VERSION_PATTERN = "DIA_VERSION = '(.*)'"; //$NON-NLS-1$
	// Version with up to two numeric components, with or without Dia_ prefix
	public static final String DIA_VERSION_DIR_PATTERN1 = "(Dia_)?((?:([0-9]?[0-9])(\\.(?:([0-9]?[0-9])))?)){1}"; //$NON-NLS-1$
	// Version with up to three numeric components, with or without Dia_ prefix
	public static final String DIA_VERSION_DIR_PATTERN = "(Dia_)?((?:([0-9]?[0-9])(\\.(?:([0-9]?[0-9])))?(\\.(?:([0-9]?[0-9])))?)){1}"; //$NON-NLS-1$

	// preferences
	public static final String P_DPDEV_FRAMEWORK = "DIGIPYTHONDIR"; //$NON-NLS-1$
	public static final String P_DIA_DIR = "DIGIDIADIR"; //$NON-NLS-1$
	public static final String P_DIA_VERSION_SELECTION = "DIAVERSIONSELECTION"; //$NON-NLS-1$
	public static final String P_PYTHON_INTERPRETER_DIR = "PYTHONDIR"; //$NON-NLS-1$
	public static final String P_PYTHON_INTIALIZED = "DIGIPYTHONINITIALIZED"; //$NON-NLS-1$

	// default values
	public static final String DEFAULT_DPDEV_DIR = ""; //$NON-NLS-1$
	public static final String DEFAULT_DIA_DIR = "";  //$NON-NLS-1$
	public static final boolean DEFAULT_DIA_VERSION_SELECTION = true;
	public static final String DEFAULT_PYTHON_INTERPRETER_DIR = ""; //$NON-NLS-1$	
	public static final boolean DEFAULT_PYTHON_INITIALIZED = false;

	// DPDev remote configuration id
	public static final String DIGI_PYTHON_REMOTE_CONFIGURATION_ID = "com.pelviza.dpdev.remoteConfigurationType.DPDev"; //$NON-NLS-1$

	//The shared instance.
	private static DPDevPlugin plugin;

	/**
	 * Constructor for DPDevPlugin.
	 */
	public DPDevPlugin() {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// plugin is set after super.start and cleared before super.stop, so getDefault() is null
		// outside that window.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static DPDevPlugin getDefault() {
		return plugin;
	}

	public static Display getStandardDisplay() {
		Display display;
		// Display.getCurrent() is null off the UI thread, so the default display is used instead.
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * A "/" is added only when missing, and null or "" comes back unchanged. Backslashes are left
	 * alone, so "C:\dpdev" becomes "C:\dpdev/". The getters below then turn it into "C:/dpdev/".
	 */
	public static String completePath(String path) {
		String fs = "/"; //$NON-NLS-1$
		if ((path != null) && (path.length() > 0) && !path.endsWith(fs)) {
			return path + fs;
		} else {
			return path;
		}
	}

	/**
	 * This is a case-insensitive substring test on os.name. getPythonVersion repeats the same
	 * tests inline.
	 */
	public static boolean isWindows() {
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		else
			return false;
	}

	public static boolean isLinux() {
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		else
			return false;
	}

	public static boolean isMacos() {
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		else
			return false;
	}

	/**
	 * get python version of given python interpreter name
	 * 
	 * @param interpreter
	 * @return
	 */
	public String getPythonVersion(String interpreter) {

		// Start from the default interpreter path. It stays in use when the name is null, is
		// "default" in any case, or matches no configured interpreter.
		String interpreterPath = getDefaultPythonInterpreter();

		// a null name or "default" selects the default interpreter
		if (null == interpreter || interpreter.equalsIgnoreCase("default")) { //$NON-NLS-1$
			// locate default interpreter path
		} else {
			// locate interpreter path from given name
			IInterpreterInfo[] interpreterinfos = PydevPlugin.getPythonInterpreterManager().getInterpreterInfos();
			for (int i = 0; i < interpreterinfos.length; i++) {
				if (interpreterinfos[i].getName().equals(interpreter)) {
					interpreterPath = interpreterinfos[i].getExecutableOrJar();
					break;
				}
			}
		}

		if (interpreterPath == null)
			return null;

		String string = null;

		int retries = MAX_CONNECTION_RETRIES;

		// The interpreter runs up to MAX_CONNECTION_RETRIES (5) times and stops at the first
		// non-empty output. Only the error stream is read for the -V text.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
			do {
				ExternalProgram eP = new ExternalProgram(new String[] { interpreterPath, "-V" }); //$NON-NLS-1$
				OutputStream stream = new ByteArrayOutputStream();
				eP.setErrorWritter(stream);
				eP.start();
				string = stream.toString().trim();
				retries--;
				try {
					// The 100 ms pause follows every attempt, including a successful one. An
					// interrupt is printed and the loop carries on.
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} while (((string == null) || (string.length() == 0)) && (retries > 0));
		} else if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1 || System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			do {
				Process p = null;
				try {
					p = Runtime.getRuntime().exec(new String[] { interpreterPath, "-V" }); //$NON-NLS-1$
					InputStream out = p.getErrorStream();
					int c = -1;
					String message = ""; //$NON-NLS-1$

					// Reading to end of stream blocks until the process closes its error stream.
					while ((c = out.read()) != -1) {
						message += (char) c;
					}
					string = message.toString().trim();
					Thread.sleep(100);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (p != null)
						p.destroy();
				}
				// An IOException, such as an executable that cannot start, still uses up one
				// attempt.
				retries--;
			} while (((string == null) || (string.length() == 0)) && (retries > 0));
		}

		if (string == null)
			return null;

		// "Python 2.6.5" splits into "Python" and "2.6.5", and the second token is returned. Fewer
		// than two tokens gives null, and so does output that is still empty after every retry.
		StringTokenizer st = new StringTokenizer(string, " "); //$NON-NLS-1$
		if (st.countTokens() < 2)
			return null;
		st.nextToken();
		return st.nextToken();
	}

	/**
	 * returns true if given directory is a valid Digi Python directory
	 * 
	 * @param pydevDir
	 * @return
	 */
	public static boolean isDPDDirectory(String pydevDir) {
		// A null or empty string gives false without touching the file system.
		if ((pydevDir == null) || (pydevDir.length() == 0))
			return false;
		return isDPDDirectory(new File(pydevDir));
	}

	/**
	 * returns true if given directory is a valid Digi Python directory
	 * 
	 * @param dpdDirFile
	 * @return
	 */
	public static boolean isDPDDirectory(File dpdDirFile) {
		// A DPDev root needs Dia, Python_Apps and Doc, all as directories; a plain file with one
		// of those names fails. The DIA versions inside Dia are not checked here.
		if (dpdDirFile == null)
			return false;
		if (!dpdDirFile.exists() || !dpdDirFile.isDirectory()) {
			return false;
		} else { // look for all core folders:
			// 1. DIA
			File diaDir = new File(dpdDirFile, DIA_FOLDER_NAME);
			if (!diaDir.exists() || !diaDir.isDirectory())
				return false;
			else { // Dia present
					// 2. Python_Apps
				File pApps = new File(dpdDirFile, PYTHON_APPS_FOLDER_NAME);
				if (!pApps.exists() || !pApps.isDirectory())
					return false;
				else { // Python_Apps present
						// 3. Doc
					File doc = new File(dpdDirFile, "Doc"); //$NON-NLS-1$
					if (!doc.exists() || !doc.isDirectory())
						return false;
					else
						return true;
				}
			}
		}
	}

	/**
	 * returns true if given directory is a valid Digi DIA directory
	 * 
	 * @param pydevDir
	 * @return
	 */
	public static boolean isDiaDirectory(String pydevDir) {
		if ((pydevDir == null) || (pydevDir.length() == 0))
			return false;
		return isDiaDirectory(new File(pydevDir));
	}

	/**
	 * returns true if given directory is a valid Digi DIA directory
	 * 
	 * @param diaDirFile
	 * @return
	 */
	public static boolean isDiaDirectory(File diaDirFile) {
		// A DIA folder needs dia.py and make.py as regular files and lib and src as directories.
		// dia_version.py is optional, since the version can also come from the folder name.
		if (diaDirFile == null)
			return false;
		// diaDir is dir selection
		if (!diaDirFile.exists() || !diaDirFile.isDirectory()) {
			return false;
		} else { // look for necessary files and folders:
			// 1. dia.py file
			File dia = new File(diaDirFile, DIGI_DIA_SCRIPT);
			if (!dia.exists() || !dia.isFile())
				return false;
			else { // dia.py present
					// 2. make.py
				File makePy = new File(diaDirFile, DIA_MAKE_SCRIPT);
				if (!makePy.exists() || !makePy.isFile())
					return false;
				else { // make.py present
						// 3. lib folder
					File libF = new File(diaDirFile, LIB_FOLDER_NAME);
					if (!libF.exists() || !libF.isDirectory())
						return false;
					else { // lib present
							// 4. src folder
						File srcF = new File(diaDirFile, SOURCE_FOLDER_NAME);
						if (!srcF.exists() || !srcF.isDirectory())
							return false;
						else
							return true;
					}
				}
			}
		}
	}

	/**
	 * retrieves installed DIA versions into the specified DPDev directory
	 * 
	 * @param dpdDir
	 * @return
	 */
	public static ArrayList<String> getDiaInstalledVersions(String dpdDir) {
		// A null or empty path gives null, unlike an empty Dia folder, which gives an empty list.
		if ((dpdDir == null) || (dpdDir.length() == 0)) {
			return null;
		} else {
			return getDiaInstalledVersions(new File(dpdDir));
		}
	}

	/**
	 * retrieves installed DIA versions into the specified DPDev directory
	 * 
	 * @param dpdDirFile
	 * @return
	 */
	public static ArrayList<String> getDiaInstalledVersions(File dpdDirFile) {
		if (!isDPDDirectory(dpdDirFile))
			return null;

		ArrayList<String> diaVersions = new ArrayList<String>();

		File diaDir = new File(dpdDirFile, DIA_FOLDER_NAME);

		// get list of files in Dia dir
		File[] diaSubDirs = diaDir.listFiles();
		// listFiles() returns null on an I/O error. An empty Dia folder gives an empty array
		// instead. Either way an empty list comes back; null is returned only when dpdDirFile
		// fails isDPDDirectory.
		if (diaSubDirs == null) // No subdirs present in Dia directory
			return diaVersions;

		// Iterate over the subfolders looking for Dia dirs.
		for (int i = 0; i < diaSubDirs.length; i++) {
			// Entries that are not DIA directories are ignored. If two folders report the same
			// version, it is added twice.
			if (isDiaDirectory(diaSubDirs[i])) {
				String version = null;
				// Get version from "dia_version.py" file
				File diaVersionFile = new File(diaSubDirs[i], DIA_VERSION_FILE_R_PATH);
				if (diaVersionFile.exists() && diaVersionFile.isFile()) {
					// Read the dia_version.py file and parse it
					version = parseDiaVersion(diaVersionFile);
				}
				// The content of dia_version.py takes precedence over the folder name.
				if (version != null && version.length() > 0) {
					diaVersions.add(version);
				} else {
					// Get version from the dir name (assuming it is Dia_version).
					Pattern p = Pattern.compile(DIA_VERSION_DIR_PATTERN);
					Matcher m = p.matcher(diaSubDirs[i].getName());
					if (m.matches())
						diaVersions.add(m.group(2).trim());
				}
			}
		}
		return diaVersions;
	}

	/**
	 * The first line matching DIA_VERSION_PATTERN wins. A missing file, no matching line or a read
	 * error all give null.
	 */
	private static String parseDiaVersion(File diaVersionFile) {
		String version = null;
		if (diaVersionFile != null && diaVersionFile.exists() && diaVersionFile.isFile()) {
			BufferedReader br = null;
			try {
				FileInputStream fis = new FileInputStream(diaVersionFile);
				Reader isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null) {
					Pattern p = Pattern.compile(DIA_VERSION_PATTERN);
					Matcher m = p.matcher(line);
					if (m.matches()) {
						return m.group(1).trim();
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return version;
	}

	/**
	 * retrieves the DIA version of specified DIA directory
	 * 
	 * @param diaDir
	 * @return
	 */
	public static String getDiaVersion(String diaDir) {
		if ((diaDir == null) || (diaDir.length() == 0)) {
			return null;
		} else {
			return getDiaVersion(new File(diaDir));
		}
	}

	/**
	 * retrieves the DIA version of specified DIA directory
	 * 
	 * @param diaDir
	 * @return
	 */
	public static String getDiaVersion(File diaDir) {
		// Same order as getDiaInstalledVersions: dia_version.py first, then the folder name. Null
		// when neither yields a version or the folder fails isDiaDirectory.
		if (diaDir == null)
			return null;

		// check if it is a valid DIA directory
		if (!isDiaDirectory(diaDir))
			return null;
		String version = null;
		// Get version from "dia_version.py" file
		File diaVersionFile = new File(diaDir, DIA_VERSION_FILE_R_PATH);
		if (diaVersionFile.exists() && diaVersionFile.isFile()) {
			// Read the dia_version.py file and parse it
			version = parseDiaVersion(diaVersionFile);
		}
		if (version != null && version.length() > 0) {
			return version;
		} else {
			// Get version from the dir name (optional Dia_ prefix followed by a numeric version)
			Pattern p = Pattern.compile(DIA_VERSION_DIR_PATTERN);
			Matcher m = p.matcher(diaDir.getName());
			if (m.matches())
				return m.group(2).trim();
		}
		return null;
	}

	/**
	 * given a DPDev location and DIA version, returns the proper DIA directory
	 * 
	 * @param dpdPath
	 * @param diaVersion
	 * @return
	 */
	public static String getDiaDirectory(String dpdPath, String diaVersion) {
		if ((dpdPath == null) || (dpdPath.length() == 0))
			return null;

		File dpdDir = new File(dpdPath);
		if (!isDPDDirectory(dpdDir))
			return null;

		File diaGeneralDir = new File(dpdDir, DIA_FOLDER_NAME);
		File diaDir;
		// Dia_<version> is tried before the bare <version>, so the prefixed folder wins when both
		// exist. The returned path is absolute and has no trailing separator.
		diaDir = new File(diaGeneralDir, DIA_DIR_PREFIX + diaVersion);
		if (diaDir.exists() && diaDir.isDirectory()) // Check existence
			return diaDir.getAbsolutePath();
		diaDir = new File(diaGeneralDir, diaVersion);
		if (diaDir.exists() && diaDir.isDirectory()) // Check existence
			return diaDir.getAbsolutePath();
		return null;
	}

	/**
	 * Retrieves the list of DPDev source folders
	 * 
	 * @param project
	 * @return full path names
	 */
	public static String[] getProjectSourcePaths(IProject project) {

		if (project == null)
			return null;

		String[] paths = (String[]) null;

		try {

			// PyDev's source path is a "|"-separated list. Each entry is prefixed with the folder
			// containing the project: location /ws/proj with entry "/proj/src" gives
			// "/ws/proj/src", and "/" then becomes File.separator. An empty list gives a
			// zero-length array. A CoreException is thrown before the array exists, so null is
			// returned.
			String ss = PythonNature.getPythonPathNature(project).getProjectSourcePath(true);
			StringTokenizer st = new StringTokenizer(ss, "|"); //$NON-NLS-1$

			int count = st.countTokens();
			paths = new String[count];
			int i = 0;
			while (st.hasMoreTokens()) {
				paths[i] =
						new StringBuilder(String.valueOf(project.getLocation().toFile().getParent())).append(st
								.nextToken()).toString().replace("/", File.separator); //$NON-NLS-1$
				i++;
			}
			return paths;
		} catch (CoreException e) {
			return paths;
		}
	}

	/**
	 * Retrieves the list of "external source folders"
	 * 
	 * @param project
	 * @return full path names
	 */
	public static String[] getProjectExternalSourcePaths(IProject project) {

		if (project == null)
			return null;

		String[] paths = (String[]) null;

		try {
			// External entries are returned as stored, with no prefix and no separator change.
			String ss = PythonNature.getPythonPathNature(project).getProjectExternalSourcePath(true);

			StringTokenizer st = new StringTokenizer(ss, "|"); //$NON-NLS-1$

			int count = st.countTokens();
			paths = new String[count];

			int i = 0;
			while (st.hasMoreTokens()) {

				paths[i] = st.nextToken();
				i++;
			}
			return paths;
		} catch (CoreException e) {
			return paths;
		}
	}

	/**
	 * Utility method to log errors
	 * 
	 * @param cMsgString
	 * @param e
	 */
	public static void logError(String cMsgString, Throwable e) {
		// This works only while the plugin is started, because getDefault() is null otherwise.
		getDefault().getLog().log(new Status(Status.ERROR, DPDevPlugin.PLUGIN_ID, Status.ERROR, "Error occurred in the " + DPDevPlugin.PLUGIN_ID + " plug-in. \n" + cMsgString, e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the remote configurations manager
	 */
	public static RemoteConfigurationsManager getRemoteManager() {
		return RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
	}

	/**
	 * @return DPDevRemoteConfigType
	 */
	public static IRemoteConfigurationType getDPDevRemoteConfigType() {
		return getRemoteManager().getRemoteConfigurationType(DIGI_PYTHON_REMOTE_CONFIGURATION_ID);
	}

	/**
	 * @return current Digi Python RemoteConfiguration element
	 */
	public static IRemoteConfiguration getCurrentConfiguration() {
		// Each call queries the manager again, and the getters below call this several times per
		// read. A CoreException is logged on every failed call and reported as null.
		IRemoteConfiguration configuration = null;
		try {
			configuration = getRemoteManager().getCurrentRemoteConfiguration(getDPDevRemoteConfigType());
		} catch (CoreException e) {
			logError("Error: get current remote configuration", e); //$NON-NLS-1$
		}
		return configuration;
	}

	/**
	 * @return current Digi Python configuration name
	 */
	public static String getCurrentConfigurationName() {
		if (getCurrentConfiguration() != null)
			return getCurrentConfiguration().getName();
		else
			return null;
	}

	/**
	 * @return current IP address/Host Name to be able to connect with device
	 */
	public static String getCurrentIPHost() {
		// Returns null with no current configuration or on error, but "" when the chosen attribute
		// is unset, so callers must handle both. IP_SELECTION defaults to true, so the IP address
		// field is used unless host name is selected.
		String host = null;
		if (getCurrentConfiguration() != null) {
			try {
				if (getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true)) //$NON-NLS-1$
					host = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", ""); //$NON-NLS-1$ //$NON-NLS-2$
				else
					host = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$

			} catch (CoreException e) {
				logError("Error: get current IP Address/Host name", e); //$NON-NLS-1$
				host = null;
			}
		}
		return host;
	}

	/**
	 * @return current iDigi IP address/Host Name to be able to connect with a Connectware or iDigi instance.
	 */
	public static String getCurrentiDigiIPHost() {
		String host = null;
		if (getCurrentConfiguration() != null) {
			try {
				if (getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true)) //$NON-NLS-1$
					host = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", ""); //$NON-NLS-1$ //$NON-NLS-2$
				else
					host = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$

			} catch (CoreException e) {
				logError("Error: get current iDigi IP Address/Host name", e); //$NON-NLS-1$
				host = null;
			}
		}
		return host;
	}

	/**
	 * @return true if current device uses iDigi communications; false otherwise
	 */
	public static boolean isCurrentDeviceiDigi() {
		boolean idigi = false;
		// Checking the device type first also ensures that a current configuration exists and that
		// its attributes can be read.
		if (getCurrentDeviceType() != null) {
			try {
				idigi = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false); //$NON-NLS-1$
			} catch (CoreException e) {
				logError("Error: get current device uses iDigi", e); //$NON-NLS-1$
				idigi = false;
			}
		}
		return idigi;
	}

	/**
	 * @return true if current device is an X3 or X3R; false otherwise
	 */
	public static boolean isCurrentDeviceX3() {
		if (getCurrentDeviceType() != null &&
				(getCurrentDeviceType().equals(DEVICE_X3) || getCurrentDeviceType().equals(
						DEVICE_X3_R)))
			return true;
		else
			return false;
	}

	/**
	 * @return current device type
	 */
	public static String getCurrentDeviceType() {
		String type = null;
		if (getCurrentConfiguration() != null) {
			try {
				// An unset device type reads as DEVICE_X4, so null means only no configuration or
				// a read error.
				type =
						getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", DPDevPlugin.DEVICE_X4); //$NON-NLS-1$
			} catch (CoreException e) {
				logError("Error: get current Device Type", e); //$NON-NLS-1$
				type = null;
			}
		}
		return type;
	}

	/**
	 * @return current X3 device COM Port
	 */
	public static String getCurrentDeviceCOMPort() {
		String port = null;
		if (getCurrentConfiguration() != null) {
			try {
				port = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				logError("Error: get current Device COM Port", e); //$NON-NLS-1$
				port = null;
			}
		}
		return port;
	}

	/**
	 * @return current iDigi Device ID (name)
	 */
	public static String getCurrentiDigiDeviceID() {
		String deviceID = null;
		if (getCurrentConfiguration() != null) {
			try {
				deviceID = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", ""); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				logError("Error: get current Device COM Port", e); //$NON-NLS-1$
				deviceID = null;
			}
		}
		return deviceID;
	}

	/**
	 * @return current telnet timeout
	 */
	public static int getCurrentTelnetTimeOut() {
		// 5 is used when there is no configuration, the attribute is unset or the read fails.
		// validateConnection uses the same default.
		int result = 5;
		if (getCurrentConfiguration() != null) {
			try {
				result =
						getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5); //$NON-NLS-1$
			} catch (CoreException e) {
				logError("Error: get current telnet timeout", e); //$NON-NLS-1$			
				result = 5;
			}
		}
		return result;
	}

	/**
	 * @return current Telnet Port
	 */
	public static int getCurrentTelnetPort() {
		int result = 23;
		if (getCurrentConfiguration() != null) {
			try {
				result = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23); //$NON-NLS-1$
			} catch (CoreException e) {
				logError("Error: get current Telnet port", e); //$NON-NLS-1$
				result = 23;
			}
		}
		return result;
	}

	/**
	 * @return current Telnet prompt
	 */
	public static String getCurrentTelnetPrompt() {
		// This is fixed regardless of configuration. validateConnection passes it to the telnet
		// connect.
		return "#> "; //$NON-NLS-1$
	}

	/**
	 * @return current Telnet requires Login
	 */
	public static boolean getCurrentRequiresLogPass() {
		boolean bResult = false;
		if (getCurrentConfiguration() != null) {
			try {
				bResult =
						getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", //$NON-NLS-1$
								false);
			} catch (CoreException e) {
				logError("Error: get current Telnet requires login/password", e); //$NON-NLS-1$
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * @return current Telnet Login
	 */
	public static String getCurrentTelnetLogin() {
		String login = "root"; //$NON-NLS-1$
		if (getCurrentConfiguration() != null) {
			try {
				login = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				logError("Error: get current Telnet login", e); //$NON-NLS-1$
				login = "root"; //$NON-NLS-1$
			}
		}
		return login;
	}

	/**
	 * @return current Telnet Password
	 */
	public static String getCurrentTelnetPassword() {
		String password = "password"; //$NON-NLS-1$
		if (getCurrentConfiguration() != null) {
			try {
				password = getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "password"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				logError("Error: get current Telnet password", e); //$NON-NLS-1$
				password = "password"; //$NON-NLS-1$
			}
		}
		return password;
	}

	/**
	 * @return current reboot timeout
	 */
	public static int getCurrentRebootTimeOut() {
		int result = 30;
		if (getCurrentConfiguration() != null) {
			try {
				result =
						getCurrentConfiguration().getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", //$NON-NLS-1$
								30);
			} catch (CoreException e) {
				logError("Error: get current reboot timeout", e); //$NON-NLS-1$
				result = 30;
			}
		}
		return result;
	}

	/**
	 * @param retries
	 * @return Error message; "" if no errors found
	 * @throws CoreException
	 */
	public String validateConnection(IRemoteConfiguration config, int retries) throws CoreException {
		String result = ""; //$NON-NLS-1$
		if (retries < 0)
			retries = DPDevPlugin.MAX_CONNECTION_RETRIES;
		// Attribute reads throw CoreException straight to the caller. Only discovery and
		// connection problems come back as a message string.
		boolean shouldUseiDigi = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false); //$NON-NLS-1$
		String target = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", DEVICE_X4); //$NON-NLS-1$
		if (shouldUseiDigi) {
			boolean shouldUseIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true); //$NON-NLS-1$
			String host = ""; //$NON-NLS-1$
			if (shouldUseIP)
				host = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", host); //$NON-NLS-1$
			else
				host = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", host); //$NON-NLS-1$
			// DeviceID
			String deviceID = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", ""); //$NON-NLS-1$ //$NON-NLS-2$
			SCIHandler iDigiInteract =
					new SCIHandler(host, WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(config.getName()),
							WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(config.getName()), null, null);
			// A null list means discovery failed, and the handler's error message is passed on.
			ArrayList<IDigiDevice> devices = iDigiInteract.discoveriDigiDevices(20);
			if (devices == null) {
				result = "Following problems were detected: \n" + iDigiInteract.getErrorMessage();
			} else { // Parse the retrieved list to check if deviceID is present.
				boolean b = false;
				// Device IDs are compared exactly and the first match decides. If that device is
				// connected the search ends with an empty result. If it is disconnected the method
				// returns at once.
				for (IDigiDevice device : devices) {
					if (device.getID().equals(deviceID)) { // Device found, and we check its connection.
						b = true;
						if (device.isConnected())
							break;
						else {
							result = "Device " + deviceID + " is not connected.";
							return result;
						}
					}
				}
				if (!b) {
					result = "Device " + deviceID + " was not found in iDigi server " + host;
					return result;
				}
			}
		} else {
			if (!target.equals(DPDevPlugin.DEVICE_X3) && !target.equals(DPDevPlugin.DEVICE_X3_R)) {
				boolean shouldUseIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true); //$NON-NLS-1$
				String host = ""; //$NON-NLS-1$
				if (shouldUseIP)
					host = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", host); //$NON-NLS-1$
				else
					host = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", host); //$NON-NLS-1$
				int tcpTimeout = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5); //$NON-NLS-1$
				int tcpPort = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23); //$NON-NLS-1$

				boolean reqLoginPass =
						config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", //$NON-NLS-1$
								false);
				String userTi = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root"); //$NON-NLS-1$ //$NON-NLS-2$
				String passTi = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "password"); //$NON-NLS-1$ //$NON-NLS-2$

				InetAddress ip = null;
				boolean reachable = false;
				String error = ""; //$NON-NLS-1$
				// With retries of 0 the loop never runs and the still-empty result is returned,
				// which callers read as no error. Negative values were already replaced by
				// MAX_CONNECTION_RETRIES above.
				for (int i = 0; i < retries; i++) {
					reachable = false;
					error = ""; //$NON-NLS-1$
					try {
						ip = InetAddress.getByName(host);
						// tcpTimeout is multiplied by 500 for isReachable, so the default 5 gives
						// a 2500 ms limit. The telnet connect below gets tcpTimeout / 2 in integer
						// division, so 5 becomes 2 and 1 becomes 0.
						reachable = ip.isReachable(tcpTimeout * 500);
						if (reachable) {
							PythonRemoteCommandLauncher telnetInteract =
									PythonRemoteCommandLauncher.connect(host, tcpPort, reqLoginPass, userTi, passTi,
											DPDevPlugin.getCurrentTelnetPrompt(), tcpTimeout / 2);
							reachable = ((telnetInteract != null) && telnetInteract.isConnected());
							if (!reachable && telnetInteract != null) {
								error = telnetInteract.getErrorMessage();
							}
							// The session is opened only to test the link, so it is closed whether
							// the test passed or not.
							if (telnetInteract != null)
								telnetInteract.disconnect();
							// A working session returns at once with the empty result, which ends
							// the retry loop.
							if (reachable)
								return result;
						}
					} catch (UnknownHostException e) {
						reachable = false;
						error = e.getMessage();
					} catch (IOException e) {
						reachable = false;
						error = e.getMessage();
					}
					// A host that resolves but fails isReachable leaves error empty, so it gets
					// this generic text.
					if (error.length() == 0)
						error = "Error while trying to connect.";
					// Only the error from the last attempt is reported. Errors from earlier
					// attempts are overwritten on each pass.
					if (i + 1 == retries)
						result = "Following problems were detected: \n" + error;
				}
			} else { // X3 and X3R procedure
				String port = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None"); //$NON-NLS-1$ //$NON-NLS-2$
				// A router the manager already holds for this port is reused. Otherwise a new one
				// is built just for this check.
				X3DataRouter myRouter = X3Plugin.getX3RouterManager().getX3Router(port);
				if (myRouter == null)
					myRouter = new X3DataRouter(port);

				// After a successful connect the connection is released again, because this method
				// only tests it.
				if (myRouter.connect(false)) {
					myRouter.disconnectIfPossible();
				} else
					result = "Following problems were detected: \nError while trying to connect. " + myRouter.getErrorMessage();

			}
		}
		return result;
	}

	/**
	 * @return the default DPDev directory
	 */
	public String getDefaultDPDevDirPreference() {
		return completePath(getPreferenceStore().getDefaultString(P_DPDEV_FRAMEWORK));
	}

	/**
	 * @param dPDevconfigName
	 * @return remoteConfiguration
	 */
	public static IRemoteConfiguration getRemoteConfiguration(String dPDevconfigName) {
		if (dPDevconfigName != null) {
			try {
				RemoteConfigurationsManager mng = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
				IRemoteConfigurationType type = mng.getRemoteConfigurationType(DIGI_PYTHON_REMOTE_CONFIGURATION_ID);
				IRemoteConfiguration[] configurations = mng.getRemoteConfigurations(type);
				if (configurations != null) {
					for (int index = 0; index < configurations.length; index++) {
						// The requested name is trimmed but stored names are compared as they are,
						// and the first exact match wins. A null name, no match or a CoreException
						// gives null.
						if (configurations[index].getName().equals(dPDevconfigName.trim()))
							return configurations[index];
					}
					return null;
				} else
					return null;
			} catch (CoreException e) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * @return the DPDev directory
	 */
	public String getDPDevDirPreference() {
		return completePath(getPreferenceStore().getString(P_DPDEV_FRAMEWORK)).replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the DPDev directory at the preference manager.
	 * 
	 * @param dPDevDir
	 */
	public void setDPDevDirPreference(String dPDevDir) {
		// The value is stored after completePath but with backslashes kept. getDPDevDirPreference
		// converts them on every read.
		getPreferenceStore().setValue(P_DPDEV_FRAMEWORK, completePath(dPDevDir));
	}

	/**
	 * @return Configured list of interpreters
	 */

	public String getPythonConfiguredInterpreters() {
		return getPreferenceStore().getString(P_PYTHON_INTERPRETER_DIR);
	}

	/**
	 * Gets the default Python Initialized flag at the preference manager.
	 * 
	 * @return the Python Initialized flag at the preference manager
	 */
	public boolean getDefaultPythonInitializedPreference() {
		return getPreferenceStore().getDefaultBoolean(P_PYTHON_INTIALIZED);
	}

	/**
	 * Gets the Python and libraries Initialized flag at the preference manager
	 * 
	 * @return the Python and libraries Initialized flag at the preference manager
	 */
	public boolean getPythonInitializedPreference() {
		return getPreferenceStore().getBoolean(P_PYTHON_INTIALIZED);
	}

	/**
	 * Sets the Initialized flag at the preference manager.
	 * 
	 * @param isInitialized
	 */
	public void setPythonInitializedPreference(boolean isInitialized) {
		getPreferenceStore().setValue(P_PYTHON_INTIALIZED, isInitialized);
	}

	/**
	 * @return the default DIA directory
	 */
	public String getDefaultDigiDIADir() {
		return completePath(getPreferenceStore().getDefaultString(P_DIA_DIR)).replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the DIA directory
	 */
	public String getDigiDIADir() {
		return completePath(getPreferenceStore().getString(P_DIA_DIR)).replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the DIA directory at the preference manager.
	 * 
	 * @param diaDir
	 */
	public void setDiaDirPreference(String diaDir) {
		getPreferenceStore().setValue(P_DIA_DIR, completePath(diaDir));
	}

	/**
	 * Gets the default DIA version selection preference at the preference manager.
	 */
	public boolean getDefaultDiaVersionSelection() {
		return getPreferenceStore().getDefaultBoolean(P_DIA_VERSION_SELECTION);
	}

	/**
	 * Gets the DIA version selection at the preference manager.
	 */
	public boolean getDiaVersionSelection() {
		return getPreferenceStore().getBoolean(P_DIA_VERSION_SELECTION);
	}

	/**
	 * Sets the DIA version selection preference at the preference manager.
	 * 
	 * @param useX3
	 */
	public void setDigiDiaVersionSelectionPreference(boolean useX3) {
		getPreferenceStore().setValue(P_DIA_VERSION_SELECTION, useX3);
	}

	public String getDigiBuildZipScript() {
		// This relies on getDPDevDirPreference ending in "/". With an empty preference the result
		// is a relative path starting at Python_Apps. "/" and File.separator are mixed in the
		// result.
		return completePath(getDPDevDirPreference() + PYTHON_APPS_FOLDER_NAME + File.separator + PYTHON_SCRIPTS_FOLDER_NAME + File.separator + MODULES_BUILDER_FOLDER_NAME) + MODULES_BUILDER_FILE;
		// eg.: <DPDev dir>/Python_Apps/Scripts/module_builder/module_builder.py
	}

	public String getDIAMakeScript() {
		// With an empty DIA preference the result is just "make.py".
		return getDigiDIADir() + DIA_MAKE_SCRIPT;
		// eg.: <DPDev dir>/Dia/<version>/make.py OR <DPDev dir>/Dia/Dia_<version>/make.py
	}

	public String getDIADigiDIAModule() {
		return getDigiDIADir() + DIGI_DIA_SCRIPT;
		// eg.: <DPDev dir>/Dia/<version>/dia.py OR <DPDev dir>/Dia/Dia_<version>/dia.py
	}

	public String getDefaultPythonInterpreter() {

		try {
			// Null when PyDev reports a misconfiguration. getPythonVersion then returns null.
			return PydevPlugin.getPythonInterpreterManager().getDefaultInterpreter();
		} catch (MisconfigurationException e) {
		}
		return null;
	}

}
