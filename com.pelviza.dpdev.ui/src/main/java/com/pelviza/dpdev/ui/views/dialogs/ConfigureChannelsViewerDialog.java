package com.pelviza.dpdev.ui.views.dialogs;

import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.views.ChannelsViewer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The ConfigureChannelsViewerDialog class is a subclass of 
 * <code>AbstractConfigSelectionDialog</code> that allow the user to configure 
 * different session parameters from the ones specified at the preferences page.
 * Additionally allows the user to change remote configuration source of the 
 * session.
 */
@SuppressWarnings("restriction")
public class ConfigureChannelsViewerDialog extends AbstractConfigSelectionDialog {
	
	// Constants.
	public static final String NUMERIC_PATTERN = "[\\d]{1,5}";    //$NON-NLS-1$
	
	// Variables.
	private ChannelsViewer view;

	private TabFolder folder;
	private Text sampleRateText;
	private Text visibleTimeText;
	private Text maxSamplesText;
	private Button showAllTime;
	private Text targetNameText;
	
	private TabItem connectionOptions;
	private TabItem chartOptions;
	private Composite chartOptionsComposite;
	private Composite connectionOptionsComposite;

	/**
	 * Creates a new instance of <code>ConfigureChannelsViewerDialog</code>.
	 * 
	 * @param parentShell The parent shell, or null to create a top-level shell.
	 * @param title The dialog's title.
	 * @param view The Channels Viewer reference.
	 */
	public ConfigureChannelsViewerDialog(Shell parentShell, String title, ChannelsViewer view) {
		// view must be non-null: its active configuration seeds the superclass before the field is
		// assigned.
		super(parentShell, title, view.getActiveConfiguration());
		this.view = view;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
		// The fixed size is set before the bounds are read so that the centering below uses
		// 400x420.
		shell.setSize(400, 420);
		shell.setMinimumSize(400, 420);
		Display display = DpDevUIPlugin.getStandardDisplay();
		Monitor primary = display.getPrimaryMonitor();
		// Retrieve primary monitor bounds and the shell bounds.
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Calculate the location of the new shell.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#createConfigurationGroup(org.eclipse.swt.widgets.Composite)
	 */
	protected void createConfigurationGroup(Composite parent) {
		folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		// Switching tabs re-validates so that the visible tab's errors are reported first.
		folder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validatePage();
			}
		});
		
		// Connection options
		connectionOptions = new TabItem(folder, SWT.NONE);
		connectionOptions.setText("Connection Settings");
		// This call assigns connectionOptionsComposite, so it must run before setControl or the
		// tab gets a null control.
		createConnectionOptions(folder);
		connectionOptions.setControl(connectionOptionsComposite);
		// Chart options
		chartOptions = new TabItem(folder, SWT.NONE);
		chartOptions.setText("Chart Settings");
		createChartOptions(folder);
		chartOptions.setControl(chartOptionsComposite);

		// Runs after every field exists; each setText fires a modify listener that calls
		// validatePage.
		fillSettings();
	}
	
	/**
	 * Creates the controls corresponding to the connection options.
	 * 
	 * @param parent Parent composite.
	 */
	private void createConnectionOptions(TabFolder parent) {
		connectionOptionsComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		connectionOptionsComposite.setLayout(gridLayout);
		connectionOptionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The inherited configuration selection controls are placed inside the connection tab,
		// above the target name row.
		super.createConfigurationGroup(connectionOptionsComposite);
		
		Label targetNameLabel = new Label(connectionOptionsComposite, SWT.NONE);
		targetNameLabel.setText("iDigi Dia RCI target name: ");
		targetNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		targetNameText = new Text(connectionOptionsComposite, SWT.BORDER);
		targetNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		targetNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
	}
	
	/**
	 * Creates the controls corresponding to the chart settings.
	 * 
	 * @param parent Parent composite.
	 */
	private void createChartOptions(TabFolder parent) {
		chartOptionsComposite = new Composite(parent, SWT.NONE);
		chartOptionsComposite.setLayout(new GridLayout(1, true));
		chartOptionsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// General settings group.
		Group settingsGroup = new Group(chartOptionsComposite, SWT.NONE);
		settingsGroup.setText("General Settings");
		settingsGroup.setLayout(new GridLayout(2, false));
		settingsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label sampleRateLabel = new Label(settingsGroup, SWT.NONE);
		sampleRateLabel.setText("Sample rate (ms): ");
		
		sampleRateText = new Text(settingsGroup, SWT.BORDER);
		sampleRateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sampleRateText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		Label maxSamplesLabel = new Label(settingsGroup, SWT.NONE);
		maxSamplesLabel.setText("Max samples: ");
		
		maxSamplesText = new Text(settingsGroup, SWT.BORDER);
		maxSamplesText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		maxSamplesText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		Label visibleTimeLabel = new Label(settingsGroup, SWT.NONE);
		visibleTimeLabel.setText("Visible time (s): ");
		
		visibleTimeText = new Text(settingsGroup, SWT.BORDER);
		visibleTimeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		visibleTimeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		showAllTime = new Button(settingsGroup, SWT.CHECK);
		showAllTime.setText("Show the complete time period");
		showAllTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		showAllTime.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (showAllTime.getSelection())
					visibleTimeText.setEnabled(false);
				else
					visibleTimeText.setEnabled(true);
				validatePage();
			}
		});
	}
	
	/**
	 * Fills the fields with the current session settings.
	 */
	private void fillSettings() {
		sampleRateText.setText(String.valueOf(view.getSampleRate()));
		maxSamplesText.setText(String.valueOf(view.getMaxSamples()));
		// A visible time of 0 means "show the complete time period"; the disabled field then shows
		// the default in seconds, e.g. 60000 ms gives 60.
		if (view.getVisibleTime() == 0) {
			showAllTime.setSelection(true);
			visibleTimeText.setEnabled(false);
			visibleTimeText.setText(String.valueOf(ChannelsViewer.getPreferenceStore().getDefaultInt("ch_visibleMilliseconds") / 1000));
		} else {
			showAllTime.setSelection(false);
			visibleTimeText.setEnabled(true);
			// Milliseconds to whole seconds by integer division, so 1500 ms shows as 1 and the
			// fraction is lost on the next save.
			visibleTimeText.setText(String.valueOf(view.getVisibleTime() / 1000));
		}
		
		targetNameText.setText(view.getTargetName());
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#applyChanges()
	 */
	protected void applyChanges() {
		IPreferenceStore store = ChannelsViewer.getPreferenceStore();
		// Save channels configuration if dialog is closed via OK button.
		store.setValue("ch_sampleRate", Integer.parseInt(sampleRateText.getText()));
		store.setValue("ch_maxSamples", Integer.parseInt(maxSamplesText.getText()));
		store.setValue("ch_targetName", targetNameText.getText());
		// If the 'Show all time' button is selected, set the visible time to zero
		if (showAllTime.getSelection()) store.setValue("ch_visibleMilliseconds", 0);
		else store.setValue("ch_visibleMilliseconds", Long.parseLong(visibleTimeText.getText()) * 1000l);
		store.setValue("ch_remoteConfigurarionName", selectedConfiguration.getName());
		store.setValue("ch_isCurrentConfigurarion", defaultConfig.getSelection());
		// Change current settings if they have changed.
		if (view.getSampleRate() != Integer.parseInt(sampleRateText.getText()))
			view.changeSampleRate(Integer.parseInt(sampleRateText.getText()));
		if (view.getMaxSamples() != Integer.parseInt(maxSamplesText.getText()))
			view.changeMaxSamples(Integer.parseInt(maxSamplesText.getText()));
		// Short-circuit order matters: with "show all" selected the unvalidated visible time text
		// is never parsed.
		if (showAllTime.getSelection() || view.getVisibleTime() != Long.parseLong(visibleTimeText.getText()) * 1000l) {
			if (showAllTime.getSelection()) view.changeVisibleMilliseconds(0l);
			else view.changeVisibleMilliseconds(Long.parseLong(visibleTimeText.getText()) * 1000l);
		}
		if (!view.getTargetName().equals(targetNameText.getText())) {
			view.changeTargetName(targetNameText.getText());
		}
		// Set the new configuration selected by the user.
		if (view.getActiveConfiguration() != selectedConfiguration) {
			view.setRemoteConfiguration(selectedConfiguration, defaultConfig.getSelection());
			view.performConfigurationChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#validatePage()
	 */
	protected boolean validatePage() {
		// Calls made before the error label exists, or after it is disposed, count as valid and
		// show nothing.
		if (errorMessageLabel == null || errorMessageLabel.isDisposed())
			return true;
		// The section of the selected tab is checked first, so its error message takes priority.
		if (folder.getSelectionIndex() == 0) {
			if (!validateConnectionSettings())
				return false;
			if (!validateChartSettings())
				return false;
		} else {
			if (!validateChartSettings())
				return false;
			if (!validateConnectionSettings())
				return false;
		}
		// The error is cleared only when both sections pass.
		setError(null);
		return true;
	}
	
	/**
	 * Validates the connection settings page.
	 * 
	 * @return <code>true</code> if connection settings are correct, <code>false</code> otherwise.
	 */
	private boolean validateConnectionSettings() {
		// The inherited check covers the remote configuration selection.
		if (!super.validatePage())
			return false;
		//  Validate the new target name.
		if (targetNameText.getText().length() == 0) {
			setError("Target name must have a value. \"idigi_dia\" by default.");
			return false;
		}
		return true;
	}
	
	/**
	 * Validates the chart settings page.
	 * 
	 * @return <code>true</code> if chart settings are correct, <code>false</code> otherwise.
	 */
	private boolean validateChartSettings() {
		// Validate the new Sample Rate, Max Samples & Visible Time values.
		Pattern p = Pattern.compile(NUMERIC_PATTERN);
		if (sampleRateText.getText().length() == 0) {
			setError("Sample rate must have a value");
			return false;
		}
		Matcher m = p.matcher(sampleRateText.getText());
		if (!m.matches()) {
			setError("Sample rate must be a numeric value between 1 and 5 digits");
			return false;
		}
		if (maxSamplesText.getText().length() == 0) {
			setError("Max samples must have a value");
			return false;
		}
		Matcher m1 = p.matcher(maxSamplesText.getText());
		if (!m1.matches()) {
			setError("Max Samples must be a numeric value between 1 and 5 digits");
			return false;
		}
		// The visible time is ignored while the complete time period is shown.
		if (!showAllTime.getSelection()) {
			if (visibleTimeText.getText().length() == 0) {
				setError("Visible time must have a value");
				return false;
			}
			Matcher m2 = p.matcher(visibleTimeText.getText());
			if (!m2.matches()) {
				setError("Visible time must be a numeric value between 1 and 5 digits");
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.ui.views.dialogs.AbstractConfigSelectionDialog#getContextID()
	 */
	@Override
	protected String getContextID() {
		return "com.pelviza.dpdev.ui.configure_channels_explorer";    //$NON-NLS-1$
	}
	
}
