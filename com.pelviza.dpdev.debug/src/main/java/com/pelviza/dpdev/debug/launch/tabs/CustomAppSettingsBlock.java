package com.pelviza.dpdev.debug.launch.tabs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Advanced settings block. 
 *
 */
public class CustomAppSettingsBlock extends AbstractLaunchConfigurationTab {
	// Widgets.
	private Button fUploadResources;
		
	/*
     * @see ILaunchConfigurationTab#createControl(Composite)
     */
	public void createControl(Composite parent) {
	    Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setText("Advanced Settings");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        group.setLayout(layout);
        group.setFont(font);

        // Create upload resources button.
        fUploadResources = new Button(group, SWT.CHECK);
        fUploadResources.setText("Upload project resources to the target before launch.");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fUploadResources.setLayoutData(gd);
        fUploadResources.setFont(font);
        fUploadResources.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
            	updateLaunchConfigurationDialog();
            }
        });
        
        // Subclasses add widgets to the same single-column group, so each new widget gets its own
        // row below the checkbox.
        extendSettingsBlock(group);
	}
	
	/**
	 * Called to create any additional widgets.
	 * 
	 * @param parent parent composite
	 */
	protected void extendSettingsBlock(Composite parent) { }
	
	/*
	 * @see ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return "Advanced Settings";
	}
	
	/*
	 * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Check the widget has been created.
		if (fUploadResources == null) {
			return;
		}
		// The default of true matches setDefaults(), so a configuration without this attribute
		// shows the box checked. A read error also falls back to true.
		boolean uploadResources = true;
		try {
			uploadResources = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", true);
		} catch (CoreException ce) {}
		fUploadResources.setSelection(uploadResources);
	}
	
	/*
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Check the widget has been created.
		if (fUploadResources == null) {
			// Without the widget, apply leaves the stored attribute as it was instead of
			// overwriting it with a default.
			return;
		}
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", fUploadResources.getSelection());
	}
	
	/*
	 * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_UPLOAD_RESOURCES", true);
	}
	
	/*
	 * @see AbstractLaunchConfigurationTab#isValid(ILaunchConfiguration)
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Only the base check can fail. Once it passes, any earlier message is cleared, since this
		// block has no invalid states of its own.
		boolean result = super.isValid(launchConfig);
		if (!result) {
			return false;
		}
		setErrorMessage(null);
		setMessage(null);
		
		return true;
	}

	/**
	 * Sets the attribute value on the specified configuration, widely accepting null.
	 * 
	 * @param configuration configuration to update
	 * @param attribute attribute name
	 * @param value new value or <code>null</code>
	 */
	protected void setAttribute(ILaunchConfigurationWorkingCopy configuration, String attribute, String value) {
		// Null and empty are treated the same and stored as a null String, which removes the
		// attribute.
		if (value == null || value.length() == 0) {
			configuration.setAttribute(attribute, (String)null);
		} else {
			configuration.setAttribute(attribute, value);
		}
	}
	
	/**
	 * Sets the attribute value on the specified configuration.
	 * 
	 * @param configuration configuration to update
	 * @param attribute attribute name
	 * @param value new value
	 */
	protected void setAttribute(ILaunchConfigurationWorkingCopy configuration, String attribute, int value) {
		// Unlike the String overload, primitive values are stored as they are, with no removal
		// case.
		configuration.setAttribute(attribute, value);
	}
	
	/**
	 * Sets the attribute value on the specified configuration.
	 * 
	 * @param configuration configuration to update
	 * @param attribute attribute name
	 * @param value new value
	 */
	protected void setAttribute(ILaunchConfigurationWorkingCopy configuration, String attribute, boolean value) {
		configuration.setAttribute(attribute, value);
	}
}
