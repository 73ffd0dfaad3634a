package com.pelviza.dpdev.build.properties;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.ui.BuildOptionsControl;
import com.pelviza.dpdev.build.ui.RemoteConfigPageControl;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Digi DpDev project Properties page.
 * 
 */
public abstract class AbstractPrjPropertyPage extends AbstractWorkbenchProperties {
	//---------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------

	/**current resource which is being
	 * edited*/
	private IResource resource;

	/** Parent project */
	protected IProject project;

	/** Main project file */
	protected IFile mainFile;

	/** Use current remote configuration */
	protected boolean useCurrentRemoteConfig;

	/** Remote configuration name */
	protected String remoteConfigName;

	/** Compile sources before upload to module */
	protected boolean compileSources;

	/** Remove src docStrings */
	protected boolean removeDocStrings;

	// Text
	protected Text fMainFileText;

	// Button
	private Button fMainFileBrowseButton;

	// Remote configuration page controller.
	protected RemoteConfigPageControl remoteConfigControl;

	// Build options controller.
	protected BuildOptionsControl buildOptionsControl;

	/** Project descriptor */
	protected AbstractPrjDescriptor descriptor;

	//---------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------

	/**
	 * Method to initialize default values
	 */
	protected void initDefaults() {
		compileSources = true;
		removeDocStrings = true;
		useCurrentRemoteConfig = true;
		// The default remote configuration is whichever one is current when the page opens.
		remoteConfigName = RemoteConfigurationHandler.getCurrentConfigurationName();
	}

	/**
	 * Method to initialize the saved values.
	 */
	protected void initSavedValues() {
		// Check if defaults must be used.
		if (descriptor == null) {
			// Without a descriptor there is nothing saved to read, so the hard-coded defaults are
			// used instead.
			initDefaults();
			return;
		}

		// Boolean.parseBoolean gives false for a missing key or any text other than "true", so a
		// project with no saved value reads as false here, not as the default true.
		compileSources = Boolean.parseBoolean(descriptor.getProjectValue("compile_sources"));
		removeDocStrings = Boolean.parseBoolean(descriptor.getProjectValue("remove_docstrings"));

		useCurrentRemoteConfig = Boolean.parseBoolean(descriptor.getProjectValue("use_current_remote_config"));
		// This may be null if the project never stored a configuration name.
		remoteConfigName = descriptor.getProjectValue("remote_config_name");
	}

	/**
	 * Method to load values into UI controls.
	 */
	protected void loadPageValues() {
		// Load the main file into a text box.
		if (mainFile != null)
			fMainFileText.setText(mainFile.getProjectRelativePath().toOSString());
		// Set build options values.
		if (buildOptionsControl != null)
			buildOptionsControl.setValues(compileSources, removeDocStrings);
		// Set the remote configuration values.
		if (remoteConfigControl != null)
			remoteConfigControl.setValues(useCurrentRemoteConfig, remoteConfigName);
	}

	/**
	 * Store the page values into the project descriptor.
	 */
	protected void performApply() {
		// Nothing is stored while the page is invalid. Past this check, descriptor and both
		// controls are dereferenced and must exist.
		if (isValid()) {
			// Store old values to determine if a build is needed.
			boolean oldCompileSources = Boolean.parseBoolean(descriptor.getProjectValue("compile_sources"));
			// Flags are saved as "true"/"false" strings, so they are parsed back before comparing
			// with the control values.
			boolean oldRemoveDocStrings = Boolean.parseBoolean(descriptor.getProjectValue("remove_docstrings"));
			// Retrieve the old IP address/host name and the device type.
			String oldIP = descriptor.getProjectValue("IP");
			String oldDeviceType = descriptor.getProjectValue("device");

			// Retrieve the current values.
			boolean currentCompileSources = buildOptionsControl.getCompileSource();
			// These are read from the controls, not the fields, so they reflect unsaved edits.
			boolean currentRemoveDocStrings = buildOptionsControl.getRemoveDocStrings();
			String currentRemoteConfigName = remoteConfigControl.getSelectedRemoteConfigName();
			// Retrieve the new IP address/host name and the device type.
			IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(currentRemoteConfigName);
			String currentDeviceType = "";
			try {
				// The attribute lookup falls back to an empty string, and a CoreException also
				// yields an empty string. Either way a missing device type compares as "".
				currentDeviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", currentDeviceType);
			} catch (CoreException ce) {
				currentDeviceType = "";
			}
			String currentIP = "";
			try {
				// A missing IP_SELECTION counts as true. True reads the IP address and false reads
				// the host name, and whichever is chosen is stored under the single "IP" key.
				boolean ipSel = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
				if (ipSel) {
					currentIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", currentIP);
				} else {
					currentIP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", currentIP);
				}
			} catch (CoreException ce) {
				currentIP = "";
			}

			// If any of the compile sources, remove docStrings, ip address or device type
			// have been modified a build will be needed.
			if (oldCompileSources != currentCompileSources ||
					oldRemoveDocStrings != currentRemoveDocStrings ||
					!currentIP.equals(oldIP) ||
					!currentDeviceType.equals(oldDeviceType))
				descriptor.setPropertyForSession("forceBuild", "true");

			// Store new values.
			descriptor.setProjectValue("compile_sources", "" + currentCompileSources);
			// String concatenation writes "true"/"false", matching what parseBoolean expects on
			// the next read.
			descriptor.setProjectValue("remove_docstrings", "" + currentRemoveDocStrings);
			descriptor.setProjectValue("use_current_remote_config", "" + remoteConfigControl.getUseCurrentRemoteConfig());
			descriptor.setProjectValue("remote_config_name", currentRemoteConfigName);
			// Device and IP are saved so the next apply can compare against them when deciding
			// whether to force a build.
			descriptor.setProjectValue("device", currentDeviceType);
			descriptor.setProjectValue("IP", currentIP);

		}
	}


	/**
	 * Return the project main file control group name.
	 * 
	 * @return Project main file control group name.
	 */
	protected abstract String getMainFileGroupName();

	/**
	 * Return the properties page selection dialog.
	 * 
	 * @return Properties page selection dialog.
	 */
	protected abstract  ElementTreeSelectionDialog getSelectionDialog(Shell parent);

	/**
	 * Build all properties page controls and widgets.
	 */
	protected Control createContents(Composite parent) {
		this.resource = (IResource) getElement();
		// The page's element is assumed to be a project. Any other resource makes this cast fail.
		project = (IProject) resource;
		// Kept final so the browse listener below can reach the shell.
		final Composite lParent = parent;
		Composite composite = new Composite(parent, SWT.NULL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(data);
		composite.setLayout(new GridLayout(1, false));
		Font font = parent.getFont();

		// Top level group
		Group group = new Group(composite, SWT.NONE);

		GridLayout topLayout = new GridLayout();
		// Two columns hold the path text field and the Browse button side by side.
		topLayout.numColumns = 2;
		group.setLayout(topLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
		group.setFont(font);
		group.setText(getMainFileGroupName());

		// Text
		fMainFileText = createTextField(group, SWT.SINGLE | SWT.BORDER);
		fMainFileText.setFont(font);
		fMainFileText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent evt) {
				// Every edit revalidates, so the error message and valid state track the typed
				// path.
				setValid(checkState());
			}
		});

		// Button
		fMainFileBrowseButton = createButton(group, "Browse...");
		fMainFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IFile currentFile = getMainFile();
				// The picker is only offered for projects. For other resources the button does
				// nothing.
				if (AbstractPrjPropertyPage.this.resource instanceof IProject) {
					ElementTreeSelectionDialog dialog = getSelectionDialog(lParent.getShell());
					dialog.setInitialSelection(currentFile);
					int result = dialog.open();
					if (result == Window.OK) {
						Object[] results = dialog.getResult();
						// A cancelled, empty or non-file selection leaves the current path
						// untouched.
						if (results == null || results.length == 0 || !(results[0] instanceof IFile)) {
							return;
						}
						IFile file = (IFile) results[0];
						// setText fires the modify listener, so the chosen file is validated
						// immediately.
						fMainFileText.setText(file.getProjectRelativePath().toOSString());
					}
				}
			}
		});

		// Add the additional settings controls.
		createAdditionalSettings(composite);
		// Create the remote configuration page controls.
		createRemoteConfigurationSettigs(composite);

		// Now that everything is initialized, initialize the default and saved values.
		initSavedValues();
		// Load the values into the UI controls.
		loadPageValues();
		// Validates the loaded values so the page opens with the correct error message and valid
		// state.
		setValid(checkState());

		return composite;
	}

	/**
	 * Create the remote configuration settings page controls.
	 * 
	 * @param parent
	 */
	protected void createRemoteConfigurationSettigs(Composite parent) {
		// Build options are created before the remote configuration, so they appear above it in
		// the one-column layout.
		buildOptionsControl = new BuildOptionsControl(this);
		buildOptionsControl.createControl(parent, true);
		remoteConfigControl = new RemoteConfigPageControl(this);
		remoteConfigControl.createControl(parent, true);
	}

	/**
	 * Create additional settings controls.
	 * 
	 * @param parent
	 */
	protected abstract void createAdditionalSettings(Composite parent);

	protected abstract IFile getMainFile();
}
