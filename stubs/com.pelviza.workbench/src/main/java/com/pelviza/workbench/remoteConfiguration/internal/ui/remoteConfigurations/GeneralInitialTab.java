/* Stand-in for the workbench framework's GeneralInitialTab, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.SWTUtil;
import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Page the Device Manager shows for a configuration type that has no configuration yet (class
 * named by the initialTab attribute of the type's element): the type's name and hints on how to
 * start. Subclasses add their own hints in {@link #addCustomActions(Composite, int)}.
 */
public class GeneralInitialTab extends AbstractRemoteConfigurationTab {

	/** Number of columns of the page's grid. */
	protected static final int COLUMNS = 2;

	private IRemoteConfigurationType remoteConfigurationType;

	public GeneralInitialTab() {
		this(null);
	}

	public GeneralInitialTab(IRemoteConfigurationType remoteConfigurationType) {
		this.remoteConfigurationType = remoteConfigurationType;
	}

	public IRemoteConfigurationType getRemoteConfigurationType() {
		return remoteConfigurationType;
	}

	/** Set by the dialog when the tab was made through the no-argument constructor. */
	public void setRemoteConfigurationType(IRemoteConfigurationType remoteConfigurationType) {
		this.remoteConfigurationType = remoteConfigurationType;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(COLUMNS, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.verticalSpacing = 8;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(parent.getFont());
		setControl(composite);

		Label title = new Label(composite, SWT.NONE);
		title.setFont(JFaceResources.getBannerFont());
		String typeName = remoteConfigurationType != null ? remoteConfigurationType.getName() : "Remote configurations";
		title.setText(typeName);
		title.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, COLUMNS, 1));

		createSeparator(composite, COLUMNS);

		SWTUtil.createWrapCLabel(composite, "There is no configuration of this type yet.", null, 0, COLUMNS);
		SWTUtil.createWrapCLabel(composite, "-Press the 'New' button to create a new configuration.", null, 1, COLUMNS);
		addCustomActions(composite, COLUMNS);
		composite.layout(true, true);
	}

	/**
	 * Hook for further hints or controls, added after the standard ones.
	 *
	 * @param parent the page's composite (a GridLayout).
	 * @param fullColumnspan the number of columns of its grid.
	 */
	protected void addCustomActions(Composite parent, int fullColumnspan) {
	}

	@Override
	public String getName() {
		return "General";
	}

	@Override
	public void initializeFrom(IRemoteConfiguration configuration) {
	}

	@Override
	public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean validateOnApply) {
	}

	@Override
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration) {
	}
}
