/* Stand-in for the workbench framework's AddpDialog, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import com.pelviza.addp.AddpClient;
import com.pelviza.addp.devices.Device;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;
import com.pelviza.workbench.x3.core.X3Finder;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lists the gateways that answer ADDP discovery on the LAN (see {@link AddpClient}; address,
 * ports and timeout from {@link AddpPlugin}) and those answering on the serial ports chosen for
 * scanning ({@link X3Finder}, among the ports {@link COMPortUtils} lists), as
 * {@link UsbUartDevice}s. Discovery runs in the background when the dialog opens and again on
 * Refresh. Subclasses add to {@link #addContent(Composite)}, put actions on the toolbar, handle
 * double-clicks and follow the selection in {@link #updateState(Device)}.
 */
public class AddpDialog extends TitleAreaDialog {
	private static final String DISCOVERY_GROUP = "discovery";
	/** The toolbar group meant for subclasses' actions. */
	private static final String ADDITIONS_GROUP = "additions";
	private static final String[] COLUMNS = { "IP Address / Port", "MAC Address", "Hardware", "Name", "Firmware", "Device ID" };
	private static final int[] COLUMN_WIDTHS = { 130, 130, 140, 170, 80, 260 };
	private static final String DEVICE_INFO_REQUEST = "<query_state><device_info/></query_state>";

	private final String title;
	private final String message;
	private final String description;
	private final int messageType;
	private Point size;
	private Point minimumSize;

	private ToolBarManager toolBarManager;
	private TableViewer viewer;
	private Label statusLabel;
	private Action refreshAction;
	private final List<ICreateConfig> createConfigs = new ArrayList<ICreateConfig>();
	private final TableComparator comparator = new TableComparator();
	private Device selectedDevice;
	/** Number of the current discovery; the results of older ones are dropped. */
	private volatile int discovery;
	private volatile AddpClient client;

	/**
	 * @param parentShell the parent shell
	 * @param title the window title
	 * @param message the title shown in the title area
	 * @param description the message shown below it
	 * @param dialogImageType a {@link MessageDialog} kind (NONE, ERROR, INFORMATION, QUESTION, WARNING) for the message icon
	 */
	public AddpDialog(Shell parentShell, String title, String message, String description, int dialogImageType) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.description = description;
		this.messageType = toMessageType(dialogImageType);
	}

	/**
	 * Sets the size the dialog opens with and the smallest size it can be given.
	 */
	public void setSize(int width, int height, int minimumWidth, int minimumHeight) {
		size = new Point(width, height);
		minimumSize = new Point(minimumWidth, minimumHeight);
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setMinimumSize(minimumSize);
			shell.setSize(size);
		}
	}

	/**
	 * @return the device selected in the list, null if none
	 */
	public Device getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Adds an action to a group of the dialog's toolbar ("additions" for subclasses); a group
	 * that does not exist yet is added at the end.
	 */
	public void addButtonToToolbar(IAction action, String groupId) {
		if (toolBarManager == null)
			return;
		if (toolBarManager.find(groupId) == null)
			toolBarManager.add(new Separator(groupId));
		toolBarManager.appendToGroup(groupId, action);
		toolBarManager.update(true);
		Control toolBar = toolBarManager.getControl();
		if (toolBar != null && !toolBar.isDisposed())
			toolBar.getParent().layout(true);
	}

	/**
	 * The listener is told about a device double-clicked in the list.
	 */
	public void addDoubleClickListener(ICreateConfig createConfig) {
		if (createConfig != null)
			createConfigs.add(createConfig);
	}

	/**
	 * Called when the selected device changes (null: none), after each discovery too. Does
	 * nothing here.
	 */
	protected void updateState(Device device) {
	}

	/**
	 * Fills the dialog area: the toolbar (groups "discovery" with Refresh, and "additions"), the
	 * device list and a status line.
	 */
	protected void addContent(Composite parent) {
		toolBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		refreshAction = new Action("Refresh") {
			@Override
			public void run() {
				refresh();
			}
		};
		refreshAction.setToolTipText("Look for devices again");
		refreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/elcl16/refresh_nav.gif"));
		toolBarManager.add(new GroupMarker(DISCOVERY_GROUP));
		toolBarManager.appendToGroup(DISCOVERY_GROUP, refreshAction);
		toolBarManager.add(new Separator(ADDITIONS_GROUP));
		toolBarManager.createControl(parent).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (int i = 0; i < COLUMNS.length; i++)
			addColumn(i);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setComparator(comparator);
		viewer.setInput(new ArrayList<Device>());
		viewer.addSelectionChangedListener(event -> selectionChanged());
		viewer.addDoubleClickListener(event -> {
			Device device = firstSelected();
			if (device == null)
				return;
			for (ICreateConfig createConfig : new ArrayList<ICreateConfig>(createConfigs)) {
				if (getShell() == null || getShell().isDisposed())
					break;
				createConfig.createNewConfiguration(device);
			}
		});

		statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		content.setLayout(layout);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addContent(content);
		return area;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle(message);
		setMessage(description, messageType);
		refresh();
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
		if (minimumSize != null)
			shell.setMinimumSize(minimumSize);
	}

	@Override
	protected Point getInitialSize() {
		return size != null ? size : super.getInitialSize();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	public boolean close() {
		discovery++;
		AddpClient running = client;
		if (running != null)
			running.cancel();
		return super.close();
	}

	/**
	 * Empties the list and looks for devices again in the background.
	 */
	protected void refresh() {
		final int current = ++discovery;
		final Display display = getShell().getDisplay();
		refreshAction.setEnabled(false);
		setErrorMessage(null);
		statusLabel.setText("Looking for devices ...");
		viewer.setInput(new ArrayList<Device>());
		selectionChanged();
		Thread worker = new Thread(() -> {
			final List<Device> found = new ArrayList<Device>();
			final String[] error = new String[1];
			Thread serial = new Thread(() -> {
				List<Device> serialDevices = findSerialDevices(current);
				synchronized (found) {
					found.addAll(serialDevices);
				}
			}, "Serial device discovery");
			serial.setDaemon(true);
			serial.start();
			List<Device> lan = findLanDevices(error);
			try {
				serial.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			synchronized (found) {
				found.addAll(0, lan);
			}
			if (!display.isDisposed())
				display.asyncExec(() -> showDevices(current, found, error[0]));
		}, "Device discovery");
		worker.setDaemon(true);
		worker.start();
	}

	/** Runs on the worker thread; error[0] gets the reason if the request could not be sent. */
	private List<Device> findLanDevices(String[] error) {
		AddpPlugin plugin = AddpPlugin.getDefault();
		String address = plugin.getDiscoveryAddress();
		try {
			AddpClient addp = new AddpClient(address, plugin.getDiscoveryPorts());
			client = addp;
			List<Device> devices = addp.discover(plugin.getDiscoveryTimeout());
			client = null;
			if (devices == null) {
				error[0] = addp.getErrorMessage();
				return new ArrayList<Device>();
			}
			return devices;
		} catch (UnknownHostException e) {
			error[0] = "Unknown device discovery address " + address;
			return new ArrayList<Device>();
		}
	}

	/**
	 * Asks each serial port chosen for scanning, if it is still there, which device answers on
	 * it. Runs on a worker thread; the ports stay open in their {@link X3DataRouter}s.
	 */
	private List<Device> findSerialDevices(int current) {
		List<Device> devices = new ArrayList<Device>();
		if (WorkbenchPlugin.getDefault() == null)
			return devices;
		Set<String> present = new HashSet<String>();
		for (String port : COMPortUtils.getPortsListWithSuffix())
			present.add(withoutSuffix(port));
		Set<String> ports = new LinkedHashSet<String>(X3Finder.getSelectedUSBPortsListToScan(false));
		ports.addAll(X3Finder.getSelectedUARTPortsListToScan(false));
		for (String port : ports) {
			if (current != discovery)
				break;
			if (!present.contains(port))
				continue;
			X3DataRouter router = X3Plugin.getX3RouterManager().getX3Router(port);
			if (router == null || !router.sendDummyCommand(false))
				continue;
			Hashtable<String, AbstractRCICommandGroup> groups = router.getRCIAnswer(DEVICE_INFO_REQUEST);
			AbstractRCICommandGroup info = groups == null ? null : groups.get("device_info");
			String product = value(info, "product");
			if (product != null)
				devices.add(new UsbUartDevice(port, product, value(info, "firmwaresoftrevstr")));
		}
		return devices;
	}

	private static String value(AbstractRCICommandGroup group, String command) {
		RCICommand rci = group == null ? null : group.getCommand(command);
		String value = rci == null || rci.getValue() == null ? null : rci.getValue().trim();
		return value == null || value.isEmpty() ? null : value;
	}

	private static String withoutSuffix(String port) {
		int suffix = port.lastIndexOf(" <");
		return suffix < 0 ? port : port.substring(0, suffix);
	}

	private void showDevices(int current, List<Device> devices, String error) {
		if (current != discovery || viewer == null || viewer.getControl().isDisposed())
			return;
		viewer.setInput(devices);
		selectionChanged();
		refreshAction.setEnabled(true);
		if (error != null && error.length() > 0)
			setErrorMessage(error);
		statusLabel.setText(devices.size() == 1 ? "1 device found." : devices.size() + " devices found.");
	}

	private void selectionChanged() {
		selectedDevice = firstSelected();
		updateState(selectedDevice);
	}

	private Device firstSelected() {
		if (viewer == null || viewer.getControl().isDisposed())
			return null;
		IStructuredSelection selection = viewer.getStructuredSelection();
		return selection.getFirstElement() instanceof Device ? (Device) selection.getFirstElement() : null;
	}

	private void addColumn(final int index) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(COLUMNS[index]);
		column.getColumn().setWidth(COLUMN_WIDTHS[index]);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String text = columnText((Device) element, index);
				return text == null ? "" : text;
			}
		});
		column.getColumn().addListener(SWT.Selection, event -> {
			TableColumn tableColumn = (TableColumn) event.widget;
			if (comparator.getColumn() == index) {
				comparator.reverseDirection();
			} else {
				comparator.setColumn(index);
				comparator.setDirection(0);
			}
			viewer.getTable().setSortColumn(tableColumn);
			viewer.getTable().setSortDirection(comparator.getDirection() == 1 ? SWT.DOWN : SWT.UP);
			viewer.refresh();
		});
	}

	private static String columnText(Device device, int column) {
		boolean serial = device instanceof UsbUartDevice;
		switch (column) {
		case 0:
			return serial ? ((UsbUartDevice) device).getComPort() : device.getIpAddress();
		case 1:
			return device.getMacAddress();
		case 2:
			return device.getHardware();
		case 3:
			return serial ? null : device.getName();
		case 4:
			return device.getFirmware();
		case 5:
			return device.getDeviceId();
		default:
			return null;
		}
	}

	private static int toMessageType(int dialogImageType) {
		switch (dialogImageType) {
		case MessageDialog.ERROR:
			return IMessageProvider.ERROR;
		case MessageDialog.WARNING:
			return IMessageProvider.WARNING;
		case MessageDialog.INFORMATION:
		case MessageDialog.QUESTION:
			return IMessageProvider.INFORMATION;
		default:
			return IMessageProvider.NONE;
		}
	}

	/** Sorts the list by the column last clicked. */
	private static class TableComparator extends DeviceComparator {
		int getColumn() {
			return column;
		}

		int getDirection() {
			return direction;
		}

		@Override
		public int compare(Object e1, Object e2) {
			if (!(e1 instanceof Device) || !(e2 instanceof Device))
				return 0;
			String s1 = columnText((Device) e1, column);
			String s2 = columnText((Device) e2, column);
			int result;
			if (column == 0)
				result = compareIP(s1, s2);
			else if (column == 1)
				result = compareMac(s1, s2);
			else
				result = compareStrings(s1, s2);
			return direction == 1 ? -result : result;
		}
	}
}
