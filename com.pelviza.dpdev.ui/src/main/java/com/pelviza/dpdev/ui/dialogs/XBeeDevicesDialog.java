/*
 * Asks a device for its list of XBee devices, shows them in a table and hands back the MAC address
 * of the row the user picks. Discovery starts as soon as the button bar is built and again on
 * Refresh. It runs through the workbench progress service in a forked thread, and its results
 * reach the table on the UI thread through syncExec. The shared selectedDevice field is set by
 * table selection and cleared by every discovery and by any button other than OK, and through
 * validatePage it decides whether Select Device is enabled. Double-clicking a row acts like
 * pressing Select Device.
 */
package com.pelviza.dpdev.ui.dialogs;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.internal.ui.XBeeDevicesContentProvider;
import com.pelviza.dpdev.internal.ui.XBeeDevicesLabelProvider;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.workbench.rci.model.MeshElement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public class XBeeDevicesDialog extends TrayDialog {
	// Variables.

	protected Button refreshButton;
	protected Button addButton;
	protected Button cancelButton;

	private IDevice device;

	private String title = "XBee Device Discovery";
	private String message = "";

	private Shell shell;

	/**
	 * Holds the last discovery result and doubles as the table input; it is null before the first
	 * discovery and after a failed one.
	 */
	private ArrayList<MeshElement> devices;
	/**
	 * The row chosen in the table; null means nothing is selected, which keeps Select Device
	 * disabled.
	 */
	protected MeshElement selectedDevice;

	private TableViewer deviceTable;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 * @param device
	 *            An IDevice that represents the device to discover XBee devices.
	 */
	public XBeeDevicesDialog(Shell parentShell, IDevice device) {
		this(parentShell, device, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 * @param device
	 *            An IDevice that represents the device to discover XBee devices.
	 * @param title
	 *            The dialog title.
	 * @param message
	 *            The message to be displayed in the description area.
	 */
	public XBeeDevicesDialog(Shell parentShell, IDevice device,
			String title, String message) {
		super(parentShell);
		this.shell = parentShell;
		this.device = device;

		// A null title keeps the default. A null message is replaced by one naming the device, and
		// stays empty when the device is null as well.
		if (title != null)
			this.title = title;

		if (message != null)
			this.message = message;
		else if (device != null)
			this.message = "The table below contains the list of XBee devices " +
				"found by the '" + device.getSymbolicName() +
				"' remote configuration. Select the desired XBee Device.";

		// Make this dialog resizable.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	private void performSearch() {
		runWithProgress(declareDiscoverRunnable());
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		if (title != null)
			shell.setText(title);

		// The initial size is also the minimum, so the dialog can grow but never shrinks below the
		// four table columns, which are 460 pixels wide in total.
		shell.setSize(500, 280);
		shell.setMinimumSize(500, 280);

		// Center this dialog.
		Display display = DpDevUIPlugin.getStandardDisplay();

		// Get the primary monitor
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// Centers the dialog on the primary monitor: a 1920 by 1080 monitor at the origin gives x
		// = (1920 - 500) / 2 = 710 and y = (1080 - 280) / 2 = 400.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);
	}

	protected void addHelpContext(Composite parent) {
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem()
				.setHelp(parent, "com.pelviza.dpdev.idigi_discover_dialog");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Every button closes the dialog directly. Only OK keeps the selection, so after any other
		// button getSelectedDeviceMAC returns null and open returns CANCEL.
		if (buttonId != IDialogConstants.OK_ID) {
			selectedDevice = null;
			setReturnCode(CANCEL);
		}

		close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		addButton = createButton(parent, IDialogConstants.OK_ID, "Select Device",
				true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// Discovery starts here, after the dialog area, because the table must already exist and
		// validatePage and the discovery callback need addButton, which is assigned only just
		// above.
		performSearch();
		validatePage();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		// Runs after the whole dialog, including the first discovery, has been built, so Select
		// Device starts disabled until a row is picked.
		addButton.setEnabled(false);
		return c;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cMain = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		cMain.setLayout(layout);

		cMain.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
		            | GridData.GRAB_HORIZONTAL
		            | GridData.VERTICAL_ALIGN_FILL
		            | GridData.GRAB_VERTICAL));

		createDescriptionText(cMain);
		createTable(cMain);
		createRefreshButton(cMain);

		addHelpContext(getShell());
		return parent;
	}

	protected Button getAddButton() {
		return addButton;
	}

	protected Button getCancelButton() {
		return cancelButton;
	}

	private void createTable(Composite parent) {
		// SINGLE selection keeps selectedDevice to at most one row.
		deviceTable = new TableViewer(parent, SWT.SINGLE
				| SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);

		TableColumn column0 = new TableColumn(deviceTable.getTable(),
				SWT.LEFT);
		column0.setText("");
		column0.setWidth(25);
		column0.setAlignment(SWT.CENTER);

		TableColumn column1 = new TableColumn(deviceTable.getTable(),
				SWT.LEFT);
		column1.setText("Extended Address");
		column1.setWidth(190);

		TableColumn column2 = new TableColumn(deviceTable.getTable(),
				SWT.LEFT);
		column2.setText("Node Type");
		column2.setWidth(105);

		TableColumn column3 = new TableColumn(deviceTable.getTable(),
				SWT.LEFT);
		column3.setText("Product Type");
		column3.setWidth(140);

		deviceTable.getTable().setHeaderVisible(true);
		deviceTable.getTable().setLinesVisible(false);

		deviceTable.setContentProvider(new XBeeDevicesContentProvider());
		deviceTable.setLabelProvider(new XBeeDevicesLabelProvider());

		deviceTable.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A selection index of -1 means no row is selected; otherwise the element at that
				// index becomes the selected device.
				if (deviceTable.getTable().getSelectionIndex() == -1)
					selectedDevice = null;
				else
					selectedDevice = (MeshElement) deviceTable.getElementAt(
							deviceTable.getTable().getSelectionIndex());

				validatePage();
			}
		});

		deviceTable.getTable().addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleDoubleClickAction();
			}
		});

		deviceTable.getTable().setLinesVisible(true);

		deviceTable.getTable().setLayoutData(new GridData(
		        GridData.HORIZONTAL_ALIGN_FILL
		            | GridData.GRAB_HORIZONTAL
		            | GridData.VERTICAL_ALIGN_FILL
		            | GridData.GRAB_VERTICAL));

		// devices is normally still null here because discovery only runs later from
		// createButtonsForButtonBar; the discovery callback sets the real input.
		deviceTable.setInput(devices);
	}

	/**
	 * Creates the dialog's description area.
	 * 
	 * @param parent
	 *            The parent composite for this area.
	 */
	private void createDescriptionText(Composite parent) {
		Label descriptionText = new Label(parent, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
		// A width hint of 0 with FILL alignment stops the wrapping label from widening the dialog
		// to the full length of the message; it takes the column's width instead.
		data.widthHint = 0;
		descriptionText.setLayoutData(data);
		descriptionText.setText(message);
	}

	private void createRefreshButton(Composite parent) {
		// Fill out the page buttons.
		refreshButton = new Button(parent, SWT.PUSH);
		refreshButton.setText("Refresh");
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The old rows are blanked and deselected before the new discovery replaces the
				// input.
				clearTable();
				performSearch();
			}
		});
		GridData data = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		// The button is at least 61 dialog units wide, or wider if its label needs more room.
		int widthHint = convertHorizontalDLUsToPixels(61);
		Point minSize = refreshButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data.widthHint = Math.max(widthHint, minSize.x);
		refreshButton.setLayoutData(data);

		// Add a horizontal separator below the button.
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public String getSelectedDeviceMAC() {
		if (selectedDevice == null)
			return null;
		return selectedDevice.getMac();
	}

	private void clearTable () {
		// clearAll blanks the items' contents without removing them; setInput in the discovery
		// callback rebuilds the rows.
		deviceTable.getTable().clearAll();
		deviceTable.getTable().setSelection(-1);
	}

	private IRunnableWithProgress declareDiscoverRunnable() {
		// The runnable runs off the UI thread because the progress service is told to fork, so all
		// widget work inside it goes through syncExec or the plugin's synchronous error dialog.
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
					InterruptedException {
				String error = "";

				// Without a device no discovery is tried. The handler's error message, or a
				// default one, is shown with a hint on where to pick another configuration, and
				// the table is left as it is.
				if (device == null) {
					error = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();

					if (error == null || error.length() == 0)
						error = "Selected remote configuration is not valid, " +
								"please change it.";

					error += "\nPlease choose another one in " +
							"'Project Properties > Digi Python Properties' property page.";

					final String errorString = error;

					DpDevUIPlugin.openSyncErrorDialog("Error", errorString);

					monitor.done();
					return;
				}

				// A total work of -1 makes the progress indeterminate.
				monitor.beginTask("Retrieving XBee Devices list from the '" +
						device.getSymbolicName() + "' remote configuration...", -1);
				try {
					// On failure devices becomes null, which the callback below takes as the
					// signal to show the exception message instead of updating the table.
					devices = device.discoverXBeeDevices("1", null, "clear", 20);
				} catch (DeviceException e) {
					devices = null;
					error = e.getMessage();
				}

				final String errorString = error;

				DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						// Every completed discovery clears the selection, and validatePage then
						// disables Select Device until the user picks a row from the new list.
						selectedDevice = null;
						if (devices == null) {
							MessageDialog.openError(new Shell(), "Error", errorString);
						} else {
							deviceTable.setInput(devices);
						}
						validatePage();
					}
				});

				monitor.done();
			}
		};

		return runnable;
	}

	private void runWithProgress(final IRunnableWithProgress op) {
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// fork is true and cancelable is false, so the runnable runs in a separate
					// thread and the user cannot cancel it; exceptions from it are only printed.
					PlatformUI.getWorkbench().getProgressService()
							.run(true, false, op);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void validatePage() {
		// Select Device is enabled exactly when a row is selected.
		addButton.setEnabled(selectedDevice != null);
	}

	protected void handleDoubleClickAction() {
		// With nothing selected a double-click does nothing; otherwise it goes through
		// buttonPressed as OK, which keeps the selection and closes the dialog.
		if (selectedDevice != null) {
			buttonPressed(IDialogConstants.OK_ID);
		}
	}
}
