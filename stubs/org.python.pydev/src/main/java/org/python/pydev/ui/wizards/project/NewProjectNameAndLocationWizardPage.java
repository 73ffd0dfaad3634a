/* Stand-in for PyDev's new-project name and location page, written for DPDev. */
package org.python.pydev.ui.wizards.project;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * The name and location page of the PyDev project wizard.
 * <p>
 * Callers fill this page by walking its controls, so the layout is fixed. The children of
 * {@link #getControl()} are, in this order:
 * <ol start="0">
 * <li>a Composite holding a Label and the project name Text;</li>
 * <li>a Group holding the "Use &amp;default" check Button, a Label, the location Text and the
 * "B&amp;rowse..." Button;</li>
 * <li>a Composite holding a separator Label and, at index 1, a Composite whose children are: the
 * project type Group (radio Buttons "Python", "Jython", "Iron Python"), a Label, the grammar
 * Combo, the "Interpreter" Label, the interpreter Combo and a Link (so the grammar Combo is
 * followed by a Label and the interpreter Combo by a Link);</li>
 * <li>the radio Button "&amp;Add project directory to the PYTHONPATH?";</li>
 * <li>the radio Button "Cr&amp;eate 'src' folder and add it to the PYTHONPATH?";</li>
 * <li>the radio Button "Don't configure PYTHONPATH (to be done &amp;manually later on)".</li>
 * </ol>
 * The getters read the controls' current state (selection set in code without events counts), so
 * values set by walking the controls are the ones the wizard uses.
 */
public class NewProjectNameAndLocationWizardPage extends WizardPage implements IWizardNewProjectNameAndLocationPage {

	public static final String USE_DEFAULT_LABEL = "Use &default";
	public static final String TYPE_PYTHON = "Python";
	public static final String TYPE_JYTHON = "Jython";
	public static final String TYPE_IRONPYTHON = "Iron Python";
	public static final String ADD_PROJECT_DIR_LABEL = "&Add project directory to the PYTHONPATH?";
	public static final String CREATE_SRC_LABEL = "Cr&eate 'src' folder and add it to the PYTHONPATH?";
	public static final String DONT_CONFIGURE_LABEL = "Don't configure PYTHONPATH (to be done &manually later on)";

	/** The grammar versions offered. */
	public static final String[] GRAMMAR_VERSIONS = { "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "3.0", "3.1",
			"3.2", "3.3", "3.4", "3.5", "3.6", "3.7", "3.8", "3.9", "3.10", "3.11", "3.12", "3.13" };

	private static final String INTERPRETER_PAGE_ID = "org.python.pydev.ui.pythonpathconf.interpreterPreferencesPagePython";

	private Text projectNameText;
	private Button useDefaultButton;
	private Label locationLabel;
	private Text locationText;
	private Button browseButton;
	private Button pythonButton;
	private Button jythonButton;
	private Button ironPythonButton;
	private Combo grammarCombo;
	private Combo interpreterCombo;
	private Link interpreterLink;
	private Button addProjectDirButton;
	private Button createSrcButton;
	private Button dontConfigureButton;

	// Directory typed while "Use default" was unchecked, restored when it is unchecked again.
	private String customLocation = "";

	public NewProjectNameAndLocationWizardPage(String pageName) {
		super(pageName);
		setTitle("PyDev Project");
		setDescription("Create a new PyDev Project.");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setFont(parent.getFont());

		// 0: project name
		Composite nameGroup = new Composite(container, SWT.NONE);
		nameGroup.setLayout(new GridLayout(2, false));
		nameGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(nameGroup, SWT.NONE).setText("Project &name:");
		projectNameText = new Text(nameGroup, SWT.SINGLE | SWT.BORDER);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// 1: location
		Group locationGroup = new Group(container, SWT.NONE);
		locationGroup.setText("Project contents:");
		locationGroup.setLayout(new GridLayout(3, false));
		locationGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		useDefaultButton = new Button(locationGroup, SWT.CHECK);
		useDefaultButton.setText(USE_DEFAULT_LABEL);
		useDefaultButton.setSelection(true);
		useDefaultButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		locationLabel = new Label(locationGroup, SWT.NONE);
		locationLabel.setText("&Directory");
		locationText = new Text(locationGroup, SWT.SINGLE | SWT.BORDER);
		locationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		browseButton = new Button(locationGroup, SWT.PUSH);
		browseButton.setText("B&rowse...");

		// 2: project type, grammar and interpreter
		Composite detailsGroup = new Composite(container, SWT.NONE);
		detailsGroup.setLayout(new GridLayout(1, false));
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(detailsGroup, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite details = new Composite(detailsGroup, SWT.NONE);
		details.setLayout(new GridLayout(2, false));
		details.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group typeGroup = new Group(details, SWT.NONE);
		typeGroup.setText("Project type");
		typeGroup.setLayout(new GridLayout(3, false));
		typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		pythonButton = new Button(typeGroup, SWT.RADIO);
		pythonButton.setText(TYPE_PYTHON);
		pythonButton.setSelection(true);
		jythonButton = new Button(typeGroup, SWT.RADIO);
		jythonButton.setText(TYPE_JYTHON);
		ironPythonButton = new Button(typeGroup, SWT.RADIO);
		ironPythonButton.setText(TYPE_IRONPYTHON);

		new Label(details, SWT.NONE).setText("Grammar Version");
		grammarCombo = new Combo(details, SWT.READ_ONLY);
		grammarCombo.setItems(GRAMMAR_VERSIONS);
		grammarCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(details, SWT.NONE).setText("Interpreter");
		interpreterCombo = new Combo(details, SWT.READ_ONLY);
		interpreterCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		interpreterLink = new Link(details, SWT.NONE);
		interpreterLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// 3 to 5: PYTHONPATH choice
		addProjectDirButton = new Button(container, SWT.RADIO);
		addProjectDirButton.setText(ADD_PROJECT_DIR_LABEL);
		createSrcButton = new Button(container, SWT.RADIO);
		createSrcButton.setText(CREATE_SRC_LABEL);
		createSrcButton.setSelection(true);
		dontConfigureButton = new Button(container, SWT.RADIO);
		dontConfigureButton.setText(DONT_CONFIGURE_LABEL);

		fillInterpreters(null);
		selectGrammarOfInterpreter();
		updateLocationControls();

		projectNameText.addModifyListener(e -> {
			updateLocationControls();
			validate();
		});
		useDefaultButton.addListener(SWT.Selection, e -> {
			updateLocationControls();
			validate();
		});
		locationText.addModifyListener(e -> {
			if (!useDefaultButton.getSelection()) {
				customLocation = locationText.getText();
			}
			validate();
		});
		browseButton.addListener(SWT.Selection, e -> browseLocation());
		interpreterCombo.addListener(SWT.Selection, e -> {
			selectGrammarOfInterpreter();
			validate();
		});
		interpreterLink.addListener(SWT.Selection, e -> configureInterpreters());
		addProjectDirButton.addListener(SWT.Selection, e -> validate());
		createSrcButton.addListener(SWT.Selection, e -> validate());
		dontConfigureButton.addListener(SWT.Selection, e -> validate());

		setControl(container);
		validate();
		projectNameText.setFocus();
	}

	/**
	 * Shows the default location for the current name while "Use default" is checked, else the
	 * directory typed by the user.
	 */
	private void updateLocationControls() {
		boolean useDefault = useDefaultButton.getSelection();
		locationLabel.setEnabled(!useDefault);
		locationText.setEnabled(!useDefault);
		browseButton.setEnabled(!useDefault);
		String text = useDefault ? getDefaultLocation().toOSString() : customLocation;
		if (!locationText.getText().equals(text)) {
			locationText.setText(text);
		}
	}

	private IPath getDefaultLocation() {
		return Platform.getLocation().append(getProjectName());
	}

	private void browseLocation() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage("Select the project contents directory.");
		String current = locationText.getText().trim();
		if (current.length() > 0 && new File(current).exists()) {
			dialog.setFilterPath(current);
		}
		String chosen = dialog.open();
		if (chosen != null) {
			locationText.setText(chosen);
		}
	}

	/**
	 * Fills the interpreter combo with "Default" and the configured interpreter names, keeping the
	 * given selection when it is still offered.
	 */
	private void fillInterpreters(String keep) {
		IInterpreterInfo[] infos = getInterpreterInfos();
		String[] items = new String[infos.length + 1];
		items[0] = PythonNature.DEFAULT_INTERPRETER;
		for (int i = 0; i < infos.length; i++) {
			items[i + 1] = infos[i].getName();
		}
		interpreterCombo.setItems(items);
		int index = keep == null ? -1 : interpreterCombo.indexOf(keep);
		interpreterCombo.select(index >= 0 ? index : 0);
		interpreterLink.setText(infos.length > 0 ? "<a>Click here to configure an interpreter not listed.</a>"
				: "<a>Please configure an interpreter in the related preferences before proceeding.</a>");
		interpreterLink.getParent().layout(true);
	}

	private static IInterpreterInfo[] getInterpreterInfos() {
		try {
			return PydevPlugin.getPythonInterpreterManager().getInterpreterInfos();
		} catch (RuntimeException e) {
			return new IInterpreterInfo[0];
		}
	}

	/**
	 * @return the configured interpreter the combo stands for (the first one for "Default"), or
	 *         null.
	 */
	private IInterpreterInfo getSelectedInterpreterInfo() {
		IInterpreterInfo[] infos = getInterpreterInfos();
		if (infos.length == 0) {
			return null;
		}
		String name = interpreterCombo.getText();
		if (PythonNature.DEFAULT_INTERPRETER.equals(name)) {
			return infos[0];
		}
		for (IInterpreterInfo info : infos) {
			if (info.getName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Selects the grammar matching the major.minor version of the chosen interpreter, or 2.7 when
	 * it is unknown and nothing is selected yet.
	 */
	private void selectGrammarOfInterpreter() {
		IInterpreterInfo info = getSelectedInterpreterInfo();
		String version = info == null ? "" : info.getVersion();
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		int index = -1;
		if (parts.length >= 2) {
			index = grammarCombo.indexOf(parts[0] + "." + parts[1]);
		} else if (parts.length == 1 && parts[0].length() > 0) {
			index = grammarCombo.indexOf(parts[0] + ".0");
		}
		if (index >= 0) {
			grammarCombo.select(index);
		} else if (grammarCombo.getSelectionIndex() < 0) {
			grammarCombo.select(grammarCombo.indexOf("2.7"));
		}
	}

	private void configureInterpreters() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(), INTERPRETER_PAGE_ID, null, null);
		if (dialog != null) {
			dialog.open();
		}
		fillInterpreters(interpreterCombo.getText());
		validate();
	}

	private void validate() {
		String error = computeError();
		setErrorMessage(error);
		if (error == null && getInterpreterInfos().length == 0) {
			setMessage("No Python interpreter is configured.", IMessageProvider.WARNING);
		} else if (error == null) {
			setMessage(null);
		}
		setPageComplete(error == null);
	}

	private String computeError() {
		String name = getProjectName();
		if (name.length() == 0) {
			return "Project name must be specified.";
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus status = workspace.validateName(name, IResource.PROJECT);
		if (!status.isOK()) {
			return status.getMessage();
		}
		IProject handle = getProjectHandle();
		if (handle.exists()) {
			return "A project with that name already exists in the workspace.";
		}
		if (!useDefaultButton.getSelection()) {
			String location = locationText.getText().trim();
			if (location.length() == 0) {
				return "Project location directory must be specified.";
			}
			status = workspace.validateProjectLocation(handle, new Path(location));
			if (!status.isOK()) {
				return status.getMessage();
			}
		}
		if (grammarCombo.getSelectionIndex() < 0) {
			return "Choose the grammar version.";
		}
		return null;
	}

	@Override
	public String getProjectName() {
		return projectNameText == null ? "" : projectNameText.getText().trim();
	}

	@Override
	public IProject getProjectHandle() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
	}

	/**
	 * @return null when "Use default" is checked or the directory is the default one, else the
	 *         directory typed.
	 */
	@Override
	public IPath getLocationPath() {
		if (useDefaultButton.getSelection()) {
			return null;
		}
		String location = locationText.getText().trim();
		if (location.length() == 0) {
			return null;
		}
		IPath path = new Path(location);
		return path.equals(getDefaultLocation()) ? null : path;
	}

	@Override
	public String getProjectType() {
		String kind = "python";
		if (!pythonButton.getSelection()) {
			if (jythonButton.getSelection()) {
				kind = "jython";
			} else if (ironPythonButton.getSelection()) {
				kind = "ironpython";
			}
		}
		String grammar = grammarCombo.getText();
		if (grammar.length() == 0) {
			grammar = "2.7";
		}
		return kind + " " + grammar;
	}

	@Override
	public String getProjectInterpreter() {
		String name = interpreterCombo.getText();
		return name.length() == 0 ? PythonNature.DEFAULT_INTERPRETER : name;
	}

	/**
	 * A selected "create src" wins over "add project directory", which wins over "don't
	 * configure".
	 */
	@Override
	public int getPythonpathConfiguration() {
		if (createSrcButton.getSelection()) {
			return PYTHONPATH_SRC_FOLDER;
		}
		if (addProjectDirButton.getSelection()) {
			return PYTHONPATH_PROJECT_DIR;
		}
		return PYTHONPATH_NONE;
	}
}
