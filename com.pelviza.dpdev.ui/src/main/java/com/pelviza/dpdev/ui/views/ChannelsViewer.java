package com.pelviza.dpdev.ui.views;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelChartsManager;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelDragListener;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelDropListener;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelTransfer;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelsContentProvider;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelsLabelProvider;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelsSorter;
import com.pelviza.dpdev.ui.views.chanels.internal.SessionLoader;
import com.pelviza.dpdev.ui.views.chanels.internal.SessionRecorder;
import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.ChannelChart;
import com.pelviza.dpdev.ui.views.channels.models.Device;
import com.pelviza.dpdev.ui.views.dialogs.ConfigureChannelsViewerDialog;
import com.pelviza.dpdev.ui.views.dialogs.RecordSessionDialog;
import com.pelviza.workbench.rci.model.DiaChannel;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.ui.ICurrentConfigurationListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Timer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.data.time.Millisecond;

/**
 * 
 * 
 * This view implements data channel sampling capability to the DPdev plug-in.
 * 
 *
 */
public class ChannelsViewer  extends ViewPart implements ICurrentConfigurationListener {

	/** The ID of this view */
	public static final String VIEW_ID = "com.pelviza.dpdev.ui.views.channelsviewer";
	/** The extension used when saving a file */
	public static final String LOG_EXTENSION = ".log";
	/** The log file default header */
	public static final String SESSION_HEADER = "** Channels viewer session log file **";

	/** The maximum number of channels to be drawn per chart*/
	public static final int MAX_CHANNELS_PER_CHART = 5;
	/** The maximum number of charts to be created*/
	public static final int MAX_CHARTS = 12;

	/* Tool bar actions */
	private Action stopStartAction;
	private Action saveToFileAction;
	private Action loadDataAction;
	private Action lockScrollAction;
	private Action showHideLegendAction;
	private Action showConfigurationAction;
	private Action clearDataAction;
	private Action refreshDevicesAction;
	private Action expandAllAction;
	private Action collapseAllAction;
	private Action selectAllAction;
	private Action deselectAllAction;

	/** The preference store of the perspective */
	private static IPreferenceStore store;

	/** The milliseconds visible by the scroll in the charts */
	private static long visibleMilliseconds;

	/** The time between requests to the device */
	private static int sampleRate;

	/** The maximum number of samples (values) retained by each channel */
	private static int maxSamples;

	/** The target that is being sampled by the viewer */
	private static String targetName;

	/** The Remote Configuration used for retrieving data */
	private static IRemoteConfiguration activeConfiguration = RemoteConfigurationHandler.getCurrentConfiguration();

	/** Indicates whether the active configuration is the current configuration or not */
	private static boolean isCurrent = true;

	private DataGenerator dataGenerator;

	/** The form that contains the channel list and the chart composite */
	private SashForm mainComposite;
	/** Contains the channel list */
	private Composite channelsComposite;
	/** The chart composite */
	private Composite chartComposite;
	/** Contains the charts composite */
	private Composite rightContainer;
	/** Contains the channel tree */
	private Composite channelListComposite;

	/**
	 * Lets the anonymous listeners and actions pass the view itself.
	 */
	private ChannelsViewer view = this;

	private ChannelChartsManager chartsManager;

	private SessionRecorder sessionRecorder;

	/** The current selected channel in the channel list */
	private Channel selectedChannel = null;

	/** The Drop listener that handles channel drop events */
	private ChannelDropListener dropListener;

	/** The devices and channels contained in the sample viewer  */
	private HashMap<String, Device> devices = new HashMap<String, Device>();

	/** The channels the sample viewer is drawing */
	private ArrayList<Channel> channelsToSample = new ArrayList<Channel>();

	/**
	 * Shared by the tree's drag source and the chart drop target. A drop is accepted only when
	 * both sides offer a common transfer type.
	 */
	private Transfer types[] = new Transfer[]{ChannelTransfer.getInstance()};

	private boolean showLegend = false;

	private boolean fillFirstChannels = false;

	private boolean dropping = false;
	private int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;

	/** The custom tree view displaying the channels */
	private CustomCheckboxTreeViewer channelList;
	/** The Drop listener handle for the charts container */
	private DropTarget target;
	/** The configure sampler dialog */
	private ConfigureChannelsViewerDialog configureDialog;

	/**
	 * Creates and initializes the channels viewer elements.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Set main grid layout.
		parent.setLayout(new GridLayout(1, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Context-sensitive help.
		addHelpContext(parent);

		mainComposite = new SashForm(parent, SWT.HORIZONTAL);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		channelsComposite = new Composite(mainComposite, SWT.BORDER);
		channelsComposite.setLayout(new GridLayout(1, false));
		channelsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		channelsComposite.setBackground(DpDevUIPlugin.getColor(0));

		createToolbar(channelsComposite);

		// Create channels list.
		createChannelList(channelsComposite, true);

		// Create right section where the charts will be painted.
		rightContainer = new Composite(mainComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = true;
		rightContainer.setLayout(layout);
		GridData data = new GridData(SWT.NONE);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.horizontalIndent = 0;
		data.verticalIndent = 0;
		rightContainer.setLayoutData(data);
		rightContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create charts composite.
		createChannelsChart();

		// Create default empty chart.
		addDefaultChart();

		// Declare the drop listener for the chart composite.
		declareDropListener();

		// Set default weights
		mainComposite.setWeights(new int[] {15, 85});
		// SashForm needs exactly one weight per child. The two children are the channel list and
		// the chart container, split 15:85.
		mainComposite.layout();

		// Menu buttons functionality
		makeMainActions();

		contributeToActionBars();

		// Runs last because it needs the tree, the charts and all actions to exist.
		performRetrieveChannelList();
	}

	/**
	 * Adds the context help for the view.
	 * 
	 * @param composite - The view composite.
	 */
	protected void addHelpContext(Composite composite) {
		DpDevUIPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(composite, "com.pelviza.dpdev.ui.channels_explorer");
	}

	/**
	 * Returns the device of the active DPDev configuration.
	 * @return The current device.
	 */
	private IDevice getDevice() {
		return DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(activeConfiguration);
	}

	/**
	 * Intializes the Sample viewer.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);

		// Initialize the chart manager
		chartsManager = new ChannelChartsManager(this);

		// Initialize the perspective preferences.
		initializePreferences();

		// Register to current remote configuration events.
		DPDevPlugin.getRemoteManager().addCurrentConfigurationListener(this, "com.pelviza.dpdev.remoteConfigurationType.DPDev");
	}
	/**
	 * Passing the focus request to the plug-in list's control, so that the control will receive keybord events.
	 */
	@Override
	public void setFocus() {
		if (channelList != null)
			channelList.getTree().setFocus();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.ICurrentConfigurationListener#currentremoteConfigurationChanged(com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration)
	 */
	@Override
	public void currentremoteConfigurationChanged(IRemoteConfiguration config) {

		// If the active configuration is not the current anymore, just ignore all changes.
		if (!isCurrent)
			return;

		// Declining the change marks the active configuration as no longer current and persists
		// that. Every later change is then ignored by the check above.
		boolean change = MessageDialog.openConfirm(getShell(), "Configuration changed", "Current device configuration " + 
				activeConfiguration.getName() + " has been " + "changed to \"" + config.getName() + "\". Do you want to "
				+ "change to the " + "new configuration?");
		if (change) {
			stopCapturing();
			// If after stopping, the configuration is still the current one we can proceed with the changes, otherwise just ignore.
			if (!isCurrent)
				return;
			// The configuration reference changes, then devices, channels and charts are cleared
			// and re-listed from the new configuration, after an offer to save a recorded session.
			activeConfiguration = config;
			performConfigurationChanged();
		} else {
			isCurrent = false;
			store.setValue("ch_isCurrentConfigurarion", isCurrent);
		}
	}

	/**
	 * Stops the session recorder and unregisters the configuration listener.
	 */
	@Override
	public void dispose() {

		// The recorder is stopped before the listener is removed and the widgets are disposed.
		if (sessionRecorder != null && sessionRecorder.hasStarted())
			sessionRecorder.stop();

		if (dataGenerator != null)
			dataGenerator.stop();

		DPDevPlugin.getRemoteManager().removeCurrentConfigurationListener(this, "com.pelviza.dpdev.remoteConfigurationType.DPDev");
		super.dispose();
	}

	/**
	 * Creates the tree toolbar.
	 */
	private ToolBar createToolbar(Composite parent) {
		final ViewForm viewForm = new ViewForm(parent, SWT.FLAT);

		ToolBar toolbar = new ToolBar(viewForm, SWT.FLAT | SWT.WRAP);
		toolbar.setBackground(DpDevUIPlugin.getColor(0));

		ToolBarManager toolBarManager = new ToolBarManager(toolbar);

		viewForm.setTopRight(toolbar);
		viewForm.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewForm.setBackground(DpDevUIPlugin.getColor(0));

		// The tree actions must exist before they are added to the manager below.
		createToolBarActions();

		toolBarManager.add(refreshDevicesAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(selectAllAction);
		toolBarManager.add(deselectAllAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(expandAllAction);
		toolBarManager.add(collapseAllAction);
		toolBarManager.update(true);

		return toolbar;
	}

	/**
	 * Create the tree toolbar actions.
	 */
	private void createToolBarActions() {
		refreshDevicesAction = new Action("Refresh") {
			public void run() {
				// Clearing first stops any capture and drops the recorder, so the reloaded list
				// starts from an empty device map.
				performDataClear();
				performRetrieveChannelList();
				super.run();
			}
		};
		refreshDevicesAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_UPDATE_IMAGE"));
		refreshDevicesAction.setToolTipText("Refresh Channel List");

		selectAllAction = new Action("Select All") {
			public void run() {
				performSelecAll();
				super.run();
			}
		};
		selectAllAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_SELECT_ALL"));
		selectAllAction.setToolTipText("Select all channels");
		// Starts disabled. updateToolBarActions enables it once devices are listed in a live
		// session.
		selectAllAction.setEnabled(false);

		deselectAllAction = new Action("Deselect All") {
			public void run() {
				performDeselectAll();
				super.run();
			}
		};
		deselectAllAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_DESELECT_ALL"));
		deselectAllAction.setToolTipText("Deselect all channels");

		expandAllAction = new Action("Expand All") {
			public void run() {
				performExpandAll();
				super.run();
			}
		};
		expandAllAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_EXPAND_ALL"));
		expandAllAction.setToolTipText("Expand all");

		collapseAllAction = new Action("Collapse All") {
			public void run() {
				performCollapseAll();
				super.run();
			}
		};
		collapseAllAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_COLLAPSE_ALL"));
		collapseAllAction.setToolTipText("Collapse all");
	}

	/**
	 * Creates the channel tree list.
	 * 
	 * @param parent the parent composite of the Tree
	 * @param isCheck whether the Tree should have ckeckbox elements
	 */
	private void createChannelList(Composite parent, boolean isCheck) {

		// Re-creating the list replaces the previous tree. Disposing the old composite also
		// disposes its tree and the DragSource attached to it.
		if (channelListComposite != null)
			channelListComposite.dispose();

		// Composite containing the channel tree
		channelListComposite = new Composite(parent, SWT.SINGLE);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing =0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		channelListComposite.setLayout(gl);
		channelListComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the channels list depending on if it is capturing data or not.
		if (isCheck) {

			channelList= new CustomCheckboxTreeViewer(channelListComposite, SWT.BORDER | SWT.CHECK | SWT.SINGLE);

			channelList.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					Object select = event.getElement();
					if (select != null && select instanceof Device) {
						// Passing -1 expands every level below the device. The device's check
						// state is then copied to all of its channels.
						channelList.expandToLevel(select, -1);
						channelList.setSubtreeChecked(select, event.getChecked());
					} else if (select != null && select instanceof Channel) {
						// A channel toggle can change whether its device should appear checked.
						selectParentDevice((Channel) select);
					}
					handleChannelsSelectionChange();
				}
			});

			channelList.addTreeListener(new ITreeViewerListener() {
				public void treeExpanded(TreeExpansionEvent event) {
					// Any channel of the expanded device that is being sampled gets its check mark
					// restored.
					Object expanded = event.getElement();
					for (int i=0; i < channelsToSample.size(); i++) {
						if (channelsToSample.get(i).getParentDevice() == expanded) {
							channelList.setChecked(channelsToSample.get(i), true);
						}
					}
				}
				public void treeCollapsed(TreeExpansionEvent event) { 
					// Do nothing
				}
			});
		} else {
			channelList= new CustomCheckboxTreeViewer(channelListComposite, SWT.BORDER | SWT.SINGLE);
		}

		channelList.setContentProvider(new ChannelsContentProvider());
		channelList.setLabelProvider(new ChannelsLabelProvider());
		channelList.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		channelList.getTree().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Checkbox clicks arrive with detail CHECK. Only a plain selection changes
				// selectedChannel, and selecting a device clears it.
				String string = e.detail == SWT.CHECK ? "Checked" : "Selected";
				if (string.equals("Selected")) {
					TreeItem item = (TreeItem) e.item;
					if (item.getData() instanceof Channel)
						selectedChannel = (Channel) item.getData();
					else
						selectedChannel = null;
				}
			}
		});
		channelList.setSorter(new ChannelsSorter());
		// The viewer holds this exact map as its input. If the devices field is reassigned, the
		// list must be re-created or given the new input again.
		channelList.setInput(devices);

		// Force view update to show the new changes in the channel list composite
		channelListComposite.getParent().layout();
		channelListComposite.layout(true);
		channelListComposite.update();
		channelListComposite.redraw();

		// A new DragSource is bound to each new tree. It uses the same transfer types and
		// operations as the chart drop target, so drags and drops match.
		DragSource source = new DragSource(channelList.getTree(), operations);
		source.setTransfer(types);
		source.addDragListener(new ChannelDragListener(view));

	}

	/**
	 * Create the charts composite.
	 */
	public void createChannelsChart() {

		chartComposite = new Composite(rightContainer, SWT.BORDER);
		chartComposite.setLayout(new GridLayout(1, false));
		chartComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		chartComposite.setBackground(DpDevUIPlugin.getColor(0));
	}

	/**
	 * Updates the message informing the user about the current capturing state.
	 */
	public void updateDescriptionMessage() {

		// Returns early for loaded log files and for the connection-error tree, since both use a
		// tree without checkboxes.
		if (!isLiveSession())
			return;

		String message = "";

		if (devices.isEmpty()) {

			message += "Not connected: Refresh channels to start.";


		} else {

			if (isRunning())
				message += "CAPTURING data from ";
			else
				message += "STOPPED ";

			String deviceType = "";
			// Devices may still be listed when no device is configured any more; the description
			// is then left as it is. A failure reading the device type only leaves the type blank.
			IDevice device = getDevice();
			if (device == null)
				return;
			try {
				deviceType = device.getDeviceType(false, 3);
			} catch (DeviceException e) { /* ignore */ }

			message += device.getSymbolicName() + " (" + device.getDeviceInfo() + ") - " + "Device type: " + deviceType
					+ " - " + "Sample rate: " + sampleRate + "ms";
		}

		setDescription(message);
	}

	/**
	 * Updates the tool bar buttons synchronously on the UI thread.
	 */
	public void updateToolBarActions() {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				// Refreshing clears all data, so it is disabled during a capture.
				enableAction(refreshDevicesAction, !isRunning());
				enableAction(saveToFileAction, (devices.isEmpty() ? false : isLiveSession()));
				enableAction(clearDataAction, (devices.isEmpty() ? false : true));
				enableAction(selectAllAction, (devices.isEmpty() ? false : isLiveSession()));
				enableAction(deselectAllAction, (devices.isEmpty() ? false : isLiveSession()));
				enableAction(expandAllAction, (devices.isEmpty() ? false : true));
				enableAction(collapseAllAction, (devices.isEmpty() ? false : true));
				// While channels are selected the button is always enabled. With no channels it
				// stays enabled only while running, so a running capture can still be stopped.
				enableAction(stopStartAction, (channelsToSample.isEmpty() ? (isRunning() ? true : false): true));
			}
		});
	}

	/**
	 * Changes the sample rate to the given one.
	 * 
	 * @param newSampleRate the new sample rate
	 */
	public void changeSampleRate(int newSampleRate) {
		sampleRate = newSampleRate;
		// Timer.setDelay affects only the ticks after this call.
		if (dataGenerator != null)
			dataGenerator.setDelay(sampleRate);
	}

	/**
	 * Changes the number of samples retained  by each channel to the given one.
	 * 
	 * @param newMaxSamples the new number of samples
	 */
	public void changeMaxSamples(int newMaxSamples) {
		maxSamples = newMaxSamples;

		// Change the number of samples for each channel.
		Iterator<String> myDevices = devices.keySet().iterator();
		while (myDevices.hasNext()) {
			Device device = devices.get(myDevices.next());
			Iterator<Channel> channels = device.getChannels().iterator();
			while (channels.hasNext()) {
				Channel channel = channels.next();
				// Only channels already in the map are updated. The value is also kept in
				// maxSamples.
				channel.setMaxSamples(newMaxSamples);
			}
		}
	}

	/**
	 * Changes the visible milliseconds of the charts.
	 * 
	 * @param newVisibleMs the new visible milliseconds
	 */
	public void changeVisibleMilliseconds(long newVisibleMs) {

		visibleMilliseconds = newVisibleMs;

		Iterator<ChannelChart> charts = getCharts().iterator();
		while (charts.hasNext()) {
			ChannelChart chart = charts.next();
			chart.changeVisibleMilliseconds(newVisibleMs);
		}
		// The x axes are redrawn after the new window is set, but this is skipped while a drop is
		// in progress.
		updateChartsXAxis();
	}

	/**
	 * Changes the name of the target being sampled by the channels viewer.
	 * 
	 * @param newTargetName the new target name
	 */
	public void changeTargetName(String newTargetName) {
		targetName = newTargetName;
	}

	/**
	 * Tells whether the user has started to drop/drag a chart.
	 */
	public boolean isDropping() {
		return dropping;
	}

	public void setDropping(boolean drop) {
		dropping = drop;
		// If the drag finished notify the charts manager who has been waiting for this change to finish.
		chartsManager.setNotify(!drop);
	}
	/**
	 * Returns whether this is session is a capturing session (not a log file or sample session).
	 * 
	 * @return The session type.
	 */
	public boolean isLiveSession() {
		// The session type is encoded in the tree style. Only the live tree is created with
		// SWT.CHECK.
		if ((channelList.getTree().getStyle() & SWT.CHECK) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the active configuration object (can either be the current configuration or another).
	 * 
	 * @return The active configuration.
	 */
	public IRemoteConfiguration getActiveConfiguration() {
		return activeConfiguration;
	}

	/**
	 * Checks whether the active configuration the current configuration.
	 * 
	 * @return Whether the active configuration is the current one.
	 */
	public boolean isCurrentConfiguration() {
		return isCurrent;
	}

	/**
	 * Sets the given remote configuration as the active configuration.
	 * 
	 * @param config the new active configuration.
	 * @param isCurrent whether the given configuration is the current configuration.
	 */
	public void setRemoteConfiguration(IRemoteConfiguration config, boolean isCurrent) {
		activeConfiguration = config;
		// Assigns the static field, so the change applies to every instance of this view.
		ChannelsViewer.isCurrent = isCurrent;
	}

	/**
	 * Tells whether the data generator is currently capturing data.
	 */
	public boolean isRunning() {
		// Running means the timer is active. A stopped generator is kept and restarted later.
		if (dataGenerator != null && dataGenerator.isRunning())
			return true;
		else
			return false;
	}

	/**
	 * Returns the sample rate.
	 * 
	 * @return The sample rate.
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Returns the number of samples each channel retains.
	 * 
	 * @return The number of samples.
	 */
	public int getMaxSamples() {
		return maxSamples;
	}

	/**
	 * Returns the visible milliseconds of the charts.
	 * 
	 * @return The milliseconds.
	 */
	public long getVisibleTime() {
		return visibleMilliseconds;
	}

	/**
	 * Returns the name of the target being sampled by the channels viewer.
	 * 
	 * @return The target name.
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * Returns true if the chart(s) legend is showing.
	 * 
	 * @return Whether the legend is showing.
	 */
	public boolean getShowLegend() {
		return showLegend;
	}

	/**
	 * Returns the selected channel in the list.
	 * 
	 * @return The channel object.
	 */
	public Channel getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Returns the chart composite.
	 */
	public Composite getChartsComposite() {
		return chartComposite;
	}

	/**
	 * Returns the current charts. 
	 * 
	 * @return The list of charts.
	 */
	public ArrayList<ChannelChart> getCharts() {
		return chartsManager.getCharts();
	}

	/**
	 * Returns the selected chart.
	 * 
	 * @return the chart
	 */
	public ChannelChart getSelectedChart() {
		Iterator<ChannelChart> myCharts = getCharts().iterator();
		while (myCharts.hasNext()) {
			ChannelChart chart = myCharts.next();
			// Returns the first selected chart in manager order, or null when none is selected.
			if (chart.isSelected())
				return chart;
		}
		return null;
	}

	/**
	 * Returns the devices being sampled by the channels viewer.
	 * 
	 * @return the device map
	 */
	public HashMap<String, Device> getDevices() {
		return devices;
	}

	/**
	 * Force view update.
	 */
	public void refreshChartsComposite() {
		chartComposite.getParent().layout();
		chartComposite.layout(true);
		chartComposite.update();
		chartComposite.redraw();
	}

	/**
	 * Returns the chart manager.
	 * 
	 * @return the manager
	 */
	public ChannelChartsManager getChartsManager() {
		return chartsManager;
	}

	/**
	 * Returns the preference store 
	 */
	public static IPreferenceStore getPreferenceStore() {
		return store;
	}

	/**
	 * Get the values stored in Global Preferences.
	 */
	private void initializePreferences() {

		// All of these fields are static. Initializing any instance of this view overwrites the
		// values seen by every instance.
		store = DpDevUIPlugin.getDefault().getPreferenceStore();
		visibleMilliseconds = store.getInt("ch_visibleMilliseconds");
		sampleRate = store.getInt("ch_sampleRate");
		maxSamples = store.getInt("ch_maxSamples");
		// Replaces the configuration taken in the static initializer with the one named in the
		// preferences.
		activeConfiguration = RemoteConfigurationHandler.getRemoteConfiguration(store.getString("ch_remoteConfigurarionName"));
		isCurrent = store.getBoolean("ch_isCurrentConfigurarion");
		targetName = store.getString("ch_targetName");
	}
	
	private long getLowestMillisecond() {
		// Zero means no value yet. Example: if channels report 500 and 300, the result is 300. If
		// the first channel reports 0, the next channel's value replaces it. With no devices the
		// result is 0.
		long millisecond = 0;
		if (devices.isEmpty())
			return 0;
		Iterator<String> myDevices = devices.keySet().iterator();
		while (myDevices.hasNext()) {
			Device myDevice = devices.get(myDevices.next());
			Iterator<Channel> myChannels = myDevice.getChannels().iterator();
			while (myChannels.hasNext()) {
				Channel myChannel = myChannels.next();
				if (millisecond == 0)
					millisecond = myChannel.getLowestMillisecond();
				else if (myChannel.getLowestMillisecond() < millisecond)
					millisecond = myChannel.getLowestMillisecond();
			}
		}
		
		return millisecond;
	}

	private long getHighestMillisecond() {
		// Same scheme as getLowestMillisecond, but keeping the largest value. Example: 500 and 300
		// give 500.
		long millisecond = 0;
		if (devices.isEmpty())
			return 0;
		Iterator<String> myDevices = devices.keySet().iterator();
		while (myDevices.hasNext()) {
			Device myDevice = devices.get(myDevices.next());
			Iterator<Channel> myChannels = myDevice.getChannels().iterator();
			while (myChannels.hasNext()) {
				Channel myChannel = myChannels.next();
				if (millisecond == 0)
					millisecond = myChannel.getHighestMillisecond();
				else if (myChannel.getHighestMillisecond() > millisecond)
					millisecond = myChannel.getHighestMillisecond();
			}
		}
		
		return millisecond;
	}

	private boolean booleanValue(String newValue) {

		// Matches yes, true or on, ignoring case. Every other text, including "1", is false. A
		// null value throws NullPointerException.
		if ((newValue.equalsIgnoreCase("yes")) ||
				(newValue.equalsIgnoreCase("true")) ||
				(newValue.equalsIgnoreCase("on"))) {
			return true;
		}
		return false;
	}
	private double numericValue(String newValue) {
		// Non-numeric text throws NumberFormatException, which propagates out of fillDevices.
		return Double.parseDouble(newValue);
	}

	private void addDataToChannel(Channel myChannel, Millisecond ms, String newValue) {

		if (myChannel.isNumeric())
			myChannel.addData(ms, numericValue(newValue));
		else if (myChannel.isBoolean())
			myChannel.addData(ms, booleanValue(newValue));
		else
			myChannel.addData(ms, newValue);

		// Add the data to the session recorder if active.
		if (sessionRecorder != null)
			sessionRecorder.addData(myChannel, ms, newValue);
	}

	/**
	 * Creates a new chart with the default settings.
	 */
	private void addDefaultChart() {

		ChannelChart myChart = new ChannelChart(chartComposite,SWT.BORDER,view, "Chart",
				0, 1, 1, 1, 1, chartsManager);
		chartsManager.addChart(myChart);
	}

	/**
	 * Inserts a new chart into the specified position of the current charts.
	 * 
	 * @param currentChart The current chart in which this new one will be based on.
	 * @param position The position <code>NORTH</code>, <code>SOUTH</code>, <code>EAST</code> or <code>WEST</code>.
	 * @param channelToAdd The channel to be added to the new chart.
	 */
	public void insertNewChart(ChannelChart currentChart, int position, Channel channelToAdd) {
		chartsManager.insertNewChart(currentChart, position, channelToAdd);
	}

	/**
	 * Removes the given chart and it's contents.
	 * @param currentChart the chart to remove
	 */
	public void removeChart(ChannelChart currentChart) {
		chartsManager.removeChart(currentChart);
	}

	public void addChannelToSample(Channel channelToSample) {
		// Add the given channel to the channels being sampled.
		if (channelsToSample.contains(channelToSample))
			return;

		channelsToSample.add(channelToSample);
		channelList.setChecked(channelToSample, true);
		selectParentDevice(channelToSample);
	}

	public void declareDropListener() {
		// Declare Drop listener. This will handle the drops in the charts container.
		target = new DropTarget(chartComposite, operations);
		target.setTransfer(types);
		dropListener = new ChannelDropListener(view);
		target.addDropListener(dropListener);
	}

	private void updateChartsXAxis() {
		// Axes are not redrawn while a channel is being dropped. The copy guards against the chart
		// list changing during the loop.
		if (isDropping())
			return;

		// Make a replica to prevent co-modification exceptions
		ArrayList<ChannelChart> chartsReplica = new ArrayList<ChannelChart>(getCharts());
		Iterator<ChannelChart> myCharts = chartsReplica.iterator();
		while (myCharts.hasNext()) {
			ChannelChart myChannelChart = myCharts.next();
			myChannelChart.updateXAxis();
		}
	}

	/**
	 * Returns the main shell of the Channels Viewer
	 * 
	 * @return the shell
	 */
	public Shell getShell() {
		Shell myShell = this.getSite().getShell();
		// If the site has no shell, a new top-level Shell is created on every call.
		if (myShell == null)
			return new Shell();
		else
			return myShell;
	}

	/**
	 * Makes the menu buttons and actions.
	 */
	private void makeMainActions() {
		createStartStopAction();
		createSaveToFileAction();
		createLoadDataAction();
		createClearDataAction();
		createLockScrollAction();
		createShowHideLegendAction();
		createShowConfigurationAction();
	}

	/**
	 * Adds the main actions to the view tool bar.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Adds the menu buttons to the toolbar.
	 * 
	 * @param manager as the toolbar manager
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(stopStartAction);
		manager.add(saveToFileAction);
		manager.add(loadDataAction);
		manager.add(lockScrollAction);
		manager.add(showHideLegendAction);
		manager.add(showConfigurationAction);
		manager.add(clearDataAction);
	}

	/**
	 * Creates the action for the Start and Stop button.
	 */
	private void createStartStopAction() {
		stopStartAction = new Action("Stop capturing", IAction.AS_CHECK_BOX) {
			public void run() {
				performStartStopPressed();
			}
		};
		// Stays disabled until channels are selected. updateToolBarActions controls it from then
		// on.
		stopStartAction.setEnabled(false);
		stopStartAction.setToolTipText("Start capturing data");
		stopStartAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/start_co.gif"));
	}

	/**
	 * Creates the action for save to file button.
	 */
	private void createSaveToFileAction() {
		saveToFileAction = new Action() {
			public void run() {
				performSaveFile();
			}
		};
		saveToFileAction.setText("Save captured data to File");
		saveToFileAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/export_log.gif"));
		saveToFileAction.setEnabled(false);
	}

	/**
	 * Creates the action for load data button.
	 */
	private void createLoadDataAction() {
		loadDataAction = new Action() {
			public void run() {
				performLoadFile();
			}
		};
		loadDataAction.setText("Load data from file");
		loadDataAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/load.gif"));
		loadDataAction.setEnabled(true);
	}

	/**
	 * Creates the action for the clear data button.
	 */
	private void createClearDataAction() {
		clearDataAction = new Action() {
			public void run() {
				performDataClear();
			}
		};
		clearDataAction.setText("Clear data");
		clearDataAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/clear_data.gif"));
		clearDataAction.setEnabled(false);
	}

	/**
	 * Creates the action for the lock scroll button.
	 */
	private void createLockScrollAction() {
		lockScrollAction = new Action("Lock charts scrolls", IAction.AS_CHECK_BOX) {
			public void run() {
				if (lockScrollAction.isChecked())
					lockScrollAction.setText("Un-lock charts scrolls");
				else
					lockScrollAction.setText("Lock charts scrolls");
			}
		};
		lockScrollAction.setChecked(false);
		lockScrollAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/lock_scroll.gif"));
		lockScrollAction.setEnabled(true);
	}

	/**
	 * Creates the action for the show/hide legend button.
	 */
	private void createShowHideLegendAction() {
		showHideLegendAction = new Action("Show Legend", IAction.AS_CHECK_BOX) {
			public void run() {
				Iterator<ChannelChart> charts = getCharts().iterator();
				while (charts.hasNext()) {
					ChannelChart chart = charts.next();
					chart.showLegend(showHideLegendAction.isChecked());
				}
				if (showHideLegendAction.isChecked())
					showHideLegendAction.setText("Hide Legend");
				else
					showHideLegendAction.setText("Show Legend");
				showLegend = showHideLegendAction.isChecked();
			}
		};
		showHideLegendAction.setChecked(false);
		showHideLegendAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/show_legend.png"));
		showHideLegendAction.setEnabled(true);
	}

	/**
	 * Creates the action for the show configuration button.
	 */
	private void createShowConfigurationAction() {
		showConfigurationAction = new Action("Channels Viewer configuration") {
			public void run() {
				if (configureDialog == null)
					configureDialog = new ConfigureChannelsViewerDialog(getShell(), "Channels Viewer configuration", view);
				configureDialog.open();
			}
		};
		showConfigurationAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/configure_monitoring.png"));
		showConfigurationAction.setEnabled(true);
	}

	/**
	 * Handles channel(s) selected in the tree by updating their information 
	 * in the channelsToSample array.
	 */
	private void handleChannelsSelectionChange() {

		// The list is rebuilt from scratch on every change. Checked devices are filtered out by
		// the type test below.
		channelsToSample.clear();

		Object[] channels;

		if (channelList instanceof CheckboxTreeViewer) {
			channels = ((CheckboxTreeViewer)channelList).getCheckedElements();
		} else {
			channels = ((IStructuredSelection) channelList.getSelection()).toArray();
		}

		for (int eachSelection = 0; eachSelection < channels.length; eachSelection++) {
			if (channels[eachSelection] instanceof Channel)
				channelsToSample.add((Channel)channels[eachSelection]);
		}

		// If the channels to sample list is empty stop capturing all together.
		if (isRunning() && channelsToSample.isEmpty())
			stopCapturing();

		updateToolBarActions();
	}

	/**
	 * Checks the parent device of the given channel if any of its channels is checked, unchecks it otherwise.
	 * 
	 * @param channel the channel whose parent device is updated.
	 */
	private void selectParentDevice(Channel channel) {

		if (channel == null)
			return;

		// Channels whose device has no name are ignored.
		if (channel.getParentDevice() == null || channel.getParentDevice().getName().length() == 0)
			return;

		Device device = channel.getParentDevice();

		// Check if the parent is already checked or not
		boolean checkParent = false;

		Object[] children = channelList.getCheckedElements();
		for (int eachSelection = 0; eachSelection < children.length; eachSelection++) {

			// If the element is a channel, and it's parent device is the same name as the argument device
			// then the device has checked children and must be checked too
			if (children[eachSelection] instanceof Channel
					&& ((Channel)children[eachSelection]).getParentDevice() != null
					&& ((Channel)children[eachSelection]).getParentDevice().getName().length() > 0
					&& ((Channel)children[eachSelection]).getParentDevice().getName().equals(device.getName())) {
				checkParent = true;
				break;
			}
		}
		channelList.setChecked(device, checkParent);
	}

	/**
	 * Creates a new session and data generator(s) if any, then starts sampling.
	 * 
	 * @param newCapture true if it will start a new capturing session.
	 * @param filePath the file path to be used for the session file.
	 */
	private void startCapturing(boolean newCapture, String filePath) {

		// If not a new capture then just resume the existing session recorder
		if (sessionRecorder != null) {
			// A new capture on an existing recorder redirects it to filePath and resets it.
			// Otherwise the recorder simply resumes.
			if (newCapture) {
				sessionRecorder.setFilePath(filePath);
				sessionRecorder.reset();
			} else
				sessionRecorder.resume();
		} else {
			sessionRecorder = new SessionRecorder(getDevices(), filePath);
			sessionRecorder.start();
		}

		stopStartAction.setText("Stop capturing");
		stopStartAction.setToolTipText("Stop capturing data");
		stopStartAction.setChecked(true);
		stopStartAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/stop_co.gif"));

		// If the generator already exists it is stopped first, so start() restarts the tick
		// sequence instead of running twice.
		if (dataGenerator == null)
			dataGenerator = new DataGenerator(sampleRate);
		else
			dataGenerator.stop();
		// Resets the guard before the generator starts, so a flag left set by an earlier run
		// cannot make the immediate first capture return early.
		capturing = false;
		dataGenerator.start();

		// A new capture discards old values only for channels being sampled. Then every chart's
		// scroll and zoom is reset.
		if (newCapture) {
			Iterator<Channel> channels = channelsToSample.iterator();
			while (channels.hasNext()) {
				Channel myChannel = channels.next();
				myChannel.clearAllData();
			}

			// Reset the scroll and zoom of all charts
			Iterator<ChannelChart> charts = getCharts().iterator();
			while (charts.hasNext()) {
				ChannelChart chart = charts.next();
				chart.resetScroll();
			}
		}

		updateToolBarActions();
		updateDescriptionMessage();

	}

	/**
	 * Stops capturing data without clearing devices, channels and data.
	 */
	private void stopCapturing() {

		if (stopStartAction != null) {

			// The label offers resuming only when a recorder session exists to resume.
			if (sessionRecorder != null && sessionRecorder.hasStarted()) {
				stopStartAction.setText("Resume capturing");
				stopStartAction.setToolTipText("Resume capturing data");
			}
			stopStartAction.setChecked(false);
			stopStartAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/start_co.gif"));
		}

		if (dataGenerator != null)
			dataGenerator.stop();

		if (sessionRecorder != null)
			sessionRecorder.stop();

		capturing = false;

		updateToolBarActions();
		updateDescriptionMessage();
	}

	/**
	 * Performs the retrieval of the channels list in run mode.
	 */
	private void performRetrieveChannelList() {
		runWithProgress(declareRefreshRunnable());
	}

	/**
	 * Saves the collected data of the current capturing session or capture the data and save.
	 */
	private void performSaveFile() {

		// Ask for selection for saving data.
		RecordSessionDialog recordOptionDialog = new RecordSessionDialog(getShell(), "Select record mehod");
		int answer = recordOptionDialog.open();

		// Any result other than 0 cancels the save.
		if (answer != 0)
			return;

		int option = recordOptionDialog.getSelection();

		// To create records for the current data in the charts
		if (option == 0) {

			// Option 0 exports data already recorded, so a started recorder is required.
			if (sessionRecorder == null || !sessionRecorder.hasStarted()) {
				MessageDialog.openWarning(getShell(), "No data available", "There is no data available to be saved");
				return;
			}
		}

		FileDialog diag = new FileDialog(getShell(), SWT.SAVE);

		diag.setFilterPath(System.getProperty("user.home"));
		diag.setFilterExtensions(new String[] {"*" + LOG_EXTENSION});
		diag.setOverwrite(true);
		String date = "";

		if (sessionRecorder != null && sessionRecorder.hasStarted())
			date = sessionRecorder.getStartDate().toString().replace(" ", "_").replace(":", "-");
		else
			date = new Date().toString().replace(" ", "_").replace(":", "-");
		diag.setFileName(date);

		String file = diag.open();

		if (file == null)
			return;
		// The extension is added when missing, so "data" becomes "data.log".
		if (!file.endsWith(LOG_EXTENSION))
			file = file + LOG_EXTENSION;

		switch (option) {

		case 0:
			// Generate file based on the data currently in the charts (charts may have data from previous session).
			if (sessionRecorder != null && sessionRecorder.hasStarted())
				sessionRecorder.generateExportFile(new File(file));
			break;

		case 1:

			// If there is an active session, stop if first to ensure data integrity.
			if (isRunning()) {

				// The recorder is paused during the export, then resumes writing to the new file.
				sessionRecorder.stop();
				sessionRecorder.setFilePath(file);
				sessionRecorder.generateExportFile(new File(file));
				sessionRecorder.resume();
			} else
				startCapturing(true, file);
			break;

		case 2:

			// While running, the recorder is redirected and reset, so the file only gets data from
			// this point on.
			if (isRunning()) {
				sessionRecorder.setFilePath(file);
				sessionRecorder.reset();
			} else
				startCapturing(true, file);
			break;
		}
	}

	/**
	 * Loads the selected log file.
	 */
	private void performLoadFile() {

		FileDialog diag = new FileDialog(getShell(), SWT.OPEN);
		diag.setFilterExtensions(new String[] {"*" + LOG_EXTENSION});

		String file = diag.open();

		if (file == null)
			return;

		// Stop capturing before clearing the data to prevent exceptions.
		if (isRunning())
			stopCapturing();

		File dataFile = new File(file);

		setDescription("Loading file " + dataFile.toString() + "...");

		if (!dataFile.exists()) {
			MessageDialog.openError(getShell(), "Error loading data", "Could not load data from file " + dataFile.toString()
					+ ". File does not exist.");
			setDescription("Error loading file: " + dataFile.toString() + ". File does not exist.");
			return;
		}

		// This clear re-creates a live tree. The tree is replaced by a non-check one below once
		// the file has loaded.
		performDataClear();

		// The file dialog filter does not prevent other names, so the extension is checked again
		// here.
		if (file.endsWith(LOG_EXTENSION)) {

			SessionLoader loader = new SessionLoader(dataFile);

			HashMap<String, Device> myDevices = loader.load();
			if (myDevices == null) {
				MessageDialog.openError(getShell(), "Error loading data", loader.getErrorMessage());
				setDescription(loader.getErrorMessage());
				return;
			}

			// Replaces the map reference. The list re-created below uses the new map as input.
			devices = myDevices;

			setDescription("Session loaded: " + dataFile.getName() + " - Start time: "+
					DateFormat.getDateTimeInstance().format(new Date(getLowestMillisecond())) + " - End time: "+
					DateFormat.getDateTimeInstance().format(new Date(getHighestMillisecond())));

			// A tree without checkboxes marks this as a non-live session for isLiveSession.
			createChannelList(channelsComposite, false);
			channelList.refresh();
			performExpandAll();

			updateToolBarActions();

		} else {
			MessageDialog.openError(getShell(), "Error loading data", "Invalid log format");
			setDescription("Invalid log format");
		}
	}
	private void performSelecAll() {
		// Runs through syncExec so it can be called from the refresh runnable's worker thread.
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				channelList.expandAll();
				channelList.setAllChecked(true);		
				handleChannelsSelectionChange();
			}
		});
	}
	private void performDeselectAll() {
		channelList.expandAll();
		channelList.setAllChecked(false);
		handleChannelsSelectionChange();
	}
	/**
	 * Clears data in the charts and channels.
	 */
	private void performDataClear() {

		// Stop capturing first to prevent exceptions.
		if (isRunning())
			stopCapturing();

		if (sessionRecorder != null) {
			sessionRecorder.stop();
			sessionRecorder = null;
		}

		// A cleared view has no recorder left, so the button offers a fresh start, not a resume.
		stopStartAction.setText("Start capturing data");
		stopStartAction.setToolTipText("Start capturing data");
		stopStartAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/start_co.gif"));

		// Remove all channels from the charts
		chartsManager.removeAllChannelsInCharts();

		devices.clear();
		channelsToSample.clear();
		updateChartsXAxis();

		// Reset the scroll of all charts
		Iterator<ChannelChart> charts = getCharts().iterator();
		while (charts.hasNext()) {
			ChannelChart chart = charts.next();
			chart.resetScroll();
		}

		channelList.refresh();
		// Makes the next dump expand the whole tree once.
		fillFirstChannels = true;
		selectedChannel = null;

		createChannelList(channelsComposite, true);

		updateToolBarActions();
		updateDescriptionMessage();
	}

	/**
	 * Expands all channel list tree items.
	 */
	private void performExpandAll() {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				channelList.expandAll();
			}
		});
	}

	/**
	 * Collapses all channel list tree items.
	 */
	private void performCollapseAll() {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				channelList.collapseAll();
			}
		});
	}

	/**
	 * Performs the data generation start/stop.
	 */
	public void performStartStopPressed() {
		if (!isRunning()) {
			if (sessionRecorder != null && sessionRecorder.hasStarted()) {
				// The default button is Cancel (index 2).
				MessageDialog dialog = new MessageDialog(getShell(), "Session active", null, "There is already an active active capturing session. What do you want to do?\n\n", 
						MessageDialog.WARNING, new String[] {"Continue with old session", "Start a new session", "Cancel"}, 2);
				int answer = dialog.open();
				switch (answer) {
				case 0:
					startCapturing(false, null);
					break;
				case 1:
					startCapturing(true, null);
					break;
				// Cancel or closing the dialog: the check-box action has already toggled itself,
				// so it is unchecked again.
				default:
					stopStartAction.setChecked(false);
					return;
				}
			} else {
				startCapturing(true, null);
			}
		} else {
			stopCapturing();
		}
	}

	/**
	 * Performs the necesary updates after the configuration has changed.
	 */
	public void performConfigurationChanged() {
		if (sessionRecorder != null && sessionRecorder.hasStarted()) {
			// Recording and polling stop before the dialog opens, so no samples arrive while the
			// user decides.
			if (sessionRecorder != null)
				sessionRecorder.stop();
			dataGenerator.stop();
			MessageDialog warning = new MessageDialog(getShell(), "Configuration changed", null,
					"Remote configuration used to capture data has changed and session has automatically stopped.\n\n"
							+ "Do you want to save current session to file in order to keep data and start a new session? "
							+ "If not, current session data will be lost.", MessageDialog.WARNING, 
							new String[] {"Yes", "No"}, MessageDialog.NONE);
			int answer = warning.open();
			switch (answer) {
			case 0:
				performSaveFile();
				break;
			default:
				break;
			}
			stopStartAction.setChecked(false);
		}
		// The view is always cleared and the channels re-listed from the active configuration,
		// whether or not capture was running.
		performDataClear();
		updateToolBarActions();
		performRetrieveChannelList();
	}

	/**
	 * Sets the description of the view to the given text. This method is executed synchronously on the UI thread.
	 * 
	 * @param text the text description to set to the view.
	 */
	public void setDescription(final String text) {

		// Can be called from non-UI threads. On the UI thread, syncExec runs the code immediately.
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				setContentDescription(text);
			}
		});
	}

	boolean capturing = false;
	/**
	 * Methods that samples the values from the channels and add it to the chart.
	 */
	private void captureData(boolean listingOnly) {

		IDevice device = getDevice();
		if (device == null) {
			String errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = "There is not any remote configuration selected. Please select a remote configuration.";
			performErrorCapturing(listingOnly, "Configuration error", errorMessage);
			return;
		}

		// Re-entry guard. If a capture is already in progress, this call is dropped rather than
		// queued. The flag is cleared in the finally block, so a failed dump does not block later
		// captures.
		if (capturing)
			return;

		String errorMessage = "";
		capturing = true;

		HashMap<String, DiaDevice> deviceList = null;
		try {
			// Any DeviceException is turned into a null list. Its message is kept for the error
			// report below.
			deviceList = device.channelDump(targetName, 0x00000014);
		} catch (DeviceException e) {
			errorMessage = e.getMessage();
			deviceList = null;
		} finally {
			capturing = false;
		}

		if (deviceList == null) {
			performErrorCapturing(listingOnly, "Error retrieving data","Error retrieving data: " + errorMessage);
			return;
		}

		// The device and channel lists are shared with the UI thread, so they are filled there.
		final HashMap<String, DiaDevice> dumpedDevices = deviceList;
		final boolean listing = listingOnly;
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				fillDevices(dumpedDevices, listing);
			}
		});
	}

	private void performErrorCapturing(final boolean listingOnly, final String title, final String message) {
		
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				stopCapturing();
				setDescription(message);
				// During listing, errors are shown in the tree and the description rather than in
				// a modal dialog.
				if (!listingOnly)
					MessageDialog.openError(getShell(), title, message);
				else
					setErrorOnTree();
			}
		});
	}

	private void setErrorOnTree() {
		// The error tree is created without checkboxes, so isLiveSession stays false until the
		// next clear.
		createChannelList(channelsComposite, false);
		final String error = "Connection error";
		// The input is replaced by a plain string, so the previous device map is no longer shown.
		channelList.setInput(error);
		refreshChannelList();
	}

	private void fillDevices(HashMap<String, DiaDevice> deviceList, boolean listingOnly) {

		// One timestamp is taken per dump. Every channel sampled in this dump gets the same x
		// value, even though the channels are processed one after another.
		final Millisecond ms = new Millisecond();
		Iterator<String> myDevices = deviceList.keySet().iterator();
		while (myDevices.hasNext()) {

			DiaDevice myDevice = deviceList.get(myDevices.next());

			Device device;
			// Devices and channels are matched by name. Existing objects are reused, so data
			// gathered in earlier dumps stays attached, and only names not seen before create new
			// tree entries.
			if (devices.containsKey(myDevice.getName()))
				device = devices.get(myDevice.getName());
			else {
				device = new Device(myDevice);
				devices.put(device.getName(), device);
			}

			Iterator<DiaChannel> myChannels = myDevice.getChannels().iterator();
			while (myChannels.hasNext()) {

				DiaChannel myChannel = myChannels.next();

				Channel channel;
				if (device.containsChannel(myChannel.getName()))
					channel = device.getChannel(myChannel.getName());
				else {
					channel = new Channel(myChannel);
					device.addChannel(channel);
				}

				// Add the data to the channel if it has to be sampled and not just listing.
				if (!listingOnly && channelsToSample.contains(channel))
					addDataToChannel(channel, ms, myChannel.getValue());
				refreshChannelList();
			}
		}

		// fillFirstChannels is set by performDataClear. The first dump after a clear expands the
		// whole tree once, and later dumps leave the expansion as the user set it.
		if (fillFirstChannels) {
			performExpandAll();
			fillFirstChannels = false;
		}

		refreshChannelList();

		updateChartsXAxis();
		// While scrolls are locked, the charts keep their position instead of following the newest
		// sample. A copy of the chart list is iterated so charts can be added or removed
		// meanwhile.
		if (!lockScrollAction.isChecked()) {
			// Make a replica to prevent co-modification exceptions
			ArrayList<ChannelChart> chartsReplica = new ArrayList<ChannelChart>(getCharts());
			Iterator<ChannelChart> myCharts = chartsReplica.iterator();
			while (myCharts.hasNext()) {
				ChannelChart myChannelChart = myCharts.next();
				myChannelChart.checkScrollToEnd();
			}
		}

		if (listingOnly) {
			// This branch assumes getDevice() still returns a device. captureData only reaches
			// fillDevices after a non-null device was found.
			IDevice device = getDevice();

			String deviceType = "";
			try {
				deviceType = device.getDeviceType(false, 3);
			} catch (DeviceException e) { /* ignore */ }
			
			String message = ("Listing channels from " + device.getSymbolicName() + " (" + device.getDeviceInfo() +
					") - " + "Device type: " + deviceType);
			setDescription(message);
		}
	}

	/**
	 * Refreshes the channel list tree. This method is executed synchronously on the UI thread.
	 */
	private void refreshChannelList() {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (channelList != null && !channelList.getTree().isDisposed())
					channelList.refresh();
			}
		});
	}

	/**
	 * Enables or disables the given action. This method is executed synchronously on the UI thread.
	 * 
	 * @param action the action to enable or disable.
	 * @param enable true to enable, false to disable.
	 */
	private void enableAction(final Action action, final boolean enable) {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				action.setEnabled(enable);
			}
		});
	}

	/**
	 * Declare and return the refresh runnable.
	 * 
	 * @returns The runnable.
	 */
	private IRunnableWithProgress declareRefreshRunnable() {

		IRunnableWithProgress runnable = new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				monitor.beginTask("Retrieving channel list...", IProgressMonitor.UNKNOWN);

				IDevice device = getDevice();

				if (device == null || activeConfiguration == null) {
					String errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
					if (errorMessage == null || errorMessage.length() == 0)
						errorMessage = "There is not any remote configuration selected. Please select a remote configuration.";
					performErrorCapturing(true, "Configuration error", errorMessage);
				} else {
					String deviceType = "";
					try {
						deviceType = device.getDeviceType(false, 3);
					} catch (DeviceException e) { /* ignore */ }

					String message = "Connecting... " + device.getSymbolicName() + " (" + device.getDeviceInfo() + ") -" + 
							" " + "Device type: " + deviceType;
					setDescription(message);
					monitor.subTask(message);

					// Clears before listing, so devices that are gone do not remain in the tree.
					devices.clear();
					refreshChannelList();
					captureData(true);
					// After a listing, every channel is checked, so every listed channel is
					// selected for sampling.
					performSelecAll();
					updateToolBarActions();
				}
			}
		};

		return runnable;
	}

	/**
	 * Runs the given runnable through the workbench progress service so that the UI
	 * stays responsive. The service is invoked synchronously on the UI thread.
	 * 
	 * @param op the runnable method to run.
	 */
	private void runWithProgress(final IRunnableWithProgress op) {

		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {

			public void run() {
				try {
					// fork is true, so the runnable runs outside the UI thread and reaches widgets
					// through syncExec. cancelable is false.
					PlatformUI.getWorkbench().getProgressService().run(true, false, op);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The Generator for the current value of the plot.
	 */
	class DataGenerator extends Timer implements ActionListener{

		/**
		 * Timer is Serializable, so this subclass declares its own version id.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			performCaptureData();
		}

		DataGenerator(int sampleRate) {
			// The Timer delay is in milliseconds and also serves as the initial delay. The timer
			// registers itself as its only listener, so each tick calls performCaptureData.
			super(sampleRate, null);
			this.addActionListener(this);
		}

		/**
		 * Performs the capture of data in the calling thread.
		 */
		private void performCaptureData() {

			Thread captureThread = new Thread() {

				public void run() {
					captureData(false);
				}
			};

			// Thread.run() is called directly, not start(), so the capture runs synchronously in
			// the calling thread. For timer ticks that is the Swing event thread, and the next
			// tick is not handled until this capture returns.
			captureThread.run();
		}

		@Override
		public void start() {
			super.start();
			// Takes the first sample right away instead of waiting one full delay. This first
			// capture runs in the thread that called start(), which is the SWT UI thread when
			// started from the toolbar.
			performCaptureData();
		}
	}

	/**
	 * CustomCheckboxTreeViewer that allows setting the style bits.
	 */
	class CustomCheckboxTreeViewer extends CheckboxTreeViewer {

		/**
		 * Creates the CustomCheckboxTreeViewer.
		 * 
		 * @param parent the parent for the tree
		 * @param style the desired style for the tree
		 */
		public CustomCheckboxTreeViewer(Composite parent, int style) {
			// Passing a ready-made Tree lets the caller leave out SWT.CHECK. The Composite
			// constructor of CheckboxTreeViewer always adds that style.
			super(new Tree(parent, style));
		}
	}

	/**
	 * Tells whether the channel list is in live (capturing) mode or not.
	 */
	public boolean isCapturing() {
		// channelList is only created in createPartControl, so it is null before that.
		return this.channelList == null ? false : isLiveSession();
	}
}
