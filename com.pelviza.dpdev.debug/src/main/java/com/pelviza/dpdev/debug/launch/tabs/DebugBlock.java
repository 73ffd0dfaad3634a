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
 * Debug settings block. 
 *
 */
public class DebugBlock extends AbstractLaunchConfigurationTab {
	// Widgets.
	private Button alwaysAddButton;
	private Button neverAddButton;
	private Button askMeButton;
	
	// 0 = always stop, 1 = never stop, 2 = ask every time.
	private int stopAtMain;
	
	/*
     * @see ILaunchConfigurationTab#createControl(Composite)
     */
	@Override
    public void createControl(Composite parent)
    {
	    Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setText("Debug Settings");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        group.setLayout(layout);
        group.setFont(font);

        // Create "always stop" button.
        alwaysAddButton = new Button(group, SWT.RADIO);
        alwaysAddButton.setText("Always stop at application startup.");
        // All radios start unselected. initializeFrom() picks one from the stored value.
        alwaysAddButton.setSelection(false);
        alwaysAddButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
            	stopAtMain = 0;
            	updateLaunchConfigurationDialog();
            }
        });
        
        // Create "never stop" button.
        neverAddButton = new Button(group, SWT.RADIO);
        neverAddButton.setText("Never stop at application startup.");
        neverAddButton.setSelection(false);
        neverAddButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
            	stopAtMain = 1;
            	updateLaunchConfigurationDialog();
            }
        });
        
        // Create "ask me" button.
        askMeButton = new Button(group, SWT.RADIO);
        askMeButton.setText("Ask me every remote debugging process.");
        askMeButton.setSelection(false);
        askMeButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
            	stopAtMain = 2;
            	updateLaunchConfigurationDialog();
            }
        });
        
        alwaysAddButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        neverAddButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        askMeButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        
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
	@Override
    public String getName()
    {
		return "Debug Settings";
	}
	
	/*
	 * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	@Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
	    // The fallback of 2 matches setDefaults(), so a missing attribute or a read error shows
	    // "ask me".
	    stopAtMain = 2;
		try {
			stopAtMain = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", stopAtMain);
		} catch (CoreException ce) {}
		alwaysAddButton.setSelection(false);
		neverAddButton.setSelection(false);
		askMeButton.setSelection(false);
		// A stored value outside 0 to 2 selects no radio button. stopAtMain keeps that value and
		// is written back unchanged on apply.
		switch(stopAtMain) {
			case 0:
				alwaysAddButton.setSelection(true);
				break;
			case 1:
				neverAddButton.setSelection(true);
				break;
			case 2:
				askMeButton.setSelection(true);
				break;
		}
	}
	
	/*
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	@Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
		// The field is saved rather than the button states, so it must stay in step with the
		// listeners above.
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", stopAtMain);
	}
	
	/*
	 * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	@Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
		// The default 2 means "ask every time".
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_STOP_AT_MAIN", 2);
	}
	
	/*
	 * @see AbstractLaunchConfigurationTab#isValid(ILaunchConfiguration)
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Only the base check can fail. Once it passes, messages are cleared, since the radio
		// group has no invalid combination.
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
		// Primitive values are stored as they are. Only the String overload turns empty into
		// removal.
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
