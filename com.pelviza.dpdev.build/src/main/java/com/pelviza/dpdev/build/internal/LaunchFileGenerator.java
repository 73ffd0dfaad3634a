package com.pelviza.dpdev.build.internal;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.PythonScriptsConstants;
import com.pelviza.dpdev.build.appbuilder.BuilderMessages;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.console.MessageConsoleStream;
import org.python.pydev.plugin.PydevPlugin;

/**
 * Writes dpdsrv.py, the generated Python wrapper that sets up imports, an optional pydevd
 * connection, and runs either the project's entry point or dia.py.
 */
public class LaunchFileGenerator implements PythonScriptsConstants{

	private final static int SLEEP_TIME = 60;
	private final static String TRACE_THREADS_LABEL = "threading.settrace(pydevd.GetGlobalDebugger().trace_dispatch)";
	private final static String DEBUGGING_DIA = "print \"Debugging Dia framework ...\\r\\n\"";
	private final static String LAUNCHING_DIA = "print \"Launching Dia framework ...\\r\\n\"";
	private final static String DEBUGGING_PYTHON = "print \"Debugging Python application '%s' ...\\r\\n\" %";
	private final static String LAUNCHING_PYTHON = "print \"Launching Python application '%s' ...\\r\\n\" %";

	private static String lineDelimiter;
	private static IProject project;

	/**
	 * This method writes a launch file (dpdsrv.py), which is a wrapper of all necessary imports to debug or launch python programs.
	 * Build mode 0 is debug mode, build mode 1 is release mode. Project type 0 is a Python application project.
	 * @return true if it is writen, otherwise, false.
	 */
	public static boolean writeLaunchFile(IProject projectToBuild, int projectType, int buildMode, MessageConsoleStream errorStream){

		// A null project returns false without writing anything to errorStream.
		if (projectToBuild == null){
			return false;
		}
		
		// The helpers read these static fields, so they must be set before anything is written.
		// Two calls running at the same time would overwrite each other's values.
		lineDelimiter = DpDevBuildPlugin.getLineDelimiterPreference(projectToBuild);
		project = projectToBuild;

		boolean sysOsWritten = false;
		// The output goes to build/debug for build mode 0 and to build/release for every other
		// mode.
		String filePath = project.getLocation().toOSString() + File.separator + "build" + File.separator + "release";
		if (buildMode == 0){
			filePath = project.getLocation().toOSString() + File.separator + "build" + File.separator + "debug";
		} 
		
		File launchFile = new File(filePath + File.separator + "dpdsrv" + "." + "py");
		FileWriter launchFileWriter = null;
		
		//Give the header of the launch file.
		try {
			launchFileWriter = new FileWriter(launchFile);
			writeHeader(launchFileWriter);
		} catch (IOException e) {
			// The writer is still null when the FileWriter constructor itself threw.
			if (launchFileWriter != null){
				closeWriter(launchFileWriter);
			}
			errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
			return false;
		}
		
		if (projectType == 0){
			// The project zip is always looked for under build/release, even when the launch file
			// goes to build/debug.
			File zipFile = new File(project.getLocation().toOSString() + 
					File.separator + "build" + File.separator + "release" + File.separator + DpDevBuildPlugin.getZipName(projectToBuild) + ".zip");
			
			//Add project zips if we are in release mode
			if (buildMode == 1){
				if (zipFile.exists()){
					try {
						launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
						writeProjectZips(launchFileWriter);
						sysOsWritten = true;
					} catch (IOException e) {
						closeWriter(launchFileWriter);
						errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
						return false;
					}
				}
			} else { //Any mode other than release.
				
				try {
					// The threading import is needed by TRACE_THREADS_LABEL and the time import by
					// the sleep loop, both written only in debug mode.
					launchFileWriter.write("import threading" + lineDelimiter);
					launchFileWriter.write("import time" + lineDelimiter);
				} catch (IOException e) {
					closeWriter(launchFileWriter);
					errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
					return false;
				}
				
				//Add project zips if any.
				if (zipFile.exists()){
					try {
						launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
						sysOsWritten = true;
						writeProjectZips(launchFileWriter);
					} catch (IOException e) {
						closeWriter(launchFileWriter);
						errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
						return false;
					}
				}
				
				//Write the debugging entries.
				try {
					// sysOsWritten makes sure IMPORT_SYS_OS is written exactly once and before any
					// line that uses sys or os.
					if (!sysOsWritten){
						launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
						sysOsWritten = true;
					}
					writeDebugEntries(launchFileWriter);
				} catch (IOException e) {
					closeWriter(launchFileWriter);
					errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
					return false;
				}
			}
			//Add the path of the python main module.
			try {
				// Release builds without a zip reach this point without the sys/os import, and the
				// entry point lines below need os.
				if (!sysOsWritten){
					try {
						launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
						sysOsWritten = true;
					} catch (IOException e) {
						closeWriter(launchFileWriter);
						errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
						return false;
					}
				}
				
				if (buildMode != 0){
					launchFileWriter.write(LAUNCHING_PYTHON + "'" + DpDevBuildPlugin.getEntryPointFileName(project) + "'" + lineDelimiter + lineDelimiter);
				} else { //Debugging mode
					launchFileWriter.write(DEBUGGING_PYTHON + "'" + DpDevBuildPlugin.getEntryPointFileName(project) + "'" + lineDelimiter + lineDelimiter);
				}

				//Execute the main file referenced by the entry point.
				String mainModulePath = DpDevBuildPlugin.getEntryPointResource(project).getLocation().toOSString();
				String mainModuleFolderPath = DpDevBuildPlugin.getEntryPointResource(project).getParent().getLocation().toOSString();
				// When the main module's workstation folder does not exist where the script runs,
				// the entry point is run from the current directory instead. Backslashes become
				// '/' so the path is valid inside the Python literal, e.g. C:\ws\app to C:/ws/app.
				launchFileWriter.write("if not os.path.isdir(" + "'"+ mainModuleFolderPath.replace("\\", "/") + "'" + ")" + ":" + lineDelimiter);
				writeTAB(1, launchFileWriter);
				launchFileWriter.write("execfile(os.path.join(os.path.abspath('.'), '" + DpDevBuildPlugin.getEntryPointFileName(project) + "'" + ")" + ")" + lineDelimiter);
				launchFileWriter.write("else:" + lineDelimiter);
				writeTAB(1, launchFileWriter);
				launchFileWriter.write("execfile('" + mainModulePath.replace("\\", "/") + "'" + ")" + lineDelimiter + lineDelimiter);
				
				
				//Add the sleep loop in debugging mode.
				if (buildMode == 0){
					// Keeps the script alive after the main file returns, waking every SLEEP_TIME
					// (60) seconds.
					launchFileWriter.write("while True:" + lineDelimiter);
					writeTAB(1, launchFileWriter);
					launchFileWriter.write("time.sleep(" + SLEEP_TIME + ")" + lineDelimiter + lineDelimiter);
				}
				
			} catch (IOException e) {
				closeWriter(launchFileWriter);
				errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
				return false;
			}
			
		} else { //Digi DIA project.
			
			//Check if we are in debugging mode to write the import statement for threading
			if (buildMode == 0){
				try {
					//Write threading import statement.
					launchFileWriter.write("import threading" + lineDelimiter);
				} catch (IOException e) {
					closeWriter(launchFileWriter);
					errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
					return false;
				}
				
				//print the debugging information (importing pydevd, etc.)
				try {
					//Write sys and os import statements.
					launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
					sysOsWritten = true;

					writeDebugEntries(launchFileWriter);
				} catch (IOException e) {
					closeWriter(launchFileWriter);
					errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
					return false;
				}
			}
			
			//Write dia.py import depending on the construction mode.
			try {
				if (!sysOsWritten){
					try {
						launchFileWriter.write(DpDevMessages.IMPORT_SYS_OS + lineDelimiter + lineDelimiter);
						sysOsWritten = true;
					} catch (IOException e) {
						closeWriter(launchFileWriter);
						errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
						return false;
					}
				}
				
				if (buildMode != 0){
					launchFileWriter.write(LAUNCHING_DIA + lineDelimiter + lineDelimiter);
				} else { //Debugging mode.
					launchFileWriter.write(DEBUGGING_DIA + lineDelimiter + lineDelimiter);
				}
				
				String diaPath = DpDevBuildPlugin.getBuildDiaDir(project);
				launchFileWriter.write("if not os.path.isdir(" + "'"+ diaPath.replace("\\", "/") + "'" + ")" + ":" + lineDelimiter);
				writeTAB(1, launchFileWriter);
				launchFileWriter.write("execfile(os.path.join(os.path.abspath('.'), 'dia.py'))" + lineDelimiter);
				launchFileWriter.write("else:" + lineDelimiter);
				writeTAB(1, launchFileWriter);
				// diaPath is joined to "dia.py" with no separator in between, so it has to end
				// with one for the path to resolve.
				launchFileWriter.write("execfile('" + diaPath.replace("\\", "/") + "dia.py" + "'" + ")" + lineDelimiter + lineDelimiter);
				sysOsWritten = true;
			} catch (IOException e) {
				closeWriter(launchFileWriter);
				errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_CREATE_LAUNCH_SCRIPT, e.getMessage()));
				return false;
			}
		}
		// Every failure path above closes the writer itself before returning false, so this close
		// is reached only on success.
		closeWriter(launchFileWriter);
		return true;
	}
	
	/**
	 * This method adds the debug entries to the launch file (dpdsrv.py)
	 * @param fw FileWriter.
	 * @throws IOException.
	 */
	private static void writeDebugEntries(FileWriter fw) throws IOException{
		// dpdebug.zip goes first on sys.path so that "import pydevd" is resolved from it.
		fw.write("sys.path.insert(0, os.path.join(os.path.abspath('.'), 'dpdebug.zip'))" + lineDelimiter + lineDelimiter);
		fw.write("import pydevd" + lineDelimiter);
		// The session starts without suspending and traces every thread. Output stays on the
		// device instead of going to the debug server.
		fw.write("pydevd.settrace('"+ getLocalIP() + "'" + "," + " " + "stdoutToServer=" + "False" + "," + " "+ "stderrToServer=" + "False" + "," + " " + "suspend=" + "False" + "," + " "+ "trace_only_current_thread=" + "False" + ")" + lineDelimiter);
		// Threads started after this line are traced too, through the same dispatch function.
		fw.write(TRACE_THREADS_LABEL + lineDelimiter + lineDelimiter);
	}
	
	/**
	 * This method adds the project zips to the launch file (dpdsrv.py)
	 * @param fw FileWriter.
	 * @throws IOException.
	 */
	private static void writeProjectZips(FileWriter fw) throws IOException{
		fw.write("sys.path.insert(0, os.path.join(os.path.abspath('.'), '" + DpDevBuildPlugin.getZipName(project) + ".zip" + "'" + ")" + ")" + lineDelimiter + lineDelimiter);
	}
	/**
	 * Method to write the launch file header.
	 * @param fw File writer.
	 * @throws IOException Exception.
	 */
	private static void writeHeader(FileWriter fw) throws IOException {
		fw.write(DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter);
		fw.write(DpDevMessages.AUTOMATICALLY_GENERATED_STRING + lineDelimiter);
		fw.write(DpDevMessages.DONT_EDIT_STRING + lineDelimiter);
		fw.write(NLS.bind(DpDevMessages.DATE_TAG, AbstractDpDevProjectWizard.getDate()) + lineDelimiter);
		fw.write(DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter + lineDelimiter);
	}
	
	/**
	 * Method to write the specified number of indentation levels into a given file. Each level is as many spaces as the
	 * tab width when tabs are to be substituted in Preferences menu, otherwise a single space.
	 * @param numTabs int.
	 * @param bw FileWriter.
	 */
	private static void writeTAB(int numTabs, FileWriter bw){

		// Indentation follows the PyDev preferences: TAB_WIDTH spaces per level when tabs are
		// substituted, otherwise one space per level. Either is valid Python as long as the block
		// is consistent.
		IPreferenceStore store = PydevPlugin.getDefault().getPreferenceStore();
		
		boolean replaceTabsBySpaces = store.getBoolean("SUBSTITUTE_TABS");
		
		try {
			if (replaceTabsBySpaces){
				int spaces = store.getInt("TAB_WIDTH");
				for (int i = 0; i < numTabs; i++) {
					for (int j = 0; j < spaces; j++) {
						bw.write(" ");
					}
				}
			} else {
				for (int i = 0; i < numTabs; i++) {
					bw.write(" ");
				}
			}
		} catch (IOException e) {

		}
	}
	
	/**
	 * Method to get the local IP of the computer in which is running the Eclipse environment
	 * @return String the local IP.
	 */
	private static String getLocalIP() {
		try { 
			
			//Get the projec desc
			AbstractPrjDescriptor desc = null;
			
			if (project.hasNature("com.pelviza.dpdev.build.DpDevPythonPrjNature")){
				desc = new PythonAppPrjDescriptor(project);
			} else if (project.hasNature("com.pelviza.dpdev.build.DpDevDIAPrjNature")){
				desc = new DIAPrjDescriptor(project);
			}
			
			if (desc == null){
				return null;
			}
			
			//Get the device
			IDevice device = null;

			// The device comes from the current remote configuration or from the one named in the
			// project, depending on the project setting.
			if (Boolean.parseBoolean(desc.getProjectValue("use_current_remote_config"))){
				device = DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(RemoteConfigurationHandler.getCurrentConfiguration());
			} else {
				device = DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(desc.getProjectValue("remote_config_name")); 				
			}

			// A missing device, or connection type 128, makes the debugger connect back to
			// localhost.
			if (device == null || device.getConnectionType() == 128){
				return "localhost";
			}
			
			String ipHost = device.getIp(false);
			if (ipHost == null || ipHost.length() == 0){
				//Put localhost to be more confident.
				return "localhost";
			}
           
            Enumeration<NetworkInterface> netInterfaces = null;  
            
            netInterfaces = NetworkInterface.getNetworkInterfaces();
            ArrayList<InetAddress> list = new ArrayList<InetAddress>();
            
            while (netInterfaces.hasMoreElements()) {  
            	
                NetworkInterface ni = netInterfaces.nextElement();  

                Enumeration<InetAddress> address = ni.getInetAddresses();  
                
                while (address.hasMoreElements()){  
                	
                    InetAddress addr = address.nextElement();  
                    
                    // Only site-local IPv4 addresses are candidates. Loopback, public and IPv6
                    // addresses (any with a ':') are skipped.
                    if (addr.isLoopbackAddress() || !addr.isSiteLocalAddress() || addr.getHostAddress().indexOf(":") > -1) {
                    	continue;
                    }

                    list.add(addr);
                }   
            }
            
            InetAddress[] all = list.toArray(new InetAddress[list.size()]);
            
            // Returns null when no candidate address was found.
            if (all.length <= 0){
            	return null;
            }
            
            String[] allIPs = new String[all.length];
            for (int i = 0; i < all.length; i++) {
            	// Keeps only the text after the last '/', or the whole address when there is none.
            	allIPs[i] = all[i].getHostAddress().substring(all[i].getHostAddress().lastIndexOf("/")+ 1);
            }
            
            String finalIP = allIPs[0];

            //If there is more than 1 IP, selected the closest IP to the IP address of the device.
            if (allIPs.length > 1){
            	int equalSegments = 0;
            	String tempIP;
            	String tempHost;
            	for (int j = 0; j < allIPs.length; j++){
            		tempIP = allIPs[j];
            		tempHost = ipHost;
            		int currentEqualSegments = 0;
            		// h = 0 compares the first three segments, h = 1 the first two and h = 2 only
            		// the first. The first match is therefore the longest one, so the loop breaks
            		// there.
            		for (int h = 0; h < 3; h++) { //Compare up to the first 3 segments of an IPv4 address
            			
                        if (tempIP == null || tempIP.length() == 0 || tempIP.indexOf('.') == -1 || tempHost.indexOf('.') == -1) {  
                            break;  
                        }  
      
                        tempIP = tempIP.substring(0, tempIP.lastIndexOf("."));  
                        tempHost = tempHost.substring(0, tempHost.lastIndexOf("."));
                        if (tempIP.equals(tempHost)){
                        	currentEqualSegments = 3 - h;
                        	if (currentEqualSegments > equalSegments){
                        		finalIP = allIPs[j];
                        		equalSegments = currentEqualSegments;
                        	}
                        	break;
                        }
                    }
            	}
            }
            return finalIP;
        } catch (SocketException e) {
        	return null;
		} catch (CoreException e) {
			return null;
		}  
	}
	
	/**
	 * Method to close the specified FileWriter.
	 * @param fw FileWriter.
	 */
	private static void closeWriter(FileWriter fw){
		// Close failures are ignored, because every caller is already returning its result.
		try {
			fw.close();
		} catch (IOException e) {

		}
	}

	private static String relativePath(String pythonPath){
		if (pythonPath.startsWith("/")){
			pythonPath = pythonPath.substring(1);
		}
		return pythonPath;
	}
}
