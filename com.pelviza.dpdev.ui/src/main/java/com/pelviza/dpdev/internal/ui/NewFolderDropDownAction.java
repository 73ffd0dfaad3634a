package com.pelviza.dpdev.internal.ui;

import org.eclipse.jface.action.IAction;

/**
 * Action that will contain the 'new' contributions.
 */
public class NewFolderDropDownAction extends AbstractWizardDropDownAction {

    /**
     * Returns the folder wizard actions from PyWizardRegistry for this drop-down.
     */
    protected IAction[] getWizardActions() {
        return PyWizardRegistry.getFolderWizardActions();
    }
}
