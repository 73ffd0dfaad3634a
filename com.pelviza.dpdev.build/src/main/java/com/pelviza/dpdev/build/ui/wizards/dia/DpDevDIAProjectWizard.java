/*
 * Runs a three-page wizard that creates a Dia project. The constructor builds the name and
 * location, remote device and firmware pages, and the getters read the user's choices back from
 * them. performFinish first rejects a USB device paired with a 1.1 or 1.2 Dia version, and only
 * then defers to the base class. getFileContent builds the YAML text from templates picked by the
 * Dia version. performAdditionalOperations writes that file through an undoable operation and
 * stores the choices in the project descriptor. It then either copies the Dia folders into the
 * project or adds them to the Python external source path.
 */
package com.pelviza.dpdev.build.ui.wizards.dia;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.internal.DpDevMessages;
import com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard;
import com.pelviza.dpdev.build.ui.wizards.pages.DIANameLocationPage;
import com.pelviza.dpdev.build.ui.wizards.pages.FirmwarePage;
import com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage;
import com.pelviza.dpdev.core.VersionsComparator;
import com.pelviza.dpdev.internal.FileUtils;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.CreateFileOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * Suppresses Eclipse's discouraged-access warnings for the restricted classes used below.
 */
@SuppressWarnings("restriction")
public class DpDevDIAProjectWizard extends AbstractDpDevProjectWizard {
    
    // CONSTANTS

    public static final String WIZARD_ID = "com.pelviza.dpdev.build.wizards.DpDevDIAProject";
    /**
     * Returned by getProjectTypeId.
     */
    public static final String PROJECT_TYPE_ID = "com.pelviza.dpdev.project.dia";
    
    public static final String WIZARD_NAME = "iDigi Dia Project Wizard";

    // VARIABLES.

    private DIANameLocationPage projectPage;
    private RemoteConfigPage remoteConfigPage;
    private FirmwarePage firmwarePage;

    // CONSTRUCTOR
    
    /**
     * Constructor.
     */
    public DpDevDIAProjectWizard() {
        // Pages are created here, not in addPages, so addPages only registers these same
        // instances.
        super();
        initializeDefaultPageImageDescriptor();

        projectPage = new DIANameLocationPage(
        		"Name and Location",
        		"Project name and location",
        		"Select the new project name and location");

        // Remote configuration selection page
        remoteConfigPage = new RemoteConfigPage(
                "Remote Device",
                "Remote Device selection",
                "Select the Remote Device for your iDigi Dia project",
                "com.pelviza.dpdev.build.dia_device");
        
        // Firmware information page
        firmwarePage = new FirmwarePage("Firmware information", null, null,
                "com.pelviza.dpdev.build.dia_remote_device_information");

        setNeedsProgressMonitor(true);
        setWindowTitle(WIZARD_NAME);
    }

    // METHODS

    /*
     * (non-Javadoc)
     * 
     * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getProjectName()
     */
    @Override
    public String getProjectName() {
        return projectPage.getProjectName();
    }
    
    @Override
    public boolean useDefaultLocation() {
        return projectPage.useDefaultLocation();
    }

    @Override
    public String getProjectLocation() {
        // Joins the chosen location and the project name, so /home/u/ws and MyPrj give
        // /home/u/ws/MyPrj in the platform's path form.
        return projectPage.getLocationPath().append(getProjectName()).toOSString();
    }
    
    @Override
    public String getGrammarVersion() {
        return firmwarePage.getGrammarVersion();
    }
    
    @Override
    public String getInterpreter() {
        return firmwarePage.getInterpreter();
    }
    
    @Override
    public String getProjectTypeId() {
        return PROJECT_TYPE_ID;
    }
    
    /**
     * Returns the yml file name
     *
     * @return The file name.
     */
    public String getYmlFileName() {
        return projectPage.getYmlFileName();
    }
    
    public boolean isAutoContainedProject() {
        return projectPage.isAutoContainedProject();
    }
    
    public boolean getUseDefaultDia() {
        return projectPage.getUseDefaultDia();
    }
    
    public boolean getUseDiaVersion() {
        return projectPage.getUseDiaVersion();
    }
    
    public String getDiaPath() {
        return projectPage.getSelectedDiaPath();
    }
    
    public boolean getUseCurrentRemoteConfig() {
        return remoteConfigPage.getUseCurrentRemoteConfig();
    }

    public String getSelectedRemoteConfigName() {
        return remoteConfigPage.getSelectedRemoteConfigName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        // This order sets navigation, and canFinish depends on firmwarePage being added last.
        addPage(projectPage);
        addPage(remoteConfigPage);
        addPage(firmwarePage);
    }

    /**
     * Initializes default page image descriptor.
     */
    protected void initializeDefaultPageImageDescriptor() {
        DpDevBuildPlugin.getDefault();
        ImageDescriptor desc = DpDevBuildUIImages.getImageDescriptor("IMG_WIZ_DIA_PRJ");
        setDefaultPageImageDescriptor(desc);
    }

    /**
     * Nothing is kept from the selection, because the pages were already built in the constructor.
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {

    }
    
    /**
     * Gets the file content.
     * 
     * @param project
     *            the project.
     * @return content (as string).
     * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getFileContent(org.eclipse.core.resources.IProject)
     */
    @Override
    protected String getFileContent(IProject project) {
        // The delimiter comes from the project's preference, so every header line ends the same
        // way.
        String lineDelimiter = DpDevBuildPlugin.getLineDelimiterPreference(project);

        StringBuilder fileContent = new StringBuilder(DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter);
        fileContent.append(DpDevMessages.AUTOMATICALLY_GENERATED_STRING + lineDelimiter);
        fileContent.append(NLS.bind(DpDevMessages.DATE_TAG, getDate()) + lineDelimiter);
        // The author tag holds the operating system user name from the user.name system property.
        fileContent.append(NLS.bind(DpDevMessages.AUTHOR_TAG, System.getProperty("user.name")) + lineDelimiter);
        fileContent.append(DpDevMessages.DESCRIPTION + lineDelimiter);
        fileContent.append(DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter + lineDelimiter);
        
        // The version is read from the Dia path the user picked, so the templates match that
        // installation.
        String diaVersion = DPDevPlugin.getDiaVersion(getDiaPath());
        // Dia 2.0.5 and later use the 2.0.x templates
        int result = VersionsComparator.compareVersions(diaVersion, "2.0.5");
        // A result of 2 or 3 selects the 2.0.x device and presentation templates. Any other result
        // falls back to the older pair.
        switch (result) {
        case 2:
        case 3:
            fileContent.append(DpDevMessages.YML_DEVICES_TEMPLATE_2_0_X);
            fileContent.append(DpDevMessages.YML_PRESENTATIONS_TEMPLATE_2_0_X);
            break;
        default:
            fileContent.append(DpDevMessages.YML_DEVICES_TEMPLATE);
            fileContent.append(DpDevMessages.YML_PRESENTATIONS_TEMPLATE);
            break;
        }
        
        // Versions newer than 1.4.7 also get the tracing template
        result = VersionsComparator.compareVersions(diaVersion, "1.4.7");
        // The tracing template goes after the other templates, and only when the comparison
        // returns exactly 2.
        if (result == 2)
            fileContent.append(DpDevMessages.YML_TRACING_TEMPLATE);
        
        return fileContent.toString();
    }

    @Override
    protected IFile performAdditionalOperations(final IProject project) {
        // Resource file initialization
        IPath containerPath = project.getFullPath();
        // Set the path of resources folder
        final IPath resourcesFolderPath = containerPath.append("resources");
        // Set the path of to-be-created file.
        IPath newFilePath = containerPath.append(getYmlFileName() + "." + "yml");
        
        // These are workspace handles only. Neither the folder nor the file exists until the steps
        // below create them.
        final IFolder resourcesFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(resourcesFolderPath);
        final IFile newFileHandle = ResourcesPlugin.getWorkspace().getRoot().getFile(newFilePath);
        
        // The contents are produced on the calling thread, before the operation is forked.
        final InputStream initialContents = getInitialContents(newFileHandle, project);
        
        // Needed since the final method is called within thread context.
        final String useCurrentRemoteConfig = "" + getUseCurrentRemoteConfig();
        final String selectedRemoteConfigName = getSelectedRemoteConfigName();
        // This one-element array lets the anonymous runnable report a failure that this method
        // reads after run returns. A plain local could not be assigned from inside it.
        final boolean[] failed = new boolean[1];

        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
                try {
                    // For a self-contained project the work total is 4 plus getDiaNumFiles. For
                    // example, 10, 5 and 3 files in src, tools and lib give 2 + 18 = 20, for a
                    // total of 24. Otherwise the total is 1 unit, for the resources folder.
                    if (isAutoContainedProject())
                        monitor.beginTask("Creating project...", 4 + getDiaNumFiles(project));
                    else
                        monitor.beginTask("Creating project...", 1);
                    // ...and a folder
                    if (!resourcesFolder.exists())
                        resourcesFolder.create(true, true, new SubProgressMonitor(monitor, 1));

                    // The descriptor values are written first. For a self-contained project, the
                    // Dia_path written here is then replaced below.
                    populateProject(project, newFileHandle, useCurrentRemoteConfig, selectedRemoteConfigName);
                    
                    // Copy Dia files
                    if (isAutoContainedProject()) {
                        copyDiaStructure(project, monitor);
                        if (isAutoContainedProject()) {
                    // Fill Dia_path
                    DIAPrjDescriptor prjDesc = new DIAPrjDescriptor(project);
                    // The copied folders now live inside the project, so Dia_path becomes the
                    // project's own location.
                    prjDesc.setProjectValue("Dia_path", project.getLocation().toOSString());
                        }
                    } else {
                        // For a linked project nothing is copied. Instead the Dia tools, src and
                        // lib folders are added to the project's external source path, with
                        // entries separated by |.
                        IPythonPathNature pythonPathNature = PythonNature.getPythonPathNature(project);
                        String externalSourcePath = pythonPathNature.getProjectExternalSourcePath(false);
                        // Get Dia path
                        String diaPath = getDiaPath();
                        // Slashes become the platform separator. Each folder name is appended
                        // directly to the path, so a path of C:\dia\ gives C:\dia\tools.
                        diaPath = diaPath.replace("/", File.separator);
                        // Fill Python interpreter path
                        externalSourcePath += "|" + diaPath + "tools" + "|" + diaPath + "src" + "|" + diaPath + "lib"; 
                        try {
                            // A failure to store the path is ignored, and project creation goes
                            // on.
                            pythonPathNature.setProjectExternalSourcePath(externalSourcePath);
                        } catch (CoreException e) {
                        }
                    }

                    // Perform the create file operation.
                    final CreateFileOperation op = new CreateFileOperation(newFileHandle, null, initialContents,
                            "New Yml File");
                    // Running through the workbench operation history makes the file creation
                    // undoable. The UI info adapter supplies the shell for any prompts.
                    PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
                            .execute(op, monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));

                    // Only reached when no exception was thrown, so failed stays false.
                    monitor.done();
                } catch (final ExecutionException e) {
                    failed[0] = true;
                    // The runnable runs on a worker thread, so error dialogs are opened through
                    // syncExec on the display thread, which also waits for the dialog to be shown.
                    getContainer().getShell().getDisplay().syncExec(new Runnable() {
                        public void run() {
                            // A CoreException cause carries a status that is shown in an error
                            // dialog. Any other cause is logged and shown by its message.
                            if (e.getCause() instanceof CoreException) {
                                ErrorDialog.openError(getContainer().getShell(), "Yml file creation problems", null,
                                        ((CoreException) e.getCause()).getStatus());
                            } else {
                                DpDevBuildPlugin.logError("Error while creating yml file", e.getCause());
                                MessageDialog.openError(getContainer().getShell(), "Yml file Creation problems",
                                        NLS.bind("Internal error {0}", e.getCause().getMessage()));
                            }
                        }
                    });
                } catch (final CoreException ce) {
                    // This is raised by folder creation or copying, and marks the run failed just
                    // like the yml branch does.
                    failed[0] = true;
                    getContainer().getShell().getDisplay().syncExec(new Runnable() {
                        public void run() {
                            ErrorDialog.openError(getContainer().getShell(), "Resource folder creation problems", null,
                                    ce.getStatus());
                        }
                    });
                }
            }
        };
        try {
            // The operation runs forked and cancelable. Cancelling ends in InterruptedException.
            // Unchecked exceptions from the runnable arrive wrapped in InvocationTargetException.
            getContainer().run(true, true, op);
        } catch (InterruptedException e) {
            return null;
        } catch (InvocationTargetException e) {
            DpDevBuildPlugin.logError("Invocation Target Exception:", e.getTargetException());
            MessageDialog.openError(getContainer().getShell(), "Yml file creation problems",
                    NLS.bind("Internal error {0}", e.getTargetException().getMessage()));
            return null;
        }

        // A null result means failure or cancellation. Otherwise the handle of the new YAML file
        // is returned.
        if (failed[0])
            return null;
        return newFileHandle;
    }

    private void populateProject(IProject project, IFile ymlFile, String useCurrentRemoteConfig,
            String selectedRemoteConfigName) {
        
        // Create project descriptor properties
        DIAPrjDescriptor prjDesc = new DIAPrjDescriptor(project);
        // The path is stored relative to the project, so a file at the project root is stored as
        // just its name, such as config.yml.
        prjDesc.setProjectValue("configuration_file", ymlFile.getProjectRelativePath().toOSString());
        // Boolean choices are stored as the strings true or false, like useCurrentRemoteConfig.
        prjDesc.setProjectValue("autocontained_project", "" + isAutoContainedProject());
        prjDesc.setProjectValue("use_Dia_defaults", "" + getUseDefaultDia());
        prjDesc.setProjectValue("use_Dia_version", "" + getUseDiaVersion());
        prjDesc.setProjectValue("Dia_path", getDiaPath());
        prjDesc.setProjectValue("use_current_remote_config", useCurrentRemoteConfig);
        prjDesc.setProjectValue("remote_config_name", selectedRemoteConfigName);

        // Read device information from the remote configuration
        IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(selectedRemoteConfigName);
        String deviceType = "";
        try {
            deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
        } catch (CoreException e) {}
        String IP = "";
        try {
            // IP_SELECTION defaults to true, so a configuration without it is treated as
            // address-based and IP_ADDRESS is read. When it is false, HOST_NAME is read into the
            // same IP value instead.
            boolean ipSel = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
            if (ipSel) {
                IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", IP);
            } else {
                IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", IP);
            }
        } catch (CoreException e) {}

        // Fill project descriptor with device information
        prjDesc.setProjectValue("device", deviceType);
        prjDesc.setProjectValue("IP", IP);
    }

    /**
     * Makes src, tools and lib as source folders through the project creator, makes xml_elements
     * as a plain directory, then fills all four from the Dia directory and copies two root
     * scripts. This method reports 9 units itself: 3 for the folders and one after each of the six
     * copies. The copy helpers also receive the monitor.
     */
    public static void copyDiaStructure(IProject project, IProgressMonitor monitor) throws CoreException {
        // Create src folder
        DpDevBuildPlugin.getDpDevProjectCreator().createCustomSourceFolder(project,
                "src",
                new SubProgressMonitor(monitor, 1));
        // Create tools folder
        DpDevBuildPlugin.getDpDevProjectCreator().createCustomSourceFolder(project,
                "tools",
                new SubProgressMonitor(monitor, 1));
        // Create lib folder
        DpDevBuildPlugin.getDpDevProjectCreator().createCustomSourceFolder(project,
                "lib",
                new SubProgressMonitor(monitor, 1));
        // Create xml_elements folder
        File ximyelements = new File(project.getLocation().toFile(), "xml_elements");
        // xml_elements is made directly on disk, not as a source folder, and only if it is absent.
        if (!ximyelements.exists())
            ximyelements.mkdir();

        // Copy src folder
        monitor.subTask("Copying src folder...");
        // The project's own Dia directory is used when it has one, otherwise the plugin default.
        // getDiaNumFiles resolves it the same way, so its counts refer to the folders copied here.
        String diaDir = DpDevBuildPlugin.getDiaDir(project);
        if (diaDir == null)
            diaDir = DPDevPlugin.getDefault().getDigiDIADir();

        diaDir = DPDevPlugin.completePath(diaDir);
        FileUtils.copyFolder(new File(diaDir, "src"),
                new File(project.getLocation().toFile(), "src"),
                monitor);
        monitor.worked(1);
        // Copy tools folder
        monitor.subTask("Copying tools folder...");
        FileUtils.copyFolder(new File(diaDir, "tools"),
                new File(project.getLocation().toFile(), "tools"),
                monitor);
        monitor.worked(1);
        // Copy lib folder
        monitor.subTask("Copying lib folder...");
        FileUtils.copyFolder(new File(diaDir, "lib"),
                new File(project.getLocation().toFile(), "lib"),
                monitor);
        monitor.worked(1);
        // Copy xml_elements folder
        monitor.subTask("Copying xml_elements folder...");
        FileUtils.copyFolder(new File(diaDir, "xml_elements"),
                ximyelements,
                monitor);
        monitor.worked(1);
        // Copy make.py
        FileUtils.makeSingleCopy(new File(diaDir, "make.py"),
                new File(project.getLocation().toFile(), "make.py"),
                monitor);
        monitor.worked(1);
        // Copy dia.py
        FileUtils.makeSingleCopy(new File(diaDir, "dia.py"),
                new File(project.getLocation().toFile(), "dia.py"),
                monitor);
        monitor.worked(1);
    }
    
    /**
     * Starts at 2 for make.py and dia.py, then adds the recursive file counts of src, tools and
     * lib. xml_elements is not counted.
     */
    public static int getDiaNumFiles(IProject project) {
        int totalFiles = 2;
        String diaDir = DpDevBuildPlugin.getDiaDir(project);
        if (diaDir == null)
            diaDir = DPDevPlugin.getDefault().getDigiDIADir();

        diaDir = DPDevPlugin.completePath(diaDir);

        totalFiles += FileUtils.countFiles(new File(diaDir, "src"), true);
        totalFiles += FileUtils.countFiles(new File(diaDir, "tools"), true);
        totalFiles += FileUtils.countFiles(new File(diaDir, "lib"), true);

        return totalFiles;
    }

    @Override
    public boolean canFinish() {
        // As in the import wizard, Finish needs the firmware page to be current before the normal
        // completeness check applies.
        if (!getContainer().getCurrentPage().equals(firmwarePage))
            return false;

        return super.canFinish();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        boolean error = false;
        
        // Validation
        // 1- Selected Dia version is not 1.1.x or 1.2.x
        String diaVersion = DPDevPlugin.getDiaVersion(getDiaPath());
        // 2- Selected device is a USB device
        String deviceType = "";
        // The device type stays empty if the configuration read throws, and the USB check is then
        // made on that empty value.
        String selectedConfig = getSelectedRemoteConfigName();
        try {
        IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(selectedConfig);
        deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
        } catch (CoreException e) {}
        boolean isXBee = DPDevPlugin.isUsbDeviceName(deviceType);
        
        // Check validation
        if (isXBee && (diaVersion.startsWith("1.2") || diaVersion.startsWith("1.1"))) {
            MessageDialog.openError(getShell(), "Configuration incompatibility",
                                "Selected platform is not supported by iDigi Dia " +
                                diaVersion + " version.");
            error = true;
        }
        
        // Returning false keeps the wizard open so the user can change the version or the device.
        // Only input that passes reaches the base class finish.
        if (error)
            return false;
        
        return super.performFinish();
    }
}
