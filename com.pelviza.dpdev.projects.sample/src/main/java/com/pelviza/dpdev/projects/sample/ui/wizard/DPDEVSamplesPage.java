/*
 * Lets the user pick sample projects for one of two project types and creates each chosen project.
 * The constructor sets title and description by type and loads a per-type settings file from the
 * plug-in's state location; loadPlatformSettings and savePlatformSettings move the platform-filter
 * checkbox and combo choice between that file and the inherited widgets. createProject runs
 * CreateProjectOperation in the wizard container, copies the sample template, adds source folders,
 * fills a project descriptor with interpreter, remote-device and address values, adds a resources
 * folder and readme, then opens the main file.
 */
package com.pelviza.dpdev.projects.sample.ui.wizard;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.ui.wizards.CreateProjectOperation;
import com.pelviza.dpdev.projects.sample.DpDevPrjSamplesPlugin;
import com.pelviza.dpdev.projects.sample.DpDevSampleUIImages;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.ui.wizard.SamplesPage;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;

public class DPDEVSamplesPage extends SamplesPage {

	/**
	 * One settings file per project type, so each type remembers its own platform filter.
	 */
	private static final String PYTHON_WIZARD_SETTINGS_FILE = "python-settings"; //$NON-NLS-1$
	private static final String DIA_WIZARD_SETTINGS_FILE = "dia-settings"; //$NON-NLS-1$
	
	private static final String PLATFORM_SECTION = "platform"; //$NON-NLS-1$
	private static final String PLATFORM_SETTING = "platform"; //$NON-NLS-1$
	private static final String FILTER_BY_PLATFORM_SETTING = "filterByPlatform"; //$NON-NLS-1$
	
	private String settingsFileName;
	/**
	 * Loaded once in the constructor and written back by savePlatformSettings.
	 */
	private DialogSettings platformSettings;

	protected DPDEVSamplesPage(boolean checkTree, DPDEVSamplesWizard wizard, String type) {
		super(checkTree, wizard, type);
		
		// Defaulting to the python file means an unrecognized type also shares the python
		// settings.
		String settingsFile = PYTHON_WIZARD_SETTINGS_FILE;
		
		if (getType().equals("com.pelviza.dpdev.project.python")) {
			setTitle("Digi Python Sample Selection");
			settingsFile = PYTHON_WIZARD_SETTINGS_FILE;
		} else if (getType().equals("com.pelviza.dpdev.project.dia")) {
			String diaVersion = DPDevPlugin.getDiaVersion(DPDevPlugin.getDefault().getDigiDIADir());
			// A null version is replaced by an empty string so the title never shows "null".
			if (diaVersion == null)
				diaVersion = ""; //$NON-NLS-1$
			setTitle("iDigi Dia " + diaVersion + " Sample Selection");
			settingsFile = DIA_WIZARD_SETTINGS_FILE;
		}
		
		setDescription("Choose sample projects to create. Select the name to get a description of the sample.");
		
		IPath path = DpDevPrjSamplesPlugin.getDefault().getStateLocation();
		settingsFileName = path.append(settingsFile).toOSString();
		platformSettings = new DialogSettings(PLATFORM_SECTION);
		// On first use the file does not exist; the IOException is ignored and the section stays
		// empty, so loadPlatformSettings falls back to its defaults.
		try {
			platformSettings.load(settingsFileName);
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Root directory the samples are read from; unknown types get an empty path.
	 */
	protected String getSamplePath() {
		if (getType().equals("com.pelviza.dpdev.project.python")) {
			return new File (DPDevPlugin.getDefault().getDPDevDirPreference()).getAbsolutePath(); 
		} else if (getType().equals("com.pelviza.dpdev.project.dia")) {
			return new File(DPDevPlugin.getDefault().getDigiDIADir() + File.separator).getAbsolutePath();
		}
		
		return ""; //$NON-NLS-1$
	}

	@Override
	protected String getWindowTitle(String type) {
		// Uses the type passed in, not getType(), and yields an empty title when the manager has
		// no name for it.
		if (getSampleProjectManager().getTypeName(type) != null)
			return getSampleProjectManager().getTypeName(type) + " Sample Project Wizard";
		else 
			return "";
	}
	
	@Override
	protected ImageDescriptor getDefaultImageDecriptor(String type) {
		// Chosen by the page's own type, ignoring the parameter; other types get null.
		if (getType().equals("com.pelviza.dpdev.project.python")) {
			return DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_PYTHON_SAMPLE");
		} else if (getType().equals("com.pelviza.dpdev.project.dia")) {
			return DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_DIA_SAMPLE");
		}
		return null;
	}
	
	protected void loadPlatformSettings() {
		// A missing value leaves the checkbox unchecked; parseBoolean treats anything but "true"
		// (any case) as false.
		String filter = platformSettings.get(FILTER_BY_PLATFORM_SETTING);
		if (filter == null) 
			filterByPlatform.setSelection(false);
		else
			filterByPlatform.setSelection(Boolean.parseBoolean(filter));
		// The platform combo is only usable while filtering is switched on.
		platforms.setEnabled(filterByPlatform.getSelection());

		String platform = platformSettings.get(PLATFORM_SETTING);
		// A missing or no-longer-listed platform falls back to the first entry, e.g. a saved name
		// absent from the combo gives indexOf -1 and then index 0.
		int index = 0;
		if (platform != null) {
			index = platforms.indexOf(platform);
			if (index == -1)
				index = 0;
		}
		platforms.select(index);
	}
	
	/** Saves the platform settings to disk. 
	 * */
	protected void savePlatformSettings() {
		// The checkbox state and the combo text are stored as strings under the same keys
		// loadPlatformSettings reads.
		platformSettings.put(FILTER_BY_PLATFORM_SETTING, filterByPlatform.getSelection());
		platformSettings.put(PLATFORM_SETTING, platforms.getText());
		try {
			platformSettings.save(settingsFileName);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Creates a project from the given sample.
	 * 
	 * @param sample
	 * @param project
	 * @param prjFile
	 * @return true if the project was created, false otherwise
	 */
	protected boolean createProject(IWorkbenchSample sample, IProject project, File prjFile) {
		// Create the output project with the operation.
		CreateProjectOperation op =  new CreateProjectOperation(
				project.getName(), prjFile.getAbsolutePath(), true, 
				((DPDEVSamplesWizard)wizard).getGrammarVersion(),
				((DPDEVSamplesWizard)wizard).getInterpreter(), 
				((DPDEVSamplesWizard)wizard), getType());
		
		// Run the operation to create the project.
		try {
			// Forks the operation onto a worker thread with a cancelable progress monitor;
			// InvocationTargetException wraps anything the operation threw, and any failure or
			// cancel returns false before template files are copied.
			getContainer().run(true, true, op);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (OperationCanceledException e) {
			return false;
		}
		
		// Get the project created by the operation.
		project = op.getCreatedProject();
			
		// Copy sample files into the new project.
		getSampleProjectManager().copyTemplate(prjFile.getAbsolutePath(), sample);

		// The attribute is a comma-separated list, e.g. "src,lib" gives two folders; null or empty
		// leaves the array empty and skips folder creation.
		String sourceFolder = sample.getAttribute("sourceFolder");
		String[] sourceFolders = new String[0];
		if (sourceFolder != null && sourceFolder.length() != 0) {
			sourceFolders = sourceFolder.split(","); //$NON-NLS-1$
		}
		if (sourceFolders != null && sourceFolders.length > 0) {
			DpDevBuildPlugin.createListCustomSourceFolder(project, sourceFolders, new NullProgressMonitor());
		}
		
		AbstractPrjDescriptor desc;
		String mainFile = sample.getAttribute("mainFile");
		// For this type the editor opened at the end is the configuration file, possibly renamed
		// to match the project.
		if (getType().equals("com.pelviza.dpdev.project.dia")) {
			String configFilePath = renameDiaConfigFile(sample, project);
			mainFile = configFilePath;
			
			desc = new DIAPrjDescriptor(project);
			desc.setProjectValue("configuration_file", configFilePath);
			desc.setProjectValue("autocontained_project", "false");
			desc.setProjectValue("use_Dia_defaults", "true");
			desc.setProjectValue("use_Dia_version", "true");			
			desc.setProjectValue("Dia_path", DPDevPlugin.getDefault().getDigiDIADir());
			
			IPythonPathNature pythonPathNature = (PythonNature.getPythonPathNature(project));
			// Entries are joined with '|' and built by appending tools, src and lib directly to
			// diaPath, so on Windows a directory "C:/dia/" adds C:\dia\tools, C:\dia\src and
			// C:\dia\lib to the existing list; a CoreException leaves the path unchanged.
			String diaPath = DPDevPlugin.getDefault().getDigiDIADir().replace("/", File.separator); 
			String moduleList;
			try {
				moduleList = pythonPathNature.getProjectExternalSourcePath(false);
				moduleList += "|" + diaPath + "tools" + "|" + diaPath + "src" + "|" + diaPath + "lib";
				pythonPathNature.setProjectExternalSourcePath(moduleList);
			} catch (CoreException e) {
				// do nothing
			}
		} else {
			desc = new PythonAppPrjDescriptor(project);
			// The application entry point is the raw mainFile attribute, unrenamed.
			desc.setProjectValue("entry_point", sample.getAttribute("mainFile"));
		}
		
		// The boolean becomes "true" or "false" through concatenation with an empty string.
		desc.setProjectValue("use_current_remote_config", ((DPDEVSamplesWizard)wizard).getUseCurrentRemoteConfig() + "" );
		desc.setProjectValue("remote_config_name", ((DPDEVSamplesWizard)wizard).getSelectedRemoteConfigName());
		
		// Device type and address are read from the remote configuration selected in the wizard;
		// each defaults to an empty string when its lookup throws CoreException.
		IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(((DPDEVSamplesWizard)wizard).getSelectedRemoteConfigName());
		String deviceType = "";
		try {
			deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
		} catch (CoreException e) {
			// Do nothing
		}
		
		String IP = "";
		try {
			// IP_SELECTION defaults to true; true reads the IP address, false the host name, and
			// either is stored under the same "IP" key.
			boolean ipSel = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
			if (ipSel) {
				IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", IP);
			} else {
				IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", IP); 
			}
		} catch (CoreException e) {
			// Do nothing
		}
		
		desc.setProjectValue("device", deviceType);
		desc.setProjectValue("IP", IP);

		// Add a resources folder where custom files may be copied.
		IPath resourcesFolderPath = project.getFullPath().append("resources");
		// Created only if absent; a creation failure is ignored and does not stop project
		// creation.
		IFolder resourcesFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(resourcesFolderPath);
		if (!resourcesFolder.exists()) {
			try {
				resourcesFolder.create(true, true, new NullProgressMonitor());
			} catch (CoreException e) {
				// Do nothing
			}
		}
		
		// Write the readme file
		try {
			// A readme failure returns false even though the project and its files already exist.
			DpDevPrjSamplesPlugin.getReadMeWriter().writeReadMeFile(sample, project);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
		
		// Open files created by the wizard in editors.
		DPDEVSamplesWizard.openCreatedFile(project, project.getFile(mainFile), getContainer().getShell());
		return true;
	}
	
	/**
	 * Renames the sample's config file to the project name only when the file's base name equals
	 * the sample ID and the project name matches neither; e.g. sample ID "xbee", mainFile
	 * "cfg/xbee.yml", project "myproj" renames it to myproj.yml and returns "cfg/myproj.yml".
	 * Otherwise, or if the rename fails, the original path is returned.
	 */
	private String renameDiaConfigFile(IWorkbenchSample sample, IProject project) {
		
		// get the config file's path
		String configFilePath = sample.getAttribute("mainFile");
		
		// get the config file's name
		File configFile = new File(configFilePath);
		String configFileName = configFile.getName();
		
		// get the extension
		String ext = "";
		// Splits at the first dot, so "xbee.tar.yml" keeps ".tar.yml" as its extension and "xbee"
		// as its base name.
		int index = configFileName.indexOf('.');
		if (index > -1) {
			ext = configFileName.substring(index);
			configFileName = configFileName.substring(0, index);
		}

		if (!(project.getName().equals(sample.getID()) || 
				configFileName.equals(project.getName())) && configFileName.equals(sample.getID())) {

			IFile mainFile = project.getFile(configFilePath);
			if (mainFile == null)
				return configFilePath;

			File origFile = mainFile.getLocation().toFile();
			// The new file stays in the same directory as the original on disk.
			File desFile = new File(origFile.getParentFile(), project.getName() + ext);
																					
			if (!origFile.renameTo(desFile))
				return configFilePath; // there is error while renaming file
			
			// The returned path keeps the original project-relative parent, joined with the
			// platform separator, so project.getFile can still resolve it.
			File parentFile = configFile.getParentFile();
			if (parentFile != null)
				configFilePath = new File(parentFile, desFile.getName()).toString();
			else
				configFilePath = desFile.getName();
			
			return configFilePath;
		}
		
		return configFilePath;
	}

	protected void addHelpContext(Composite parent) {
		// Help topic is chosen by type; other types get none.
		if (getType().equals("com.pelviza.dpdev.project.python")) {
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.projects.sample.python_sample_select");
		} else if (getType().equals("com.pelviza.dpdev.project.dia")) {
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.projects.sample.dia_sample_select");
		}
	}
	
	protected String[] getSupportedPlatforms() {
		return DPDevPlugin.getDefault().getSupportedDevices(); 
	}

}
