package com.pelviza.dpdev.build.ui.wizards;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.internal.DpDevMessages;
import com.pelviza.dpdev.build.ui.wizards.pages.FirmwarePage;
import com.pelviza.dpdev.build.ui.wizards.pages.NameLocationPage;
import com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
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

/**
 * Wizard for a Digi Python Application project with three pages: name and location, remote device,
 * then firmware. Finish is allowed only from the firmware page.
 */
public class DpDevPythonProject extends AbstractDpDevProjectWizard {
	
	// Constants.
	public final static String WIZARD_ID = "com.pelviza.dpdev.build.wizards.DpDevPythonProject"; //$NON-NLS-1$
	
	public static final String PROJECT_TYPE_ID = "com.pelviza.dpdev.project.python"; //$NON-NLS-1$
	
	public static final String WIZARD_NAME = "Digi Python Application Project Wizard"; //$NON-NLS-1$
	
	// Private variables.
	private NameLocationPage projectPage;
	private RemoteConfigPage remoteConfigPage;
	private FirmwarePage firmwarePage;

	/**
	 * Constructor.
	 */
	public DpDevPythonProject() {
		initializeDefaultPageImageDescriptor();
	
		// Create Python Application project wizard pages.
		projectPage = new NameLocationPage("Name and Location", "Project name and location", "Select the new project name and location"); //$NON-NLS-1$
		remoteConfigPage = new RemoteConfigPage("Remote Device", "Remote Device selection", "Select the Remote Device for your Digi Pyhton Application project", "com.pelviza.dpdev.build.python_device");
		// The firmware page passes null for its title and description.
		firmwarePage = new FirmwarePage("Firmware information", null, null, "com.pelviza.dpdev.build.python_remote_device_information");

		// Required because performAdditionalOperations runs its work through getContainer().run()
		// with a progress monitor.
		setNeedsProgressMonitor(true);
		setWindowTitle(WIZARD_NAME);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getProjectName()
	 */
	@Override
	public String getProjectName() {
		return projectPage.getProjectName();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getProjectLocation()
	 */
	@Override
	public String getProjectLocation() {
		// The project name is appended to the chosen location, for example "/home/u/ws" and "demo"
		// give "/home/u/ws/demo" in OS form.
		return projectPage.getLocationPath().append(getProjectName()).toOSString();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#useDefaultLocation()
	 */
	@Override
	public boolean useDefaultLocation() {
		return projectPage.useDefaultLocation();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getGrammarVersion()
	 */
	@Override
	public String getGrammarVersion() {
		return firmwarePage.getGrammarVersion();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getInterpreter()
	 */
	@Override
	public String getInterpreter() {
		return firmwarePage.getInterpreter();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#getProjectTypeId()
	 */
	@Override
	public String getProjectTypeId() {
		return PROJECT_TYPE_ID;
	}
	
	/**
	 * Returns the entry point of the Python Application project.
	 * 
	 * @return Python Application project entry point file name.
	 */
	public String getProjectEntryPoint() {
		return projectPage.getEntryPointFileName();
	}
	
	/**
	 * Returns whether to use the selected remote configuration in the
	 * remote configuration page as the remote configuration for the new
	 * project or not.
	 * 
	 * @return <b>true</b> to use the selected remote configuration in the
	 *         remote configuration page as the new project remote configuration,
	 *         <b>false</b> otherwise.
	 */
	public boolean getUseCurrentRemoteConfig() {
		return remoteConfigPage.getUseCurrentRemoteConfig();
	}
	
	/**
	 * Returns the selected remote configuration name in the remote 
	 * configuration page.
	 * 
	 * @return The selected remote configuration name.
	 *         
	 * @see com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage#getSelectedRemoteConfigName()
	 */
	public String getSelectedRemoteConfigName() {
		return remoteConfigPage.getSelectedRemoteConfigName();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		// The order here is the page order, and canFinish() relies on the firmware page being the
		// last one reached.
		addPage(projectPage);
		addPage(remoteConfigPage);
		addPage(firmwarePage);	
	}

	/**
	 * Sets the default page image of the wizard.
	 */
	protected void initializeDefaultPageImageDescriptor() {		
		DpDevBuildPlugin.getDefault();
		// Get the image descriptor for the Python Application project page.
		ImageDescriptor desc = DpDevBuildUIImages.getImageDescriptor("IMG_WIZ_PY_APP_PRJ");
		setDefaultPageImageDescriptor(desc);		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {					
	}
	
	/**
	 * Obtains the main module created file content as a string.
	 * 
	 * @param project Current project
	 * 
	 * @return Main module created file content.
	 */
	@Override
	protected String getFileContent(IProject project) {
		// The header uses the project's line delimiter preference so the new file matches the
		// project's line endings.
		String lineDelimiter = DpDevBuildPlugin.getLineDelimiterPreference(project);		
		// The header is framed by FILE_COMMENT_HEADER lines and ends with a blank line; the author
		// is the JVM "user.name" property.
		return new StringBuilder(DpDevMessages.FILE_COMMENT_HEADER).append(lineDelimiter)
				.append(DpDevMessages.MAIN_MODULE_STRING).append(lineDelimiter)
				.append(NLS.bind(DpDevMessages.DATE_TAG, getDate())).append(lineDelimiter)
				.append(NLS.bind(DpDevMessages.AUTHOR_TAG, System.getProperty("user.name"))).append(lineDelimiter) //$NON-NLS-1$
				.append(DpDevMessages.DESCRIPTION).append(lineDelimiter)
				.append(DpDevMessages.FILE_COMMENT_HEADER).append(lineDelimiter).append(lineDelimiter).toString();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard#performAdditionalOperations(org.eclipse.core.resources.IProject)
	 */
	@Override
	protected IFile performAdditionalOperations(IProject project) {
		final IPath projectPath = project.getFullPath();
		final IPath resourcesFolderPath = projectPath.append("resources"); //$NON-NLS-1$
		final IPath sourceFolderPath = projectPath.append("src"); //$NON-NLS-1$
		// The entry point name is taken without an extension and ".py" is appended, for example
		// "main" gives src/main.py.
		final IPath newFilePath = sourceFolderPath.append(new StringBuilder(getProjectEntryPoint()).append(".").append("py").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Create a handle for the new resources folder and source folder.
		IFolder resourcesFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(resourcesFolderPath);
		// These are only handles, so nothing exists on disk yet; the folder and file are created
		// inside the operation below.
		IContainer sourceFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(sourceFolderPath);

		// Create a handle for the new file.
		final IFile newFileHandle = ResourcesPlugin.getWorkspace().getRoot().getFile(newFilePath);
		
		// Get the content for the new file.
		final InputStream initialContents = getInitialContents(newFileHandle, project);
		
		// Page values are read here, before the forked operation starts. The boolean is stored as
		// the string "true" or "false", because descriptor values are strings.
		final String useCurrentRemoteConfig = "" + getUseCurrentRemoteConfig(); //$NON-NLS-1$
		final String selectedRemoteConfigName = getSelectedRemoteConfigName(); 

		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				try {
					// Create the resource folder if it doesn't exist.
					if ( !resourcesFolder.exists())
						resourcesFolder.create(true, true, new SubProgressMonitor(monitor, 1));
						
					// Without a source folder the operation stops: no descriptor values are
					// stored, no main file is made, and the method returns null.
					if ( sourceFolder == null || !sourceFolder.exists())
						return;
					
					// Store the project parameters in the project descriptor.
					PythonAppPrjDescriptor descriptor;
					
					descriptor = new PythonAppPrjDescriptor(project);
					
					// Stored relative to the project in OS form, for example src/main.py.
					descriptor.setProjectValue("entry_point",  //$NON-NLS-1$
							newFileHandle.getProjectRelativePath().toOSString());
		
					descriptor.setProjectValue("use_current_remote_config",  //$NON-NLS-1$
							useCurrentRemoteConfig);
					descriptor.setProjectValue("remote_config_name",  //$NON-NLS-1$
							selectedRemoteConfigName);
		
					IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(
							selectedRemoteConfigName);
					
					// If the attribute cannot be read, the device type stays "".
					String deviceType = ""; //$NON-NLS-1$
					try { 
						deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType); //$NON-NLS-1$
					} catch (CoreException e) {}
					
					String IP = ""; //$NON-NLS-1$
					try { 
							// IP_SELECTION defaults to true. The IP address or the host name is
							// chosen, and either one is stored under "IP".
							boolean ipSel = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true); //$NON-NLS-1$
							if ( ipSel)
								IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", IP); //$NON-NLS-1$
							else
								IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", IP); //$NON-NLS-1$
													
					} catch (CoreException e) {}
					
					descriptor.setProjectValue("device", deviceType); //$NON-NLS-1$
					descriptor.setProjectValue("IP", IP); //$NON-NLS-1$
					
					// The file is created through the workbench operation history, so the creation
					// can be undone. A null link location makes it a plain file rather than a
					// linked one.
					CreateFileOperation op = new CreateFileOperation(
							newFileHandle, null, initialContents,
							"Main module File"); //$NON-NLS-1$
					
					PlatformUI.getWorkbench().getOperationSupport()
								.getOperationHistory()
								.execute(op, monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
					
				} catch (ExecutionException e) {
					// This runs in a forked thread, so dialogs must go through the display. A
					// CoreException cause shows its status; any other cause is logged and reported
					// as an internal error.
					getContainer().getShell().getDisplay().syncExec(
							new Runnable() {
								@Override
								public void run() {
									if(e.getCause() instanceof CoreException) 
										ErrorDialog.openError(
												getContainer().getShell(),"Main module creation problems", //$NON-NLS-1$
												null,((CoreException) e.getCause()).getStatus());
									 else {
										DpDevBuildPlugin.logError("Error while creating module", e.getCause()); //$NON-NLS-1$
										MessageDialog.openError(
												getContainer().getShell(), "Module Creation problems", //$NON-NLS-1$
												NLS.bind("Internal error {0}",e.getCause().getMessage())); //$NON-NLS-1$
									}
								}
							});
				} catch (CoreException e) {
					// The operation runs outside the UI thread, so show the dialog through the display.
					getContainer().getShell().getDisplay().syncExec(
							new Runnable() {
								@Override
								public void run() {
									ErrorDialog.openError(
											getContainer().getShell(),"Resource folder creation problems", //$NON-NLS-1$
											null,e.getStatus());
								}
							});
				}
			
			}
		};
		
		try {
			// The operation runs forked and can be cancelled.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// On cancel, no file is returned.
			return null;
		} catch (InvocationTargetException e) {
			DpDevBuildPlugin.logError("Invocation Target Exception:", e.getTargetException()); //$NON-NLS-1$
			MessageDialog.openError(
					getContainer().getShell(), "Yml file creation problems", //$NON-NLS-1$
					NLS.bind("Internal error {0}",e.getTargetException().getMessage())); //$NON-NLS-1$
			return null;
		}

		// Null whenever the main file was not created, whether through failure, an early return,
		// or an error reported in a dialog.
		return newFileHandle.exists() ? newFileHandle : null;

	}

	@Override
	public boolean canFinish() {
		// Finish stays disabled until the firmware page is current, and then the base wizard's
		// checks apply as well.
		if (!getContainer().getCurrentPage().equals(firmwarePage))
			return false;
		return super.canFinish();
	}
}
