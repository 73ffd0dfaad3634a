package com.pelviza.dpdev.internal.ui;

import org.eclipse.jface.action.IAction;

/**
 * Action that will contain the 'new' contributions.
 */
public class NewProjectDropDownAction extends AbstractWizardDropDownAction {

    /**
     * Returns the project wizard actions from PyWizardRegistry for this drop-down.
     */
    protected IAction[] getWizardActions() {
        return PyWizardRegistry.getProjectWizardActions();
    }
}
