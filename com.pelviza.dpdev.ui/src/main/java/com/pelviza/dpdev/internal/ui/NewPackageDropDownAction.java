package com.pelviza.dpdev.internal.ui;

import org.eclipse.jface.action.IAction;

/**
 * Action that will contain the 'new' contributions.
 */
public class NewPackageDropDownAction extends AbstractWizardDropDownAction {

    /**
     * Returns the package wizard actions from PyWizardRegistry for this drop-down.
     */
    protected IAction[] getWizardActions() {
        return PyWizardRegistry.getPackageWizardActions();
    }
}
