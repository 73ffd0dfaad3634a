package com.pelviza.dpdev.ui.views.dialogs;

import com.pelviza.dpdev.ui.views.RemoteFileExplorerView;

import org.eclipse.swt.widgets.Shell;

/**
 * The ConfigureFileExplorerDialog class is a subclass of 
 * <code>AbstractConfigSelectionDialog</code> that allow the user to change 
 * remote configuration source of the session.
 */
@SuppressWarnings("restriction")
public class ConfigureFileExplorerDialog extends AbstractConfigSelectionDialog {
	
	// Variables.
	private RemoteFileExplorerView view;
	
	/**
	 * Creates a new instance of <code>ConfigureFileExplorerDialog</code>.
	 * 
	 * @param parentShell The parent shell, or null to create a top-level shell.
	 * @param title The dialog's title.
	 * @param view The Remote File Explorer view reference.
	 */
	public ConfigureFileExplorerDialog(Shell parentShell, String title, RemoteFileExplorerView view) {
		// view must be non-null; its active configuration is the initial selection.
		super(parentShell, title, view.getActiveConfiguration());
		this.view = view;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#applyChanges()
	 */
	protected void applyChanges() {
		// Reference comparison: the view is switched and refreshed only when another configuration
		// object was chosen. The default flag is passed along with it.
		if (view.getActiveConfiguration() != selectedConfiguration) {
			view.setRemoteConfiguration(selectedConfiguration, defaultConfig.getSelection());
			view.handleRefreshPressed(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#getContextID()
	 */
    @Override
    protected String getContextID() {
    	return "com.pelviza.dpdev.ui.configure_file_explorer";    //$NON-NLS-1$
    }
	
}
