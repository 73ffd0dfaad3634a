package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.ui.RemoteConfigPageControl;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page used to select the remote device for the project.
 */
public class RemoteConfigPage extends WizardPage implements IPageChangingListener {

	public static final String PAGE_TITLE = "Remote Device selection";
	public static final String PAGE_DESCRIPTION = "Select the Remote Device for your project";
	
	// Attributes.
	private RemoteConfigPageControl remoteConfigControl;
	
	/**
	 * Null when built through the three-argument constructor. In that case no help is attached.
	 */
	String helpContext = null;

	/**
	 * Creates the page with the given title and description. If 
	 * {@code null} is passed, default title and description will be set.
	 * 
	 * @param pageName Page name.
	 * @param title Page title.
	 * @param description Page description.
	 */
	public RemoteConfigPage(String pageName, String title, String description) {
		this(pageName, title, description, null);
	}
	
	/**
	 * Creates the page with the given title, description and help context. If 
	 * {@code null} is passed, default title and description will be set.
	 * 
	 * @param pageName Page name.
	 * @param title Page title.
	 * @param description Page description.
	 * @param helpContext Page help context.
	 */
	public RemoteConfigPage(String pageName, String title, String description, String helpContext) {
		super(pageName);
		this.helpContext = helpContext;
		
		// Set default or custom title.
		if (title != null)
			setTitle(title);
		else
			setTitle(PAGE_TITLE);
		// Set default or custom description.
		if (description != null)
			setDescription(description);
		else
			setDescription(PAGE_DESCRIPTION);
		
		// The page starts incomplete, so the wizard cannot advance or finish until validatePage
		// succeeds.
		setPageComplete(false);
		// The control is created here rather than in createControl, so the getters below can
		// delegate to it even before the page's widgets exist.
		remoteConfigControl = new RemoteConfigPageControl(this);
	}
	
	/**
	 * Returns whether to use an existing remote configuration for the project.
	 * 
	 * @return {@code true} if we need to use an existing remote configuration, 
	 *         {@code false} otherwise.
	 */
	public boolean getUseCurrentRemoteConfig() {
		return remoteConfigControl.getUseCurrentRemoteConfig();
	}
	
	/**
	 * Returns the name of the remote configuration.
	 * 
	 * @return The name of the remote configuration.
	 */
	public String getSelectedRemoteConfigName(){
		return remoteConfigControl.getSelectedRemoteConfigName();
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		composite.setFont(parent.getFont());		

		remoteConfigControl.createControl(composite, false);
		
		setControl(composite);
		addHelpContext(helpContext, composite);
		((WizardDialog)getContainer()).addPageChangingListener(this);
	}
	
	/**
	 * Validates the contents of this page from the wizard.
	 * 
	 * @return {@code true} if the contents are valid, {@code false} otherwise.
	 */
	public boolean validatePage() {
		// On failure, the control's own error message is shown and the page is marked incomplete.
		if(!remoteConfigControl.validatePage()){
			setErrorMessage(remoteConfigControl.getErrorMessage());
			setPageComplete(false);
			return false;
		}
		
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		return true;
	}
	
	/**
	 * Adds the given help context object to the parent composite.
	 * 
	 * @param helpContext The help context to add.
	 * @param parent The parent composite.
	 */
	public void addHelpContext(String helpContext, Composite parent) {
		// A null help context leaves the composite without context help.
		if (helpContext != null)
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, helpContext);
	}
	
	@Override
	public void dispose() {
		((WizardDialog)getContainer()).removePageChangingListener(this);
		super.dispose();
	}
	
	@Override
	public void handlePageChanging(PageChangingEvent event) {			
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus is moved into the control only when the page becomes visible.
		if (visible)
			remoteConfigControl.setFocus();
	}
}
