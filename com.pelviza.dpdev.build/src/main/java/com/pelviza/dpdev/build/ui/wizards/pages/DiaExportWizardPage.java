/*
 * Lets the user check workspace projects that carry the plugin's Dia project nature and export
 * each one as a zip file into a chosen folder. createControl builds the project table, the
 * select/deselect buttons, the hidden-files checkbox and the folder field. Every listener updates
 * the shared selectedProjects list or the exportPath and includeHidden fields, then calls
 * validatePage to decide whether Finish is enabled. performFinish disables the widgets and runs
 * exportProject for each selected project on a worker thread. setSelectedProjects must be called
 * before createControl for those projects to appear checked.
 */
package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.internal.ZipUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * 
 * Wizard page to export iDigi Dia projects as zip files.
 * 
 */
public class DiaExportWizardPage extends WizardPage
{
	/** Title of this wizard page. */
	public static final String TITLE					= "iDigi Dia project export wizard";
	
	/** Description of this wizard page. */
	public static final String DESCRIPTION				= "This wizard allows you to export iDigi Dia projects as zip files";
	
	/**
	 * Project settings file that is left out of the zip, along with .settings and .project, unless
	 * hidden files are included.
	 */
	private static final String FILE_DOT_PYDEV_PROJECT	= ".pydevproject";
	
	/** Table viewer to display DIA projects. */
	private CheckboxTableViewer fTableViewer;
	/**
	 * Projects currently checked, kept in step by the check listener and both selection buttons;
	 * it can hold duplicates, which getProjects removes.
	 */
	private List<IProject> selectedProjects = new ArrayList<IProject>();
	
	/** Check buttons. */
	private Button includeProjectElements;
	 
	/** Buttons. */
	private Button browseButton;
	private Button selectAll;
	private Button deselectAll;
	
	/** Text fields. */
	private Text folderText;
	
	/** Parameters */
	private String exportPath = "";
	/**
	 * Mirrors the hidden-files checkbox; false makes exportProject pass the three project metadata
	 * paths as exclusions.
	 */
	private boolean includeHidden = false;
	/**
	 * Set true when performFinish starts and back to false only at the end of a run that exported
	 * every project; read through isWorking.
	 */
	private boolean working = false;
	/**
	 * Filled by exportProject when zipping fails and shown to the user by the export runnable.
	 */
	private String errorMessage = "";

	/**
	 * Constructor.
	 */
	public DiaExportWizardPage()
	{
		super("DiaExportWizardPage");
		
		// Finish stays disabled until validatePage finds a selection and an existing directory.
		setPageComplete(false);
		
		// Set title and description.
		setTitle(TITLE);
		setDescription(DESCRIPTION);
			
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		initializeDialogUnits(parent);

		Composite workArea = new Composite(parent, SWT.NONE);
		setControl(workArea);

		workArea.setLayout(new GridLayout());
		workArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label titel = new Label(workArea, SWT.NONE);
		titel.setText("Select the iDigi Dia projects to export:");
		
		Composite listComposite = new Composite(workArea, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.makeColumnsEqualWidth = false;
		listComposite.setLayout(layout);
		listComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SWT.CHECK gives each row the checkbox that the CheckboxTableViewer drives.
		Table table = new Table(listComposite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		fTableViewer = new CheckboxTableViewer(table);
		table.setLayout(new TableLayout());
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		data.heightHint = 100;
		table.setLayoutData(data);
		fTableViewer.setContentProvider(new WorkbenchContentProvider() 
		{
			// The viewer input is the Object[] built in initializeProjects, so it is returned as
			// the element list; any other input yields null.
			public Object[] getElements(Object element)
			{
				if (element instanceof Object[])
					return (Object[]) element;
				return null;
			}
		});
		
		fTableViewer.setLabelProvider(new WorkbenchLabelProvider());
		fTableViewer.addCheckStateListener(new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// The table only holds IProject elements, so the cast holds; removal drops one
				// matching entry from the list.
				if (event.getChecked())
					selectedProjects.add((IProject)event.getElement());
				else
					selectedProjects.remove(event.getElement());
				
				validatePage();
			}
		});
		
		// Projects must be loaded before the buttons are wired, and the folder field must exist
		// before validatePage runs, because validatePage reads folderText.
		initializeProjects();
		createSelectionButtons(listComposite);
		createCheckboxes(workArea);
		createTextFields(workArea);
		
		setControl(workArea);
		
		// Shows the initial error, such as "At least one project must be selected", when nothing
		// was preselected.
		validatePage();
		
		Dialog.applyDialogFont(parent);
		addHelpContext(workArea);
	}
	
	/**
	 * Sets the help context of the provided control.
	 * @param parent
	 */
	protected void addHelpContext(Composite parent)
	{
		// Set help context.
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.build.dia_export_page");
	}
	
	/**
	 * Creates the buttons (Select all, deselect all)
	 */
	private void createSelectionButtons(Composite composite)
	{
		Composite buttonsComposite = new Composite(composite, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);
		buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		selectAll = new Button(buttonsComposite, SWT.PUSH);
		selectAll.setText("Select All");
		selectAll.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// setAllChecked does not fire the check listener, so the list is rebuilt here from
				// every table row, which also avoids duplicates.
				selectedProjects.clear();
				for (int i=0; i<fTableViewer.getTable().getItemCount(); i++)
					selectedProjects.add((IProject)fTableViewer.getElementAt(i));
				
				fTableViewer.setAllChecked(true);
				validatePage();		
			}
		});
		setButtonLayoutData(selectAll);

		deselectAll = new Button(buttonsComposite, SWT.PUSH);
		deselectAll.setText("Deselect All");
		deselectAll.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Cleared by hand for the same reason: setAllChecked(false) sends no check events.
				selectedProjects.clear();
				fTableViewer.setAllChecked(false);
				validatePage();				
			}
		});
		setButtonLayoutData(deselectAll);
	}
	
	private void createCheckboxes(Composite composite)
	{
		includeProjectElements = new Button(composite, SWT.CHECK);
		includeProjectElements.setSelection(false);
		includeProjectElements.setText("Include hidden project files");
		includeProjectElements.setToolTipText("This option will include hidden project files into the zip such as .project or .settings");
		includeProjectElements.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Only the flag changes; validatePage is called but does not look at it.
				includeHidden = includeProjectElements.getSelection();
				validatePage();
			}
		});
	}
	
	/**
	 * Creates the controls for the export directory field.
	 * 
	 * @param composite the parent composite of the field
	 */
	private void createTextFields(Composite composite)
	{
		Composite containerGroup = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		containerGroup.setLayout(layout);
		containerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label buildfilenameLabel = new Label(containerGroup, SWT.NONE);
		buildfilenameLabel.setText("Export to folder: ");
		
		folderText = new Text(containerGroup, SWT.SINGLE | SWT.BORDER);
		// Defaults the export folder, and exportPath, to the workspace root location in OS path
		// form.
		exportPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		folderText.setText(exportPath);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		folderText.setLayoutData(data);
		folderText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// Each edit updates exportPath, which exportProject uses as the zip destination.
				exportPath = folderText.getText();
				validatePage();
			}
		});
		
		browseButton = new Button(containerGroup, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		browseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Setting the text in handleBrowsePressed already fires the modify listener, so
				// the page is validated twice on a chosen folder.
				handleBrowsePressed();
				validatePage();
			}
		});
	}	
	
	/**
	 * Initializes the project list.
	 */
	private void initializeProjects()
	{
		IWorkspaceRoot rootWorkspace = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = rootWorkspace.getProjects();
		ArrayList<IProject> diaProjects = new ArrayList<IProject>();

		for(int i=0; i<projects.length; i++)
		{
			try
			{
				// hasNature throws CoreException for a project that is closed or does not exist;
				// such projects are logged and left out of the table.
				if (projects[i].hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature()))
					diaProjects.add(projects[i]);
			}
			catch (CoreException e)
			{
				DpDevBuildPlugin.logError("Error retrieving project nature", e);
			}
		} 
			    
		fTableViewer.setInput(diaProjects.toArray());
		
		// Checks any projects handed in through setSelectedProjects before the page was built.
		if (selectedProjects != null)
			fTableViewer.setCheckedElements(selectedProjects.toArray(new IProject[selectedProjects.size()]));
	}
	
	/**
	 * Validates the whole page.
	 */
	private void validatePage()
	{
	    // Checks run in order and stop at the first failure: selection, non-empty path, then
	    // directory.
	    if (selectedProjects.size() == 0)
	    {
	    	setErrorMessage("At least one project must be selected");
	    	setPageComplete(false);
	    	return;
	    }
	    
		if (folderText.getText().length() == 0)
		{
			setErrorMessage("Export directory must be specified");
			setPageComplete(false);
			return;
		}

		File folder = new File(folderText.getText());
		
		// isDirectory is false both for a plain file and for a path that does not exist, so either
		// case gets this message.
		if (folder == null || !folder.isDirectory())
		{
			setErrorMessage("Export directory is not valid");
			setPageComplete(false);
			return;	
		}
		
		else if (!folder.exists())
		{
			setErrorMessage("The specified export directory doesn't exist.");
			setPageComplete(false);
			return;
		}
		
		// A null message clears the error area once all checks pass.
		setErrorMessage(null);
		setPageComplete(true);		
	}
	
	/**
	 * This wizard page should acquire the focus when visible.
	 * 
	 * @param visible <tt>true</tt> if the page becomes visible.
	 * 
	 * @see WizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		
		if (visible)
			fTableViewer.getTable().setFocus();
	}
	
	/**
	 * Sets the initial selected projects.
	 * 
	 * @param selectedProjects
	 */
	public void setSelectedProjects(final List<IProject> selectedProjects)
	{
		// Appends rather than replaces, so repeated calls can add the same project twice.
		this.selectedProjects.addAll(selectedProjects);
	}
	
	/**
	 * Return the list of projects selected for export
	 * 
	 * @return Set of IProject
	 */
	private Set<IProject> getProjects()
	{
		// The HashSet drops duplicates so each project is zipped once; its iteration order need
		// not match the table order.
		Set<IProject> projects = new HashSet<IProject>(selectedProjects);
		return projects;
	}
	
	/**
	 * Handle the browse button.
	 */
	private void handleBrowsePressed()
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
		dialog.setFilterPath(folderText.getText());
		// open returns null when the dialog is cancelled, which leaves the current folder text
		// unchanged.
		String folder = dialog.open();

		if (folder != null && folder.length() > 0)
		{
			folderText.setText(folder);
		}
	}
	
	/**
	 * Exports the selected projects.
	 */
	public boolean performFinish()
	{
		// Blocks selection changes during the export and, through setPageComplete(false), disables
		// Finish.
		disableWidgets();
		working = true;
		
		IRunnableWithProgress runnable = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor)
			{
				Set<IProject> projects = getProjects();
				
				// Each project gets 100 ticks, 50 after zipping and 50 after the extra files, so
				// three projects make a 300-tick task.
				int ticks = 100 * projects.size();
				
				monitor.beginTask("Exporting Dia projects", ticks);
				
				for (IProject project : projects)
				{
					// The loop stops at the first project that fails; zips already written for
					// earlier projects stay in the folder.
					if (!exportProject(project, monitor))
					{
						showError(errorMessage);
						return;
					}
				}
				
				// The runnable runs forked off the UI thread, so the dialog must be opened through
				// syncExec on the display.
				DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable()
				{
					public void run()
					{
						MessageDialog.openInformation(getShell(), "Export finished", "Export process finished successfully!");
					}
				});
				
				monitor.done();
				working = false;
				enableWidgets();
			}
		};
		
		try
		{
			// fork is true and cancelable is false, so the user cannot stop the export from the
			// progress monitor.
			getContainer().run(true, false, runnable);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// Returns true whether or not every project was exported.
		return true;
	}
	
	/**
	 * Zips the given project into the export folder, adding the Dia files
	 * when the project is not self-contained.
	 */
	private boolean exportProject(IProject project, IProgressMonitor monitor)
	{
		if (monitor != null)
			monitor.subTask("Exporting " + project.getName() + " project into " + exportPath + "/" + project.getName() + ".zip");
		
		// For exportPath /home/user/out and project demo the target is /home/user/out/demo.zip; an
		// existing file is deleted so the zip is built fresh.
		File zipFile = new File(exportPath, project.getName() + ".zip");
		
		if (zipFile.exists())
			zipFile.delete();
		
		try
		{
			// Exclusion paths are relative to the project root; an empty array zips every file in
			// the project folder.
			if (includeHidden)
				ZipUtils.zipFolder(project.getLocation().toString(), zipFile.toString(), new String[0]);
			
			else
				ZipUtils.zipFolder(project.getLocation().toString(), zipFile.toString(), new String[] {"/.settings", "/.project", "/" + FILE_DOT_PYDEV_PROJECT});

			if (monitor != null)
				monitor.worked(50);
		}
		catch (Exception e)
		{
			errorMessage = "Could not zip project " + project.getName() + ". " + e.getMessage();
			DpDevBuildPlugin.logError("Could not zip project " + project.getName(), e);
			return false;
		}
		
		// A project that is not self-contained gets src, lib, tools, make.py and dia.py copied
		// from a Dia directory into the zip under an entry named after the project.
		if (!DpDevBuildPlugin.isAutoContainedProject(project))
		{
			String diaDir = DpDevBuildPlugin.getDiaDir(project);
			
			// Falls back to the plugin-wide Dia directory when the project names none, then
			// completes the path with completePath.
			if (diaDir == null)
				diaDir = DPDevPlugin.getDefault().getDigiDIADir();
			
			diaDir = DPDevPlugin.completePath(diaDir);
			
			try
			{
				ZipUtils.addFilesToExistingZip(zipFile, new File[] {new File(diaDir, "src"), new File(diaDir, "lib"), new File(diaDir, "tools"), new File(diaDir, "make.py"), new File(diaDir, "dia.py")}, project.getName());
			}
			catch (Exception e)
			{
				// The message is stored for the runnable to display, and the false return ends the
				// export loop.
				errorMessage = "Could not add Dia files to zip project file" + project.getName() + ".zip" + ". " + e.getMessage();
				DpDevBuildPlugin.logError("Could not add Dia files to zip project file" + project.getName() + ".zip", e);
				return false;
			}
		}
			
		if (monitor != null)
			monitor.worked(50);
		
		return true;
	}
	
	/**
	 * Shows an error
	 * 
	 * @param message
	 */
	private void showError(final String message)
	{
		// syncExec blocks the worker thread until the error dialog is closed.
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				MessageDialog.openError(getShell(), "Export Error", "Error exporting projects:\n\n" + message);
			}
		});
	}
	
	/**
	 * Disables the selection widgets while the projects are being exported 
	 */
	private void disableWidgets()
	{
		selectAll.setEnabled(false);
		deselectAll.setEnabled(false);
		fTableViewer.getTable().setEnabled(false);
		browseButton.setEnabled(false);
		folderText.setEnabled(false);
		
		// Page completion is restored later by validatePage inside enableWidgets.
		setPageComplete(false);
		getContainer().updateButtons();
	}
	
	private void enableWidgets()
	{
		// Called from the worker thread, so widget access is passed to the UI thread through
		// syncExec.
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				selectAll.setEnabled(true);
				deselectAll.setEnabled(true);
				fTableViewer.getTable().setEnabled(true);
				browseButton.setEnabled(true);
				folderText.setEnabled(true);
				
				getContainer().updateButtons();
				// Recomputes the error message and page completion, which disableWidgets had set
				// to false.
				validatePage();
			}
		});
	}
	
	/**
	 * Returns whether a export process is working or not 
	 * 
	 * @return True if the export process is working, false otherwise 
	 */
	public boolean isWorking()
	{
		// True from the start of performFinish until the export runnable reaches its successful
		// end.
		return working;
	}
}
