/*
 * Provides the General tab of the DPDev remote configuration dialog, where the user picks a device
 * type, a connection mode (direct LAN/USB/serial, or a remote server reached through SCIHandler)
 * and whether to validate on apply. setDefaults and initializeFrom load widget state from a
 * configuration and cache it in tempConf; performApply writes the widget state back and may run a
 * validation. Validation reads connection settings into fields through retrieveRequiredValues,
 * then runs one of three probes inside the dialog's progress runnable and reports the result
 * through asynchronous message boxes. Widget listeners and the Observer callback refresh the
 * dialog unless fIsInitializing is set.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.addp.devices.Device;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.dpdev.core.PythonRemoteCommandLauncher;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.Dialog;
import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class DPDevGeneralTab extends AbstractRemoteConfigurationTab implements Observer {

	private Button validateConnectionCheckButton;
	private Button validateConnectionButton;
	private Button directConnectButton;
	private Button iDigiConnectButton;
	
	/**
	 * Set only while initializeFrom copies configuration values into widgets, so listeners and
	 * update skip updateRemoteConfigurationDialog during that copy.
	 */
	private boolean fIsInitializing = false;
	
	/*
	 * Attributes
	 */
	//General
    private boolean useIP;
    /**
     * These connection settings are copies filled by retrieveRequiredValues and read by
     * validateConnectionOnApply. They hold what the last call read, from initializeFrom or from a
     * validating performApply, not the live widget values.
     */
    private String comPort;
    private String IP;
    private String hostName;
    
    //iDigi
    private String iDigiIPHost;
	
	/**
	 * Kept as text and parsed with Integer.parseInt at validation time; the stored attribute is an
	 * int converted with String.valueOf.
	 */
	private String tcpTimeout;
	
	private int port;
	private boolean requiresLP;
	private String login;
	private String password;
	
	private String deviceID;
	private String configName;
	
	private Combo deviceType;
	
	private Composite mainComposite;
	
	private DPDLANTab lanTab;
	private DPDiDigiTab iDigiTab;
	
	/**
	 * Configuration last passed to setDefaults, initializeFrom or performApply. The device-type
	 * listener re-initializes lanTab from it, and server-mode validation uses its name to look up
	 * credentials.
	 */
	IRemoteConfiguration tempConf;

	/**
	 * Must be called before the device-type listener or isValid runs, because both dereference
	 * lanTab without a null check.
	 */
	protected void setLANTab(DPDLANTab tab){
		lanTab = tab;
	}
	
	/**
	 * Same requirement as setLANTab: isValid reads iDigiTab whenever the server mode radio is
	 * selected.
	 */
	protected void setiDigiTab(DPDiDigiTab tab){
		iDigiTab = tab;
	}
	/**
	 * Builds a two-column grid in which the device type label and combo share a row, while the
	 * connection mode group and the validation row each span both columns.
	 */
	public void createControl(Composite parent) {

		mainComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 10;
        layout.marginHeight = 10;
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mainComposite.setLayout(layout);
        mainComposite.setLayoutData(gd);
        mainComposite.setFont(parent.getFont());
        setControl(mainComposite);
        
        createDeviceTypeGroup(mainComposite);
        createConnectionTypeGroup(mainComposite);
        createValidateConnectionGroup(mainComposite, 2);
        
        Dialog.applyDialogFont(mainComposite);
        DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(mainComposite, "com.pelviza.dpdev.configuration_general_tab");//$NON-NLS-1$
	}
	
	protected void createDeviceTypeGroup(Composite parent){
		createLabel(parent, "Select the connected device type from the list: ");
		deviceType = createCombo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		deviceType.setItems(DPDevPlugin.getDefault().getSupportedDevices());
		// Preselects the third supported device until setDefaults or initializeFrom picks the
		// saved type; SWT ignores the index if the list has fewer than three items.
		deviceType.select(2);
		
		deviceType.addSelectionListener(new SelectionAdapter(){
			
			public void widgetSelected(SelectionEvent e){
				// Names recognised as USB/UART devices switch lanTab to its alternate layout; any
				// other name restores the standard one.
				if(DPDevPlugin.isUsbUartDeviceName(deviceType.getText()))
					lanTab.createUsbUartConfiguration();
				else
					lanTab.createStandardConfiguration();
				
				// The dialog is refreshed after the layout change, lanTab then reloads its fields
				// from tempConf into the rebuilt controls, and the dialog is refreshed again so
				// that validity reflects the reloaded values.
				if(!fIsInitializing)  {
					updateRemoteConfigurationDialog();
				}
				
				lanTab.initializeFrom(tempConf);
				
				if(!fIsInitializing)  {
					updateRemoteConfigurationDialog();
				}
			}
			
		});
	}
	
	protected void createConnectionTypeGroup(Composite parent){
		final Group group = new Group(parent, SWT.NONE);
        group.setText("Connection Mode");
        group.setLayout(new GridLayout(1, false));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        group.setLayoutData(gd);

        // Both radio buttons sit in one group, so selecting one clears the other. Each only
        // refreshes the dialog; the chosen mode is read later through iDigiConnectButton.
        directConnectButton = createRadioButton(group, "Connect to device using Local Area Network / USB / Serial.");
        directConnectButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if(!fIsInitializing) {
                    updateRemoteConfigurationDialog();
                }
            }
        });
        
        iDigiConnectButton = createRadioButton(group, "Connect to device using iDigi Platform.");
        iDigiConnectButton.addSelectionListener(new SelectionAdapter(){
        	
        	public void widgetSelected(SelectionEvent e){
        		if(!fIsInitializing)
        			updateRemoteConfigurationDialog();
        	}
        });
	}
	
	protected void createValidateConnectionGroup(Composite parent, int colSpan) {
        createSeparator(parent, colSpan);
        
        Composite validateComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        validateComposite.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, colSpan, 1);
        validateComposite.setLayoutData(gd);

        // The checkbox state is saved as VALIDATE_CONNECTION in performApply and also decides
        // there whether validation runs.
        validateConnectionCheckButton = createCheckButton(validateComposite, "Validate Connection on Apply");//$NON-NLS-1$
        validateConnectionCheckButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if(!fIsInitializing) {
                    updateRemoteConfigurationDialog();
                }
            }
        });

        validateConnectionButton = createPushButton(validateComposite, "Validate Connection", null);//$NON-NLS-1$
		GridData gd2 = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
        validateConnectionButton.setLayoutData(gd2);
        validateConnectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Tests the fields from the last retrieveRequiredValues call, not the current
				// widgets, so edits that have not been applied yet are not probed.
				validateConnectionOnApply();
				updateRemoteConfigurationDialog();
			}
		});
    }

    /**
     * Validate connection on selected values (Apply button action).
     * Shows a message dialog with error or OK status.
     */
    private void validateConnectionOnApply() {
		// The probe is chosen by mode. Server mode queries the device list. Otherwise, USB/UART
		// device types open a serial router, and every other type tries a TCP reachability check
		// followed by a session through PythonRemoteCommandLauncher.
		if(isiDigi()){
			// Credentials come from WorkbenchPlugin and are keyed by tempConf's name, so tempConf
			// must be set before validating in this mode.
			final SCIHandler sciHandler = new SCIHandler(iDigiIPHost,
					WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(tempConf.getName()),
					WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(tempConf.getName()),
					null, null);
			try {
				// The runnable reports only through openSyncDialog, which posts to the display
				// thread, so the runnable itself does not touch widgets.
				getRemoteConfigurationDialog().run(true, true,
						new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								monitor.beginTask("Validating connection to " + iDigiIPHost + "...", IProgressMonitor.UNKNOWN);
								// A null list means the query failed, and the handler's error
								// message is shown. Otherwise the list is searched for deviceID,
								// and the matching device's connected flag decides between success
								// and error.
								ArrayList<IDigiDevice> devices = sciHandler.discoveriDigiDevices(20);
								if(devices != null) {
									boolean foundDevice = false;
									for(IDigiDevice device : devices) {
										if(device.getID().equals(deviceID)) {
											foundDevice = true;
											if(device.isConnected()) {
												monitor.done();
												openSyncDialog(false, "Connection validation", "No problems were detected in the selected connection.");
											}
											else {
												monitor.done();
												openSyncDialog(true, "Connection validation", "Device " + deviceID + " is not connected.");
											}
											break;
										}
									}
									// Also reached when the returned list is empty, because no ID
									// could match.
									if(!foundDevice) {
										monitor.done();
										openSyncDialog(true, "Connection validation", "Device " + deviceID + " is not found in iDigi server " + iDigiIPHost);
									}
								}
								else {
									monitor.done();
									openSyncDialog(true, "Connection validation", 
											"Following problems were detected: \n" + sciHandler.getErrorMessage());
								}
							}
				});
			} catch(InvocationTargetException e) {
			} catch(InterruptedException e) {
			}
		}
		else if(!isUsbUartDevice()){
			final String ip;
			// useIP decides which stored address form is probed, the IP field or the host name.
			if (useIP)
				ip = IP;
			else
				ip = hostName;
			
			// Values are copied into finals so the anonymous runnable can capture them. tcpTimeout
			// must parse as an integer; otherwise NumberFormatException is thrown here, before the
			// progress runnable starts.
			final int timeout = Integer.parseInt(tcpTimeout);
			final int finalPort = port;
			final boolean finalRequiresLP = requiresLP;
			final String finalLogin = login;
			final String finalPassword =  password;
			
			try {
				getRemoteConfigurationDialog().run(true, true,
						new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								monitor.beginTask("Validating connection to " + ip+" ...", 5);
								boolean tcpConnected = false;
								PythonRemoteCommandLauncher launcher = null;
								String errorMessage = "";

								// Makes up to five attempts, each worth one unit of the five-unit
								// task. The first success reports and returns, and a failure is
								// reported only after the fifth attempt.
								for (int i = 0; i < 5; i++) {
									if (monitor.isCanceled()) {
										// On cancel, the last error is shown only if an earlier
										// attempt already failed; canceling before the first
										// attempt returns silently.
										if (i > 0 && !tcpConnected &&  errorMessage!=null && errorMessage.length()>0){
											openSyncDialog(true, "Connection validation",
													"Following problems were detected: \n" + errorMessage);
										}
										return;
									}
									// Cleared on each attempt so the final report describes only
									// the last failure.
									errorMessage="";
									try {

										/*
										 * Try DataPoint telnet socket connection
										 */
										InetAddress address = InetAddress.getByName(ip);
										// The reachability timeout is tcpTimeout × 500 ms; with
										// the default 5 that is 2500 ms.
										tcpConnected = address.isReachable(timeout * 500);
										monitor.worked(1);
										if (tcpConnected) {
											// A reachable host is then logged into on the
											// configured port, waiting for the "#> " prompt.
											// timeout / 2 uses integer division, so the default of
											// 5 passes 2.
											launcher = PythonRemoteCommandLauncher.connect(ip, finalPort, finalRequiresLP, finalLogin, finalPassword, "#> ", timeout / 2, configName);
											if ((launcher==null) || (!launcher.isConnected())) {
												tcpConnected = false;
												if (launcher!=null)
													errorMessage=launcher.getErrorMessage();
											}
											// The session only serves as a probe and is closed
											// whether or not it connected.
											if (launcher != null)
												launcher.disconnect();

											if (tcpConnected) {
												monitor.done();
												openSyncDialog(false, "Connection validation",
														"No problems were detected in the selected connection");
												return;
											}
										}
									} catch (final UnknownHostException e) {
										tcpConnected = false;
										errorMessage = e.getMessage();
									} catch (final IOException e) {
										tcpConnected = false;
										errorMessage = e.getMessage();
									}
									// An unreachable host, or a null launcher, leaves errorMessage
									// empty, so a generic text is used in its place.
									if (errorMessage.length()==0)
										errorMessage= "Error while trying to connect.";
									if (i + 1 == 5) {
										monitor.done();
										openSyncDialog(true, "Connection validation",
												"Following problems were detected: \n" + errorMessage);
									}
								}
							}
						});
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
		}
		else{
			try {
				// This local copy shadows the field, so the runnable captures the port value as it
				// was when validation started.
				final String comPort = this.comPort;
				getRemoteConfigurationDialog().run(true, true,
						new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								boolean ok = false;
								String msg = "";
								monitor.beginTask("Validating connection to " + comPort + " ...", 2);
								// An existing router for this port is reused from the manager;
								// otherwise a new one is created just for the probe.
								X3DataRouter router = X3Plugin.getX3RouterManager().getX3Router(comPort);
								if (router == null)
									router = new X3DataRouter(comPort);
								if (router.connect(false)) {
									ok = true;
									msg = "No problems were detected in the selected connection";
									router.disconnectIfPossible();
								} else {
									ok = false;
									msg = "Following problems were detected: "+ "\n" + "Error while trying to connect. " + router.getErrorMessage();
								}
								monitor.worked(1);
								monitor.done();
								// Exactly one dialog is shown, and it is an error dialog when
								// connect returned false.
								openSyncDialog(!ok, "Connection validation", msg);
							}
						});
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
		}
	}
    
    /**
     * Despite the name, asyncExec queues the dialog on the display thread and returns at once, so
     * the progress runnable finishes without waiting for the user to close it.
     */
    private void openSyncDialog(final boolean isError, final String title, final String msg) {
		DPDevPlugin.getStandardDisplay().asyncExec(new Runnable() {
			
			public void run() {
				if (isError)
					MessageDialog.openError(getShell(), title, msg);
				else
					MessageDialog.openInformation(getShell(), title, msg);
			}
		});
	}
    
    /**
     * Writes the fixed default device type, direct mode and validation enabled, then caches the
     * working copy in tempConf for later credential lookup and lanTab reloading.
     */
    public void setDefaults(IRemoteConfigurationWorkingCopy tempConfig) {
    	tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "ConnectPort X4");
    	tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
    	tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION", true);
    	
    	tempConf=tempConfig;
    }
    
	/**
	 * The mode follows the kind of object selected. A Device gives its hardware name and direct
	 * mode, an IDigiDevice gives its product name and server mode, and any other object gives
	 * direct mode with the default type. With null, the defaults are written directly and the
	 * combo is left untouched.
	 */
	public void setDefaults(IRemoteConfigurationWorkingCopy tempConfig, Object selectedDeviceObject) {
		String productName = null;
		
		if(selectedDeviceObject != null) {
			if(selectedDeviceObject instanceof Device) {
				productName = ((Device)selectedDeviceObject).getHardware();
				tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
			}
			else if(selectedDeviceObject instanceof IDigiDevice) {
				productName = ((IDigiDevice)selectedDeviceObject).getProduct();
				tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", true);
			}
			else
				tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
			setDefaultDeviceType(tempConfig, productName);
		}
		else{
			tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "ConnectPort X4");
			tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
		}
		
    	tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION", true);
		tempConf=tempConfig;
	}
	
	/**
	 * Writes productName, or the default type when it is null, then selects the matching combo
	 * item; a name that is not in the combo list leaves the selection unchanged.
	 */
	private void setDefaultDeviceType(IRemoteConfigurationWorkingCopy tempConfig, String productName){
		if(productName != null)
			tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", productName);
		else
			tempConfig.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "ConnectPort X4");
		
		updateDeviceTypeFromConfig(tempConfig);
	}
    
    public void initializeFrom(IRemoteConfiguration configuration) {
    	// The flag is raised around the widget updates so that listener callbacks do not refresh
    	// the dialog mid-load; retrieveRequiredValues runs in the same window to refresh the
    	// cached connection settings.
    	fIsInitializing = true;
    	
    	updateDeviceTypeFromConfig(configuration);
    	updateConnectionTypeFromConfig(configuration);
        updateValidateConnectionFromConfig(configuration);
        
        retrieveRequiredValues(configuration);
        
        fIsInitializing = false;
        tempConf=configuration;
        
        // mainComposite stays null until createControl runs, so initializeFrom also works before
        // the controls exist; the update helpers likewise return early when their widgets are
        // null.
        if(mainComposite != null)
        	mainComposite.layout();
	}
	
	/**
	 * Retrieves and stores required values for DataPoint remote connection/
	 * disconnection.
	 */
	private void retrieveRequiredValues(IRemoteConfiguration configuration){
		
		// Each attribute is read in its own try block, so a failing read falls back only that one
		// value. The fallbacks usually match the attribute defaults, but useIP defaults to true
		// when missing and becomes false on error, and comPort has a default text when missing but
		// becomes empty on error.
		try {
			useIP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true);
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			useIP = false;
		}
		
		try {
			IP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			IP = "";
		}
		
		try {
			hostName = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			hostName = "";
		}
		
		try {
			comPort = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.X3_COM_PORT", "None");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			comPort = "";
		}
		
		try {
			requiresLP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			requiresLP = false;
		}
		
		try {
			login = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "root");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			login = "root";
		}
		
		try {
			password = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "dbps");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			password = "dbps";
		}
		
		try {
			// Stored as an int attribute defaulting to 5, then kept as text for the later
			// parseInt.
			tcpTimeout = String.valueOf(configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5));
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			tcpTimeout = "5";
		}
		
		try {
			port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23);
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			port = 23;
		}
		
		try {
			// CW_IP_SELECTION decides whether the server address comes from the IP attribute or
			// the host name attribute, mirroring useIP for direct mode.
			boolean cwUseIP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_SELECTION", true);
			iDigiIPHost = "";
			if(cwUseIP)
				iDigiIPHost = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_IP_ADDRESS", "");
			else
				iDigiIPHost = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_HOST_NAME", "");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			iDigiIPHost = "";
		}
		try {
			deviceID = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.CW_DEVICE_ID", "");
		} catch(CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			deviceID = "";
		}
		
		// The configuration name is passed to the launcher during TCP validation.
		configName=configuration.getName();
	}
    
    protected void updateDeviceTypeFromConfig(IRemoteConfiguration configuration) {
    	String savedDevice = "ConnectPort X4";
    	
        try {
        	savedDevice = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "ConnectPort X4");
        } catch(CoreException e) {
            RemoteConfigurationPlugin.log(null, e);
        }
        
        // The attribute is read even without controls, but nothing is selected until createControl
        // has built the combo.
        if(deviceType == null)
        	return;
        
		// Uses an exact string match against the combo items; with no match, the current selection
		// stays, such as the initial third item.
		for(int i = 0; i < deviceType.getItemCount(); i++) {
			if(deviceType.getItem(i).equals(savedDevice)){
				deviceType.select(i);
				break;
			}
		}
    }
    
    protected void updateConnectionTypeFromConfig(IRemoteConfiguration configuration) {
        boolean useConnectware = false;
        
        try {
        	useConnectware = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", false);
        } catch(CoreException e) {
            RemoteConfigurationPlugin.log(null, e);
        }
        
        if(iDigiConnectButton == null)
        	return;

        // The radios are always set as a complementary pair, so exactly one mode is shown,
        // matching the stored flag.
        iDigiConnectButton.setSelection(useConnectware);
        directConnectButton.setSelection(!useConnectware);
    }
    
    protected void updateValidateConnectionFromConfig(IRemoteConfiguration configuration) {
        if(validateConnectionCheckButton != null) {
            boolean validateConnection = true;
            
            try {
            	validateConnection = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION", true);
            } catch(CoreException e) {
                RemoteConfigurationPlugin.log(null, e);
            }
            
            validateConnectionCheckButton.setSelection(validateConnection);
        }
    }
    
    /**
     * Decides by the combo's current text, so the device type on screen determines the probe, even
     * before apply.
     */
    private boolean isUsbUartDevice(){
    	return DPDevPlugin.isUsbUartDeviceName(deviceType.getText());
    	
    }
    
    private boolean isiDigi(){
    	// Direct mode is assumed when the controls have not been created.
    	if(iDigiConnectButton != null)
    		return iDigiConnectButton.getSelection();
    	return false;
    }

    /**
     * Reads widgets without null checks, so createControl must have run. The device type is looked
     * up by index in getSupportedDevices, which relies on the combo items having been set from
     * that same array. The working copy is cached in tempConf before any validation, because the
     * server-mode probe reads its name.
     */
    public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean valitateOnApply) {
        
        //Use Connectware
    	configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.USE_CONNECTWARE", iDigiConnectButton.getSelection());
        
        //Device type
    	if(deviceType.getSelectionIndex()!=-1)
    		configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", DPDevPlugin.getDefault().getSupportedDevices()[deviceType.getSelectionIndex()]);

    	//Validate connection
        configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.VALIDATE_CONNECTION", validateConnectionCheckButton.getSelection());
        
        tempConf=configuration;
        
        boolean forceValidation = false;
        try {
        	forceValidation = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION", false);
        }
        catch(CoreException e){
        	forceValidation = false;
        }
        
		// FORCE_VALIDATION triggers one validation regardless of the checkbox and is cleared
		// afterwards, so it acts only once. Settings are reloaded from the configuration being
		// applied first, so the probe tests those values.
		if(forceValidation || (valitateOnApply && validateConnectionCheckButton.getSelection())){
			retrieveRequiredValues(configuration);
			validateConnectionOnApply();
			configuration.setAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.FORCE_VALIDATION", false);
		}
    }
    
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab#getName()
	 */
	@Override
	public String getName() {
		return "General";
	}

	public Image getImage() {
        return DPDevUIImages.getImage("IMG_VIEW_GENERAL_TAB");
    }
	
	/**
	 * Returns false only when the device type text is blank. Otherwise the matching subtab's
	 * verdict only enables or disables the Validate Connection button, and the method reports
	 * valid; without controls it also reports valid.
	 */
	public boolean isValid(IRemoteConfiguration config) {
		// Messages are cleared first so that a message from an earlier check does not remain once
		// the input becomes acceptable.
		setErrorMessage(null);
		setMessage(null);
		
		if(iDigiConnectButton == null)
			return true;
		
		/*
		 * Device type field not filled
		 */
		if(deviceType != null && deviceType.getText().trim().equals("")){
			setErrorMessage("Device type is not valid.");
			validateConnectionButton.setEnabled(false);
			return false;
		}
		
		boolean isValid;
		
		if(iDigiConnectButton.getSelection())
			isValid = iDigiTab.isValid(config);
		else
			isValid = lanTab.isValid(config);
		
		validateConnectionButton.setEnabled(isValid);
		
		return true;
	}

	/**
	 * Observer callback: any change reported by an observed object refreshes the dialog, except
	 * while initializeFrom is running.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if(!fIsInitializing) {
	        updateRemoteConfigurationDialog();
		}
	}
}
