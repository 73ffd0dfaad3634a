/* Stand-in for the workbench framework's configuration tab viewer, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Shows the tabs of one configuration's tab group in a TabFolder (one item per tab, in the
 * group's order) and moves values between the tabs and the working copy, as a launch
 * configuration dialog treats its tabs: the dialog's updates take the active tab's values only;
 * the tab the user leaves writes its values and the tab entered shows the working copy; Apply
 * takes every tab's values.
 */
public class RemoteConfigurationTabViewer {

	private final IRemoteConfigurationTabGroup tabGroup;
	private final IRemoteConfigurationTab[] tabs;
	private final TabFolder tabFolder;
	private IRemoteConfigurationWorkingCopy workingCopy;
	/** Index of the tab the user is on, to tell which one a tab switch leaves. */
	private int shownIndex;

	/**
	 * Creates the tabs of the group for the dialog and their controls in a new tab folder under
	 * the parent.
	 */
	public RemoteConfigurationTabViewer(Composite parent, IRemoteConfigurationTabGroup tabGroup, IRemoteConfigurationDialog dialog) {
		this.tabGroup = tabGroup;
		tabGroup.createTabs(dialog);
		tabs = tabGroup.getTabs();
		tabFolder = new TabFolder(parent, SWT.TOP);
		tabFolder.setFont(parent.getFont());
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		for (IRemoteConfigurationTab tab : tabs) {
			tab.setRemoteConfigurationDialog(dialog);
			TabItem item = new TabItem(tabFolder, SWT.NONE);
			item.setText(String.valueOf(tab.getName()));
			try {
				tab.createControl(tabFolder);
				item.setImage(tab.getImage());
				Control control = tab.getControl();
				if (control != null)
					item.setControl(control);
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log("Cannot create the tab " + tab.getName(), e);
			}
		}
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tabSelected();
				dialog.update();
			}
		});
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}

	public IRemoteConfigurationTab[] getTabs() {
		return tabs.clone();
	}

	public IRemoteConfigurationTabGroup getTabGroup() {
		return tabGroup;
	}

	public IRemoteConfigurationWorkingCopy getWorkingCopy() {
		return workingCopy;
	}

	/** The tab of the selected item, or null. */
	public IRemoteConfigurationTab getActiveTab() {
		int index = tabFolder.isDisposed() ? -1 : tabFolder.getSelectionIndex();
		return index >= 0 && index < tabs.length ? tabs[index] : null;
	}

	/** Shows the working copy in every tab. */
	public void setWorkingCopy(IRemoteConfigurationWorkingCopy workingCopy) {
		this.workingCopy = workingCopy;
		shownIndex = tabFolder.getSelectionIndex();
		for (IRemoteConfigurationTab tab : tabs)
			initialize(tab);
		refreshItems();
	}

	/** Writes every tab's values into the given working copy. */
	public void apply(IRemoteConfigurationWorkingCopy target, boolean validateOnApply) {
		for (IRemoteConfigurationTab tab : tabs)
			apply(tab, target, validateOnApply);
	}

	/** Writes the active tab's values into the given working copy (the dialog's updates). */
	public void applyActiveTab(IRemoteConfigurationWorkingCopy target) {
		IRemoteConfigurationTab tab = getActiveTab();
		if (tab != null)
			apply(tab, target, false);
	}

	/** The user chose another tab: the tab left writes its values, the tab entered shows the working copy. */
	private void tabSelected() {
		int index = tabFolder.getSelectionIndex();
		if (workingCopy != null && index != shownIndex && index >= 0 && index < tabs.length) {
			if (shownIndex >= 0 && shownIndex < tabs.length)
				apply(tabs[shownIndex], workingCopy, false);
			initialize(tabs[index]);
		}
		shownIndex = index;
	}

	private void initialize(IRemoteConfigurationTab tab) {
		if (!hasControl(tab))
			return;
		try {
			tab.initializeFrom(workingCopy);
		} catch (RuntimeException e) {
			RemoteConfigurationPlugin.log("Cannot show " + workingCopy.getName() + " in the tab " + tab.getName(), e);
		}
	}

	private static void apply(IRemoteConfigurationTab tab, IRemoteConfigurationWorkingCopy target, boolean validateOnApply) {
		if (!hasControl(tab))
			return;
		try {
			tab.performApply(target, validateOnApply);
		} catch (RuntimeException e) {
			RemoteConfigurationPlugin.log("Cannot apply the tab " + tab.getName(), e);
		}
	}

	/**
	 * Validates the tabs in order.
	 *
	 * @return the error message of the first invalid tab, or null when all are valid.
	 */
	public String validate() {
		for (IRemoteConfigurationTab tab : tabs) {
			if (!hasControl(tab))
				continue;
			boolean valid;
			try {
				valid = tab.isValid(workingCopy);
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log("Cannot validate the tab " + tab.getName(), e);
				valid = false;
			}
			if (!valid) {
				String message = tab.getErrorMessage();
				return tab.getName() + ": " + (message != null ? message : "invalid values");
			}
		}
		return null;
	}

	/** The first information message of a tab, or null. */
	public String getMessage() {
		for (IRemoteConfigurationTab tab : tabs) {
			if (hasControl(tab) && tab.getMessage() != null)
				return tab.getMessage();
		}
		return null;
	}

	/** Updates the item texts and images from the tabs (tab names may change). */
	public void refreshItems() {
		if (tabFolder.isDisposed())
			return;
		TabItem[] items = tabFolder.getItems();
		for (int i = 0; i < items.length && i < tabs.length; i++) {
			String name = String.valueOf(tabs[i].getName());
			if (!name.equals(items[i].getText()))
				items[i].setText(name);
		}
	}

	/** Disposes the tab group and the tab folder. */
	public void dispose() {
		try {
			tabGroup.dispose();
		} catch (RuntimeException e) {
			RemoteConfigurationPlugin.log(null, e);
		}
		if (!tabFolder.isDisposed())
			tabFolder.dispose();
	}

	private static boolean hasControl(IRemoteConfigurationTab tab) {
		Control control = tab.getControl();
		return control != null && !control.isDisposed();
	}
}
