/*
 * Collects a YML configuration file, a project name and a choice of Dia installation, then creates
 * and configures a workspace project from them. Widget listeners store each choice in fields
 * (ymlPath, projectName, diaPath and the Dia flags) and call validatePage after every change.
 * validatePage also re-derives diaPath from the widgets and sets the page error message.
 * performFinish runs a CreateProjectOperation through the wizard container, then
 * performAdditionalOperations runs a second forked runnable that creates a resources folder,
 * writes descriptor values, sets up the Dia sources and copies the YML into the project. Errors
 * from that runnable come back through the shared errorMessage field. The working flag is set when
 * a finish starts and is cleared only when a failure re-enables the widgets.
 */
package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard;
import com.pelviza.dpdev.build.ui.wizards.CreateProjectOperation;
import com.pelviza.dpdev.build.ui.wizards.dia.DpDevDIAImportWizard;
import com.pelviza.dpdev.build.ui.wizards.dia.DpDevDIAProjectWizard;
import com.pelviza.dpdev.internal.FileUtils;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;

public class DiaImportWizardPage extends WizardPage
{
    public static final String TITLE = "Import iDigi Dia wizard";
    /**
     * DESCRIPTION doubles as the error message validatePage shows while no YML path has been
     * entered.
     */
    public static final String DESCRIPTION = "Select a YML iDigi Dia configuration file to import.";

    /**
     * Placeholder kept as item 0 of the version combo; refreshDiaSettings adds it before the
     * installed versions, and getDiaPath and updateDiaSelection fall back to index 0.
     */
    protected static final String SELECT_ONE = "<Select one>";

    private Text     ymlTexField;
    private Button   browseButton;
    private Button   useDefaultPrjNameButton;
    private Text     projectNameField;

    private Button   useDefaultDiaVersionButton;
    private Button   diaVersionButton;
    private Button   diaDirButton;
    private Combo    diaCombo;
    private Text     diaDirField;
    private Button   diaDirBrowse;

    private Button   autoContainedProject;

    /**
     * Trimmed text of the YML field, kept current by its modify listener; null until the field
     * first changes.
     */
    private String   ymlPath;
    /**
     * Set only by the name field's modify listener and by handleBrowsePressed, so it stays null
     * until one of them runs, which validatePage reports as a missing name.
     */
    private String   projectName;
    /**
     * Last name the user typed, saved when the default-name box is checked and restored when it is
     * unchecked.
     */
    private String   customPrjName;

    /**
     * False when the preference Dia directory failed the silent check in initDiaSettings; the
     * default checkbox is then disabled and refreshDiaSettings blanks diaPath.
     */
    private boolean  validDefaultValues = true;
    private boolean  defaultDiaVersion  = true;
    /**
     * True selects a Dia by installed version from the combo, false by a directory typed into
     * diaDirField.
     */
    private boolean  useDiaVersion      = true;
    private boolean  isAutoContained    = false;
    /**
     * Overwritten from getDiaPath on every validatePage call, so it follows the widgets after each
     * change.
     */
    private String   diaPath;

    private boolean  working            = false;
    /**
     * Written by the configuration runnable in performAdditionalOperations and read by
     * performFinish afterwards; null or empty means no error.
     */
    private String   errorMessage       = "";

    public DiaImportWizardPage()
    {
        super("DiaImportWizardPage");
        // Starts incomplete so Finish stays disabled until createControl validates the initial
        // values.
        setPageComplete(false);
        setTitle(TITLE);
        setDescription(DESCRIPTION);

        customPrjName = "";
    }

    /**
     * Builds the three sections into a three-column grid, then validates once so the error message
     * and Finish state match the defaults before any input.
     */
    public void createControl(Composite parent)
    {
        initializeDialogUnits(parent);

        Composite workArea = new Composite(parent, SWT.NONE);
        workArea.setLayout(new GridLayout(3, false));
        workArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The YML label, field and Browse button fill the three columns of the first row; the two
        // groups below each span all three columns.
        createYMLGroup(workArea);
        createProjectNameGroup(workArea);
        createDiaSelectionGroup(workArea);

        setControl(workArea);

        // ymlPath is still null here, so the page opens with DESCRIPTION shown as the error and
        // Finish disabled.
        setPageComplete(validatePage());
        Dialog.applyDialogFont(parent);
        addHelpContext(workArea);
    }

    protected void addHelpContext(Composite parent)
    {
        // Attaches the page's help context ID to the work area so the help key opens its topic.
        DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.build.dia_import_name");
    }

    private void createYMLGroup(Composite parent)
    {
        Label l = new Label(parent, SWT.LEFT);
        l.setText("Select the YML File to import:");

        ymlTexField = new Text(parent, SWT.SINGLE | SWT.BORDER);
        ymlTexField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ymlTexField.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Trimmed so surrounding spaces do not break the path check. While the
                // default-name box is checked, /data/gateway.yml puts gateway into the name field,
                // whose own listener then updates projectName.
                ymlPath = ymlTexField.getText().trim();
                if (useDefaultPrjNameButton.getSelection())
                    projectNameField.setText(getDefaultPrjName(ymlPath));
                setPageComplete(validatePage());
            }
        });

        browseButton = new Button(parent, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        setButtonLayoutData(browseButton);
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // handleBrowsePressed writes the chosen file into the YML field, whose modify
                // listener has already updated ymlPath and the name before this validation runs.
                handleBrowsePressed();
                setPageComplete(validatePage());
            }
        });
    }

    private void createProjectNameGroup(Composite parent)
    {
        Font font = parent.getFont();

        // Project specification group
        Group prjSettingsGroup = new Group(parent, SWT.NONE);
        prjSettingsGroup.setLayout(new GridLayout(3, false));
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        prjSettingsGroup.setLayoutData(data);
        prjSettingsGroup.setFont(font);

        // Create 'use default project name' button
        useDefaultPrjNameButton = new Button(prjSettingsGroup, SWT.CHECK | SWT.RIGHT);
        useDefaultPrjNameButton.setText("Use &default Project Name");
        useDefaultPrjNameButton.setSelection(true);
        useDefaultPrjNameButton.setFont(font);
        data = new GridData();
        data.horizontalSpan = 3;
        useDefaultPrjNameButton.setLayoutData(data);

        // Create 'use project name' selection box
        Label prjNameLabel = new Label(prjSettingsGroup, SWT.LEFT);
        prjNameLabel.setText("Project Name:");
        // Label and field start disabled to match the default-name checkbox, which starts checked.
        prjNameLabel.setEnabled(false); // Disabled by default
        data = new GridData();
        data.horizontalIndent = 20; // For indentation
        prjNameLabel.setLayoutData(data);

        projectNameField = new Text(prjSettingsGroup, SWT.SINGLE | SWT.BORDER);
        projectNameField.setEnabled(false); // Disabled by default
        projectNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        projectNameField.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Stored as typed; validatePage checks it against the workspace naming rules.
                projectName = projectNameField.getText();
                setPageComplete(validatePage());
            }
        });

        useDefaultPrjNameButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Example: the user typed foo, then checks the box with /x/bar.yml selected, so
                // foo is saved and the field shows bar; unchecking it again restores foo.
                boolean useDefaults = useDefaultPrjNameButton.getSelection();
                projectNameField.setEnabled(!useDefaults);
                prjNameLabel.setEnabled(!useDefaults);

                if (useDefaults)
                {
                    // Backup previous project name and reset to base name
                    customPrjName = projectNameField.getText();
                    projectNameField.setText(getDefaultPrjName(ymlPath));
                }
                else
                    // Fill project name with last project name set
                    projectNameField.setText(customPrjName);

                // Read back from the field so projectName matches what is shown, whichever branch
                // ran.
                projectName = projectNameField.getText();
                setPageComplete(validatePage());
            }
        });
    }

    private void createDiaSelectionGroup(Composite parent)
    {
        Font font = parent.getFont();

        // Dia selection group
        Group diaSettingsGroup = new Group(parent, SWT.NONE);
        diaSettingsGroup.setText("iDigi Dia settings");
        diaSettingsGroup.setLayout(new GridLayout(3, false));
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        diaSettingsGroup.setLayoutData(data);
        diaSettingsGroup.setFont(font);

        // Dia selection composite
        Composite composite = new Composite(diaSettingsGroup, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        composite.setLayout(new GridLayout(3, false));
        composite.setFont(font);

        // Dia default version checkbox button
        useDefaultDiaVersionButton = new Button(composite, SWT.CHECK);
        useDefaultDiaVersionButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        useDefaultDiaVersionButton.setText("Use default iDigi Dia version");
        useDefaultDiaVersionButton.setSelection(true);
        useDefaultDiaVersionButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Checking the box restores both the by-version flag and the directory from plugin
                // preferences. Unchecking keeps the current flags and reads the path from the
                // radio widgets, because getDiaPath now sees the box unchecked.
                defaultDiaVersion = useDefaultDiaVersionButton.getSelection();
                if (defaultDiaVersion)
                {
                    useDiaVersion = DPDevPlugin.getDefault().getDiaVersionSelection();
                    diaPath = DPDevPlugin.getDefault().getDigiDIADir();
                }
                else
                    diaPath = getDiaPath();
                // refreshDiaSettings re-enables the radios and fields for the new flags and
                // reloads the combo before validation reads them.
                refreshDiaSettings();
                setPageComplete(validatePage());
            }
        });

        // By Dia version radio button
        diaVersionButton = new Button(composite, SWT.LEFT | SWT.RADIO);
        diaVersionButton.setText("Select an iDigi Dia version:");
        diaVersionButton.setEnabled(false); // Disabled by default
        data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        data.horizontalIndent = 20; // For indentation
        diaVersionButton.setLayoutData(data);
        diaVersionButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // SWT also notifies the radio that loses selection, so this listener runs when
                // either radio is clicked and the flag follows both buttons.
                useDiaVersion = diaVersionButton.getSelection();
                diaPath = getDiaPath();
                refreshDiaSettings();
                setPageComplete(validatePage());
            }
        });

        // Dia version combo box
        diaCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        diaCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        diaCombo.setEnabled(false); // Disabled by default
        diaCombo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Only re-validates; validatePage picks up the new combo item through getDiaPath.
                setPageComplete(validatePage());
            }
        });

        // Dia path radio button
        diaDirButton = new Button(composite, SWT.LEFT | SWT.RADIO);
        diaDirButton.setText("iDigi Dia Path:");
        data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        data.horizontalIndent = 20; // For indentation
        diaDirButton.setLayoutData(data);
        diaDirButton.setEnabled(false); // Disabled by default

        // Dia path text field
        diaDirField = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEAD);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        data.widthHint = 200;
        data.grabExcessHorizontalSpace = true;
        diaDirField.setLayoutData(data);
        diaDirField.setEnabled(false); // Disabled by default
        diaDirField.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                setPageComplete(validatePage());
            }
        });

        // Dia path browse button
        diaDirBrowse = new Button(composite, SWT.PUSH);
        diaDirBrowse.setText("&Browse ...");
        setButtonLayoutData(diaDirBrowse);
        diaDirBrowse.setEnabled(false); // Disabled by default
        diaDirBrowse.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
                dirDialog.setMessage("Select iDigi Dia Path");
                dirDialog.setFilterPath(diaDirField.getText());
                String path = dirDialog.open();
                if (path != null && path.length() != 0)
                {
                    // For Windows OS, replace "\" with "/" before
                    // we put the selected folder into text widget.
                    if (WorkbenchPlugin.isWindows())
                        diaDirField.setText(dirDialog.getFilterPath().replace('\\', '/'));
                    else
                        diaDirField.setText(path);
                }

                setPageComplete(validatePage());
            }
        });

        // Project auto contained checkbox button
        autoContainedProject = new Button(composite, SWT.CHECK);
        autoContainedProject.setText("Include iDigi Dia source code in project");
        autoContainedProject.setSelection(false);
        autoContainedProject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        autoContainedProject.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Read by performAdditionalOperations to choose between copying the Dia files into
                // the project and pointing the Python path at the external installation.
                isAutoContained = autoContainedProject.getSelection();
                setPageComplete(validatePage());
            }
        });

        // Must run after every Dia widget exists, because refreshDiaSettings sets the state of
        // each one.
        initDiaSettings();
    }

    public String getProjectName()
    {
        return projectName;
    }

    public String getProjectYmlFileFieldValue()
    {
        return ymlPath;
    }

    /**
     * Indicates if the project should be auto-contained.
     * 
     * @return <code>true</code> if the project should be created as an
     *         auto-contained one, <code>false</code> otherwise.
     */
    public boolean isAutoContainedProject()
    {
        return isAutoContained;
    }

    /**
     * Priority order: the default checkbox counts only while it is both checked and enabled. Next,
     * the version radio maps the combo item to a directory under the DPDev directory preference.
     * Otherwise the trimmed path field is used.
     */
    protected String getDiaPath()
    {
        if (useDefaultDiaVersionButton.getSelection() && useDefaultDiaVersionButton.isEnabled())
            return DPDevPlugin.getDefault().getDigiDIADir();
        if (diaVersionButton.getSelection())
        {
            int index = diaCombo.getSelectionIndex();
            // With no selection the placeholder at index 0 is used, so the directory is resolved
            // from that item.
            if (index < 0)
                index = 0;
            return DPDevPlugin.getDiaDirectory(DPDevPlugin.getDefault().getDPDevDirPreference(), diaCombo.getItem(index));
        }
        return diaDirField.getText().trim();
    }

    /**
     * Passes the last validated diaPath through DPDevPlugin.completePath; populateProject stores
     * the result and the external source entries are built from it.
     */
    public String getSelectedDiaPath()
    {
        return DPDevPlugin.completePath(diaPath);
    }

    public boolean getUseDefaultDia()
    {
        return defaultDiaVersion;
    }

    /**
     * While defaults are in use, this reports the preference value rather than the page's own
     * flag, so the descriptor records the setting actually applied.
     */
    public boolean getUseDiaVersion()
    {
        if (getUseDefaultDia())
            return DPDevPlugin.getDefault().getDiaVersionSelection();
        else
            return useDiaVersion;
    }

    /**
     * Pushes the flags into the widgets: radios are active only without defaults, and the combo or
     * the path field is active depending on useDiaVersion.
     */
    private void refreshDiaSettings()
    {
        useDefaultDiaVersionButton.setEnabled(validDefaultValues);
        useDefaultDiaVersionButton.setSelection(defaultDiaVersion);
        // An unusable default directory must not reach the path field or the combo lookup, so it
        // is blanked here.
        if (!validDefaultValues)
            diaPath = "";
        diaVersionButton.setEnabled(!defaultDiaVersion);
        diaDirButton.setEnabled(!defaultDiaVersion);
        diaVersionButton.setSelection(useDiaVersion);
        diaDirButton.setSelection(!useDiaVersion);
        diaCombo.setEnabled(!defaultDiaVersion && useDiaVersion);
        diaDirField.setEnabled(!defaultDiaVersion && !useDiaVersion);
        diaDirBrowse.setEnabled(!defaultDiaVersion && !useDiaVersion);
        // Rebuilt on every refresh with the placeholder first, so version list index i appears at
        // combo index i + 1.
        ArrayList<String> diaVersions = DPDevPlugin.getDiaInstalledVersions(DPDevPlugin.getDefault().getDPDevDirPreference());
        diaCombo.removeAll();
        diaCombo.add(SELECT_ONE);
        if (diaVersions != null)
        {
            for (int i = 0; i < diaVersions.size(); i++)
                diaCombo.add(diaVersions.get(i));
        }
        if (diaPath == null)
            diaPath = "";
        // By-path mode shows the directory in the text field; by-version mode selects the combo
        // item that matches it.
        if (!useDiaVersion)
            diaDirField.setText(diaPath);
        else
            updateDiaSelection(diaPath);
    }

    /**
     * Loads the Dia preferences and checks the directory without setting an error message; an
     * invalid directory leaves the default checkbox unchecked and disabled, so the user must
     * choose a version or a path.
     */
    private void initDiaSettings()
    {
        diaPath = DPDevPlugin.getDefault().getDigiDIADir();
        useDiaVersion = DPDevPlugin.getDefault().getDiaVersionSelection();
        validDefaultValues = validateDiaPath(diaPath, false);
        defaultDiaVersion = validDefaultValues;
        refreshDiaSettings();
    }

    /**
     * Selects the combo item for the given directory; it does nothing unless the version radio is
     * selected.
     */
    private void updateDiaSelection(String diaPath)
    {
        if (!diaVersionButton.getSelection())
            return;
        String[] diaVersions = diaCombo.getItems();
        if (diaVersions == null || diaVersions.length == 0)
        {
            return;
        }
        // When called from refreshDiaSettings, a single item can only be the placeholder, since
        // that item is added first.
        if (diaVersions.length == 1)
        {
            diaCombo.select(0);
            return;
        }

        // Maps the directory back to a version string and selects the matching entry; an unknown
        // or uninstalled version selects the placeholder.
        String version = DPDevPlugin.getDiaVersion(diaPath);
        int index = -1;
        if (version != null)
            index = diaCombo.indexOf(version);
        if (index != -1)
            diaCombo.select(index);
        else
            diaCombo.select(0);
    }

    /**
     * Checks, in order, that the path is non-empty, is an existing directory, is a valid path
     * string and passes DPDevPlugin.isDiaDirectory. With showError set, the message names the
     * combo item in version mode and the path in directory mode.
     */
    private boolean validateDiaPath(String diaPath, boolean showError)
    {
        if (diaPath == null || diaPath.length() < 1)
        {
            if (showError)
            {
                if (diaVersionButton.getSelection())
                {
                    setErrorMessage("Select an iDigi Dia version.");
                }
                else
                    setErrorMessage("iDigi Dia path must be specified.");
            }
            return false;
        }
        File file = new File(diaPath);
        if (!file.exists() || !file.isDirectory())
        {
            if (showError)
            {
                if (diaVersionButton.getSelection())
                {
                    if (diaCombo.getSelectionIndex() > -1)
                        setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
                    else
                        setErrorMessage("Select an iDigi Dia version.");
                }
                else
                    setErrorMessage(diaPath + " is not an existing directory.");
            }
            return false;
        }
        // The empty Path serves only as the receiver for isValidPath, which tests the string that
        // is passed in.
        IPath path = new Path("");
        if (!path.isValidPath(diaPath))
        {
            if (showError)
            {
                if (diaVersionButton.getSelection())
                    setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
                else
                    setErrorMessage(diaPath + " is not an existing directory.");
            }
            return false;
        }
        // Verify if selected dia path is a right dia path.
        if (!DPDevPlugin.isDiaDirectory(diaPath))
        {
            if (showError)
            {
                if (diaVersionButton.getSelection())
                    setErrorMessage(diaCombo.getItem(diaCombo.getSelectionIndex()) + " is not a valid iDigi Dia version.");
                else
                    setErrorMessage(diaPath + " is not an iDigi Dia directory.");
            }
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order and the first failure sets the error message: YML path, YML
     * file, name, workspace project, location folder, then Dia directory.
     */
    protected boolean validatePage()
    {
        if (ymlPath == null || ymlPath.length() == 0)
        {
            setErrorMessage(DESCRIPTION);
            return false;
        }
        File ymlFile = new File(ymlPath);
        if (!ymlFile.exists() || !ymlFile.isFile())
        {
            setErrorMessage("YML file '" + ymlPath + "' does not exist.");
            return false;
        }
        // The comparison is case-sensitive, so a file ending in .YML is rejected.
        if (!ymlFile.toString().endsWith(".yml"))
        {
            setErrorMessage("YML file '" + ymlPath + "' is not a valid YML file.");
            return false;
        }
        // Project name.
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        String projectFieldContents = getProjectName();
        if (projectFieldContents == null || projectFieldContents.length() == 0)
        {
            setErrorMessage("Project name must be specified");
            return false;
        }
        // Applies the workspace's own project-name rules; its status message becomes the page
        // error.
        IStatus nameStatus = workspace.validateName(projectFieldContents, IResource.PROJECT);
        if (!nameStatus.isOK())
        {
            setErrorMessage(nameStatus.getMessage());
            return false;
        }

        // Both an existing workspace project and a bare folder with that name block creation,
        // because the project is created in that folder.
        if (ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName()).exists())
        {
            setErrorMessage("A project with that name already exists in the workspace");
            return false;
        }

        // Project location.
        if (isExistingProjectLocation())
        {
            setErrorMessage("Project location already exists");
            return false;
        }

        // Dia path.
        diaPath = getDiaPath();
        if (!validateDiaPath(diaPath, true))
            return false;

        // Clears both the error and any info message so the page header shows only the
        // description.
        setErrorMessage(null);
        setMessage(null);
        return true;
    }

    /**
     * This looks for a folder named after the chosen project directly under the workspace root
     * location.
     */
    private boolean isExistingProjectLocation()
    {
        // With the workspace at /home/u/ws and the name demo, /home/u/ws/demo is checked, the same
        // location performFinish passes to CreateProjectOperation.
        IPath path = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        path = path.append(getProjectName());
        return path.toFile().exists();
    }

    /**
     * Sets the focus on the YML file field when the page becomes visible.
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if (visible)
        {
            ymlTexField.setFocus();
        }
    }

    /**
     * Opens a file selection dialog and handles the selected file.
     */
    private void handleBrowsePressed()
    {
        // The dialog opens in the folder given by the field's current text; a cancelled dialog
        // returns null and nothing changes.
        FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
        dialog.setFilterPath(ymlTexField.getText());
        String ymlFile = dialog.open();
        if (ymlFile != null)
        {
            // Set the YML field text
            ymlTexField.setText(ymlFile);
            // Set the project name
            if (useDefaultPrjNameButton.getSelection())
                projectNameField.setText(getDefaultPrjName(ymlFile));
            // The field change has already fired its listeners; this read stores the name in
            // trimmed form.
            projectName = projectNameField.getText().trim();
        }
    }

    public boolean performFinish()
    {
        // Widgets are locked and Finish is disabled before the forked operation runs, so the
        // choices cannot change while the project is created.
        disableWidgets();
        working = true;

        // The grammar version and interpreter come from the wizard page registered as Firmware
        // Page, cast to FirmwarePage, and the project folder is the workspace location plus the
        // project name.
        CreateProjectOperation op = new CreateProjectOperation(this.getProjectName(), Platform.getLocation().append(getProjectName()).toOSString(), true,
                ((FirmwarePage) getWizard().getPage("Firmware Page")).getGrammarVersion(), ((FirmwarePage) getWizard().getPage("Firmware Page")).getInterpreter(), (Wizard)this.getWizard(),
                        "com.pelviza.dpdev.project.dia");

        try
        {
            // On cancel, errorMessage still holds whatever an earlier finish left
            // there, "" on the first attempt.
            this.getContainer().run(true, true, op);
        }
        catch (InvocationTargetException e) // corresponding to an exception thrown by run method in op
        {
            // The real failure is wrapped, so it is unwrapped for both the log and the dialog, and
            // the page stays open for another attempt.
            DpDevBuildPlugin.logError("Invocation Target Exception:", e.getTargetException());
            showError(e.getTargetException().getMessage());
            enableWidgets();
            return false;
        }
        catch (InterruptedException e) // corresponding to a cancellation event in the op monitor
        {
            showError(errorMessage);
            enableWidgets();
            return false;
        }
        catch (OperationCanceledException o) // corresponding to a cancellation
        {
            showError(errorMessage);
            enableWidgets();
            return false;
        }

        // Reached only when creation succeeded; any error recorded by the configuration runnable
        // aborts with a dialog and re-enabled widgets.
        IProject projectHandle = op.getCreatedProject();
        IFile fileHandle = performAdditionalOperations(projectHandle);
        if (errorMessage != null && errorMessage.length() > 0)
        {
            showError(errorMessage);
            enableWidgets();
            return false;
        }
        // On success the copied YML file is opened from the newly created project.
        return AbstractDpDevProjectWizard.openCreatedFile(projectHandle, fileHandle, getContainer().getShell());
    }

    /**
     * Creates the resources folder, configures the project settings and copies
     * the selected YML into the project.
     */
    protected IFile performAdditionalOperations(final IProject project)
    {
        // For project P and /home/u/site.yml, the folder is /P/resources and the copy goes to
        // /P/site.yml.
        IPath containerPath = project.getFullPath();
        final IPath resourcesFolderPath = containerPath.append("resources");
        final IPath newFilePath = containerPath.append(getDefaultPrjName(getProjectYmlFileFieldValue()) + "." + "yml");

        final IFolder resourcesFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(resourcesFolderPath);
        final IFile newFileHandle = ResourcesPlugin.getWorkspace().getRoot().getFile(newFilePath);

        // Remote configuration choices are read from the wizard here, before the fork, and
        // captured as final locals for the runnable.
        final String useCurrentRemoteConfig = ((DpDevDIAImportWizard)getWizard()).getUseCurrentRemoteConfig() + "";
        final String selectedRemoteConfigName = ((DpDevDIAImportWizard)getWizard()).getSelectedRemoteConfigName();

        // Cleared before the run so performFinish sees only the error from this attempt.
        errorMessage = null;
        IRunnableWithProgress op = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor)
            {
                // The auto-contained case reserves one extra unit per file counted by
                // getDiaNumFiles, in addition to the four steps, and later passes the monitor to
                // copyDiaStructure.
                if (isAutoContainedProject())
                    monitor.beginTask("Configuring project ", 4 + DpDevDIAProjectWizard.getDiaNumFiles(project));
                else
                    monitor.beginTask("Configuring project...", 4);

                if (!resourcesFolder.exists())
                {
                    try
                    {
                        // On failure the message is stored and the runnable returns at once,
                        // skipping the later steps; performFinish then shows the message.
                        resourcesFolder.create(true, true, new SubProgressMonitor(monitor, 1));
                    }
                    catch (CoreException e)
                    {
                        errorMessage = "Resource folder creation problems";
                        monitor.done();
                        return;
                    }
                }
                monitor.worked(1);

                // Update the project descriptor file with YML configuration and
                // Dia settings
                populateProject(project, newFileHandle, useCurrentRemoteConfig, selectedRemoteConfigName);
                monitor.worked(1);
                
                try
                {
                    if (isAutoContainedProject())
                    {
                        // Copy the Dia files into the project, which then holds the Dia it runs.
                        DpDevDIAProjectWizard.copyDiaStructure(project, monitor);
                        // An auto-contained project points Dia_path at its own location, replacing
                        // the value populateProject just wrote from the page selection.
                        new DIAPrjDescriptor(project).setProjectValue("Dia_path", project.getLocation().toOSString());
                    }
                    else
                    {
                        // For an external Dia, its tools, src and lib folders are added to the
                        // project's external source path through the PyDev Python path nature.
                        IPythonPathNature pythonPathNature = PythonNature.getPythonPathNature(project);
                        String externalSourcePath = pythonPathNature.getProjectExternalSourcePath(false);
                        String diaPath = getSelectedDiaPath().replace("/", File.separator);
                        // Entries are joined with |: with an existing value X and the selected
                        // path /opt/dia/, the result is
                        // X|/opt/dia/tools|/opt/dia/src|/opt/dia/lib.
                        externalSourcePath += "|" + diaPath + "tools" + "|" + diaPath + "src" + "|" + diaPath + "lib"; 
                        pythonPathNature.setProjectExternalSourcePath(externalSourcePath);
                    }
                }
                catch (CoreException e)
                {
                    errorMessage = "Error while establishing iDigi Dia settings";
                    monitor.done();
                    return;
                }
                monitor.worked(1);

                // Copy the selected YML into the newly created project folder
                if (FileUtils.makeSingleCopy(new File(getProjectYmlFileFieldValue()), newFileHandle.getLocation().toFile(), new SubProgressMonitor(monitor, 1)) != 0)
                {
                    errorMessage = "Error while importing selected YML file: " + getProjectYmlFileFieldValue();
                }

                monitor.done();
            }
        };

        try
        {
            // The handle is returned even when errorMessage was set, so performFinish checks
            // errorMessage before using the file.
            getContainer().run(true, true, op);
            return newFileHandle;
        }
        catch(InterruptedException e1)
        {
            // Cancellation returns null without showing a dialog.
            return null;
        }
        catch(InvocationTargetException e1)
        {
            DpDevBuildPlugin.logError("Invocation Target Exception:", e1.getTargetException());
            // Internal failures are logged with the unwrapped exception and also reported to the
            // user in a dialog.
            MessageDialog.openError(getContainer().getShell(), "iDigi Dia import problems", NLS.bind("Internal error {0}", e1.getTargetException().getMessage()));
            return null;
        }
    }

    /**
     * Writes the page choices into the project descriptor as strings, with booleans as true or
     * false, followed by the remote configuration's device type and address.
     */
    private void populateProject(IProject project, IFile ymlFile, String useCurrentRemoteConfig, String selectedRemoteConfigName)
    {
        DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);

        descriptor.setProjectValue("configuration_file", ymlFile.getProjectRelativePath().toOSString());
        descriptor.setProjectValue("autocontained_project", isAutoContainedProject() + "");
        descriptor.setProjectValue("use_Dia_defaults", getUseDefaultDia() + "");
        descriptor.setProjectValue("use_Dia_version", getUseDiaVersion() + "");
        descriptor.setProjectValue("Dia_path", getSelectedDiaPath());
        descriptor.setProjectValue("use_current_remote_config", useCurrentRemoteConfig);
        descriptor.setProjectValue("remote_config_name", selectedRemoteConfigName);
                
        IRemoteConfiguration config = RemoteConfigurationHandler.getRemoteConfiguration(selectedRemoteConfigName);
        String deviceType = "";
        try
        {
            // If reading the attribute throws, the empty default is kept and the device value is
            // written as an empty string.
            deviceType = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", deviceType);
        }
        catch (CoreException e2)
        {
        }
        String IP = "";
        try
        {   
            // IP selection defaults to true; when it is false the host name is stored under the IP
            // key instead.
            boolean ipSel = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
            if (ipSel)
            {
                IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", IP);
            }
            else
            {
                IP = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", IP);
            }
        }
        catch(CoreException e)
        {}
        descriptor.setProjectValue("device", deviceType);
        descriptor.setProjectValue("IP", IP);
    }

    private void showError(final String message)
    {
        // syncExec lets this be called from any thread: the dialog opens on the display thread and
        // the caller waits until it is closed.
        DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                MessageDialog.openError(getContainer().getShell(),
                                        "Import iDigi Dia project",
                                        "Error while importing iDigi Dia project:\n\n " + message);
            }
        });
    }

    private void disableWidgets()
    {
        ymlTexField.setEnabled(false);
        browseButton.setEnabled(false);
        useDefaultPrjNameButton.setEnabled(false);
        projectNameField.setEnabled(false);
        useDefaultDiaVersionButton.setEnabled(false);
        diaVersionButton.setEnabled(false);
        diaDirButton.setEnabled(false);
        diaCombo.setEnabled(false);
        diaDirField.setEnabled(false);
        diaDirBrowse.setEnabled(false);

        setPageComplete(false);
        // updateButtons refreshes the wizard's Finish button straight away instead of waiting for
        // the next page event.
        getContainer().updateButtons();
    }

    private void enableWidgets()
    {
        working = false;
        ymlTexField.setEnabled(true);
        browseButton.setEnabled(true);
        useDefaultPrjNameButton.setEnabled(true);
        // The name field is editable only while the default-name box is unchecked;
        // refreshDiaSettings then restores the Dia widgets from the current flags.
        projectNameField.setEnabled(!useDefaultPrjNameButton.getSelection());
        refreshDiaSettings();
        setPageComplete(validatePage());
        getContainer().updateButtons();
    }

    public boolean isWorking()
    {
        // True from the start of performFinish until a failure re-enables the widgets.
        return working;
    }

    /**
     * Returns the default project name basing on the path of the file that is
     * passed.
     * 
     * @param ymlPath
     *            The file to extract the name from.
     * @return The name of the given YML file.
     */
    private String getDefaultPrjName(String ymlPath)
    {
        // No YML file selected yet
        if (ymlPath == null)
            return "";
        // Only the file name is used, so the folder part of the path never reaches the project
        // name.
        File ymlFile = new File(ymlPath);
        String name = ymlFile.getName();
        int index = name.length();
        if (name != null)
        {
        	// Cuts at the first .yml: site.yml gives site and a.yml.yml gives a, while a name
        	// without .yml is returned whole.
        	index = name.indexOf(".yml");
        	if (index > -1)
        		name = name.substring(0, index);
        }
        return name;
    }
}
