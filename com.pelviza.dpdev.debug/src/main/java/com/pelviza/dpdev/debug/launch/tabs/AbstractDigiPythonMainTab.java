package com.pelviza.dpdev.debug.launch.tabs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Launch configuration tab made of blocks. Each block is itself a launch configuration tab that
 * draws a group into this tab's composite; every call of the dialog is passed on to the blocks
 * in the order they were added. The project block must be added first, because the other blocks
 * read the project attribute it writes.
 */
public abstract class AbstractDigiPythonMainTab extends AbstractLaunchConfigurationTab {

	/**
	 * Help context ID set on the tab's control; subclasses assign it in their constructor. Null or
	 * empty sets no help.
	 */
	protected String helpContext;

	// The blocks of the tab, in registration order.
	private final List<AbstractLaunchConfigurationTab> blocks = new ArrayList<AbstractLaunchConfigurationTab>();

	/**
	 * Adds a block to the tab. Blocks must be added before the tab is used by the dialog.
	 * 
	 * @param block The block to add.
	 */
	protected void addBlock(AbstractLaunchConfigurationTab block) {
		blocks.add(block);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setFont(parent.getFont());
		setControl(composite);
		if (helpContext != null && helpContext.length() > 0)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, helpContext);

		// The blocks draw their groups one below the other, in registration order.
		for (AbstractLaunchConfigurationTab block : blocks) {
			block.setLaunchConfigurationDialog(getLaunchConfigurationDialog());
			block.createControl(composite);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#setLaunchConfigurationDialog(org.eclipse.debug.ui.ILaunchConfigurationDialog)
	 */
	@Override
	public void setLaunchConfigurationDialog(ILaunchConfigurationDialog dialog) {
		super.setLaunchConfigurationDialog(dialog);
		// setDefaults may come before createControl, and the project block then already needs the
		// dialog to name the configuration.
		for (AbstractLaunchConfigurationTab block : blocks)
			block.setLaunchConfigurationDialog(dialog);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		for (AbstractLaunchConfigurationTab block : blocks)
			block.setDefaults(configuration);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		for (AbstractLaunchConfigurationTab block : blocks)
			block.initializeFrom(configuration);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		for (AbstractLaunchConfigurationTab block : blocks)
			block.performApply(configuration);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#isValid(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Every block is checked, so each one refreshes its own messages; the first one with an
		// error message is the one shown.
		boolean valid = true;
		for (AbstractLaunchConfigurationTab block : blocks) {
			if (!block.isValid(launchConfig))
				valid = false;
		}
		return valid;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#canSave()
	 */
	@Override
	public boolean canSave() {
		for (AbstractLaunchConfigurationTab block : blocks) {
			if (!block.canSave())
				return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#getErrorMessage()
	 */
	@Override
	public String getErrorMessage() {
		for (AbstractLaunchConfigurationTab block : blocks) {
			if (block.getErrorMessage() != null)
				return block.getErrorMessage();
		}
		return super.getErrorMessage();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#getMessage()
	 */
	@Override
	public String getMessage() {
		for (AbstractLaunchConfigurationTab block : blocks) {
			if (block.getMessage() != null)
				return block.getMessage();
		}
		return super.getMessage();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return "Main";
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#dispose()
	 */
	@Override
	public void dispose() {
		for (AbstractLaunchConfigurationTab block : blocks)
			block.dispose();
		super.dispose();
	}
}
