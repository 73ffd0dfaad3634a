package com.pelviza.dpdev.build.internal;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.python.pydev.plugin.PydevPlugin;

/**
 * This class will be in charge of adding/removing the needed entries to the
 * <i>__main__</i> project module to build or debug the application properly.
 */
public class AppMainModuleParser {
	
	/**
	 * Constants
	 */
	private static final String IMPORT_LABEL = "import";
	private static final String OS_LABEL = "os";
	private static final String SYS_LABEL = "sys";
	private static final String PYDEVD_LABEL = "pydevd";
	private static final String IF_DIGI_LINE_LABEL = "if sys.platform.startswith('digi'):";
	private static final String SET_TRACE_LABEL = "pydevd.settrace(";
	private static final String SYS_PATH_INSERT_LABEL = "sys.path.insert(";
	private static final String OS_PATH_JOIN_LABEL = ", os.path.join('WEB/python',";
	private static final String ADD_PATH_LINE_TERMINATOR_LABEL = "))";
	private static final String COMMENT_CHAR = "#";
	private static final String COMMA = ",";
	private static final String WHITE_SPACE = " ";
	private static final String DIA_NAME_UPPER = "DIGI_DIA_ARCHIVE";
	private static final String DIA_NAME_LOWER = "dia_archive_name";
	
	private IProject project;
	private File mainModule;
	private boolean importSysExists;
	private boolean importOsExists;
	private boolean ifDigiLineExists;
	private boolean addPathLineExists;
	private boolean importPydevdExists;
	private boolean setTraceLineExists;
	private String errorMessage = "";

	/**
	 * Constructor.
	 * 
	 * @param mainModule
	 *            <i>__main__</i> python project module file.
	 */
	public AppMainModuleParser(IFile mainModule, IProject project) {
		this.project = project;
		// The workspace file is resolved to its filesystem location because all edits go through
		// java.io.
		this.mainModule = mainModule.getLocation().toFile();
	}

	/**
	 * Constructor.
	 * 
	 * @param mainModule
	 *            <i>__main__</i> python project module file.
	 */
	public AppMainModuleParser(File mainModule, IProject project) {
		this.project = project;
		this.mainModule = mainModule;
	}
	
	public boolean startBuildParser() {
		// Only these entry points clear the previous error. Calling addZipEntry, removeZipEntry
		// and the others directly keeps any older message.
		errorMessage = "";
		
		// The zip is looked up in the project folder named after the module's parent directory.
		// Its presence decides whether the path block is added or stripped.
		IFile zipFile = project.getFile("/" + mainModule.getParentFile().getName() + "/" + DpDevBuildPlugin.getZipName(project) + ".zip");
		if (zipFile.exists()) {
			// start parser to add the application zip to the execution path
			return addZipEntry(1);
		} else {
			// remove any file related to building the app package
			return removeZipEntry();
		}
	}
	
	public boolean startDebugParser() {
		errorMessage = "";
		
		return addZipEntry(0);
	}
	
	public boolean startDiaDebugParser() {
		errorMessage = "";
		
		return addDebugEntry();
	}
	
	/**
	 * 
	 * The following modification will be added to the file:
	 * 
	 * <pre>
	 * {@code
	 * import sys, os (if needed)
	 * 
	 * if sys.platform.startswith('digi'):
	 *    sys.path.insert(0, os.path.join('WEB/python', 'appname.zip'))
	 * 	  [import pydevd -> if mode == 0]
	 *    [pydevd.settrace('whatever ip it gives us') -> if mode == 0]
	 *    
	 * ...
	 * {@code }
	 * </pre>
	 * 
	 * @param mode int
	 * 	0: debug mode
	 * 	1: build mode
	 * 
	 * @return True if line has been added successfully, false any exception
	 *         occurred.
	 */
	public boolean addZipEntry(int mode) {
		// reset modification flags
		importSysExists = false;
		importOsExists = false;
		ifDigiLineExists = false;
		addPathLineExists = false;
		importPydevdExists = false;
		setTraceLineExists = false;
		
		String incomming;
		if (mainModule != null && mainModule.exists() && mainModule.isFile()) {
			// must go over the file first looking for any remote code
			try {
				FileReader frStore = new FileReader(mainModule);
				BufferedReader brStore = new BufferedReader(frStore);
				
				incomming = "";
				
				boolean bSearch = true;
				
				/*
				 * STEP 1
				 */
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						bSearch = false;
					} else if (incomming.startsWith(IMPORT_LABEL)) {
						// importing something
						// check if the os module is being imported
						if (incomming.contains(OS_LABEL))
							importOsExists = true;
						if (incomming.contains(SYS_LABEL))
							importSysExists = true;
						if (incomming.contains(PYDEVD_LABEL))
							importPydevdExists = true;
					} else if (incomming.startsWith(COMMENT_CHAR)) {
						// commented line
					} else if (incomming.contains(IF_DIGI_LINE_LABEL)) {
						// found the digi if line
						ifDigiLineExists = true;
					} else if (incomming.contains(SYS_PATH_INSERT_LABEL)
							&& incomming.contains(OS_PATH_JOIN_LABEL)
							&& incomming.contains(DpDevBuildPlugin.getZipName(project) + ".zip")) {
						// found the lines that updates the python path
						addPathLineExists = true;
					} else if (incomming.contains(SET_TRACE_LABEL)) {
						setTraceLineExists = true;
					}
				}
				
				// The file is left untouched only when all six pieces are present. The *Exists
				// flags set here also stop STEP 2 from writing a second copy of anything already
				// found.
				if (importOsExists && importSysExists
						&& ifDigiLineExists && addPathLineExists
						&& importPydevdExists && setTraceLineExists) {
					// everything's OK
					return true;
				}
				
				/*
				 * STEP 2
				 */
				File tempFile = File.createTempFile("temp", ".txt", mainModule.getParentFile());
				
				frStore = new FileReader(mainModule);
				brStore = new BufferedReader(frStore);
				FileWriter fwStore = new FileWriter(tempFile);
				BufferedWriter bwStore = new BufferedWriter(fwStore);
				
				bSearch = true;
				
				incomming = "";
				
				// added flags
				boolean osWritten = false;
				boolean sysWritten = false;
				boolean ifWritten = false;
				boolean pathWritten = false;
				boolean pydevdWritten = false;
				boolean setTraceWritten = false;
				
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						
						bwStore.close();
						fwStore.close();
						
						bSearch = false;
					} else if (incomming.startsWith(IMPORT_LABEL) && (!osWritten || !sysWritten)) {
						// importing something
						// check if the os module is being imported
						if (incomming.contains(OS_LABEL))
							osWritten = true;
						if (incomming.contains(SYS_LABEL))
							sysWritten = true;
						if (incomming.contains(PYDEVD_LABEL))
							pydevdWritten = true;
						
						bwStore.write(incomming);
						bwStore.newLine();
					} else if (incomming.startsWith(COMMENT_CHAR) || (osWritten && sysWritten && ifWritten && pathWritten && pydevdWritten && setTraceWritten)) {
						// commented line
						bwStore.write(incomming);
						bwStore.newLine();
					} else {
						// check if we haven't found imports yet
						if (!importOsExists && !importSysExists && !osWritten && !sysWritten) {
							// import os AND sys
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + SYS_LABEL
									+ COMMA + WHITE_SPACE + OS_LABEL);
							bwStore.newLine();
							
							sysWritten = true;
							osWritten = true;
						} else if (!importOsExists && !osWritten) {
							// import os
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + OS_LABEL);
							bwStore.newLine();
							
							osWritten = true;
						} else if (!importSysExists && !sysWritten) {
							// import sys
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + SYS_LABEL);
							bwStore.newLine();
							
							sysWritten = true;
						}
						
						if (!ifDigiLineExists && osWritten && sysWritten && !ifWritten) {
							// this is where we'll add the line that checks for
							// a Digi OS
							bwStore.write(IF_DIGI_LINE_LABEL);
							bwStore.newLine();
							
							ifWritten = true;
						} else if (ifDigiLineExists && !ifWritten && incomming.contains(IF_DIGI_LINE_LABEL)) {
							// the existing platform check goes first so the path line lands inside it
							bwStore.write(incomming);
							bwStore.newLine();
							incomming = null;
							
							ifWritten = true;
						}
						
						if (!addPathLineExists && osWritten && sysWritten && !pathWritten && ifWritten) {
							// we'll add a line to update the python path so it
							// can import the modules inside the app zip file
							writeTAB(1, bwStore);
							
							bwStore.write(SYS_PATH_INSERT_LABEL
											+ "0"
											+ COMMA
											+ WHITE_SPACE
											+ OS_LABEL
											+ '.'
											+ "path"
											+ '.'
											+ "join"
											+ "('WEB/python',"
											+ WHITE_SPACE
											+ "'"
											+ DpDevBuildPlugin.getZipName(project)
											+ ".zip"
											+ "'"
											+ ADD_PATH_LINE_TERMINATOR_LABEL);
							bwStore.newLine();
							
							pathWritten = true;
							// Marking the path as present keeps later lines from triggering
							// another insertion.
							addPathLineExists = true;
							
							// In build mode (1) the pydevd import and settrace call are never
							// written.
							if (mode == 0) {
								// we must add the required Python modules for debugging
								
								if (!importPydevdExists && !pydevdWritten) {
									// import pydevd
									writeTAB(1, bwStore);
									bwStore.write(IMPORT_LABEL + WHITE_SPACE + PYDEVD_LABEL);
									bwStore.newLine();
									
									importPydevdExists = true;
									pydevdWritten = true;
								}
								
								if (!setTraceLineExists && !setTraceWritten) {
									// add settrace line
									String ipAddr = getLocalIP();
									if (ipAddr == null) {
										// error obtaining local IP
										errorMessage = "Couldn't obtain local IP.";
										brStore.close();
										frStore.close();
										
										bwStore.close();
										fwStore.close();
										return false;
									}
									writeTAB(1, bwStore);
									bwStore.write(SET_TRACE_LABEL + '\'' + getLocalIP() + '\'' + ')');
									bwStore.newLine();
									
									setTraceLineExists = true;
									setTraceWritten = true;
								}
							}
						}
						
						if (incomming != null) {
							bwStore.write(incomming);
							bwStore.newLine();
						}
					}
				}
				
				// The original is replaced by deleting it and renaming the temp file. The temp file
				// is a new, uniquely named file in the module's folder.
				mainModule.delete();
				tempFile.renameTo(mainModule);
				
				return true;
			} catch (FileNotFoundException fnf) {
				errorMessage = "Project main module file doesn't exist";
				return false;
			} catch (IOException ioe) {
				errorMessage = ioe.getMessage();
				return false;
			}
		} else {
			errorMessage = "Project main module file doesn't exist";
			return false;
		}
	}
	
	/**
	 * Removes the entry added by the 'addZipEntry(int)'.
	 * 
	 * @return True if line has been removed successfully, false any exception
	 *         occurred.
	 */
	public boolean removeZipEntry() {
		if (mainModule != null && mainModule.exists() && mainModule.isFile()) {
			try {
				File tempFile = File.createTempFile("temp", ".txt", mainModule.getParentFile());
				
				FileReader frStore = new FileReader(mainModule);
				BufferedReader brStore = new BufferedReader(frStore);
				
				FileWriter fwStore = new FileWriter(tempFile);
				BufferedWriter bwStore = new BufferedWriter(fwStore);
				
				String incomming = "";
				
				boolean bSearch = true;
				
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						
						bwStore.flush();
						bwStore.close();
						fwStore.close();
						bSearch = false;
					} else if( incomming.contains(IF_DIGI_LINE_LABEL)) {
						String oldLine = incomming;
						// get next line
						incomming = brStore.readLine();
						if (incomming != null) {
							if (incomming.contains(SYS_PATH_INSERT_LABEL)
									&& incomming.contains(OS_PATH_JOIN_LABEL)
									&& incomming.contains(DpDevBuildPlugin.getZipName(project) + ".zip")) {
								// we know this is our code updating the path
								// let's remove both
							} else {
								bwStore.write(oldLine);
								bwStore.newLine();
								bwStore.write(incomming);
								bwStore.newLine();
							}
						} else {
							// end of file
							brStore.close();
							frStore.close();
							
							bwStore.flush();
							bwStore.close();
							fwStore.close();
							bSearch = false;
						}
					} else if (incomming.contains(SYS_PATH_INSERT_LABEL)
							&& incomming.contains(OS_PATH_JOIN_LABEL)
							&& incomming.contains(DpDevBuildPlugin.getZipName(project) + ".zip")) {
						// found the line that updates the python path
						
					} else {						
						// write to file
						bwStore.write(incomming);
						bwStore.newLine();
					}
				}
				
				mainModule.delete();
				tempFile.renameTo(mainModule);
				
				return true;
			} catch (FileNotFoundException fnf) {
				errorMessage = "Project main module file doesn't exist";
				return false;
			} catch (IOException ioe) {
				errorMessage =  ioe.getMessage();
				return false;
			}
		} else {
			errorMessage = "Project main module file doesn't exist";
			return false;
		}
	}
	
	public boolean addDebugEntry() {
		// reset modification flags
		
		importPydevdExists = false;
		setTraceLineExists = false;
		
		final String libFolder = "lib";
		final String sourceFolder = "src";
		
		String incomming;
		if (mainModule != null && mainModule.exists() && mainModule.isFile()) {
			// must go over the file first looking for any remote code
			try {
				FileReader frStore = new FileReader(mainModule);
				BufferedReader brStore = new BufferedReader(frStore);
				
				incomming = "";
				
				boolean bSearch = true;
				
				/*
				 * STEP 1
				 */
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						bSearch = false;
					} else if (incomming.startsWith(IMPORT_LABEL)) {
						// importing something
						// check if the pydevd module is being imported
						if (incomming.contains(PYDEVD_LABEL))
							importPydevdExists = true;
					} else if (incomming.startsWith(COMMENT_CHAR)) {
						// commented line
					} else if (incomming.contains(SET_TRACE_LABEL)) {
						setTraceLineExists = true;
					}
				}
				
				// The file is left untouched only when both the pydevd import and a settrace line
				// already exist.
				if (importPydevdExists && setTraceLineExists) {
					// everything's OK
					return true;
				}
				
				/*
				 * STEP 2
				 */
				File tempFile = File.createTempFile("temp", ".txt", mainModule.getParentFile());
				
				frStore = new FileReader(mainModule);
				brStore = new BufferedReader(frStore);
				FileWriter fwStore = new FileWriter(tempFile);
				BufferedWriter bwStore = new BufferedWriter(fwStore);
				
				bSearch = true;
				
				incomming = "";
				
				// added flags
				boolean pydevdUpperWritten = false;
				boolean setTraceUpperWritten = false;
				boolean pydevdLowerWritten = false;
				boolean setTraceLowerWritten = false;
				boolean pydevdWritten = false;
				
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						
						bwStore.close();
						fwStore.close();
						
						bSearch = false;
					} else if (incomming.startsWith(COMMENT_CHAR) || (pydevdUpperWritten && setTraceUpperWritten && pydevdLowerWritten && setTraceLowerWritten)) {
						// commented line
						bwStore.write(incomming);
						bwStore.newLine();
					} else if(incomming.startsWith(IMPORT_LABEL)) {
						// The top-level import pydevd goes just before the first import line, and
						// only once.
						if (!importPydevdExists && !pydevdWritten) {
							// import pydevd
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + PYDEVD_LABEL);
							bwStore.newLine();
							
							importPydevdExists = true;
							pydevdWritten = true;
						}
						
						bwStore.write(incomming);
						bwStore.newLine();
					} else if (incomming.trim().startsWith(SYS_PATH_INSERT_LABEL)){
						// found the line that adds the folder to the execution path
						if (incomming.contains(DIA_NAME_UPPER) && !incomming.contains(libFolder) && !incomming.contains(sourceFolder)) {
							bwStore.write(incomming);
							bwStore.newLine();
							
							// write pydevd lines
							writeTAB(3, bwStore);
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + PYDEVD_LABEL);
							bwStore.newLine();
							
							writeTAB(3, bwStore);
							String ipAddr = getLocalIP();
							if (ipAddr == null) {
								// error obtaining local IP
								errorMessage = "Couldn't obtain local IP.";
								brStore.close();
								frStore.close();
								
								bwStore.close();
								fwStore.close();
								return false;
							}
							bwStore.write(SET_TRACE_LABEL + '\'' + getLocalIP() + '\'' + ')');
							bwStore.newLine();
						} else if (incomming.contains(DIA_NAME_LOWER) && !incomming.contains(libFolder) && !incomming.contains(sourceFolder)) {
							bwStore.write(incomming);
							bwStore.newLine();
							
							// write pydevd lines
							writeTAB(3, bwStore);
							bwStore.write(IMPORT_LABEL + WHITE_SPACE + PYDEVD_LABEL);
							bwStore.newLine();
							
							writeTAB(3, bwStore);
							String ipAddr = getLocalIP();
							if (ipAddr == null) {
								// error obtaining local IP
								errorMessage = "Couldn't obtain local IP.";
								brStore.close();
								frStore.close();
								
								bwStore.close();
								fwStore.close();
								return false;
							}
							bwStore.write(SET_TRACE_LABEL + '\'' + getLocalIP() + '\'' + ')');
							bwStore.newLine();
						} else {
							bwStore.write(incomming);
							bwStore.newLine();
						}
					} else {
						bwStore.write(incomming);
						bwStore.newLine();
					}
				}
				
				mainModule.delete();
				tempFile.renameTo(mainModule);
				
				return true;
			} catch (FileNotFoundException fnf) {
				errorMessage = "Project main module file doesn't exist";
				return false;
			} catch (IOException ioe) {
				errorMessage = ioe.getMessage();
				return false;
			}
		} else {
			errorMessage = "Project main module file doesn't exist";
			return false;
		}
	}
	
	public boolean removePydevdEntry() {
		if (mainModule != null && mainModule.exists() && mainModule.isFile()) {
			try {
				File tempFile = File.createTempFile("temp", ".txt", mainModule.getParentFile());
				
				FileReader frStore = new FileReader(mainModule);
				BufferedReader brStore = new BufferedReader(frStore);
				
				FileWriter fwStore = new FileWriter(tempFile);
				BufferedWriter bwStore = new BufferedWriter(fwStore);
				
				String incomming = "";
				
				boolean pydevdFound = false;
				
				boolean bSearch = true;
				
				while (bSearch) {
					incomming = brStore.readLine();

					if (incomming == null) {
						// end of file
						brStore.close();
						frStore.close();
						
						bwStore.flush();
						bwStore.close();
						fwStore.close();
						bSearch = false;
					} else {
						if (!pydevdFound) {
							// start searching for the import line
							if (incomming.startsWith(IMPORT_LABEL)) {
								if (incomming.contains(PYDEVD_LABEL))
									pydevdFound = true;
								else {
									bwStore.write(incomming);
									bwStore.newLine();
								}
							} else {
								bwStore.write(incomming);
								bwStore.newLine();
							}
						} else {
							// don't look for the rest of the lines of the code, as we only got the import
							// line
							bwStore.write(incomming);
							bwStore.newLine();
						}
					}
				}
				
				mainModule.delete();
				tempFile.renameTo(mainModule);
				
				return true;
			} catch (FileNotFoundException fnf) {
				errorMessage = "Project main module file doesn't exist";
				return false;
			} catch (IOException ioe) {
				errorMessage =  ioe.getMessage();
				return false;
			}
		} else {
			errorMessage = "Project main module file doesn't exist";
			return false;
		}
	}
	
	
	private void writeTAB(int numTabs, BufferedWriter bw) {
		IPreferenceStore store = PydevPlugin.getDefault().getPreferenceStore();
		// The PyDev editor preferences decide the indent. With substitution on, numTabs *
		// TAB_WIDTH spaces are written, for example 3 levels at width 4 give 12 spaces. Otherwise
		// one tab is written per level.
		boolean replaceTabsBySpaces = store.getBoolean("SUBSTITUTE_TABS");
		int spaces;
		try {
			if (replaceTabsBySpaces) {
				spaces = store.getInt("TAB_WIDTH");
				for (int i = 0; i < numTabs; i++) {
					for (int j = 0; j < spaces; j++) {
						bw.write(" ");
					}
				}
			} else {
				for (int i = 0; i < numTabs; i++) {
					bw.write("\t");
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	private String getLocalIP() {
		try {
			AbstractPrjDescriptor desc = null;
			// The descriptor type follows the project nature. A project with neither nature gets
			// no IP, and callers then fail with "Couldn't obtain local IP."
			if (project.hasNature("com.pelviza.dpdev.build.DpDevPythonPrjNature")) {
				desc = new PythonAppPrjDescriptor(project);
			} else if (project.hasNature("com.pelviza.dpdev.build.DpDevDIAPrjNature")) {
				desc = new DIAPrjDescriptor(project);
			}
			if (desc == null) return null;
			
			IDevice device = null;
			// The device comes from the current remote configuration or the named one, depending
			// on this project setting.
			if (Boolean.parseBoolean(desc.getProjectValue("use_current_remote_config"))) {
				device= DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(RemoteConfigurationHandler.getCurrentConfiguration());
			} else {
				device = DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(desc.getProjectValue("remote_config_name"));
			}
			
			String ipHost = device.getIp(false);
			// Without a device address there is nothing to match against, so no local IP is
			// offered.
			if (ipHost == null || ipHost.length() == 0) return null;
			
			InetAddress localIp = InetAddress.getLocalHost();
			InetAddress[] all = InetAddress.getAllByName(localIp.getHostName());
			if (all.length > 0) {
				String[] allIPs = new String[all.length];
				// all the IPs toString return the toString of the addresses (from certain
				// platforms what we get represents a host name + '/' and the ip address)
				for (int i = 0; i < all.length; i++) {
					// InetAddress.toString() gives "hostname/literal", so only the part after the
					// last '/' is kept. With no '/', lastIndexOf returns -1 and the +1 makes it 0,
					// so the whole string is kept.
					allIPs[i] = all[i].toString().substring(all[i].toString().lastIndexOf("/") + 1);
				}
				// set the first IP (it's the more probable to use)
				String finalIP = allIPs[0];
				if (allIPs.length > 1) {
					// we got to check the 3 segments of the IP to check
					// which one is the closest to the remote host IP
					int equalSegments = 0;
					for (int j = 0; j < allIPs.length; j++) {
						int currentEqualSegments = 0;
						String tempIP = allIPs[j];
						String tempHost = ipHost;
						for (int h = 0; h < 3; h++) {
							if (tempIP.lastIndexOf(".") < 0 || tempHost.lastIndexOf(".") < 0) break;
							tempIP = tempIP.substring(0, tempIP.lastIndexOf("."));
							tempHost = tempHost.substring(0, tempHost.lastIndexOf("."));
							if (tempIP.equals(tempHost)) {
								// check if there are more equal segments in this IP
								// as before, if there are more, assign it to finalIP
								currentEqualSegments = 3 - h;
								// Only a strictly larger count replaces the choice, so on a tie
								// the earlier address in the list is kept.
								if (currentEqualSegments > equalSegments) {
									// we got to set this new IP
									finalIP = allIPs[j];
									equalSegments = currentEqualSegments;
								}
								break;
							}
						}
					}
					return finalIP;
				} else {
					// no chance to choose other because there are only 1
					return finalIP;
				}
			} else return null;
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return null;
		} catch (CoreException ce) {
			ce.printStackTrace();
			return null;
		}
	}
	
	
}
