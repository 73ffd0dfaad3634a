/*
 * Builds and drives a remote-configuration tab that holds the iDigi connection settings for a
 * device: a device ID, a server chosen by IP address or host name, and an account user name and
 * password. createControl only makes the empty main composite; initializeFrom then builds the
 * widgets, reads the USE_CONNECTWARE flag and fills the fields, with fIsInitializing set so that
 * listener callbacks do not refresh the dialog meanwhile. performApply and the setDefaults
 * variants write the settings back, storing login and password through WorkbenchPlugin under the
 * configuration name rather than as attributes. isValid checks the fields, and the Select...
 * button queries the server through SCIHandler under a progress dialog, copying the chosen device
 * ID into its field.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.addp.devices.Device;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.Dialog;
import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab;
import com.pelviza.workbench.ui.IDigiAccountLinkComposite;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * Specific tab for iDigi devices.
 */
public class DPDiDigiTab extends AbstractRemoteConfigurationTab implements Observer {

	private static final String IP_FORMAT = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";

	private Text iDigiDeviceIDField;

	private Button ipButton;
	private Text ipAddrField;
	private Button hostButton;
	private Text hostNameField;
	private Text usernameField;
	private Text passwordField;

	private Button listDevicesButton;

	/**
	 * True only for the span of initializeFrom, so that setText calls while loading, which fire
	 * modify listeners, and Observer updates do not push half-loaded state to the dialog.
	 */
	private boolean fIsInitializing = false;

	/**
	 * Value of the USE_CONNECTWARE attribute read in initializeFrom; it decides whether the info
	 * banner is shown and whether the controls in configComp are enabled.
	 */
	private boolean isiDigiDevice;
	private Composite mainComposite;
	private FormText infoText;
	/**
	 * Holds the device and server groups; disposed and recreated on each initializeFrom, which
	 * keeps the groups from being added twice.
	 */
	private Composite configComp;
	/**
	 * True while the user-name field differs from the login loaded for this configuration. The
	 * login itself is stored through WorkbenchPlugin, not as an attribute, so this flag, written
	 * as dummyL, is the only trace of an edited login among the working copy's attributes.
	 */
	private boolean dummyLValue = false;
	private boolean dummyPValue = false;
	/**
	 * Login and password last loaded by updateUserPasswordFromConfig; the modify listeners compare
	 * the fields against these to set the dummy flags.
	 */
	private String user = "";
	private String password = "";

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Ignored during initialization so that loading does not trigger dialog refreshes.
		if (!fIsInitializing) updateRemoteConfigurationDialog();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab#
	 * createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {

		// Create main composite.
		mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(gridData);
		mainComposite.setFont(parent.getFont());
		// Registers mainComposite as the tab's control while it is still empty; its content is
		// built later by initializeFrom.
		setControl(mainComposite);
		Dialog.applyDialogFont(mainComposite);
		// F1 help.
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(mainComposite,
				"com.pelviza.dpdev.configuration_idigi_tab");
	}

	/**
	 * Rebuilds the tab body. An earlier banner and configComp are disposed first, since
	 * initializeFrom can run several times against the same mainComposite. When the iDigi option
	 * is off, a FormText banner points the user to the first tab; configComp is then created in
	 * either case.
	 */
	private void createInfoComposite(Composite parent) {
		if (infoText != null && !infoText.isDisposed()) infoText.dispose();
		if (configComp != null && !configComp.isDisposed()) configComp.dispose();

		if (!isiDigiDevice) {
			infoText = new FormText(parent, SWT.BORDER);
			infoText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			infoText.marginWidth = 5;
			infoText.marginHeight = 5;
			infoText.setImage("info", DPDevUIImages.getImage("ETOOL_INFO"));
			infoText.setImage("general_tab", DPDevUIImages.getImage("IMG_VIEW_GENERAL_TAB"));
			GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
			infoText.setLayoutData(gridData);
			infoText.setHyperlinkSettings(new HyperlinkSettings(parent.getDisplay()));
			// The img href values name the images registered just above by key; the link text uses
			// the name of tab index 0, and the listener below selects that same index.
			String infoString = "<form><p vspace=\"false\"><img align=\"middle\" href=\"info\"></img> Select "
					+ "<b>Connect to device using iDigi Platform</b> option inside <a><img align=\"middle\" href=\"general_tab\">"
					+ "</img> " + getRemoteConfigurationDialog().getTabViewer().getTabs()[0].getName()
					+ "</a> tab to enable this page</p></form>";
			infoText.setText(infoString, true, true);
			infoText.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					getRemoteConfigurationDialog().getTabViewer().getTabFolder().setSelection(0);
				}
			});
		}

		// Configuration composite
		configComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		configComp.setLayout(layout);
		// Spans both columns of the two-column mainComposite layout and takes spare space in both
		// directions.
		configComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

	}

	/**
	 * Recursively sets the enabled state of a composite and every descendant; nested composites
	 * recurse, so groups and the fields inside them all follow the same flag.
	 */
	private void enableControls(Composite comptoEnable, boolean enable) {
		comptoEnable.setEnabled(enable);
		for (Control control : comptoEnable.getChildren()) {
			if (control instanceof Composite) enableControls((Composite) control, enable);
			else control.setEnabled(enable);
		}
	}

	/**
	 * Creates the 'Device Settings' parameters group.
	 */
	protected void createiDigiDeviceGroup(Composite parent) {
		Group devSetGroup;
		GridLayout layout;

		// ----------------------------------------
		// Connect via Connectware - Device Settings
		// ----------------------------------------
		devSetGroup = new Group(parent, SWT.NONE);
		devSetGroup.setText("Device Settings");
		// Three columns: label, ID text field and the Select... button.
		layout = new GridLayout(3, false);
		devSetGroup.setLayout(layout);
		devSetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// Device ID
		createLabel(devSetGroup, "Device ID: ");

		iDigiDeviceIDField = createTextField(devSetGroup);
		iDigiDeviceIDField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		iDigiDeviceIDField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!fIsInitializing) updateRemoteConfigurationDialog();
			}
		});

		listDevicesButton = createPushButton(devSetGroup, "Select...", null);
		listDevicesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Discovery needs a valid server, user name and password; serverIsValid applies
				// the same rules as isValid except the device ID, which discovery is used to fill.
				if (serverIsValid()) {
					// The handler takes the address from whichever of IP or host name is selected,
					// plus the current user and password; the two trailing arguments are passed as
					// null.
					final SCIHandler handler = new SCIHandler(getiDigiIPHost(), usernameField.getText(),
							passwordField.getText(), null, null);
					final IRunnableWithProgress discoverOperation = declareDiscoverRunnable(handler);
					runWithProgress(discoverOperation);
				} else {
					MessageDialog.openError(mainComposite.getShell(), "Fill settings", "iDigi server settings are required before connecting to the iDigi account to list available devices.");
				}
			}
		});
	}

	/**
	 * Two-column server group: the IP and host radio rows, then a separator and the user and
	 * password rows, then the account link composite.
	 */
	protected void createiDigiServerGroup(Composite parent) {
		Group iDigiServGroup = new Group(parent, SWT.NONE);
		iDigiServGroup.setText("iDigi Server Settings");
		iDigiServGroup.setLayout(new GridLayout(2, false));
		iDigiServGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		createIPHostGroup(iDigiServGroup);
		createUserPassGroup(iDigiServGroup);
		// The two empty labels fill one row of the two-column grid, leaving a blank line before
		// the link composite.
		new Label(iDigiServGroup, SWT.NONE);
		new Label(iDigiServGroup, SWT.NONE);	
		new IDigiAccountLinkComposite(iDigiServGroup, 2);
	}

	protected void createIPHostGroup(Composite parent) {
		// IP radio button
		ipButton = createRadioButton(parent, "IP Address:");
		ipButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs on both selection and deselection, so the field's enabled state follows the
				// button; the fuller refresh runs only when this button became selected outside
				// initialization.
				ipAddrField.setEnabled(ipButton.getSelection());
				if (ipButton.getSelection() && !fIsInitializing) {
					// updateIPHostFields sets both fields from ipButton's state, so the other
					// field is disabled as well.
					updateIPHostFields();
					updateRemoteConfigurationDialog();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		ipAddrField = createTextField(parent);
		ipAddrField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ipAddrField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!fIsInitializing) updateRemoteConfigurationDialog();
			}
		});

		// Host name
		hostButton = createRadioButton(parent, "Host Name:");
		hostButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirrors the IP button handler for the host-name field.
				hostNameField.setEnabled(hostButton.getSelection());
				if (hostButton.getSelection() && !fIsInitializing) {
					updateIPHostFields();
					updateRemoteConfigurationDialog();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		hostNameField = createTextField(parent);
		hostNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		hostNameField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!fIsInitializing) updateRemoteConfigurationDialog();
			}
		});
	}

	protected void createUserPassGroup(Composite parent) {
		createSeparator(parent, 2);

		// Server user.
		createLabel(parent, "User name:");
		usernameField = createTextField(parent);
		usernameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		usernameField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!fIsInitializing) {
					// The flag is true only while the text differs from the loaded login; typing
					// the loaded value back clears it again.
					dummyLValue = !user.equals(usernameField.getText());
					updateRemoteConfigurationDialog();
				}
			}
		});

		// Server password.
		createLabel(parent, "Password:");
		// Created directly instead of through createTextField so that SWT.PASSWORD masks the
		// input.
		passwordField = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!fIsInitializing) {
					// Same rule as the user-name flag, compared against the loaded password.
					dummyPValue = !password.equals(passwordField.getText());
					updateRemoteConfigurationDialog();
				}
			}
		});
	}

	/**
	 * Enables/disables IP and host name fields depending on whether the IP
	 * radio button is selected.
	 */
	private void updateIPHostFields() {
		ipAddrField.setEnabled(ipButton.getSelection());
		hostNameField.setEnabled(!ipButton.getSelection());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationTab#getName
	 * ()
	 */
	@Override
	public String getName() {
		return "iDigi Connection";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationTab#initializeFrom
	 * (com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration)
	 */
	@Override
	public void initializeFrom(IRemoteConfiguration config) {
		// Set before any widget is built or filled, so setText calls in the update methods do not
		// refresh the dialog; it is cleared only after the fields are filled and enabled or
		// disabled.
		fIsInitializing = true;
		isiDigiDevice = false;
		// Check if iDigi was selected in the General tab.
		try {
			// The current value false serves as the default when the attribute is absent; a read
			// error also falls back to false, which shows the banner and disables the fields.
			isiDigiDevice = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", isiDigiDevice);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			isiDigiDevice = false;
		}
		// Create the composite which will contain iDigi tab content or just an information composite 
		// depending on if the 'isiDigi' attribute is set.
		createInfoComposite(mainComposite);
		// Create iDigi device group.
		createiDigiDeviceGroup(configComp);
		// Create iDigi server group.
		createiDigiServerGroup(configComp);
		// Update the components with configuration info.
		updateDeviceIDFromConfig(config);
		// Order matters: the widgets must exist before these methods fill them, since each one
		// silently skips when its fields are null.
		updateIPHostFromConfig(config);
		updateUserPasswordFromConfig(config);
		// Enable the configuration composite controls depending on if 'isiDigi' setting is true or not.
		enableControls(configComp, isiDigiDevice);
		fIsInitializing = false;
		// Finally refresh the main composite.
		if (mainComposite != null) mainComposite.layout();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationTab#performApply
	 * (com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy
	 * , boolean)
	 */
	@Override
	public void performApply(IRemoteConfigurationWorkingCopy wc, boolean launch) {
		// Both addresses are saved trimmed whichever one is selected; the device ID is saved as
		// typed. Login and password go to WorkbenchPlugin under the working copy's name rather
		// than as attributes.
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", ipButton.getSelection());
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", ipAddrField.getText().trim());
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", hostNameField.getText().trim());
		WorkbenchPlugin.getDefault().setIDigiLoginConfiguration(usernameField.getText(), wc.getName());
		WorkbenchPlugin.getDefault().setIDigiPasswordConfiguration(passwordField.getText(), wc.getName());
		// The dummy flags are stored as the strings true or false.
		wc.setAttribute("dummyL", String.valueOf(dummyLValue));
		wc.setAttribute("dummyP", String.valueOf(dummyPValue));
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", iDigiDeviceIDField.getText());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationTab#setDefaults
	 * (com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(IRemoteConfigurationWorkingCopy wc) {
		// Defaults come from the workbench iDigi preferences and the device ID starts empty; the
		// dummy flags are written with their current values, not reset.
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", WorkbenchPlugin.getDefault().getIDigiIPSelectionPreference());
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", WorkbenchPlugin.getDefault().getIDigiIPPreference());
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", WorkbenchPlugin.getDefault().getIDigiHostNamePreference());
		String login = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		WorkbenchPlugin.getDefault().setIDigiLoginConfiguration(login, wc.getName());
		String password = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		WorkbenchPlugin.getDefault().setIDigiPasswordConfiguration(password, wc.getName());
		wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
		wc.setAttribute("dummyL", String.valueOf(dummyLValue));
		wc.setAttribute("dummyP", String.valueOf(dummyPValue));
	}

	/**
	 * Sets the default values to the given working copy using the given source
	 * information.
	 * 
	 * @param wc
	 *          working copy to set the default values.
	 * @param source
	 *          source information to use.
	 */
	public void setDefaults(IRemoteConfigurationWorkingCopy wc, Object source) {
		// An IDigiDevice source fills every setting from the device, selecting host-name mode with
		// an empty IP; a Device source takes the preference defaults and overrides the device ID
		// only when it has one; anything else, null included, gets the plain defaults.
		if (source instanceof IDigiDevice) {
			IDigiDevice device = (IDigiDevice) source;
			wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", false);
			wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
			wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", device.getHost());
			WorkbenchPlugin.getDefault().setIDigiLoginConfiguration(device.getUser(), wc.getName());
			WorkbenchPlugin.getDefault().setIDigiPasswordConfiguration(device.getPassword(), wc.getName());
			wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", device.getID());
			wc.setAttribute("dummyL", String.valueOf(dummyLValue));
			wc.setAttribute("dummyP", String.valueOf(dummyPValue));
		} else if (source instanceof Device) {
			setDefaults(wc);
			Device device = (Device) source;
			if (device.getDeviceId() != null) {
				wc.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", device.getDeviceId());
			}
		} else setDefaults(wc);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#getImage()
	 */
	@Override
	public Image getImage() {
		return DPDevUIImages.getImage("IMG_VIEW_CONNECTWARE_TAB");
	}

	/**
	 * Update the iDigi Device ID field.
	 * 
	 * @param config
	 */
	private void updateDeviceIDFromConfig(IRemoteConfiguration config) {
		// Does nothing before the widgets exist; a failed read is logged and leaves the field
		// empty.
		if (iDigiDeviceIDField != null) {
			String did = "";
			try {
				did = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			iDigiDeviceIDField.setText(did);
		}
	}

	/**
	 * Updates the iDigi server IP and host fields with values from config.
	 * 
	 * @param config
	 */
	protected void updateIPHostFromConfig(IRemoteConfiguration config) {
		// Selection, address and host name default to the workbench preferences when the
		// configuration lacks them; on a read error any value not yet read stays false or empty,
		// so a failed flag read means host-name mode.
		if (ipButton != null && hostButton != null) {
			boolean ip = false;
			try {
				ip = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION",
						WorkbenchPlugin.getDefault().getIDigiIPSelectionPreference());
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			// Buttons are set as a pair, then updateIPHostFields enables exactly one text field;
			// setSelection does not fire the selection listeners, so this call is needed.
			ipButton.setSelection(ip);
			hostButton.setSelection(!ip);
			updateIPHostFields();
		}
		if (ipAddrField != null && hostNameField != null) {
			String ipAddr = "";
			String hostName = "";
			try {
				ipAddr = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS",
						WorkbenchPlugin.getDefault().getIDigiIPPreference());
				hostName = config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME",
						WorkbenchPlugin.getDefault().getIDigiHostNamePreference());
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			ipAddrField.setText(ipAddr);
			hostNameField.setText(hostName);
		}
	}

	/**
	 * Updates the iDigi server user and password fields with values from the 
	 * workbench preference store.
	 * 
	 * @param config
	 */
	protected void updateUserPasswordFromConfig(IRemoteConfiguration config) {
		if (usernameField != null && passwordField != null) {
			// Values come from WorkbenchPlugin keyed by configuration name, not from config
			// attributes; they become the baseline for the dummy flags, which are reset right
			// after the fields are filled.
			user = WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(config.getName());
			password = WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(config.getName());
			usernameField.setText(user);
			passwordField.setText(password);
			dummyLValue = false;
			dummyPValue = false;
		}
	}

	/**
	 * Reads the live configuration flag rather than the isiDigiDevice field; a missing attribute
	 * or a read error counts as not using iDigi.
	 */
	private boolean useiDigi(IRemoteConfiguration config) {
		try {
			return config.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Validates the main parameters needed to connect to the iDigi: IP/host,
	 * user and password.
	 * 
	 * @return {@code true} if parameters are valid, {@code false} otherwise.
	 * 
	 * @see #ipButton
	 * @see #ipAddrField
	 * @see #hostButton
	 * @see #hostNameField
	 * @see #usernameField
	 * @see #passwordField
	 */
	private boolean serverIsValid() {
		if (ipButton.getSelection()) {
			if (ipAddrField.getText().trim().length() == 0) return false;
			Pattern pattern = Pattern.compile(IP_FORMAT);
			if (!pattern.matcher(ipAddrField.getText().trim()).matches()) return false;
		} else if (!ipButton.getSelection()) {
			if (hostNameField.getText().trim().length() == 0) return false;
		}
		if (usernameField.getText().trim().length() < 1) return false;
		if (passwordField.getText().trim().length() < 1) return false;
		return true;
	}

	@Override
	public boolean isValid(IRemoteConfiguration config) {
		// Messages are cleared first so a now-valid state drops an old error. Checks run in a
		// fixed order, device ID, address, user, password, and only the first failure is reported.
		setErrorMessage(null);
		setMessage(null);
		// If iDigi isn't used then whatever the tab has is a valid configuration.
		if (!useiDigi(config)) return true;
		// Ensure we have a device ID.
		if (iDigiDeviceIDField.getText().trim().length() < 1) {
			setErrorMessage("iDigi Device ID not specified");
			return false;
		}
		// Ensure we have either IP address or hostname.
		if (ipButton.getSelection()) {
			String ipAddr = ipAddrField.getText().trim();
			if (ipAddr.length() < 1) {
				setErrorMessage("IP Address not specified");
				return false;
			}
			Pattern pattern = Pattern.compile(IP_FORMAT);
			if (!pattern.matcher(ipAddr).matches()) {
				setErrorMessage("The IP " + ipAddr + " is not a correct IP.");
				return false;
			}
		} else if (hostButton.getSelection()) {
			if (hostNameField.getText().trim().length() < 1) {
				setErrorMessage("Host Name not specified");
				return false;
			}
		}
		// Ensure we have User name and password. 
		if (usernameField.getText().trim().length() < 1) {
			setErrorMessage("User Name not specified");
			return false;
		}
		if (passwordField.getText().trim().length() < 1) {
			setErrorMessage("Password not specified");
			return false;
		}
		return true;
	}

	/**
	 * Declares and returns the runnable to execute the discover operation with
	 * a progress monitor dialog.
	 * 
	 * @param handler
	 *          the SCI handler.
	 * 
	 * @return The declared discover runnable.
	 */
	private IRunnableWithProgress declareDiscoverRunnable(final SCIHandler handler) {
		// Runs inside the progress service with fork set to true in runWithProgress, so it is off
		// the UI thread and every widget access is wrapped in syncExec on the standard display.
		return new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Retrieving iDigi device list ...", IProgressMonitor.UNKNOWN);
				// Asks the handler for devices with the argument 20; a null result means failure,
				// and the handler's error message is shown instead of a list.
				final ArrayList devices = handler.discoveriDigiDevices(20);
				if (devices == null) {
					DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(mainComposite.getShell(), "Error", handler.getErrorMessage());
						}
					});
					monitor.done();	
				} else {
					// The monitor is marked done before the list dialog opens; syncExec then
					// blocks this thread until the dialog closes.
					monitor.done();
					DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							IDigiDeviceListDialog dialog = new IDigiDeviceListDialog(mainComposite.getShell(), "iDigi Devices found", devices, handler);
							dialog.open();
							// The ID field changes only if the dialog returned a selection;
							// setting it fires the modify listener, which refreshes the dialog.
							if (dialog.getSelectedDeviceID() !=  null)
								iDigiDeviceIDField.setText(dialog.getSelectedDeviceID());
						}
					});
				}
			}

		};
	}

	/**
	 * Starts the progress service from the display thread with fork true and cancelable false. A
	 * failure thrown inside the runnable arrives as InvocationTargetException and is shown with
	 * its cause's message, while an interruption is only printed.
	 */
	private void runWithProgress(final IRunnableWithProgress operation) {
		DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// Display a progress monitor dialog while retrieving the iDigi device list.
					PlatformUI.getWorkbench().getProgressService().run(true, false, operation);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
					MessageDialog.openError(mainComposite.getShell(), "Error",
							"Error retrieving the iDigi device list: " + cause.getMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the trimmed text of whichever field the IP button selects, the same value
	 * serverIsValid checked.
	 */
	private String getiDigiIPHost() {
		if (ipButton.getSelection()) return ipAddrField.getText().trim();
		return hostNameField.getText().trim();
	}

}
