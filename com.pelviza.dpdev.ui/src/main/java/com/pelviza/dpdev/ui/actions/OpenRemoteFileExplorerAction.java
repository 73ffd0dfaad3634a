package com.pelviza.dpdev.ui.actions;

/**
 * Action used to open the Remote File Explorer
 * 
 */
public class OpenRemoteFileExplorerAction extends AbstractOpenViewAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.ui.actions.AbstractOpenViewAction#getViewID()
	 */
	@Override
	public String getViewID() {
		// Must match the id the Remote File Explorer view is registered under.
		return "com.pelviza.dpdev.ui.views.fileexplorerview";
	}
}
