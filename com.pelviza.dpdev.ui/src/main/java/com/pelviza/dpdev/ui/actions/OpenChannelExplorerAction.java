package com.pelviza.dpdev.ui.actions;

/**
 * Action used to open the Channel Explorer in the workbench.
 * 
 */
public class OpenChannelExplorerAction extends AbstractOpenViewAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.ui.actions.AbstractOpenViewAction#getViewID()
	 */
	@Override
	public String getViewID() {
		// Must match the id the Channel Explorer view is registered under, or findView and
		// showView will not find it.
		return "com.pelviza.dpdev.ui.views.channelsviewer";
	}
}
