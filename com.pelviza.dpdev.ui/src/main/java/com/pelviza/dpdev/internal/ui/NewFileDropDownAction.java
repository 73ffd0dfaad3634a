package com.pelviza.dpdev.internal.ui;

import org.eclipse.jface.action.IAction;

/**
 * Action that will contain the 'new' contributions.
 */
public class NewFileDropDownAction extends AbstractWizardDropDownAction {

    /**
     * Returns the file wizard actions from PyWizardRegistry for this drop-down.
     */
    protected IAction[] getWizardActions() {
        return PyWizardRegistry.getFileWizardActions();
    }
}
