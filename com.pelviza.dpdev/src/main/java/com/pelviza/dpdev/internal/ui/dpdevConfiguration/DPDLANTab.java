/*
 * Builds and drives the connection tab of a remote configuration dialog. It shows either network
 * settings (IP address or host name, telnet login, telnet port, TCP and reboot timeouts) or a COM
 * port list with a reboot timeout, depending on whether the configuration targets a USB/UART
 * device. createControl only makes an empty container; initializeFrom reads the configuration,
 * rebuilds the matching widget set inside that container and loads the values, while the
 * fIsInitializing flag stops widget listeners from refreshing the dialog during the load. Later
 * edits call updateRemoteConfigurationDialog, isValid checks the visible fields and sets an error
 * message, and performApply writes the values back. The two setDefaults methods seed attributes,
 * the second from a discovered device object, and three inner classes filter, sort and label COM
 * port entries that carry a " <UART>" or " <USB>" suffix which the table hides.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.addp.devices.Device;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.addp.UsbUartDevice;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.model.WorkbenchViewerComparator;

/**
 * Also acts as an Observer so that changes in an observed object can refresh the dialog through
 * update, with the same initialization guard as the widget listeners.
 */
public class DPDLANTab extends AbstractRemoteConfigurationTab implements Observer {
	
	/* 
	 * IP: dotted IPv4 address, each octet from 0 to 255.
	 */
	private static final String IP_FORMAT = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\."
				+ "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\."
				+ "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\."
				+ "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";
	
	/** Timeout spinner bounds. */
	private static final int MIN_TCP_TIMEOUT = 0;
	private static final int MAX_TCP_TIMEOUT = 60;
	private static final int MIN_REBOOT_TIMEOUT = 0;
	private static final int MAX_REBOOT_TIMEOUT = 240;
	
	/**
	 * LAN_NAME and USB_NAME become the title of the dialog's second tab, depending on which layout
	 * is built. NONE is the placeholder COM port: it is stored when no port is chosen, always
	 * added to the port list, and rejected by isValid.
	 */
	public static final  String LAN_NAME = "LAN Connection";
	public static final  String USB_NAME = "USB/Serial Connection";
	public static final  String NONE     = "None";					// Default
	
	/**
	 * Returned by getName, so the tab title follows the layout most recently built.
	 */
	private String tabName = LAN_NAME;

	private Button ipButton;
	private Button hostButton;
	private Button requiresLogPwButton;
	
	private Text ipAddrField;
	private Text hostNameField;
	private Text loginField;
	private Text passwField;
	private Text telnetPortField;
	/**
	 * Holds the bare port name as shown in the table, without the " <UART>" or " <USB>" suffix.
	 * fillComPorts uses it to preselect a row, and ComFilter uses it to keep the configured port
	 * visible.
	 */
	private String x3ComPort;
	
	private Spinner TCPTimeoutSpinner;
	private Spinner rebootTimeoutSpinner;
	
	/**
	 * While true, every widget listener skips updateRemoteConfigurationDialog, so filling the
	 * widgets from a configuration does not count as a user edit.
	 */
	private boolean fIsInitializing = false;
	/**
	 * Read from the configuration in initializeFrom. When true, createConfigComposite adds an
	 * explanatory link and initializeFrom disables the whole configuration area.
	 */
	private boolean isiDigiDevice;
	
	private TableViewer comTable;
	private Button showAllComPortsButton;
	private Composite configComp;
	private Composite mainComposite;
	private FormText infoText;
	
	@Override
	public void createControl(Composite parent) {
	    // Only the empty two-column container is made here; its content depends on the
	    // configuration type and is built later by initializeFrom. That is why the create methods
	    // return early while mainComposite is still null.
	    mainComposite = new Composite(parent, SWT.NONE);
	
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(data);
		mainComposite.setFont(parent.getFont());
		
		setControl(mainComposite);
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(mainComposite, 
				"com.pelviza.dpdev.configuration_lan_tab");

	}
	
	/**
	 * The tab title is updated before the null check, so even without a container the tab is
	 * renamed.
	 */
	protected void createStandardConfiguration() {
		// Destroy and create possible composite before creating configuration 
		if (configComp != null && !configComp.isDisposed())
			configComp.dispose();
	
		// Update tab name before building its content
		tabName = LAN_NAME;
		// Index 1 is the position of this tab in the dialog's tab folder. The same index is used
		// by the USB/UART variant, so both layouts rename the same tab.
		getRemoteConfigurationDialog().getTabViewer().getTabFolder().getItem(1).setText(tabName);
		
		if (mainComposite == null)
			return;
		
		createConfigComposite(mainComposite);
		
		// IP && NAME settings
		createIPHostGroup(configComp);
		
		// Builds the network layout in order: address selection, spacer, authentication, then the
		// advanced group with telnet port and TCP timeout included.
		createVerticalSpacer(configComp, 2);
		
		// Telnet login and password
		createAuthenticationGroup(configComp, 2);
		
		// Telnet Port, TCP & Reboot connection timeouts
		createAdvancedSettingsGroup(configComp, 2, true);

		// layout() is needed because the children were disposed and recreated after the container
		// had already been laid out.
		mainComposite.layout();
	}
	
	/**
	 * Same sequence as createStandardConfiguration, but with the COM port table and an advanced
	 * group that holds only the reboot timeout (fHeavySettings false).
	 */
	protected void createUsbUartConfiguration() {
		// Destroy and create possible composite before creating configuration 
		if (configComp != null && !configComp.isDisposed())
			configComp.dispose();
		
		// Update tab name before building its content
		tabName = USB_NAME;
		getRemoteConfigurationDialog().getTabViewer().getTabFolder().getItem(1).setText(tabName);
		
		if (mainComposite == null)
			return;
		
		createConfigComposite(mainComposite);
		
		// COM Port selection
		createComPortGroup(configComp);
		
		createVerticalSpacer(configComp, 2);
		
		// Reboot connection timeout
		createAdvancedSettingsGroup(configComp, 2, false);
		
		mainComposite.layout();
	}
	
	/**
	 * Both disposals come first so that repeated calls from initializeFrom never stack old widgets
	 * above the new ones in mainComposite.
	 */
	protected void createConfigComposite(Composite parent) {
		// Configuration composite is common for USB/UART and standard configuration layouts 
		if (infoText != null && !infoText.isDisposed())
			infoText.dispose();
		if (configComp != null && !configComp.isDisposed())
			configComp.dispose();

		// The info text sits above configComp and links to the first tab, whose name is read from
		// the tab viewer at build time. Activating the link selects tab index 0.
		if (isiDigiDevice) {
			infoText = new FormText(parent, SWT.BORDER);
			infoText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			infoText.marginWidth = 5;
			infoText.marginHeight = 5;
			infoText.setImage("info", DPDevUIImages.getImage("ETOOL_INFO"));
			infoText.setImage("general_tab", DPDevUIImages.getImage("IMG_VIEW_GENERAL_TAB"));
			infoText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			infoText.setHyperlinkSettings(new HyperlinkSettings(parent.getDisplay()));
			infoText.setText("<form>"+
					"<p vspace=\"false\"><img align=\"middle\" href=\"info\"></img> Select <b>Connect to device using Local Area Network / USB / Serial</b> " +
					"option inside <a><img align=\"middle\" href=\"general_tab\"></img> " +
					getRemoteConfigurationDialog().getTabViewer().getTabs()[0].getName() +
					"</a> tab to enable this page</p>" +
					"</form>", true, true);
			infoText.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					getRemoteConfigurationDialog().getTabViewer().getTabFolder().setSelection(0);
				}
				
			});
		}
		
		// configComp spans both columns and grabs extra vertical space, so the advanced group can
		// stretch to the bottom of the page.
		configComp = new Composite(parent, SWT.NONE);
		GridLayout layoutThis = new GridLayout();
		layoutThis.numColumns = 2;
		layoutThis.makeColumnsEqualWidth = false;
		layoutThis.marginWidth = 0;
		layoutThis.marginHeight = 0;
		configComp.setLayout(layoutThis);
		GridData dataComp = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
		dataComp.verticalAlignment = SWT.FILL;
		dataComp.grabExcessVerticalSpace = true;
		dataComp.horizontalSpan = 2;
		configComp.setLayoutData(dataComp);
	}
	
	/**
	 * Walks the control tree recursively, enabling or disabling every descendant. It then
	 * reapplies the dependent rules: login and password follow the check box, the IP field follows
	 * the IP radio button, and the host field follows the other radio button. Without that second
	 * pass, re-enabling would also enable fields whose option is off.
	 */
	private void enableControls(Composite parent, boolean fEnable) {
		parent.setEnabled(fEnable);
		Control []controls = parent.getChildren();
		
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Composite)
				enableControls((Composite)controls[i], fEnable);
			else
				controls[i].setEnabled(fEnable);
		}
		
		if (requiresLogPwButton != null && !requiresLogPwButton.isDisposed())
			updateLoginPassword(fEnable && requiresLogPwButton.getSelection());
		
		if (ipAddrField != null && !ipAddrField.isDisposed())
			ipAddrField.setEnabled(fEnable && ipButton.getSelection());
		
		if (hostNameField != null && !hostNameField.isDisposed())
			hostNameField.setEnabled(fEnable && !ipButton.getSelection());
	}
	
	/**
	 * Create COM port selection group (used when connected device is USB/UART).
	 * 
	 * @param parent The parent composite.
	 */
	protected void createComPortGroup(Composite parent) {
		
		createLabel(parent, "Select the COM Port connected to the device: ");
		
		// The table shows the port list produced by fillComPorts, passed through ComFilter,
		// ordered by ComListViewerComparator and shown without suffixes by ComListLabelProvider.
		comTable = new TableViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.NONE);
		comTable.getTable().setFont(parent.getFont());
		GridData d = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
		d.horizontalSpan = 2;
		d.verticalAlignment = SWT.FILL;
		d.grabExcessVerticalSpace = false;
		// Sized to four rows, so longer port lists scroll.
		d.heightHint = comTable.getTable().getItemHeight() * 4;
		comTable.getTable().setLayoutData(d);
		comTable.getTable().setBackground(comTable.getTable().getBackground());
		comTable.setContentProvider(new ArrayContentProvider());
		comTable.setLabelProvider(new ComListLabelProvider());
		comTable.setComparator(new ComListViewerComparator());
		ViewerFilter filters[] = {new ComFilter()};
		comTable.setFilters(filters);
		
		comTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// The fallback to row 0 always finds an item, because fillComPorts always adds
				// NONE and ComFilter always accepts it. The stored text is the suffix-free label,
				// which is the form x3ComPort keeps.
				if (!fIsInitializing) {
					int sel = comTable.getTable().getSelectionIndex();
					if (sel < 0)
						sel = 0;
					x3ComPort = comTable.getTable().getItem(sel).getText();
					updateRemoteConfigurationDialog();
				}
			}
		});
		
		showAllComPortsButton = new Button(parent, SWT.CHECK);
		showAllComPortsButton.setFont(parent.getFont());
		showAllComPortsButton.setText("Show all COM Ports");
    	d = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
    	d.horizontalSpan = 2;
    	d.horizontalIndent = 5;
    	d.verticalAlignment = SWT.FILL;
    	d.grabExcessVerticalSpace = false;
		showAllComPortsButton.setLayoutData(d);
		showAllComPortsButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Refill the table from the current port list so the UART/USB filter is re-applied */
				fillComPorts(getRemoteConfigurationDialog().getTabViewer().getWorkingCopy(), false);
			}
			
		});
		
		// Fills the table immediately. When called from initializeFrom the initialization flag is
		// still set, so the selection listener ignores the programmatic selection.
		updateComPortFromConfig(getRemoteConfigurationDialog().getTabViewer().getWorkingCopy());
	}
	
	protected void createIPHostGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Connection Settings");
		group.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 2;
		data.verticalAlignment = SWT.FILL;
		data.grabExcessVerticalSpace = false;
		group.setLayoutData(data);

		// IP-HOST Selection
		ipButton = createRadioButton(group, "IP Address:");
        // The two radio buttons share a parent, so SWT makes them mutually exclusive and both
        // listeners fire on a switch. Each listener enables its own field from its own state, and
        // only the newly selected one pushes a dialog update.
        ipButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                ipAddrField.setEnabled(ipButton.getSelection());
                if (ipButton.getSelection() && !fIsInitializing) {
	                updateIPHostFields(ipButton.getSelection());
	                updateRemoteConfigurationDialog();
                }
            }
        });
		
        // IP Address selection
		ipAddrField = createTextField(group);
		GridData dataAddr = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
		dataAddr.verticalAlignment = SWT.CENTER;
		dataAddr.grabExcessVerticalSpace = false;
		ipAddrField.setLayoutData(dataAddr);
		ipAddrField.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent ev){
                if (!fIsInitializing)
                	updateRemoteConfigurationDialog();
            }
        }); 

		hostButton = createRadioButton(group, "Host Name:");
        hostButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                hostNameField.setEnabled(hostButton.getSelection());
                if (hostButton.getSelection() && !fIsInitializing) {
	                // ipButton is passed here too, so after switching to host name the call
	                // disables the IP field and enables the host field.
	                updateIPHostFields(ipButton.getSelection());
	                updateRemoteConfigurationDialog();
                }
            }
        });
		
		// Host Name selection
		hostNameField = createTextField(group);
		GridData dataEnd = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
		dataEnd.verticalAlignment = SWT.CENTER;
		dataEnd.grabExcessVerticalSpace = false;
		hostNameField.setLayoutData(dataEnd);
		hostNameField.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent ev){
                if (!fIsInitializing)
                	updateRemoteConfigurationDialog();
            }
        }); 	
	}

	/**
	 * Create optional telnet authentication group.
	 * 
	 * @param parent The parent composite.
	 * @param numColumns The number of columns of the parent composite.
	 */
	protected void createAuthenticationGroup(Composite parent, int numColumns) {
		// Telnet login and password
		Group authGroup = new Group(parent, SWT.NONE);
		// add default layout
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
		gridData.horizontalSpan = numColumns;
		authGroup.setLayoutData(gridData);
		GridLayout glay = new GridLayout(2, false);
		glay.verticalSpacing = 10;
		glay.marginHeight = 10;
		authGroup.setLayout(glay);
		authGroup.setText("Authentication");
		
		requiresLogPwButton = createCheckButton(authGroup, "Use login information if required");
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 2;
		data.grabExcessVerticalSpace = false;
		requiresLogPwButton.setLayoutData(data);
		requiresLogPwButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (!fIsInitializing) {
					updateRemoteConfigurationDialog();
					// The dialog is refreshed before the fields change state; updateLoginPassword
					// only toggles the fields' enablement and does not touch their text.
					updateLoginPassword(requiresLogPwButton.getSelection());
				}
			}
		});
		
		// Login
		Label label = createLabel(authGroup, "Login:");
		GridData lData = new GridData();
		lData.horizontalIndent = 20;
		label.setLayoutData(lData);
		
		loginField = createTextField(authGroup);
		loginField.addModifyListener((ModifyEvent e) -> {
			if (!fIsInitializing)
				updateRemoteConfigurationDialog();
		});
		
		// Password
		label = createLabel(authGroup, "Password:");
		lData = new GridData();
		lData.horizontalIndent = 20;
		label.setLayoutData(lData);

		passwField = createTextField(authGroup);
		// Characters are masked on screen, but performApply stores the plain field text.
		passwField.setEchoChar('*');
		passwField.addModifyListener((ModifyEvent e) -> {
			if (!fIsInitializing)
				updateRemoteConfigurationDialog();
		});
	}
	
	protected void createAdvancedSettingsGroup(Composite parent, int numColumns, boolean fHeavySettings) {
		// Advanced group for connection settings
		Group advGroup = new Group(parent, SWT.NONE);
		// add default layout
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL | GridData.FILL_VERTICAL);
		gridData.horizontalSpan = numColumns;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		advGroup.setLayoutData(gridData);
		// Four columns: each label takes one cell. The telnet port field spans the remaining
		// three, while each spinner takes one cell, so a label and spinner pair fill half a row.
		GridLayout glay = new GridLayout(4, false);
		glay.verticalSpacing = 10;
		glay.marginHeight = 10;
		advGroup.setLayout(glay);
		advGroup.setText("Advanced Settings");
		
		// In the USB/UART layout this block is skipped, so telnetPortField and TCPTimeoutSpinner
		// are not rebuilt. The USB/UART paths of performApply and isValid never read them.
		if (fHeavySettings) {
			// add telnet port selection
			createLabel(advGroup, "Telnet port:");
			
			telnetPortField = createPortField(advGroup, 3);
			GridData gridDataP = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
			gridDataP.verticalSpan = 1;
			gridDataP.widthHint = 100;
			gridDataP.verticalAlignment = SWT.CENTER;
			gridDataP.horizontalSpan = 3;
			telnetPortField.setLayoutData(gridDataP);
			telnetPortField.addModifyListener((ModifyEvent e) -> {
				if (!fIsInitializing)
					updateRemoteConfigurationDialog();
			});
			
			// add TCP connections timeout selection
			createLabel(advGroup, "TCP Connections TimeOut (seconds):");
			
			TCPTimeoutSpinner = createTimeoutSpinner(advGroup, 1, MIN_TCP_TIMEOUT, MAX_TCP_TIMEOUT);
			TCPTimeoutSpinner.addModifyListener((ModifyEvent e) -> {
				if (!fIsInitializing)
					updateRemoteConfigurationDialog();
			});
		}

		// add reboot connections timeout selection
		createLabel(advGroup, "Reboot TimeOut (seconds):");
		
		rebootTimeoutSpinner = createTimeoutSpinner(advGroup, 1, MIN_REBOOT_TIMEOUT, MAX_REBOOT_TIMEOUT);
		rebootTimeoutSpinner.addModifyListener((ModifyEvent e) -> {
			if (!fIsInitializing) {
				updateRemoteConfigurationDialog();
			}
		});
	}

	/**
	 * Enables or disables the IP and Host name text fields.
	 */
	private void updateIPHostFields(boolean fIpEnabled){
		ipAddrField.setEnabled(fIpEnabled);
		hostNameField.setEnabled(!fIpEnabled);
	}

	/**
	 * Enables or disables the Login and Password text fields.
	 */
	protected void updateLoginPassword(boolean fEnabled){
		// Null checks cover calls made before the authentication group exists, such as from
		// enableControls in the USB/UART layout.
		if (loginField != null)
			loginField.setEnabled(fEnabled);
		if (passwField != null)
			passwField.setEnabled(fEnabled);
	}
	
	@Override
	public String getName() {
		return tabName;
	}
	
	@Override
	public Image getImage() {
		return DPDevUIImages.getImage("IMG_VIEW_LAN_TAB");
	}
	
	public void initializeFrom(IRemoteConfiguration configuration) {
		// The order matters: x3ComPort and isiDigiDevice must be read before the layout is built,
		// because fillComPorts preselects by x3ComPort and createConfigComposite checks
		// isiDigiDevice. On a read failure each value falls back to NONE or false.
		fIsInitializing = true;

		/* Get the COM port used by the connection */
		try {
			x3ComPort = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", DPDLANTab.NONE);
		} catch (CoreException e1) {
			RemoteConfigurationPlugin.log(null, e1);
			x3ComPort = DPDLANTab.NONE;
		}
		
		/* Get if connection is to iDigi device */
		isiDigiDevice = false;
		try {
			isiDigiDevice = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", isiDigiDevice);
		} catch (CoreException e1) {
			RemoteConfigurationPlugin.log(null, e1);
			isiDigiDevice = false;
		}
		
		// Only the network layout loads address, authentication, telnet port and TCP timeout. The
		// USB/UART layout loads its port selection while the COM group is being built.
		if (!DPDevPlugin.isUsbUartDevice(configuration)){
			
			/* Create and update configuration */
			createStandardConfiguration();
			updateIPHostFromConfig(configuration);
			updateAuthenticationFromConnection(configuration);
			updateTelnetPortFromConfig(configuration);
			updateTcpConnTimeoutFromConfig(configuration);
		
		} else {
			createUsbUartConfiguration();
		}

		updateRebootTimeoutFromConfig(configuration);
		
		// Runs after all values are loaded, because the dependent enable rules in enableControls
		// read the freshly set radio and check box states.
		enableControls(configComp, !isiDigiDevice);
		
		fIsInitializing = false;

		if (mainComposite != null)
		    mainComposite.layout();
	}
	
	protected void updateComPortFromConfig(IRemoteConfiguration configuration) {
		// Skipped when the table was never built or was disposed by a layout switch.
		if (comTable != null && comTable.getTable() != null && !comTable.getTable().isDisposed()) {
			/* Reload the system port list into the table */
			fillComPorts(configuration, true);
		}
	}
	
	protected void updateIPHostFromConfig(IRemoteConfiguration configuration) {
		// Defaults to IP mode when the attribute is missing. The field enablement uses the same
		// value, so it always matches the radio buttons.
		boolean fUseIP = true;
		if (ipButton != null && hostButton != null){
			try {
				fUseIP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", fUseIP);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			ipButton.setSelection(fUseIP);
			hostButton.setSelection(!fUseIP);
		}
		
		if (ipAddrField != null && hostNameField != null){
			ipAddrField.setEnabled(fUseIP);
			hostNameField.setEnabled(!fUseIP);
			
			String ip = "";
			String hostName = "";
			try {
				ip = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", ip);
				hostName = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", hostName);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			ipAddrField.setText(ip);
			hostNameField.setText(hostName);
		}
	}

	protected void updateAuthenticationFromConnection(IRemoteConfiguration configuration) {
		// Stays false if the check box is absent, so the login fields are then left disabled.
		// Missing user and password attributes fall back to fixed defaults.
		boolean fRequireAuthen = false;
		if (requiresLogPwButton != null) {
			try {
				fRequireAuthen = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", fRequireAuthen);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			requiresLogPwButton.setSelection(fRequireAuthen);
		}
		
		if (loginField != null && passwField != null) {
			loginField.setEnabled(fRequireAuthen);
			passwField.setEnabled(fRequireAuthen);
			String user = "";
			String pass = "";
			try {
				user = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root");
				pass = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "dbps");
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			loginField.setText(user);
			passwField.setText(pass);
		}
			
	}

	protected void updateTelnetPortFromConfig(IRemoteConfiguration configuration) {
		if (telnetPortField != null) {
			// A missing attribute yields the sentinel -1, shown as an empty field, which isValid
			// then reports as "Telnet Port number must be specified". The initial 23 survives only
			// when the read throws.
			int port = 23;
			try {
				port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", -1);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			if (port == -1)
				telnetPortField.setText("");
			else
				telnetPortField.setText(port + "");
		}
	}
	protected void updateTcpConnTimeoutFromConfig(IRemoteConfiguration configuration) {
		if (TCPTimeoutSpinner != null) {
			// A missing attribute reads as -1 and is shown as 5 seconds, the same value
			// setDefaults stores.
			int timeout = 5;
			try {
				timeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", -1);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			if (timeout == -1)
				TCPTimeoutSpinner.setSelection(5);
			else					
				TCPTimeoutSpinner.setSelection(timeout);
		}
	}

	protected void updateRebootTimeoutFromConfig(IRemoteConfiguration configuration) {
		if (rebootTimeoutSpinner != null) {
			// The default is 60 seconds for network devices and 15 for USB/UART ones. A stored
			// value always wins, for example 120 stays 120.
			int timeout = 60;
			if (DPDevPlugin.isUsbUartDevice(configuration))
				timeout = 15;
			try {
				timeout = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", timeout);
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			rebootTimeoutSpinner.setSelection(timeout);
		}
	}

	/* Returns if connection must be done to iDigi device. */
	private boolean useiDigi(IRemoteConfiguration configuration) {
		// A failed read is treated as false, so validation then continues with the normal checks.
		try {
			return configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean fPort) {
		try {
			// The reboot timeout is written in both modes; unparsable spinner text stores 60.
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", Integer.parseInt(rebootTimeoutSpinner.getText().trim()));
		} catch (NumberFormatException nfe) {
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", 60);
		}		
		// For USB/UART only the COM port is written, taken from the selected row or row 0, as its
		// suffix-free label. Network attributes already in the configuration are left untouched.
		if (DPDevPlugin.isUsbUartDevice(configuration)) {
			if (comTable == null || comTable.getTable() == null || comTable.getTable().isDisposed())
				return;
			int sel = comTable.getTable().getSelectionIndex();
			if (sel < 0)
				sel = 0;
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", comTable.getTable().getItem(sel).getText());
		} else {
			if (ipButton == null || ipButton.isDisposed())
				return;
			// Both the IP address and the host name are stored whichever radio button is on;
			// IP_SELECTION decides which one is used.
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", ipButton.getSelection());
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", ipAddrField.getText().trim());
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", hostNameField.getText().trim());
			/* authentication */
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", requiresLogPwButton.getSelection());
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", loginField.getText());
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", passwField.getText());
			try {
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", Integer.parseInt(telnetPortField.getText().trim()));
			} catch (NumberFormatException nfe) {
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", "");
			}		
			/* TCP timeout */
			try {
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", Integer.parseInt(TCPTimeoutSpinner.getText().trim()));
			} catch (NumberFormatException nfe) {
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", "5");
			}		
		}
	}
	
	@Override
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration) {
		
		// Baseline values for a new configuration: no COM port, IP mode, telnet port 23, TCP
		// timeout 5, and a reboot timeout of 15 for USB/UART or 60 otherwise.
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", DPDLANTab.NONE);
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION", true);
		/* authentication */
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root");
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "dbps");
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23);
		/* TCP timeout */
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
		int rbt = 60;
		if (DPDevPlugin.isUsbUartDevice(configuration))
			rbt = 15;
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", rbt);
	}

	public void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object device) {
		
		// Fills attributes from a discovered device object. MAC is derived only to decide whether
		// the connection fields are written; its value is not stored.
		String ipAddress = null;
			String MAC = null;
		
		if (device != null) {

				// A UsbUartDevice supplies only a hardware value, while Device and IDigiDevice
				// also supply an IP address. Any other object, or null, skips straight to the
				// shared defaults below.
				if (device instanceof UsbUartDevice) {
				MAC = ((UsbUartDevice) device).getHardware().toLowerCase();			
			} else if (device instanceof Device) {
				MAC = ((Device)device).getHardware().toLowerCase();
				ipAddress = ((Device)device).getIpAddress().toString();
			} else if (device instanceof IDigiDevice) {
				MAC = ((IDigiDevice)device).getProduct().toLowerCase();
				ipAddress = ((IDigiDevice)device).getIP();
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", DPDLANTab.NONE);
			}
			
			if (MAC != null) { 
				// A USB/UART device stores its COM port. A device with an address turns on IP mode
				// and stores that address.
				if (device instanceof UsbUartDevice) {
					configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", 
							((UsbUartDevice)device).getComPort());					
								} else if (ipAddress != null) {
					configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
					/* Store IP address */
							configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", ipAddress);
			} else
					configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
			}
		} 
		// These are written for every device, so the host name is always cleared and
		// authentication, telnet port and TCP timeout are reset whatever was stored before.
		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");
			/* authentication */
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root");
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "dbps");
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23);
			/* TCP timeout */
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
			int rbt = 60;
			if (device instanceof UsbUartDevice)
				rbt = 15;
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.REBOOT_TIMEOUT", rbt);

			// Only USB/UART devices are marked valid right away; other devices are left to
			// validation.
			if (device instanceof UsbUartDevice)
				configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", true);
	}
	
	/**
	 * Fills the COM port table, reloading the system port list when fRefresh is set,
	 * and selects the configured port.
	 */
	private void fillComPorts(IRemoteConfiguration configuration, boolean fRefresh) {
		ArrayList<String> ports;
		// Refreshing queries the system for ports with their type suffixes. Otherwise the current
		// table input list is reused.
		if (fRefresh)
			ports = COMPortUtils.getPortsListWithSuffix();
		else
			ports = (ArrayList<String>)comTable.getInput();
		
		comTable.getTable().removeAll();	
		// The first filter is replaced by a new ComFilter so the viewer filters the new input
		// again, using the current check box state and x3ComPort.
		comTable.removeFilter(comTable.getFilters()[0]);
		comTable.addFilter(new ComFilter());
		
		// NONE is added to the list itself, so it is always present and survives later refills
		// that reuse this same list.
		if (!ports.contains(DPDLANTab.NONE))
			ports.add(DPDLANTab.NONE);
		comTable.setInput(ports);
		
		for (int j = 0; j < comTable.getTable().getItemCount(); j++) {
			// Row text is the suffix-free label, so it is compared directly with x3ComPort: a
			// stored "COM3" selects the row for "COM3 <UART>".
			if (comTable.getTable().getItem(j).getText().equals(x3ComPort)) {
				comTable.getTable().select(j);
				break;
			}
		}

		// With no match, row 0 is selected. A port without a suffix, such as NONE, sorts into the
		// lowest category and comes first, and isValid rejects NONE.
		if (comTable.getTable().getSelectionIndex() < 0)
			comTable.getTable().select(0);
	}

	@Override
	public boolean isValid(IRemoteConfiguration configuration) {
		// Messages are cleared first, so a passing check leaves no stale error from an earlier
		// call.
		setErrorMessage(null);
		setMessage(null);
	/* configuration is valid when connection is to iDigi device */
		if (useiDigi(configuration))
			return true;
	/* configuration validation when connection is to USB/UART devices */
		if (DPDevPlugin.isUsbUartDevice(configuration)) {
			// Without a live table there is nothing to check, so the configuration is accepted.
			if (comTable == null || comTable.getTable() == null || comTable.getTable().isDisposed())
				return true;
			int sel = comTable.getTable().getSelectionIndex();
			if (sel < 0) {
				setErrorMessage("Select a valid COM Port from the list.");
				return false;
			} else if (comTable.getTable().getItem(sel).getText().equals(DPDLANTab.NONE) || comTable.getTable().getItem(sel).getText().trim().length() == 0) {
				setErrorMessage("Specified COM Port is not valid.");
				return false;
			}
			String reboot = rebootTimeoutSpinner.getText().trim();
			if (reboot.length() < 1) {
				setErrorMessage("Reboot TimeOut not specified");
				return false;
			}
			//check only numeric chars are present
			for (int i = 0; i < reboot.length(); i++) {
				// Only decimal digits are accepted, which also rules out a sign or spaces inside
				// the value.
				if ("0123456789".indexOf(reboot.charAt(i)) == -1) {
					setErrorMessage("Incorrect Reboot TimeOut");
					return false;
				}
			}
		} else {
			/* configuration validation when connection is to regular device */
			if (ipButton == null || ipButton.isDisposed())
				return true;
			/* IP or HOST have to get content */
			if (ipButton.getSelection()) {
				String addr = ipAddrField.getText().trim();
				
				/* Check IP address is available*/
				if (addr.length() < 1) {
					setErrorMessage("IP Address not specified");
					return false;
				}				
				
				Pattern pat = Pattern.compile(IP_FORMAT);
				Matcher mat = pat.matcher(addr);
				/* Check IP address format */
				if (!mat.matches()) {
					setErrorMessage("The IP " + addr + " is not a correct IP.");
					return false;
				}
			} else if (hostButton.getSelection()){
				/* Check host name is available*/
				if (hostNameField.getText().trim().length() < 1) {
					setErrorMessage("Host Name not specified");
					return false;
				}
			} else {
				setErrorMessage("IP Address or Host Name required for remote configuration");
				return false;				
			}
	
			/* Check telnet port */
			String port = telnetPortField.getText().trim();
			if (port.length() < 1) {
				setErrorMessage("Telnet Port number must be specified");
				return false;
			}
			// The digit scan runs before parsing. A digit-only value too large for an int, such as
			// "99999999999", makes parseInt throw and gives "Incorrect Telnet Port Number", while
			// "70000" parses and fails the range check.
			for (int i = 0; i < port.length(); i++) {
				if ("0123456789".indexOf(port.charAt(i)) == -1) {
					setErrorMessage("Incorrect Telnet Port Number");
					return false;
				}
			}
			try {
				int iPort =  Integer.parseInt(port);
				if (iPort < 0 || iPort > 65535) {
					setErrorMessage("Invalid Telnet Port Number [0 ... 65535]");
					return false;
				}
			} catch (NumberFormatException nfe1){
				setErrorMessage("Incorrect Telnet Port Number");
				return false;
			}
	
			/* Check TCP timeout */
			String time = TCPTimeoutSpinner.getText().trim();
			if (time.length() < 1) {
				setErrorMessage("TCP Connections TimeOut not specified");
				return false;
			}
			for (int i = 0; i < time.length(); i++) {
				if ("0123456789".indexOf(time.charAt(i)) == -1) {
					setErrorMessage("Incorrect TCP Connections TimeOut");
					return false;
				}
			}
			
			String reboot = rebootTimeoutSpinner.getText().trim();
			if (reboot.length() < 1) {
				setErrorMessage("Reboot TimeOut not specified");
				return false;
			}
			for (int i = 0; i < reboot.length(); i++) {
				if ("0123456789".indexOf(reboot.charAt(i)) == -1) {
					setErrorMessage("Incorrect Reboot TimeOut");
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// Notifications from the observed object behave like widget edits: they refresh the dialog
		// except during initializeFrom.
		if (!fIsInitializing)
			updateRemoteConfigurationDialog();
	}
	
	/**
	 * Decides which raw port entries, with suffixes, appear in the table. The check box overrides
	 * everything, and NONE is always shown.
	 */
	private class ComFilter extends ViewerFilter {
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return isCompatible((String)element);
		}
		
		private boolean isCompatible(String comport) {
			if (showAllComPortsButton.getSelection()) 
				return true;

			if (comport.equals(DPDLANTab.NONE))
				return true;
			
			IRemoteConfigurationWorkingCopy configuration = getRemoteConfigurationDialog().getTabViewer().getWorkingCopy();

			// Compatible ports with USB devices
			if (DPDevPlugin.isUsbDevice(configuration)) {
				if (comport.indexOf(" <USB>") != -1)
					return true;
				if (comport.indexOf(" <UART>") != -1 && comport.equals(x3ComPort + " <UART>"))
					return true;
			}
			
			// Compatible ports with UART devices
			if (DPDevPlugin.isUartDevice(configuration)) {
				if (comport.indexOf(" <UART>") != -1)
					return true;
				if (comport.indexOf(" <USB>") != -1 && comport.equals(x3ComPort + " <USB>"))
					return true;
				return false;
			}
			
			return false;
		}
	}
	
	private class ComListViewerComparator extends WorkbenchViewerComparator {
		@Override
		public int category(Object element) {
			// UART ports get category 1 and USB ports category 2. Anything else keeps the
			// inherited category, and the viewer sorts by category and then by label.
			String comport = element == null ? "" : element.toString(); //$NON-NLS-1$
			if (comport.indexOf(" <UART>") != -1)
				return 1;
			if (comport.indexOf(" <USB>") != -1)
				return 2;
			return super.category(element);
		}
	}
	
	private class ComListLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			String comport = element == null ? "" : element.toString(); //$NON-NLS-1$
			if (comport.indexOf(" <UART>") != -1)
				return DPDevUIImages.getImage("IMG_OBJ_SERIAL_PORT");
			if (comport.indexOf(" <USB>") != -1)
				return DPDevUIImages.getImage("IMG_OBJ_USB_PORT");
			return null;
		}

		@Override
		public String getText(Object element) {
			String comport = element == null ? "" : element.toString(); //$NON-NLS-1$
			// Cuts the text at the first suffix found, trying UART before USB, so "COM5 <USB>"
			// shows as "COM5". Selection handling and fillComPorts compare against this stripped
			// form.
			int index = comport.indexOf(" <UART>");
			if (index == -1)
				index = comport.indexOf(" <USB>"); //$NON-NLS-1$
			if (index != -1)
				comport = comport.substring(0, index);
			return comport;
		}
	}
}
