package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.internal.IDigiDevicesContentProvider;
import com.pelviza.dpdev.internal.IDigiDevicesLabelProvider;
import com.pelviza.workbench.addp.DeviceComparator;
import com.pelviza.workbench.addp.UIImages;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Modal dialog listing devices in a sortable table. Closing with OK keeps the selection and any
 * other button clears it, so callers read getSelectedDeviceID after the dialog closes.
 */
public class IDigiDeviceListDialog extends TrayDialog {

	/**
	 * COLUMN_NAMES, COLUMN_TOOLTIPS and COLUMN_WIDTH are indexed together and must stay the same
	 * length. Each index also matches a case in the comparator's switch (0 status through 5 device
	 * ID).
	 */
	private static final String[] COLUMN_NAMES = 
		new String[] { "Status", "IP Address", "MAC Address", "Description", "Device", "Device ID" };

	private static final String[] COLUMN_TOOLTIPS = 
		new String[] { "iDigi sonnection status", "Device IP address", "Device MAC address", "Device description", "Device type", "Device ID" };

	private static final int[] COLUMN_WIDTH = 
		new int[] { 45, 90, 110, 120, 120, 250 };
	
	/**
	 * Subclasses append toolbar actions to these groups. The order in which createActions adds the
	 * separators is the order the groups appear.
	 */
	public static final String ADDITIONS_GROUP = "additions";
	public static final String IDIGI_ACTIONS_GROUP = "iDigiActions";
	public static final String DEVICE_ACTIONS_GROUP = "deviceActions";
	public static final String CONTROL_ACTIONS_GROUP = "controlActions";
	
	private static final String REFRESH_NAME = "Refresh";
	private static final String REFRESH_TOOLTIP = "Refresh list";

	private String title;
	private String message;
	private ArrayList<IDigiDevice> devices;
	private SCIHandler handler;
	private iDigiDeviceComparator deviceComparator = new iDigiDeviceComparator();

	private Label messageLabel;
	private Action refreshAction;
	private TableViewer deviceTable;
	private ToolBarManager tbManager;
	protected Button cancelButton;
	protected Button addButton;

	/**
	 * Set by the table selection listener and cleared by a refresh or a non-OK close. Callers read
	 * it after the dialog closes.
	 */
	protected IDigiDevice selectedDevice;

	/**
	 * Constructor for the {@code IDigiDeviceListDialog}.
	 * 
	 * @param parentShell The shell where to open the modal dialog.
	 * @param title The dialog title.
	 * @param devices The list of devices comming from iDigi.
	 * @param handler Current SCIHandler
	 */
	public IDigiDeviceListDialog(Shell parentShell, String title, ArrayList<IDigiDevice> devices, SCIHandler handler) {
		// Only this constructor adds SWT.RESIZE; a dialog built with the five-argument constructor
		// keeps the default shell style.
		this(parentShell, title, null, devices, handler);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Constructor for the {@code IDigiDeviceListDialog}.
	 * 
	 * @param parentShell The shell where to open the modal dialog.
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @param devices The list of devices comming from iDigi.
	 * @param handler Current SCIHandler
	 */
	public IDigiDeviceListDialog(Shell parentShell, String title, String message, ArrayList<IDigiDevice> devices, SCIHandler handler) {
		super(parentShell);
		this.title = title;
		this.devices = devices;
		this.handler = handler;
		this.message = message;
		// Perform initial sort by status.
		deviceComparator.setColumn(0);
		// Direction 1 negates the comparison, so connected devices are listed first on open.
		deviceComparator.setDirection(1);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null)
			newShell.setText(title);
		// The size must be set before centering, because the location is computed from the current
		// bounds. For example, a 1920x1080 primary monitor at the origin gives (560, 365).
		newShell.setSize(800, 350);
		newShell.setMinimumSize(600, 300);
		Rectangle screenSize = RemoteConfigurationPlugin.getStandardDisplay().getPrimaryMonitor().getBounds();
		Rectangle shellBounds = newShell.getBounds();
		newShell.setLocation(screenSize.x + (screenSize.width - shellBounds.width) / 2, 
				screenSize.y + (screenSize.height - shellBounds.height) / 2);
	}

	/**
	 * Adds Context Help Ids to the workbench.
	 * 
	 * @param dialogArea the dialog area used to add the help contexts.
	 */
	protected void addHelpContext(Composite dialogArea) {
		IWorkbenchHelpSystem whs = DPDevPlugin.getDefault().getWorkbench().getHelpSystem();
		whs.setHelp(dialogArea, "com.pelviza.dpdev.idigi_discover_dialog");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Clearing the selection here makes getSelectedDeviceID return null after Cancel.
		if (buttonId != IDialogConstants.OK_ID)
			selectedDevice = null;
		close();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		addButton = createButton(parent, IDialogConstants.OK_ID, "Select", true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// Validate the page.
		validatePage();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite composite) {
		// After this call the button bar exists, so addButton is non-null.
		Control contents = super.createContents(composite);
		// Set disable the Add button as by default there is no selection.
		addButton.setEnabled(false);
		return contents;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TrayDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite composite) {
		
		// Set the dialog area layout.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		ViewForm viewForm = new ViewForm(composite, SWT.BORDER | SWT.FLAT);

		// Create the tool bar for the dialog.
		ToolBar toolBar = new ToolBar(viewForm, SWT.WRAP | SWT.FLAT);
		toolBar.setBackground(composite.getBackground());
		tbManager = new ToolBarManager(toolBar);
		viewForm.setTopRight(toolBar);
		viewForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Composite for all the dialog contents.
		Composite contentComposite = new Composite(viewForm, SWT.FLAT);
		// Create layout.
		GridLayout dialogLayout = new GridLayout(1, false);
		dialogLayout.horizontalSpacing = 0;
		dialogLayout.verticalSpacing = 0;
		dialogLayout.marginHeight = 0;
		dialogLayout.marginWidth = 0;
		dialogLayout.marginBottom = 5;
		contentComposite.setLayout(dialogLayout);
		contentComposite.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// Create the device table.
		createTable(contentComposite);
		
		// Message label.
		messageLabel = new Label(contentComposite, SWT.NONE);
		messageLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GridData messageLD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		messageLD.horizontalIndent = 5;
		messageLabel.setLayoutData(messageLD);
		// The devices list passed in must be non-null, or size() throws here.
		setMessageLabelText(devices.size() + " devices found");
		
		// Must run after createTable, because createActions sets the table's layout data and
		// subclasses may read table state.
		createActions(tbManager);
		
		addHelpContext(getShell());
		
		viewForm.setContent(contentComposite);

		return composite;
	}

	/**
	 * Returns the Add button reference.
	 * @return The Add button reference.
	 */
	protected Button getAddButton() {
		return addButton;
	}

	/**
	 * Returns the Cancel button reference.
	 * @return The Cancel button reference.
	 */
	protected Button getCancelButton() {
		return cancelButton;
	}

	/**
	 * Header clicks re-sort the backing list and reload the viewer. Row selection updates
	 * selectedDevice and revalidates.
	 */
	private void createTable(Composite composite) {

		deviceTable = new TableViewer(composite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL); 
		
		// Create table columns.
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			TableColumn column = new TableColumn(deviceTable.getTable(), SWT.CENTER);
			column.setText(COLUMN_NAMES[i]);
			column.setWidth(COLUMN_WIDTH[i]);
			column.setToolTipText(COLUMN_TOOLTIPS[i]);
			// The selection listener needs its own final copy of the loop index.
			final int index = i;
			column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Each header click selects that column and flips the sort direction.
					deviceComparator.setColumn(index);
					deviceComparator.reverseDirection();
					fillTable(deviceTable.getTable());
				}
			});
		}
		deviceTable.getTable().setHeaderVisible(true);
		deviceTable.setContentProvider(new IDigiDevicesContentProvider());
		deviceTable.setLabelProvider(new IDigiDevicesLabelProvider());
		// Add selection listener to enable/disable the add button.
		deviceTable.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex is -1 when no row is selected, which leaves selectedDevice
				// null.
				selectedDevice = deviceTable.getTable().getSelectionIndex() == -1 ? null 
					: (IDigiDevice)deviceTable.getElementAt(deviceTable.getTable().getSelectionIndex());
				// Validate the page.
				validatePage();
			}
		});
		
		// Add double-click listener to select the device.
		deviceTable.getTable().addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				handleDoubleClickAction();
			}
		});
		
		deviceTable.getTable().setLinesVisible(true);
		deviceTable.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Fill the table with the devices.
		fillTable(deviceTable.getTable());
	}

	/**
	 * Overrides must call this first: it creates the group separators, and it touches deviceTable,
	 * so createTable must already have run.
	 */
	protected void createActions(ToolBarManager tbManager) {
		// Create the refresh action.
		refreshAction = new Action(REFRESH_NAME) {
			public void run() {
				// The progress service call blocks until discovery finishes, so the action stays
				// disabled for the whole run.
				refreshAction.setEnabled(false);
				runWithProgress(declareDiscoverRunnable(handler));
				refreshAction.setEnabled(true);
			}
		};
		refreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/elcl16/refresh_nav.gif"));
		refreshAction.setToolTipText(REFRESH_TOOLTIP);
		refreshAction.setEnabled(true);

		// Add desired action groups.
		tbManager.add(new Separator(IDIGI_ACTIONS_GROUP));
		tbManager.add(new Separator(ADDITIONS_GROUP));
		tbManager.add(new Separator(DEVICE_ACTIONS_GROUP));
		tbManager.add(new Separator(CONTROL_ACTIONS_GROUP));

		// Add to the tool bar manager the existing actions.
		tbManager.appendToGroup(CONTROL_ACTIONS_GROUP, refreshAction);

		tbManager.update(true);
		// Replaces the FILL_BOTH layout data set in createTable.
		deviceTable.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/*
	 * Fill the table with the devices.
	 */
	private void fillTable(Table table) {
		// Redraw is suspended while the rows are removed and reloaded.
		table.setRedraw(false);
		table.removeAll();
		// Sorts the caller's list in place, so the caller sees the new order too.
		Collections.sort(devices, deviceComparator);
		deviceTable.setInput(devices);
		table.setRedraw(true);
	}

	/**
	 * Returns the ID of the iDigi device selected in the dialog.
	 * 
	 * @return The ID of the iDigi device selected.
	 */
	public String getSelectedDeviceID() {
		// Null when the dialog was cancelled or no row was selected.
		return selectedDevice == null ? null : selectedDevice.getID();
	}
	
	/*
	 * Returns an {@code IRunnableWithProgress} to run device discover
	 * operation.
	 */
	private IRunnableWithProgress declareDiscoverRunnable(final SCIHandler handler) {
		return new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Runs on a worker thread and replaces the devices list with the discovery result;
				// null means discovery failed.
				monitor.beginTask("Retrieving iDigi device list ...", IProgressMonitor.UNKNOWN);
				// Perform the discover operation.
				devices = handler.discoveriDigiDevices(20);
				// Update/refresh the table.
				RemoteConfigurationPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// Widget access runs on the UI thread through syncExec. The selection is
						// reset because the old row no longer maps to the new list.
						deviceTable.getTable().clearAll();
						deviceTable.getTable().setSelection(-1);
						selectedDevice = null;
						// On failure the table stays cleared, the handler's error message is
						// shown, and the label keeps the previous count.
						if (devices == null) {
							devices = new ArrayList<IDigiDevice>();
							MessageDialog.openError(getShell(), "Error", handler.getErrorMessage());
						} else {
							fillTable(deviceTable.getTable());
							setMessageLabelText(devices.size() + " devices found");
						}
						// Validate the page.
						validatePage();
					}
				});
				// Called after syncExec returns, so the table is already updated when the progress
				// dialog closes.
				monitor.done();
			}
		};
	}

	/*
	 * Opens the progress dialog and runs the provided runnable operation.
	 */
	private void runWithProgress(final IRunnableWithProgress runnable) {
		RemoteConfigurationPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// fork=true runs discovery off the UI thread, and cancelable=false means it
					// cannot be cancelled. Exceptions are only printed and the dialog stays open.
					PlatformUI.getWorkbench().getProgressService().run(true, false, runnable);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Validates the status of the page.
	 * 
	 * Override this method in order to customize page validation.
	 */
	protected void validatePage() {
		// Enable the 'add' button only if there is a selected device in the table.
		addButton.setEnabled(selectedDevice != null);
	}
	
	/**
	 * Return reference to the current SCIHandler.
	 * 
	 * @return Reference to the current SCIHandler.
	 */
	protected SCIHandler getSCIHandler () {
		return handler;
	}

	/**
	 * When table row is double clicked.
	 */
	protected void handleDoubleClickAction() {
		// Perform the 'Select' button pressed action.
		if (selectedDevice != null)
			buttonPressed(IDialogConstants.OK_ID);
	}

	/*
	 * Sets the message label text and adjusts its size accordingly.
	 */
	private void setMessageLabelText(String text) {
		messageLabel.setText(text);
		// Packing resizes the label to fit the new text, whose length changes with the count.
		messageLabel.pack(true);
	}

	/**
	 * Compares two {@code IDigiDevice} objects.
	 */
	private class iDigiDeviceComparator extends DeviceComparator {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object e1, Object e2) {
			// Non-device elements and unknown columns compare as 0 and keep their order, because
			// Collections.sort is stable.
			int result = 0;
			if ((e1 instanceof IDigiDevice) && (e2 instanceof IDigiDevice)) {
				IDigiDevice d1 = (IDigiDevice)e1;
				IDigiDevice d2 = (IDigiDevice)e2;
				switch(column) {
				case 0://connected
					// Ascending order puts disconnected devices before connected ones; direction 1
					// reverses this.
					if (d1.isConnected())
						result = d2.isConnected() ? 0 : 1;
					else 
						result = d2.isConnected() ? -1 : 0;
					break;
				case 1://ip
					result = compareIP(d1.getIP(), d2.getIP());
					break;
				case 2://mac
					result = compareMac(d1.getMacAddress(), d2.getMacAddress());
					break;
				case 3://description
					result = compareStrings(d1.getDescription(), d2.getDescription());
					break;
				case 4://product
					result = compareStrings(d1.getProduct(), d2.getProduct());
					break;
				case 5://device id
					result = compareStrings(d1.getID(), d2.getID());
					break;
				default :
					break;
				}
				// Direction 1 means descending, so every comparison is negated.
				if (direction == 1)
					result = -result;
			}
			return result;
		}
	}
}
