/*
 * A standalone launch tab with one multi-line field for program arguments, stored under the
 * tool-arguments attribute. createControl must run before initializeFrom or performApply, because
 * both use the text widget it creates. initializeFrom loads the attribute, defaulting to "", and
 * performApply writes the trimmed text back. setDefaults writes nothing, so a new configuration
 * has no value until applied. Every edit calls updateLaunchConfigurationDialog so the dialog
 * refreshes.
 */
package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import com.pelviza.dpdev.debug.DpDevDebugPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ProgramArgumentsBlock extends AbstractLaunchConfigurationTab {

	private Text fPrgmArgumentsText;

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.ui.AbstractLaunchConfigurationTab#createControl(org
	 * .eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		
		Font font = parent.getFont();
		Group group = new Group(parent, SWT.NONE);
		group.setFont(font);
		group.setLayout(new GridLayout());
		// Fills both directions and grabs extra space, so the group grows with the tab.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		String controlName = "Program arguments: "; //$NON-NLS-1$
		group.setText(controlName);

		// Process arguments text field.
		fPrgmArgumentsText = new Text(group, SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL | SWT.BORDER);
		// FILL_BOTH lets the field take the group's space; the hints ask for about 100 by 40
		// pixels before layout.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 40;
		gd.widthHint = 100;
		fPrgmArgumentsText.setLayoutData(gd);
		fPrgmArgumentsText.setFont(font);
		fPrgmArgumentsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each edit notifies the launch dialog, which can then refresh its buttons and
				// messages for this tab.
				updateLaunchConfigurationDialog();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	@Override
	public String getName() {
		return "Program arguments"; //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.ui.AbstractLaunchConfigurationTab#setDefaults(org
	 * .eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Not used.
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.ui.AbstractLaunchConfigurationTab#initializeFrom(org
	 * .eclipse.debug.core.ILaunchConfiguration)
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {

		try {
			// On a read failure the field keeps its previous text; the status message is shown on
			// the tab and the exception is logged.
			fPrgmArgumentsText.setText(configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage("Exception occurred reading configuration" + e.getStatus().getMessage());
			DpDevDebugPlugin.logError("Exception occurred reading configuration", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.ui.AbstractLaunchConfigurationTab#performApply(org
	 * .eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Leading and trailing whitespace is dropped, so "  -v 3 " is saved as "-v 3"; inner
		// spaces are kept.
		configuration.setAttribute("com.pelviza.dpdev.debug.ATTR_TOOL_ARGUMENTS", fPrgmArgumentsText.getText().trim());
	}
}
