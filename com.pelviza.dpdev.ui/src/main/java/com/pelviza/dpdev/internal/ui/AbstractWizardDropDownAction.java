/*
 * Builds the drop-down menu from the wizard actions that a subclass supplies. Each getMenu request
 * disposes the menu built before it, creates a new one and adds one item per action, so at most
 * one menu is held at a time and dispose releases it. Both the toolbar press and the workbench
 * delegate's run(IAction) fire the first action, and nothing runs when the array is empty.
 */
package com.pelviza.dpdev.internal.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * Drop-down toolbar button listing "new" wizards: the menu holds the subclass's wizard actions,
 * the button itself runs the first of them.
 */
public abstract class AbstractWizardDropDownAction extends Action implements IMenuCreator, IWorkbenchWindowPulldownDelegate2 {

	private Menu menu;

	public AbstractWizardDropDownAction() {
		// Registering itself as menu creator makes the workbench call getMenu on this object.
		setMenuCreator(this);
	}

	/**
	 * Returns the wizard actions of the drop-down, the default one first.
	 */
	protected abstract IAction[] getWizardActions();

	@Override
	public Menu getMenu(Control parent) {
		// Disposing first means the menu built for an earlier request does not stay alive next to
		// the new one.
		disposeMenu();
		menu = new Menu(parent);
		fillMenu(menu);
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		disposeMenu();
		menu = new Menu(parent);
		fillMenu(menu);
		return menu;
	}

	private void fillMenu(Menu parent) {
		// The actions are fetched again on every fill, and -1 appends each item after the ones
		// already added.
		for (IAction action : getWizardActions())
			new ActionContributionItem(action).fill(parent, -1);
	}

	private void disposeMenu() {
		if (menu != null && !menu.isDisposed())
			menu.dispose();
		// The field is cleared even when the menu was already disposed, so a second call does
		// nothing.
		menu = null;
	}

	@Override
	public void dispose() {
		disposeMenu();
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run() {
		IAction[] actions = getWizardActions();
		if (actions.length > 0)
			actions[0].run();
	}

	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
