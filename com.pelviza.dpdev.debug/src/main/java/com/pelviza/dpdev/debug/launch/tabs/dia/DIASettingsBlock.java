/*
 * Builds the Presentations part of the DIA launch tab and keeps it in step with both the launch
 * configuration and the presentations declared in the project's YML file. When the project name
 * changes, the listener resolves the workspace project, checks its DIA nature and finds its YML
 * file. updatePresentations then picks one console and one web presentation into the shared
 * console and web fields, and enablePresentations copies them into the checkboxes, radios and text
 * fields. initializeFrom and performApply move the same seven attributes between the configuration
 * and the widgets, while setDefaults derives them from the YML file through initializeYMLFile.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.debug.launch.tabs.CustomAppSettingsBlock;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.ui.editors.YMLParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * The DIA specific settings block.
 * 
 */
public class DIASettingsBlock extends CustomAppSettingsBlock {
	// Constants.
	protected static final int MIN_TIMEOUT = 60;
	/**
	 * Both bounds are in seconds and reach the spinner and the clamp in performApply only through
	 * getMinTimeout and getMaxTimeout, so a subclass changes the range by overriding those methods
	 * rather than these constants.
	 */
	protected static final int MAX_TIMEOUT = 300;
	
	// Variables.
	private File ymlFile = null;
	/**
	 * Set only by the project listener, and left null unless the named resource is an existing
	 * project with the DIA nature.
	 */
	private IProject fProject = null;
	
	/**
	 * Picked by updatePresentations and shared with enablePresentations and initializeYMLFile;
	 * null when there is no parsed YML file or it has no console presentation.
	 */
	private PresentationElement console = null;
	/**
	 * Holds the embedded web presentation if the YML has one, otherwise the generic web one,
	 * otherwise null.
	 */
	private PresentationElement web = null;
	
	/**
	 * These widgets are created in extendSettingsBlock, and the listener, initializeFrom and
	 * enablePresentations dereference them, so that method must run first.
	 */
	private Spinner timeFPresenSpinner;
	private Button consoleCheckButton;
	private Button webCheckButton;
	private Button webServerYes;
	private Button webServerNo;
	private Label consoleLabel;
	private Label webLabel;
	private Label webServer;
	private Label webPort;
	private Text consoleText;
	private Text webText;
	private Text webPortText;
	
	private ModifyListener fProjectModifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			Widget e2 = e.widget;
			
			if (e2 instanceof Text) {
				Text text = (Text)e2;
				String projectName = text.getText();
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				// findMember can return a folder or file as well as a project, or null for an
				// unknown name, so only an IProject is kept below.
				IResource resource = workspace.getRoot().findMember(projectName);
				
				// Cleared before the checks so that any failed check, including a CoreException
				// from reading the description, leaves no project selected.
				fProject = null;
				
				if (resource != null) {
					if (resource instanceof IProject) {
						fProject = (IProject) resource;
						try {
							if(!fProject.getDescription().hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature()))
								fProject = null;
						} catch (CoreException e1) {
							fProject = null;
						}
					}
				}
				
				if (fProject != null && fProject.exists()) {
					IFile yml = DpDevBuildPlugin.getYmlFileResource(fProject);
					
					// The YML resource must exist and be a plain file; its local file-system path
					// is what the parser reads.
					if (yml != null && yml.exists() && yml.getType() == IResource.FILE) {
						ymlFile = new File(yml.getLocation().toOSString());
					}
					else {
						ymlFile = null;
					}
				}
				else {
					// Clearing console and web here makes enablePresentations below reset every
					// presentation widget to empty and disabled.
					fProject = null;
					ymlFile = null;
					console = null;
					web = null;
				}
				
				// The picks are refreshed only from a YML file that exists on disk.
				if (ymlFile != null && ymlFile.exists()) {
					updatePresentations();
				}
				
				// This always runs, so a project change replaces whatever the user had typed in
				// the presentation fields with the values derived from the YML picks.
				enablePresentations();
			}
			
			// Runs even when the event did not come from a Text, so the dialog re-validates on
			// every notification.
			updateLaunchConfigurationDialog();
		}
	};
	
	/**
	 * Lays out a two-column group: the timeout label and spinner on one row, then a sash spanning
	 * both columns with the console pane on the left and the web pane on the right.
	 */
	@Override
	protected void extendSettingsBlock(final Composite parent) {
		final String Console_TEXT = "CLI console";
		final String PORT_TEXT = "Port:";
		final String WEB_TEXT = "Web browser";
		final String PAGE_TEXT = "Web page:";
		final String WEBPORT_TEXT = "Web port:";
		final String DEFAULT_WEBP_TEXT = "Use default server:";
		final String YES_TEXT = "Yes";
		final String NO_TEXT = "No";
		
		Group group = new Group(parent, SWT.NONE);
		group.setText("Presentations");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(new GridLayout(2, false));
		
		new Label(group, SWT.LEFT).setText("Time to wait for launching presentations (seconds):");
		timeFPresenSpinner = new Spinner(group, SWT.BORDER);
		// The spinner keeps its value between getMinTimeout and getMaxTimeout, 60 to 300 by
		// default; page up or down moves it by 10.
		timeFPresenSpinner.setMinimum(getMinTimeout());
		timeFPresenSpinner.setMaximum(getMaxTimeout());
		timeFPresenSpinner.setIncrement(1);
		timeFPresenSpinner.setPageIncrement(10);
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false);
		data.widthHint = 50;
		timeFPresenSpinner.setLayoutData(data);
		timeFPresenSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		SashForm sash = new SashForm(group, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		Composite tcpComp = new Composite(sash, SWT.NONE);
		
		tcpComp.setLayout(new GridLayout(2, false));
		tcpComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		consoleCheckButton = new Button(tcpComp, SWT.CHECK);
		consoleCheckButton.setText(Console_TEXT);
		consoleCheckButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		// Toggling the checkbox enables or disables only the port label and text; the text keeps
		// its contents while disabled.
		consoleCheckButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				consoleLabel.setEnabled(consoleCheckButton.getSelection());
				consoleText.setEnabled(consoleCheckButton.getSelection());
				updateLaunchConfigurationDialog();
			}
			public void widgetDefaultSelected(SelectionEvent e) {	
			}
		});
		
		consoleLabel = new Label(tcpComp, SWT.LEFT);
		consoleLabel.setText(PORT_TEXT);
		
		consoleText = new Text(tcpComp, SWT.SINGLE | SWT.BORDER);
		consoleText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		consoleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		consoleText.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}
			
			public void keyPressed(KeyEvent e) {
				final String NUMBERS = "0123456789";
				// Digits, Delete and Backspace pass, and so do the arrow, Home and End keys; any
				// other key, for example typing a, is cancelled by clearing doit, while typing 7
				// goes through.
				if (NUMBERS.indexOf(e.character) == -1 
						&& e.character != SWT.DEL 
						&& e.character != SWT.BS 
						&& e.keyCode != SWT.ARROW_LEFT 
						&& e.keyCode != SWT.ARROW_RIGHT 
						&& e.keyCode != SWT.HOME 
						&& e.keyCode != SWT.END) {
					
					// Do not propagate character event if not in desired range [0-9].
					e.doit = false;
				}
			}
		});
		
		Composite webComp = new Composite(sash, SWT.NONE);
		
		// Three columns: the server label with the Yes and No radios on one row, then the port and
		// page labels each followed by a text spanning two columns.
		webComp.setLayout(new GridLayout(3, false));
		webComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		webCheckButton = new Button(webComp, SWT.CHECK);
		webCheckButton.setText(WEB_TEXT);
		webCheckButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		// Toggling this checkbox enables only the page label and text; the server radios and the
		// port fields keep their current enabled state.
		webCheckButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				webLabel.setEnabled(webCheckButton.getSelection());
				webText.setEnabled(webCheckButton.getSelection());
				updateLaunchConfigurationDialog();
			}
			public void widgetDefaultSelected(SelectionEvent e) {	
			}
		});
		
		webServer = new Label(webComp, SWT.LEFT);
		webServer.setText(DEFAULT_WEBP_TEXT);
		
		webServerYes = new Button(webComp, SWT.RADIO);
		webServerYes.setText(YES_TEXT);
		// Both radios carry listeners because selecting one radio deselects the other; the port
		// label and text are enabled only while Yes is not selected.
		webServerYes.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				webPort.setEnabled(!webServerYes.getSelection());
				webPortText.setEnabled(!webServerYes.getSelection());
				updateLaunchConfigurationDialog();
			}
		});
		
		webServerNo = new Button(webComp, SWT.RADIO);
		webServerNo.setText(NO_TEXT);
		webServerNo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				webPort.setEnabled(webServerNo.getSelection());
				webPortText.setEnabled(webServerNo.getSelection());
				updateLaunchConfigurationDialog();
			}
		});
		
		webPort = new Label(webComp, SWT.LEFT);
		webPort.setText(WEBPORT_TEXT);
		
		webPortText = new Text(webComp, SWT.SINGLE | SWT.BORDER);
		webPortText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		webPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		webLabel = new Label(webComp, SWT.LEFT);
		webLabel.setText(PAGE_TEXT);
	
		webText = new Text(webComp, SWT.SINGLE | SWT.BORDER);
		webText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		webText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		// Run here so that, with no presentations picked yet, every presentation widget starts
		// cleared and disabled.
		enablePresentations();
	}
	
	/**
	 * Override points for the timeout range; extendSettingsBlock and performApply read the bounds
	 * only through these two methods.
	 */
	protected int getMinTimeout() {
		return MIN_TIMEOUT;
	}
	
	protected int getMaxTimeout() {
		return MAX_TIMEOUT;
	}
	
	/**
	 * Each attribute is read in its own try block, so a failed read leaves only that one value at
	 * its hard-coded default; for example, a configuration without the timeout attribute shows 120
	 * seconds.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);

		// Default hard-coded values.
		boolean webPresentation = false;
		String webPage = "";
		boolean consolePresentation = false;
		String port = "4146";
		int timeForPresentation = 120;
		boolean useDefaultWebServer = true;
		String webServerPort = "8001";
		
		try {
			timeForPresentation = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", timeForPresentation);
		} catch (CoreException e) {}
		
		try {
			webPresentation = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PRESENTATION", webPresentation);
		} catch (CoreException e) {}
		
		try {
			webPage = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PAGE", webPage);
		} catch (CoreException e) {}
		
		try {
			consolePresentation = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PRESENTATION", consolePresentation);
		} catch (CoreException e) {}
		
		try {
			port = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", port);
		} catch (CoreException e) {}
		
		try {
			useDefaultWebServer = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_DEFAULT_WEB_SERVER", useDefaultWebServer);
		} catch (CoreException e) {}
		
		try {
			webServerPort = configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_WEB_PORT", webServerPort);
		} catch (CoreException e) {}

		// SWT adjusts a value outside the spinner's range into it, so a stored 500 shows as 300.
		timeFPresenSpinner.setSelection(timeForPresentation);
		
		consoleCheckButton.setSelection(consolePresentation);
		consoleLabel.setEnabled(consolePresentation);
		consoleText.setEnabled(consolePresentation);
		consoleText.setText(port);
		
		webCheckButton.setSelection(webPresentation);
		webLabel.setEnabled(webPresentation);
		webText.setEnabled(webPresentation);
		webText.setText(webPage);
		
		// The port fields are enabled only when the web presentation is on and the default server
		// is off: web true with default false enables them, and any other combination disables
		// them.
		webPort.setEnabled(webPresentation&!useDefaultWebServer);
		webPortText.setEnabled(webPresentation&!useDefaultWebServer);
		webPortText.setText(webServerPort);
		
		webServer.setEnabled(webPresentation);
		webServerYes.setEnabled(webPresentation);
		webServerNo.setEnabled(webPresentation);
		webServerYes.setSelection(useDefaultWebServer);
		webServerNo.setSelection(!useDefaultWebServer);
	}
	
	/**
	 * Writes a 120-second timeout, then the presentation attributes that initializeYMLFile derives
	 * from the project's YML file.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", 120);
		
		// Initialize YML file.
		initializeYMLFile(configuration);
	}
	
	/**
	 * Reads the project name from the configuration; if it is empty, or the project does not
	 * exist, nothing else is written and the configuration keeps its previous presentation
	 * attributes. The local fProject shadows the field, so only ymlFile, console and web change on
	 * this instance.
	 */
	protected void initializeYMLFile(ILaunchConfigurationWorkingCopy config) {
		this.ymlFile = null;
		String projectName = "";
		
		try {
			projectName = config.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", projectName);
		} catch (CoreException e) {
		}
		
		if (projectName == null || projectName.length() == 0)
			return;

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject fProject = workspace.getRoot().getProject(projectName);
		
		if (fProject != null && fProject.exists()) {
			IFile yml = DpDevBuildPlugin.getYmlFileResource(fProject);
				
			if (yml != null && yml.exists() && yml.getType() == IResource.FILE) {
				this.ymlFile = new File(yml.getLocation().toOSString());
			}
			else {
				this.ymlFile = null;
			}

			// Replaces the shared console and web picks, which enablePresentations later reads as
			// well.
			updatePresentations();
			
			// Set defaults from YML - Presentations.
			boolean consolePresentation = false;
			boolean webPresentation = false;
			boolean useDefaultWebServer = true;
			String webPage = "";
			String webPort = " ";
			
			String port = "";
			
			// Console.
			if (this.console != null && this.console.getSettingFromYMLField("type") != null && 
					this.console.getSettingFromYMLField("type").getValue().equals("tcp")) {
				// Only a console whose type setting is tcp counts as enabled; its port falls back
				// to 4146 when the YML gives none.
				consolePresentation = true;
				
				ElementSetting setting = this.console.getSettingFromYMLField("port");
				if (setting != null)
					port = setting.getValue();
				else {
					port = "4146";
				}
							
			}
			else {
				consolePresentation = false;
				port = "";
			}
			
			// Web.
			if (this.web != null) {
				// Defaults depend on the driver: an embedded web presentation without page or port
				// settings gets page /data and an empty port, a generic one gets index and 8001.
				// Boolean.parseBoolean turns any use_default_httpserver value other than true,
				// ignoring case, into false.
				webPresentation = true;
				
				ElementSetting setting = this.web.getSettingFromYMLField("page");
				if (setting != null)
					webPage = setting.getValue();
				else {
					if (web.getDriver().equals("presentations.embedded_web.web:Web")) {
						webPage = "/data";
					}
					else {
						webPage = "index";
					}
				}
				
				setting = this.web.getSettingFromYMLField("port");
				if (setting != null)
					webPort = setting.getValue();
				else {
					if (web.getDriver().equals("presentations.embedded_web.web:Web")) {
						webPort = "";
					}
					else {
						webPort = "8001";
					}
				}
				
				setting = this.web.getSettingFromYMLField("use_default_httpserver");
				if (setting != null)
					useDefaultWebServer = Boolean.parseBoolean(setting.getValue());
				else {
					useDefaultWebServer = true;
				}
							
			}
			else {
				webPresentation = false;
			}
			
			// These six writes, together with the timeout written in setDefaults, are what
			// initializeFrom later reads back into the widgets.
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_WEB_PRESENTATION", webPresentation);
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_WEB_PAGE", webPage);
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_WEB_PORT", webPort);
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_DEFAULT_WEB_SERVER", useDefaultWebServer);
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_CONSOLE_PRESENTATION", consolePresentation);
			setAttribute(config, "com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", port);
		}
	}
	
	/**
	 * This updates the console and web variables from the presentations of the YML file.
	 * 
	 * Console: the first console presentation;
	 * Web: the first embedded web presentation, or else the first generic web presentation.
	 * 
	 */
	private void updatePresentations() {
		// Both picks are cleared first, so a missing or unparsable YML file leaves no presentation
		// selected.
		this.console = null;
		this.web = null;
		
		PresentationElement aWeb = null;
		
		HashMap<String, Object> deviceMap = new HashMap<String, Object>();
		HashMap<String, Object> loggerMap = new HashMap<String, Object>();
		HashMap<String, Object> presentationMap = new HashMap<String, Object>();
		HashMap<String, Object> serviceMap = new HashMap<String, Object>();
		
		if (this.ymlFile != null && YMLParser.parseYMLFile(this.ymlFile, deviceMap, loggerMap, presentationMap, serviceMap, null)) {	
			Set<String> keys = presentationMap.keySet();
			Iterator<String> it = keys.iterator();
			
			// The loop stops as soon as both a console and an embedded web presentation have been
			// found; because presentationMap is a HashMap, first means first in its iteration
			// order, not in file order.
			while (it.hasNext() && (console == null || web == null)) {
				String next = it.next();		
				// The values in presentationMap are cast to PresentationElement, and each element
				// fills at most one slot because the checks are chained with else-if.
				PresentationElement element = (PresentationElement) presentationMap.get(next);
				
				if (console == null && "presentations.console.console:Console".equals(element.getDriver())) {
					console = element;
				}
				else if (web == null && "presentations.embedded_web.web:Web".equals(element.getDriver())) {
					web = element;
				}
				else if (aWeb == null && "presentations.web.web:Web".equals(element.getDriver())) {
					aWeb = element;
				}
			}
		}
		
		// A generic web presentation is used only when no embedded one was found.
		if (web == null) {
			if (aWeb != null)
				web = aWeb;
		}
	}

	/**
	 * Clamps the timeout before storing it, for example 400 becomes 300 and 30 becomes 60, and
	 * trims the page and both port texts; whether the default server is used is taken from the Yes
	 * radio alone.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		super.performApply(configuration);
		
		int value = timeFPresenSpinner.getSelection();
		
		if (value > getMaxTimeout())
			value = getMaxTimeout();
		else if (value < getMinTimeout())
			value = getMinTimeout();
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_TIME_FOR_PRESENTATION", value);
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_WEB_PRESENTATION", webCheckButton.getSelection());
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_WEB_PAGE", webText.getText().trim());
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_WEB_PORT", webPortText.getText().trim());
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_DEFAULT_WEB_SERVER", webServerYes.getSelection());
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_CONSOLE_PRESENTATION", consoleCheckButton.getSelection());
		setAttribute(configuration, "com.pelviza.dpdev.debug.ATTR_CONSOLE_PORT", consoleText.getText().trim());
	}
	
	/**
	 * Beyond the parent's checks, the console port and the web page are required only while their
	 * checkbox is ticked, and text made only of spaces counts as empty; the web port is not
	 * checked.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		if (!super.isValid(launchConfig))
			return false;

		if (consoleCheckButton.getSelection() == true && 
				(consoleText.getText() == null || (consoleText.getText() != null && 
				consoleText.getText().trim().length() == 0))) {
			setErrorMessage("CLI Console presentation port must be specified");
			return false;
		}
		
		if (webCheckButton.getSelection() == true && 
				(webText.getText() == null || (webText.getText() != null && 
				webText.getText().trim().length() == 0))) {
			setErrorMessage("Web presentation page must be specified");
			return false;
		}
		
		// Clearing both messages on success removes any error left from a previous check.
		setErrorMessage(null);
		setMessage(null);
		
		return true;
	}
	
	/**
	 * Enable the available options, and sets the default values, available in 
	 * the presentationMap.
	 */
	private void enablePresentations() {
		// Console.
		if (console != null && console.getSettingFromYMLField("type") != null && 
				console.getSettingFromYMLField("type").getValue().equals("tcp")) {
			// Follows the same tcp rule and 4146 fallback as initializeYMLFile, but writes the
			// widgets instead of the configuration.
			consoleCheckButton.setSelection(true);
			consoleLabel.setEnabled(true);
			consoleText.setEnabled(true);

			ElementSetting setting = console.getSettingFromYMLField("port");
			if (setting != null)
				consoleText.setText(setting.getValue());
			else {
				consoleText.setText("4146");
			}
						
		}
		else {
			consoleCheckButton.setSelection(false);
			consoleLabel.setEnabled(false);
			consoleText.setEnabled(false);
			consoleText.setText("");
		}
		
		// Web.
		if (web == null) {
			webCheckButton.setSelection(false);
			webServer.setEnabled(false);
			webServerYes.setEnabled(false);
			webServerNo.setEnabled(false);
			webLabel.setEnabled(false);
			webText.setEnabled(false);
			webText.setText("");
			webPortText.setText("");
			webPort.setEnabled(false);
			webPortText.setEnabled(false);
		}
		else {
			webCheckButton.setSelection(true);
			webServer.setEnabled(true);
			webServerYes.setEnabled(true);
			webServerNo.setEnabled(true);
			// The port fields start disabled and are recomputed from the Yes radio at the end of
			// this branch.
			webPort.setEnabled(false);
			webPortText.setEnabled(false);
			webLabel.setEnabled(true);
			webText.setEnabled(true);
			
			ElementSetting setting = web.getSettingFromYMLField("page");
			if (setting != null)
				webText.setText(setting.getValue());
			else {
				if (web.getDriver().equals("presentations.embedded_web.web:Web")) {
					webText.setText("/data");
				}
				else {
					webText.setText("index");
				}
			}
			
			setting = web.getSettingFromYMLField("port");
			if (setting != null)
				webPortText.setText(setting.getValue());
			else {
				if (web.getDriver().equals("presentations.embedded_web.web:Web")) {
					webPortText.setText("");
				}
				else {
					webPortText.setText("8001");
				}
			}
			
			setting = web.getSettingFromYMLField("use_default_httpserver");
			if (setting != null) {
				// When use_default_httpserver is present, its parsed value selects Yes or No and
				// the other radio gets the opposite; when it is absent, Yes is selected.
				webServerYes.setSelection(Boolean.parseBoolean(setting.getValue()));
				webServerNo.setSelection(!Boolean.parseBoolean(setting.getValue()));
			}
			else {
				webServerYes.setSelection(true);
				webServerNo.setSelection(false);
			}
			webPort.setEnabled(!webServerYes.getSelection());
			webPortText.setEnabled(!webServerYes.getSelection());	
		}
	}

	/**
	 * DigiDIAMainTab attaches this listener to its project block, which is how project name
	 * changes reach this block.
	 */
	public ModifyListener getProjectModifyListener() {
		return fProjectModifyListener;
	}
}
