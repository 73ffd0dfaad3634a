package com.pelviza.dpdev.debug.launch.tabs;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.python.pydev.navigator.PythonLabelProvider;
import org.python.pydev.navigator.elements.IWrappedResource;
import org.python.pydev.navigator.elements.PythonFile;
import org.python.pydev.navigator.elements.PythonFolder;
import org.python.pydev.navigator.elements.PythonNode;
import org.python.pydev.navigator.elements.PythonProjectSourceFolder;
import org.python.pydev.navigator.elements.PythonResource;
import org.python.pydev.navigator.elements.PythonSourceFolder;

/**
 * Abstract project settings form. 
 *
 */
public abstract class AbstractProjectBlock extends AbstractLaunchConfigurationTab {
	// Widgets.
	protected Text fProjectText;
	private Button fProjectBrowseButton;
	
	@Override
	public void createControl(Composite parent) {
	    Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setText("Project");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        group.setLayout(layout);
        group.setFont(font);

        // Create project text field.
        fProjectText = new Text(group, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fProjectText.setLayoutData(gd);
        fProjectText.setFont(font);
        fProjectText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent evt)
            {
            	updateLaunchConfigurationDialog();
            }
        });
        
        // Create project browse button.
        fProjectBrowseButton = createPushButton(group, "Browse...", null); 
        fProjectBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			    // Only open projects that carry the nature from getProjectNature() are offered, so
			    // the dialog cannot return a project of another kind.
			    IProject[] projects = getWorkspaceProjectList(getProjectNature());
			    ILabelProvider labelProv = new PythonLabelProvider();
			    
			    // Choose project to launch.
			    ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProv);
			    dialog.setTitle("Project selection");
			    dialog.setMessage("Choose a project for the run");
			    dialog.setElements(projects); 
	            dialog.open();
	            
	            // getFirstResult() is null when the dialog is cancelled. The text field changes
	            // only for an IProject, but the dialog is refreshed either way.
	            Object object = dialog.getFirstResult();
	            if (object != null && object instanceof IProject) {
	                IProject project = (IProject)object;
	                String projectName = project.getName();
	                fProjectText.setText(projectName);
	            }
	            updateLaunchConfigurationDialog();
			}
		});
	}
	
	/*
	 * @see ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return "Project";
	}
	
	/*
	 * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		String projectName = "";
		try {
			// On CoreException the field shows an empty name rather than keeping the previous
			// configuration's text.
			projectName = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", "");
		} catch (CoreException ce) {
		}
		fProjectText.setText(projectName);
	}
	
	/**
	 * Method for getting the Nature name of the projects on this page.
	 *
	 * @return The name of the nature.
	 */
    protected abstract String getProjectNature();
	
	/*
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The name is trimmed both here and when it is stored, so stray spaces in the field never
		// reach the configuration. A path with segments can match a folder or file, and that
		// resource is then mapped through its project.
		IResource resource = workspace.getRoot().findMember(fProjectText.getText().trim());
				
	    // A name that matches nothing clears the mapped resources instead of leaving a stale
	    // mapping.
	    if (resource == null || !resource.exists()) {
	      configuration.setMappedResources(null);
	    } else {
	      configuration.setMappedResources(new IResource[]{resource.getProject()});
	    }
	    
		// An empty field is passed to setAttribute, which stores it as null.
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_PROJECT", fProjectText.getText().trim());
		
		// The working directory is written only when the text names a project itself. For a
		// folder, a file or an unknown name, any earlier working directory stays in the
		// configuration.
		if(resource != null) {
		    if(resource instanceof IProject) {
	        	IProject project = (IProject)resource;
	            setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_WORKING_DIRECTORY", project.getLocation().toString());
	        }
		}
	}
	
	/*
	 * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		String projectName = "";
		// The project attribute is cleared before getContext() reads it, so the defaults come from
		// the current selection or editor and not from a leftover name.
		configuration.setAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", projectName);		
		
		IProject project = getContext(configuration);
		if (project != null) {
			initializeProject(project, configuration);
        }
	}
	
	/**
	 * Sets the attribute value on the specified configuration, widely accepting null.
	 * 
	 * @param configuration configuration to update
	 * @param attribute attribute name
	 * @param value new value or <code>null</code>
	 */
	protected void setAttribute(ILaunchConfigurationWorkingCopy configuration, String attribute, String value) {
		// Null and empty are treated the same. Setting a null String attribute removes it from the
		// working copy, so empty values are not saved.
		if (value == null || value.length() == 0) {
			configuration.setAttribute(attribute, (String)null);
		} else {
			configuration.setAttribute(attribute, value);
		}
	}
	
	/**
	 * Adds a modify listener to the project text.
	 * 
	 * @param listener listener to add 
	 */
	public void addModifyListener(ModifyListener listener) {
		fProjectText.addModifyListener(listener);
	}

	/**
	 * Returns the Python project from the launch configuration, the selection
	 * or the active editor, if possible.
	 * Either returns null, or an IProject.
	 * 
	 * If the name attribute of the given launch configuration names an
	 * existing project with the required nature, that project is returned.
	 * If the name attribute is <code>null</code> or empty, the Python project
	 * from the selection is used. Otherwise the resource of the active
	 * editor is used.
	 * 
	 * @param config launch configuration
	 * @return Python project or null
	 */
	protected IProject getContext(ILaunchConfiguration config) {
		// Lookup order is the configured project name, then the first selected element when no
		// name is set, then the active editor's resource. The result is always an existing project
		// with the required nature, or null.
		String projectName = null;
		
		IWorkbenchPage activePage = null;
		IWorkbenchWindow window = null;
		
		window = DpDevBuildPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			activePage = window.getActivePage();
		}	
		Object selectedObj = null;
		try {
			// A missing attribute and an empty one are both treated as "no name".
			projectName = config.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", (String) null);
		} catch (CoreException ce) {
		}
		
		if (projectName == null || projectName.equals("")) {		
			if (activePage != null) {
	            ISelection selection = activePage.getSelection();
	            if (selection instanceof IStructuredSelection) {
	                IStructuredSelection ss = (IStructuredSelection) selection;
	                if (!ss.isEmpty()) {
	                    selectedObj = ss.getFirstElement();
	                }
	            }
			}
		} else {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			try {
				// A named project that is missing or lacks the nature is dropped, and the editor
				// fallback below is used instead.
				if (project.exists() && project.hasNature(getProjectNature())) {
					selectedObj = project;
				}
			} catch (CoreException e) {
				selectedObj = null;
			}
		}
		
		// The editor is consulted whenever the steps above produced nothing, including when a
		// configured name was rejected.
		if(selectedObj == null && activePage != null) {
			IEditorPart e = activePage.getActiveEditor();
			if(e != null){
				IEditorInput editorIn = e.getEditorInput();
				selectedObj = editorIn.getAdapter(IResource.class);
			}
		}
        // PyDev navigator elements wrap the real workspace object and are unwrapped one level. The
        // concrete classes are tested before the IWrappedResource interface, so the interface only
        // catches other wrappers.
        if(selectedObj instanceof PythonSourceFolder) {
            PythonSourceFolder pSourceFolder = (PythonSourceFolder) selectedObj;
            selectedObj = pSourceFolder.getActualObject();
        }else if(selectedObj instanceof PythonFile) {
            PythonFile pFile = (PythonFile) selectedObj;
            selectedObj = pFile.getActualObject();
        }else if(selectedObj instanceof PythonFolder) {
            PythonFolder pFolder = (PythonFolder) selectedObj;
            selectedObj = pFolder.getActualObject();
        }else if(selectedObj instanceof PythonNode) {
            PythonNode pNode = (PythonNode)selectedObj;
            selectedObj = pNode.getActualObject();
        }else if(selectedObj instanceof PythonResource) {
            PythonResource pResource = (PythonResource) selectedObj;
            selectedObj = pResource.getActualObject();
        }else if(selectedObj instanceof PythonProjectSourceFolder) {
            PythonProjectSourceFolder pPrjSourceFolder = (PythonProjectSourceFolder) selectedObj;
            selectedObj = pPrjSourceFolder.getActualObject();
        }else if(selectedObj instanceof IWrappedResource) {
            IWrappedResource wResource = (IWrappedResource) selectedObj;
            selectedObj = wResource.getActualObject();
        }

	    // Any resource is widened to its project. Anything that is not a resource gives null.
	    if(selectedObj instanceof IResource){
	        IResource r = (IResource)selectedObj;
	        IProject p = r.getProject();

			try {
				if (p.exists() && p.hasNature(getProjectNature())) {
					selectedObj = p;
				} else {
					selectedObj = null;
				}
			} catch (CoreException e) {
				selectedObj = null;
			}
	    }else{
	    	selectedObj = null;
		}
		
		return (IProject)selectedObj;
	}
	
	/**
	 * Initializes the name, mapped resource, project and working directory
	 * of this configuration based on the given project.
	 * 
	 * @param res project
	 * @param config launch configuration
	 */
	protected void initializeProject(IProject res, ILaunchConfigurationWorkingCopy config) {
		String name = null;
		// Mapped resources are set only for an existing project.
		if (res != null && res.exists()) {
			name = res.getName();
			config.setMappedResources(new IResource[] {res});
		}

		config.setAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", name);
		config.setAttribute("com.pelviza.dpdev.debug.ATTR_WORKING_DIRECTORY", res.getLocation().toString());
	    // The configuration name is derived from the project name and made unique by the dialog.
	    name = getLaunchConfigurationDialog().generateName(name);
        config.rename(name);
	}
	
	/**
	 * Retrieves a list of a particular project nature from the workspace.
	 * 
	 * @param projectNature Name of the project nature to search for.
	 * @return A list of the open projects on this workspace that have <code>projectNature</code> nature.
	 */
	protected IProject[] getWorkspaceProjectList(final String projectNature) {
	    // Returns the open projects that have the given nature.
	    IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject[] projects = workspace.getRoot().getProjects();
		
		ArrayList<IProject> diaProjects = new ArrayList<IProject>();
        
		for (IProject project : projects) {
		    try {
		        // isOpen() is checked first because hasNature() throws for closed projects. The
		        // short-circuit skips them without logging.
		        if (project.isOpen() && project.hasNature(projectNature)) {
		            diaProjects.add(project);
		        }
		    } catch (CoreException cex) {
		        // Log the error. 
	            DpDevDebugPlugin.logError(cex.getMessage(), cex);
		    }
		}
		projects = diaProjects.toArray(new IProject[diaProjects.size()]);
        
        return projects;
	}

}
