package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.ui.wizards.DpDevDiaComponentWizard;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Project first page for naming the Dia element.
 *
 */
public class DiaComponentNameWizardPage extends WizardPage {
	public static final String TITLE = "iDigi Dia Element wizard";
	public static final String DESCRIPTION = "This wizard allows you to create an iDigi Dia Element for the project";
	public static final String ELEMENT_DEVICE = "iDigi Dia Device";
	public static final String ELEMENT_LOGGER = "iDigi Dia Logger";
	public static final String ELEMENT_PRESENTATION = "iDigi Dia Presentation";
	public static final String ELEMENT_SERVICE = "iDigi Dia Service";
	
	private Text nameText;
	private Text descriptionText;
	private Text fileNameText;
	private Combo elementCombo;
	private Composite workArea;
	private Button classButton;

	private String elementNameVar = "";
	private String elementFileNameVar = "";
	/**
	 * Must match the entry selected at index 0 of the combo, so the type is right even if the user
	 * never touches the combo.
	 */
	private String elementTypeVar = ELEMENT_DEVICE;
	private String elementDescriptionVar = "";
	
	private IProject project;
	
	/**
	 * Creates a new DiaComponentNameWizardPage.
	 * 
	 * @param project the project the element is created for
	 */
	public DiaComponentNameWizardPage(IProject project) {
		super("DiaElementWizardPage");
		// The name starts empty, so the page stays incomplete until a name is typed.
		setPageComplete(false);
		setTitle(TITLE);
		setDescription(DESCRIPTION);
		this.project = project;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.
	 * swt .widgets .Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		workArea = new Composite(parent, SWT.NONE);
		setControl(workArea);

		workArea.setLayout(new GridLayout(1, true));
		workArea.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Element specification controls
		{
			Composite nameComposite = new Composite(workArea, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			nameComposite.setLayout(layout);
			nameComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Label title = new Label(nameComposite, SWT.NONE);
			title.setText("Element type:");
			elementCombo = new Combo(nameComposite, SWT.READ_ONLY);
			elementCombo.add(ELEMENT_DEVICE);
			elementCombo.add(ELEMENT_LOGGER);
			elementCombo.add(ELEMENT_PRESENTATION);
			elementCombo.add(ELEMENT_SERVICE);
			elementCombo.select(0);
			elementCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// The type decides which folder is searched for an existing file, so changing it must
			// re-run validation.
			elementCombo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					elementTypeVar = elementCombo.getText();
					
					// Validate page
					validatePage();
				}
			});
			
			Group propertiesGroup = new Group(workArea, SWT.NONE);
			propertiesGroup.setText("Element Properties");
			propertiesGroup.setLayout(new GridLayout(2, false));
			propertiesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			
			Label nameLabel = new Label(propertiesGroup, SWT.NONE);
			nameLabel.setText("Element/Class name:");

			nameText = new Text(propertiesGroup, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nameText.setTextLimit(32);
			// This listener reads fileNameText and classButton, which are created later in this
			// method, so nameText must not be modified before both exist.
			nameText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Copy text to file name text if selected
					if (!fileNameText.getEnabled()) {
						fileNameText.setText(nameText.getText());

						// Store the file name here, as the file name listener
						// ignores changes while disabled; enable the file
						// name text if such a file already exists
						elementFileNameVar = fileNameText.getText();
						boolean enableFileName = checkElementExistsInProject(
								elementFileNameVar); 
						// When a file with this name already exists, the checkbox is cleared and
						// the field is unlocked so the user can pick another name. Mirroring then
						// stops until the box is ticked again.
						classButton.setSelection(!enableFileName);
						fileNameText.setEnabled(enableFileName);
					}
					elementNameVar = nameText.getText();
					// Validate page
					validatePage();
				}
			});
			
			classButton = new Button(propertiesGroup, SWT.CHECK);
			classButton.setText("Use the element name as file name");
			classButton.setSelection(true);
			classButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Re-ticking the box copies the current element name back into the file name,
					// discarding any name typed by hand.
					fileNameText.setEnabled(!classButton.getSelection());
					if (!fileNameText.getEnabled()) {
						fileNameText.setText(nameText.getText());
						elementFileNameVar = fileNameText.getText();
					}
					// Validate page
					validatePage();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			classButton.setLayoutData(new GridData(
					SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			
			Composite classButtonComposite = new Composite(propertiesGroup, SWT.NONE);
			layout = new GridLayout(3, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			classButtonComposite.setLayout(layout);
			classButtonComposite.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			
			Label classNameLabel = new Label(classButtonComposite, SWT.NONE);
			classNameLabel.setText("Python file name:");
			GridData data = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			data.horizontalIndent = 20;
			classNameLabel.setLayoutData(data);

			fileNameText = new Text(classButtonComposite, SWT.BORDER);
			// Starts disabled to match the ticked checkbox.
			fileNameText.setEnabled(false);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 200;
			fileNameText.setLayoutData(data);
			fileNameText.setTextLimit(50);
			fileNameText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					if (fileNameText.getEnabled()) {
						elementFileNameVar = fileNameText.getText();
						// Validate page
						validatePage();
					}
				}
			});

			Label pyLabel = new Label(classButtonComposite, SWT.NONE);
			pyLabel.setText(".py");
			
			Label descriptionLabel = new Label(propertiesGroup, SWT.NONE);
			descriptionLabel.setText("Element description:");
			descriptionLabel.setLayoutData(
					new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			
			descriptionText = new Text(propertiesGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
			data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			data.minimumHeight = 60;
			data.heightHint = 150;
			descriptionText.setLayoutData(data);
			descriptionText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					elementDescriptionVar = descriptionText.getText();
					// Validate page
					validatePage();
				}
			});
		}

		setControl(workArea);
		// Runs only after every widget exists, because validation reads nameText and fileNameText
		// directly.
		validatePage();

		// Applied after all controls are created so that each one picks up the dialog font.
		Dialog.applyDialogFont(parent);
		addHelpContext(workArea);
		getShell().layout();
	}
	
	/**
	 * Adds Help to dialog.
	 * 
	 * @param parent Composite
	 */
	protected void addHelpContext(Composite parent)	{
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent,
				"com.pelviza.dpdev.build.dia_element_name_page");
	}

	/**
	 * Returns the name of the element that was specified.
	 * 
	 * @return a String that is the element name
	 */
	public String getElementName() {
		return elementNameVar;
	}
	
	/**
	 * Returns the name of the element python file that was specified.
	 * 
	 * @return a String that has the file name
	 */
	public String getElementFileName() {
		return elementFileNameVar;
	}
	
	/**
	 * Returns the type of the element that was selected.
	 * 
	 * @return a String that has the element type
	 */
	public String getElementType() {
		return elementTypeVar;
	}

	/**
	 * Returns the description of the element that was specified.
	 * 
	 * @return a String that has the description.
	 */
	public String getElementDescription() {
		return elementDescriptionVar;
	}
	
	/**
	 * Returns {@code true} if a Dia element file with the given name already
	 * exists on the current selected project, in the correspondent folder
	 * ('device', 'services', etc). Returns {@code false} if not.
	 * 
	 * @param name name of the element to check
	 * @return {@code true}if the element already exists on the selected 
	 * 			project, {@code false} otherwise.
	 */
	private boolean checkElementExistsInProject(String name) {
		// With no project there is nothing to collide with, so any name is accepted.
		if (project == null) {
			return false;
		}
		// For the name "sensor", the path is the type's destination folder, then the separator,
		// then "sensor.py".
		String relativePath = new StringBuilder()
			.append(DpDevDiaComponentWizard.getDestinePath(getElementType()))
			.append(File.separator)
			.append(name).append(".")
			.append("py").toString();
		
		// exists() is required because getFile returns a handle whether or not the file is on
		// disk.
		IFile elementFile = project.getFile(relativePath);
		if (elementFile != null && elementFile.exists()) {
			return true;
		}
		return false;
	}
	
	/*
	* Validate the page
	* Updates the current page complete state
	*/
	private void validatePage() {
		// *** Validations ***
		// Component name
		if (nameText.getText().length() == 0) {
			setErrorMessage("You must specify a name for the new iDigi Dia element");
			setPageComplete(false);
			return;
		} else if (nameText.getText().contains(" ")) {
			setErrorMessage("iDigi Dia element name cannot contain blank spaces");
			setPageComplete(false);
			return;
		}
		// File name
		if (fileNameText.getEnabled()) {
			if (fileNameText.getText().length() == 0) {
				setErrorMessage("You must specify a file name for the new iDigi Dia element");
				setPageComplete(false);
				return;
			} else if (fileNameText.getText().contains(" ")) {
				setErrorMessage("iDigi Dia file name cannot contain blank spaces");
				setPageComplete(false);
				return;
			}
		}
		
		// Ask workspace to validate the element name
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The workspace rules are applied to the element name and, when editable, to the file name field.
		IStatus nameStatus = workspace.validateName(nameText.getText(), IResource.FILE);
		if (!nameStatus.isOK()) {
			setErrorMessage(nameStatus.getMessage());
			setPageComplete(false);
			return;
		}
		if (fileNameText.getEnabled()) {
			IStatus fileStatus = workspace.validateName(fileNameText.getText(), IResource.FILE);
			if (!fileStatus.isOK()) {
				setErrorMessage(fileStatus.getMessage());
				setPageComplete(false);
				return;
			}
		}
		// Check if element already exists on project
		if (checkElementExistsInProject(fileNameText.getText())) {
			setErrorMessage(new StringBuilder()
				.append("An ").append(getElementType()).append(" '")
				.append(fileNameText.getText()).append(".py' file ")
				.append(" already exists in the '")
				.append(project.getName()).append("'. Please change it in ")
				.append("'Python file name' text box.").toString());
			setPageComplete(false);
			return;
		}
		// A null message clears any error left by an earlier check.
		setErrorMessage(null);
		setPageComplete(true);
	}
	
	/**
	 * Overridden to set focus on {@code Text} that contains 
	 * element/component name.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus goes to the name field each time the page is shown, since that is the first value
		// the page requires.
		if (visible) nameText.setFocus();
	}

}
