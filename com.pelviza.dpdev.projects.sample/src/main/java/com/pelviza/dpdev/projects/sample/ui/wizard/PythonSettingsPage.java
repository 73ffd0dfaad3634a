/*
 * Wizard page for choosing a PyDev Python interpreter for sample projects and deriving a
 * major.minor grammar version from it. Each time the combo changes, or the preference dialog
 * opened from the link closes, the page reloads the interpreter names, recomputes the grammar
 * version and revalidates. When no interpreter is configured, the combo is hidden and the page is
 * marked incomplete. getInterpreter and getGrammarVersion expose the last chosen name and derived
 * version.
 */
package com.pelviza.dpdev.projects.sample.ui.wizard;

import com.pelviza.dpdev.DPDevPlugin;

import java.util.ArrayList;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.plugin.PydevPlugin;

public class PythonSettingsPage extends WizardPage {

	public static final String PAGE_TITLE = "Python settings configuration";
	public static final String PAGE_DESCRIPTION = "Configure Python settings for selected sample projects";

	private Label interpreterLabel;
	private Link interpreterNoteText;
	private Combo interpretersChoice;

	/** The button for using default Python settings */
	protected Button useDefaultsButton;

	/**
	 * Keeps its previous value, which is null at first, when the interpreter's version cannot be
	 * found.
	 */
	private String grammarVersionValue;
	private String interpreterValue;

	/**
	 * Project type id; it only decides which help context addHelpContext attaches.
	 */
	private String type;
	
	/**
	 * Creates a new instance.
	 * 
	 */
	public PythonSettingsPage(String pageName, String title, String description, String type) {
		super(pageName);

		this.type = type;
		
		// A null title or description falls back to the page constants.
		if (title != null)
			setTitle(title);
		else
			setTitle(PAGE_TITLE);

		if (description != null)
			setDescription(description);
		else
			setDescription(PAGE_DESCRIPTION);
	}

	/**
	 * Creates the wizard page GUI.
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		// create composite and set the layout data
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());

		// create a group for Python settings
		Group pythonGroup = new Group(composite, SWT.NONE);
		pythonGroup.setText("Python settings");
		pythonGroup.setLayout(new GridLayout(2, false));
		pythonGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// create the interpreter label
		interpreterLabel = new Label(pythonGroup, SWT.NONE);
		interpreterLabel.setText("Interpreter: ");
		GridData gd = new GridData(SWT.LEAD, SWT.CENTER, false, false);
		interpreterLabel.setLayoutData(gd);

		// create a combo to choose the interpreter
		interpretersChoice = new Combo(pythonGroup, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		interpretersChoice.setLayoutData(gd);
		interpretersChoice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateGrammarVersion();
				setPageComplete(validatePage());
			}
		});

		// control to set the Interpreter
		interpreterNoteText = new Link(pythonGroup, SWT.LEFT | SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		interpreterNoteText.setLayoutData(gd);
		interpreterNoteText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The preference dialog is opened on the PyDev interpreter page. The list is
				// rebuilt after it closes so that newly added interpreters show up at once.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						null, "org.python.pydev.ui.pythonpathconf.interpreterPreferencesPagePython", null, null);
				dialog.open();
				
				updatePythonInterpreters();
				updateGrammarVersion();
				setPageComplete(validatePage());
			}
		});
		
		// Update Python interpreters data
		updatePythonInterpreters();
		updateGrammarVersion();
		setPageComplete(validatePage());

		// set label, description and control before show it
		setErrorMessage(null);
		setMessage(null);
		setControl(composite);

		// add help context
		addHelpContext(composite);
	}

	private void updatePythonInterpreters() {
		IInterpreterManager interpreterManager = PydevPlugin.getPythonInterpreterManager();
		IInterpreterInfo[] interpretersInfo = interpreterManager.getInterpreterInfos();

		// The old choice is saved because setItems clears the selection.
		String oldInterpreter = interpretersChoice.getText();
		
		if (interpretersInfo.length > 0) {
			ArrayList<String> interpretersWithDefault = new ArrayList<String>();
			for (IInterpreterInfo info: interpretersInfo) {		
				interpretersWithDefault.add(info.getName());
			}
			interpretersChoice.setItems(interpretersWithDefault.toArray(new String[0]));

			interpretersChoice.setVisible(true);
			interpreterNoteText.setText("<a>Click here to configure an interpreter not listed.</a>");
			
			// On a read-only combo, setText only selects an existing item; if the old name is
			// gone, the index stays -1 and the next check picks the first interpreter.
			if (oldInterpreter != null && oldInterpreter.length() > 0)
				interpretersChoice.setText(oldInterpreter);
			
			if (interpretersChoice.getSelectionIndex() == -1 && interpretersChoice.getItemCount() > 0) {
				interpretersChoice.select(0);
			}
		} else {
			// Hiding the combo is the only signal validatePage uses to refuse the page.
			interpretersChoice.setVisible(false);
			interpreterNoteText.setText("<a>Please configure an interpreter in the related preferences before proceeding.</a>");
		}		
	}
	
	private void updateGrammarVersion() {
		// The interpreter name is stored even when no version is found, so the two values can
		// describe different interpreters.
		interpreterValue = interpretersChoice.getText();
		
		String interpreterVersion = DPDevPlugin.getDefault().getPythonVersion(interpreterValue);
		if (interpreterVersion == null || interpreterVersion.length() == 0)
			return;
		
		
		// Version strings are split on dots. For example, "2.7.3" gives "2.7" and "3" gives "3.0".
		// A string made only of dots splits to an empty array, and then the old value is kept.
		String[] values = interpreterVersion.split("\\.");
		switch (values.length) {
			case 0:
				break;
				
			case 1:
				grammarVersionValue = values[0] + ".0"; 
				break;
				
			default:
				grammarVersionValue = values[0] + "." + values[1];
		}
	}

	/**
	 * Performs page flipping validation.
	 * 
	 * @return <code>true</code> if the page is valid, <code>false</code>
	 *         otherwise
	 */
	protected boolean validatePage() {
		// Validity rests only on whether any interpreter exists; a visible combo always has an
		// item selected.
		if (!interpretersChoice.getVisible()) {
			setErrorMessage("You must configure a Python interpreter before creating a project");
			return false;
		}

		setErrorMessage(null);
		setMessage(null);

		return true;
	}

	public String getGrammarVersion() {
		return grammarVersionValue;
	}

	public String getInterpreter() {
		return interpreterValue;
	}

	/**
	 * Only the Python and Dia types get a help context; other types get none.
	 */
	protected void addHelpContext(Composite parent) {

		if (type.equals("com.pelviza.dpdev.project.python"))
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(
					parent, "com.pelviza.dpdev.projects.sample.python_sample_interpreter");
		else if (type.equals("com.pelviza.dpdev.project.dia"))
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(
					parent, "com.pelviza.dpdev.projects.sample.dia_sample_interpreter");
	}

}
