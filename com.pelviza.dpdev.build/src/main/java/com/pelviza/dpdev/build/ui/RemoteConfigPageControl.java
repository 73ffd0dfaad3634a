package com.pelviza.dpdev.build.ui;

import com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage;
import com.pelviza.dpdev.ui.ConfigurationSelectionControl;
import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * GUI control for selecting remote configurations.
 */
public class RemoteConfigPageControl {

	// Remote configuration selection control
	private ConfigurationSelectionControl selectionControl;
	
	// Parent
	private DialogPage dialogPage = null;
	
	// Variables.
	private boolean isValid = false;
	/**
	 * Copied from the selection control after each validation, and null while valid.
	 */
	private String errorMessage = null;
	
	/**
	 * Constructs a new RemoteConfigPageControl instance.
	 * 
	 * @param parent Parent dialog page.
	 */
	public RemoteConfigPageControl(DialogPage parent) {
		dialogPage = parent;
	}

	/**
	 * Returns whether the current remote configuration is used.
	 * 
	 * @return {@code true} if the current remote configuration will be used, 
	 *         {@code false} otherwise.
	 */
	public boolean getUseCurrentRemoteConfig(){
		return selectionControl.getUseCurrentRemoteConfig();
	}
	
	/**
	 * Returns the name of the selected remote configuration.
	 * 
	 * @return Remote configuration name.
	 */
	public String getSelectedRemoteConfigName(){
		return selectionControl.getSelectedRemoteConfigName();
	}
	
	/**
	 * Creates the control for the remote config options.
	 * 
	 * @param parent Parent composite.
	 * @param createGroup true for create control in a group, false otherwise.
	 */
	public void createControl(Composite parent, boolean createGroup) {

		Composite configComposite = new Composite(parent, SWT.NONE);
		configComposite.setLayout(new GridLayout(1, false));
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		selectionControl = new ConfigurationSelectionControl(configComposite, true) {
			@Override
			public boolean validatePage() {
				// Every validation inside the selection control also refreshes the cached state
				// and pushes completion or validity to the parent page.
				isValid = super.validatePage();
				saveControlError(isValid);
				validateDialogPage();
				// A WizardPage parent is cast to RemoteConfigPage, so wizard pages using this
				// control must be of that type.
				if (dialogPage != null && dialogPage instanceof WizardPage){
					((RemoteConfigPage)dialogPage).setPageComplete(validateDialogPage());
				}else if (dialogPage != null && dialogPage instanceof AbstractWorkbenchProperties){
					((AbstractWorkbenchProperties)dialogPage).setValid(validateDialogPage());
				}
				return isValid;
			}
		};
		
		// Validates once at creation so that isValid and errorMessage reflect the control's
		// starting state.
		saveControlError(selectionControl.validatePage());
		validateDialogPage();
	}
	
	public void setValues(boolean useCurrRemoteConfig, String remConfigName){
		
		// Revalidates after new values so the cached validity and message match the new selection.
		selectionControl.setValues(useCurrRemoteConfig, remConfigName);
		saveControlError(selectionControl.validatePage());
		validateDialogPage();
		
	}

	/**
	 * Validates the remote config module state.
	 * 
	 * @return true if the remote configuration selection control is valid, 
	 *         false otherwise.
	 *  
	 */
	public boolean validatePage() {
		// Returns the result of the last validation without running it again.
		return isValid;
	}
	
	/**
	 * Returns the last registered error message.
	 * 
	 * @return The latest error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Sets the variables to know if there is an error.
	 * 
	 * @param configValid
	 */
	private void saveControlError(boolean configValid) {
		// On failure the message is taken from the selection control. Before that control exists,
		// the previous message stays.
		if (configValid)
			errorMessage = null;
		else if (selectionControl != null)
			errorMessage = selectionControl.getErrorMessage();
	}
	
	/**
	 * Returns wheter the parent properties page/property dialog is valid or not.
	 * 
	 * @return {@true} if valid; {@false} otherwise.
	 */
	private boolean validateDialogPage(){
		// With no parent page the result is false. Page types other than the two handled below
		// count as valid.
		if (dialogPage == null){
			return false;
		}
		if (dialogPage instanceof WizardPage){
			return ((RemoteConfigPage)dialogPage).validatePage();
		}else if (dialogPage instanceof AbstractWorkbenchProperties){
			return ((AbstractWorkbenchProperties)dialogPage).checkState();
		}
		return true;
	}

	/**
	 * Sets the focus to the configuration selection control.
	 */
	public void setFocus() {
		selectionControl.setFocus();
	}
}
