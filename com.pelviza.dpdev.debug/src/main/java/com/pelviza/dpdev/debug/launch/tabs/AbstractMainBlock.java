package com.pelviza.dpdev.debug.launch.tabs;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Launch configuration tab that shows the main file of the configured
 * project.
 *
 */
public abstract class AbstractMainBlock extends AbstractLaunchConfigurationTab {

	// Contains the text field used to indicate which main file will be run.
	protected Text fText;

	// Indicates which project is used to launch the application.
	protected String fProjectName;
	
	/**
	 * Used both as the group title and as the tab name.
	 */
	private String groupName;
	
	/**
	 * Shown in the main file field only if it is set before createControl runs.
	 */
	protected String fileName;

	// Listener which is activated when the project name is modified.
	private ModifyListener fProjectModifyListener = new ModifyListener() {
		
		// Updates the project name and the main file field.
		public void modifyText(ModifyEvent e) {
			// Only Text sources update the project name, but the dialog is refreshed for any
			// source.
			Widget widget = e.widget;
			if (widget instanceof Text) {
				Text text = (Text) widget;
				fProjectName = text.getText();

				// Find the project in the workspace.
		        IWorkspace workspace = ResourcesPlugin.getWorkspace();
		        // findMember returns null when nothing matches, and a match may be a folder, so
		        // the project type is checked below.
		        IResource resource = workspace.getRoot().findMember(fProjectName);
		        IProject project = null;
		        boolean hasNature = false;

		        // Check if the project has the nature.
		        if (resource != null && resource instanceof IProject) {
		        	project = (IProject) resource;
		        	try {
			        	// The main file field is refreshed only for an existing project with the
			        	// required nature; otherwise it keeps its previous text.
			        	hasNature = project.getDescription().hasNature(getProjectNature());
		        	} catch (CoreException e1) {
		        		// If the description cannot be read, treat it as not having the nature.
		        		hasNature = false;
		        	}
		        }

		        // If the project exists and has the nature, load the main file from that project.
		        if (hasNature && project != null)
		    		fText.setText(getMainFileRelativePath(project));

			}
			// Runs for every modification, so the dialog revalidates even when the project is not
			// found.
			updateLaunchConfigurationDialog();
		}
	};

	/**
	 * Constructor of the abstract main block.
	 *
	 * @param name Group name.
	 */
	public AbstractMainBlock(String name) {
		this.groupName = name;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();
        Group group = new Group(parent, SWT.NONE);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 2;
        group.setLayout(topLayout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);
		group.setFont(font);
        group.setText(groupName);
        fText = new Text(group, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fText.setLayoutData(gd);
        fText.setFont(font);
        // The field is read-only, so this fires only on programmatic changes, such as the project
        // listener or fileName.
        fText.addModifyListener(new ModifyListener() {
        	public void modifyText(ModifyEvent evt) {
        		updateLaunchConfigurationDialog();
        	}
        });
        if (fileName != null)
        	fText.setText(fileName);
        // setText still works on a non-editable field, which is how the main file is shown.
        fText.setEditable(false);
	}

    /**
     * Returns the tree dialog to select the main file.
     * 
     * @param shell The shell where the dialog is open.
     * @param title The title of the dialog.
     * @param project The current project.
     * @return The ElementTreeSelectionDialog.
     */
    protected abstract ElementTreeSelectionDialog getDialog(Shell shell, String title, IProject project);

    /**
     * Gets the required project nature for the run configuration.
     * 
     * @return The project nature.
     */
	protected abstract String getProjectNature();

	/**
	 * Gets the main file relative path of the given project.
	 * 
	 * @param project The current project.
	 * @return Main file relative path.
	 */
	protected abstract String getMainFileRelativePath(IProject project);

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return groupName;
	}

	/**
	 * Initialize the fields in this tab, based on the configuration given.
	 *
	 * @param configuration The launch configuration for this application.
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		String projectName = ""; //$NON-NLS-1$
		try {
			// A missing attribute or a read failure leaves the project name empty.
			projectName = configuration.getAttribute(
					"com.pelviza.dpdev.debug.ATTR_PROJECT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
		}
		fProjectName = projectName;
	}

	/**
	 * Does nothing.
	 *
	 * @param configuration The launch configuration for this application.
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
	}

	/**
	 * Launch configuration defaults.
	 *
	 * @param configuration The launch configuration for this application.
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		String projectName = ""; //$NON-NLS-1$
		try {
			// Keeps the empty default when the attribute is missing or cannot be read.
			projectName = configuration.getAttribute(
					"com.pelviza.dpdev.debug.ATTR_PROJECT", projectName); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		fProjectName = projectName;
	}

	/**
	 * Gets the current file indicated in the {@link #fText} field.
	 *
	 * @return the current file.
	 */
	protected IFile getCurrentFile(){
		// Returns null when the main file field is empty.
		IFile file = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(fProjectName);
		if (!fText.getText().equals(""))//$NON-NLS-1$
			if (project == null)
				return null;
			else
				// a path starting with '/' gets one more leading '/'
				if (!fText.getText().startsWith("/")) //$NON-NLS-1$
					file = project.getFile(fText.getText());
				else
					file = project.getFile("/" + fText.getText()); //$NON-NLS-1$
		return file;
	}

	/**
	 * Gets the configured project name.
	 *
	 * @return the project name.
	 */
	protected String getConfiguredPrjName(){
		return fProjectName;
	}

	/**
	 * Sets an attribute to the configuration.
	 *
	 * @param configuration The configuration.
	 * @param attribute The name of the attribute.
	 * @param value The value of the attribute.
	 */
	protected void setAttribute(
		ILaunchConfigurationWorkingCopy configuration,
		String attribute, String value) {
		// Null or empty values are stored as null, which leaves the attribute undefined in the
		// configuration.
		if (value == null || value.length() == 0) {
			configuration.setAttribute(attribute, (String) null);
		} else {
			configuration.setAttribute(attribute, value);
		}
	}

	/**
	 * Returns the Modify listener for the project name field.	
	 * @return ModifyListener for the project name.
	 */
	public ModifyListener getProjectModifyListener() {
		// This block has no project field of its own; the control holding the project name
		// registers this listener.
		return fProjectModifyListener;
	}
}
