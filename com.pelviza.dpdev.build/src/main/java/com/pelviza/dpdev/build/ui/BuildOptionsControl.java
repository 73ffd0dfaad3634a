package com.pelviza.dpdev.build.ui;

import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Control that contains the build options for a DIA/application
 * The options are:
 * 		- Compile the source code
 * 		- Remove the docstrings of the compiled code
 */
public class BuildOptionsControl {

	// Builder environment UI elements
	private Button compileSourcesButton;
	/**
	 * Only meaningful while compiling is selected; its enabled state follows compileSourcesButton.
	 */
	private Button removeDocStringsButton;
	
	// Parent
	private DialogPage dialogPage = null;
	
	/**
	 * Constructor.
	 *
	 * @param parent Parent dialog page.
	 */
	public BuildOptionsControl(DialogPage parent) {
		// The page may be a WizardPage, a PropertyPage or an AbstractWorkbenchProperties.
		// Completion and validity are routed according to that type.
		dialogPage = parent;
	}

	/**
	 * Gets wheter the source code must be compiled or not depending on user 
	 * selection.
	 * 
	 * @return {@false} if the source code must not be compiled; {@true} 
	 *         otherwise.
	 */
	public boolean getCompileSource() {
		// These getters and setValues need createControl to have run first, because the buttons
		// are created there.
		return compileSourcesButton.getSelection();
	}
	
	public boolean getRemoveDocStrings() {
		return removeDocStringsButton.getSelection();
	}

	/**
	 * Creates the control for the build options.
	 * 
	 * @param parent
	 * @param createGroup
	 */
	public void createControl(Composite parent, boolean createGroup) {
		createBuildOptionsGroup(parent, createGroup);
	}

	public void setValues(boolean compileSource, boolean removeDocStrings){
		compileSourcesButton.setSelection(compileSource);
		// Docstring removal depends on compiling, so it is enabled only when compileSource is
		// true. Its selection is still applied when it is disabled.
		removeDocStringsButton.setEnabled(compileSource);
		removeDocStringsButton.setSelection(removeDocStrings);
	}

	/**
	 * Creates the UI components for the Build Options group
	 * 
	 * @param parent Parent composite
	 */
	private void createBuildOptionsGroup(Composite parent, boolean createGroup) {
		
		Composite configGroup;
		
		// createGroup chooses between a titled Group frame and a plain Composite. The layout is
		// the same either way.
		if (createGroup) {
			// Configuration options group
			configGroup = new Group(parent, SWT.NONE);
			((Group)configGroup).setText("Build Options");
		} else {
			// No group required
			configGroup = new Composite(parent, SWT.NONE);
		}
		
		configGroup.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.grabExcessHorizontalSpace = true;
		configGroup.setLayoutData(gd);
		
		
		// Compile source checkbox
		compileSourcesButton = new Button(configGroup, SWT.CHECK);
		compileSourcesButton.setText("Generate compiled sources zip file");
		
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		compileSourcesButton.setLayoutData(gd);
	
		// Defaults are compile on and docstrings off. The docstring box starts enabled, which
		// matches compiling being on.
		compileSourcesButton.setSelection(true);
		compileSourcesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeDocStringsButton.setEnabled(compileSourcesButton.getSelection());
				// Completion is updated only when the parent page passes its own state check.
				// Otherwise the current completion state is left as it is.
				if (validateDialogPage()) {
					setPageComplete(validatePage());
				}
			}
		});

		// Compile sources remove doc strings checkbox
		removeDocStringsButton = new Button(configGroup, SWT.CHECK);
		removeDocStringsButton.setText("Remove docstrings from compiled code");
		
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		// The indent shows the docstring option as a sub-option of compiling.
		gd.horizontalIndent = 20;
		removeDocStringsButton.setLayoutData(gd);
	
		removeDocStringsButton.setSelection(false);
		removeDocStringsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (validateDialogPage()) {
					setPageComplete(validatePage());
				}
			}
		});

	}
	
	/**
	 * This control has nothing of its own to check. It clears the page's messages and always
	 * reports valid.
	 */
	public boolean validatePage() {
		dialogPage.setErrorMessage(null);
		dialogPage.setMessage(null);

		return true;
	}

	/**
	 * Sets the page complete to True or False
	 */
	private void setPageComplete(boolean complete) {
		// Other DialogPage types are left untouched.
		if (dialogPage instanceof WizardPage) {
			((WizardPage)dialogPage).setPageComplete(complete);
		} else if (dialogPage instanceof PropertyPage) {
			((PropertyPage)dialogPage).setValid(complete);
		}
	}
	
	/**
	 * Returns wheter the parent properties page/property dialog is valid or not.
	 * 
	 * @return {@true} if valid; {@false} otherwise.
	 */
	private boolean validateDialogPage() {
		// Pages that are not AbstractWorkbenchProperties count as valid.
		if (dialogPage instanceof AbstractWorkbenchProperties) {
			return ((AbstractWorkbenchProperties)dialogPage).checkState();
		}
		return true;
	}
}
