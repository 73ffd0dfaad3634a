package com.pelviza.dpdev.ui.views.channels.models;

import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.views.ChannelsViewer;
import com.pelviza.dpdev.ui.views.chanels.internal.ChannelChartsManager;
import com.pelviza.dpdev.ui.views.chanels.internal.CustomChartTheme;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Slider;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.ui.RectangleEdge;

public class ChannelChart {
	
	private Composite mainComposite;
	private Composite parentComposite;
	private String title;
	private long visibleMilliseconds;
	protected JFreeChart channelsChart;
	private ChartComposite channelsChartComposite;
	private ChannelsViewer parentView;
	private GC gc;
	private Slider channelsChartSlider;
	
	private boolean selected = false;
	
	private Menu popup;
	private Menu insertMenu;
	private Menu channelsAddMenu;
	private Menu channelsDeleteMenu;
	
	private MenuItem deleteItem;
	private MenuItem insertItem;
	private MenuItem channelsAddItem;
	private MenuItem channelsDeleteItem;

	private HashMap<String, Channel> channelsInChart = new HashMap<String, Channel>();
	
	private int maxDisplayChannels;
	private int chartID;
	private int rowIndex;
	private int columnIndex;
	private int rowSpan;
	private int columnSpan;
	
	private int sliderPos = 0;
	private ChannelChartsManager manager;
	private String[] insertOptions = {"Above", "Below", "Right", "Left"};
	
	/**
	 * Create the partControl and initialize the object variables
	 */
	public ChannelChart(Composite parent, int style, final ChannelsViewer view, String title, int chartID, int rowIndex, int columnIndex, int rowSpan, int columnSpan, ChannelChartsManager manager) {
		// The grid fields and manager are set only after the widgets are built. addChannelToChart
		// reads manager, so a chart that will hold channels needs this constructor.
		this(parent, style, view, title, chartID);
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
		this.manager = manager;
	}
	
	public ChannelChart(Composite parent, int style, final ChannelsViewer view, String title, int chartID) {
		parentView = view;
		parentComposite = parent;
		this.chartID = chartID;
		visibleMilliseconds = view.getVisibleTime();
		// Each channel takes its own axis slot, from 0 to 4.
		maxDisplayChannels = 5;
		this.title = title;
		
		createPartControl(parent, style);
	}
	
	private void createPartControl(Composite parent, int style) {
		/* Creating main composite */
		mainComposite = new Composite(parent, style);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/* Creation of the charts composite */
		createChannelsChart(mainComposite);

		mainComposite.setBackground(DpDevUIPlugin.getColor(0));
		mainComposite.addListener(SWT.MouseDown, mouseClick);
		mainComposite.addControlListener(controlAdapter);
		mainComposite.addPaintListener(paintListener);
		
		/* Creation of the horizontal slider to navigate over
		 * the chart when it is scrolling */
		channelsChartSlider = new Slider(mainComposite, SWT.HORIZONTAL);
		channelsChartSlider.setIncrement(1);
		channelsChartSlider.setPageIncrement(1);
		channelsChartSlider.setMinimum(0);
		channelsChartSlider.setMaximum(0);
		channelsChartSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The slider stays hidden until updateXAxis finds more data than fits in the visible
		// window.
		channelsChartSlider.setVisible(false);
		channelsChartSlider.addSelectionListener(sliderAdapter);
	}
	
	/**
	 * Create the JFreeChart object that is contained inside this channels chart
	 * @param parent The composite where the chart will be drawn
	 */
	private void createChannelsChart(Composite parent){
		
		channelsChart = createTimeSeriesChart(title + " " + chartID, "", false); //$NON-NLS-1$  //$NON-NLS-2$
		XYPlot plot = channelsChart.getXYPlot();
		
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
		
		// Configure x axis
		ValueAxis axis = plot.getDomainAxis();
		axis.setAutoRange(true);
		// The fixed auto-range sets the width, in milliseconds, of the window that follows the
		// newest data.
		axis.setFixedAutoRange(visibleMilliseconds);
		
		LegendTitle legend = new LegendTitle(plot);
		legend.setPosition(RectangleEdge.RIGHT);
		channelsChart.addSubtitle(legend);
		legend.setBorder(1, 1, 1, 1);
		legend.setVisible(parentView.getShowLegend());

		/* Using a custom theme for the chart */
		CustomChartTheme.setChartTheme(channelsChart);
		// The draw size is bounded from 1x1 to 2000x2000 pixels without buffering, with the
		// properties, save, print, zoom and tooltip options enabled.
		channelsChartComposite = new ChartComposite(parent, SWT.NONE, channelsChart, SWT.NONE, SWT.NONE, 1, 1, 2000, 2000, false, true, true, true, true, true){
			
			@Override
			protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom){
				// The menu built by ChartComposite is kept so the custom items can be appended to
				// it.
				ChannelChart.this.popup = super.createPopupMenu(properties, save, print, zoom);
				return createCustomPopupMenu(ChannelChart.this.popup);
			}
			
			@Override
			protected void displayPopupMenu(int x, int y){
				// The channel submenus are rebuilt before the menu is shown, so they reflect the
				// current chart contents.
				displayCustomPopupMenu();
				super.displayPopupMenu(x, y);
			}
			
		};
		
		channelsChartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		channelsChartComposite.setDomainZoomable(true);
		channelsChartComposite.setRangeZoomable(true);
		channelsChartComposite.addListener(SWT.MouseDown, mouseClick);
		// Mouse events on the chart area reach this child rather than the composite itself, so
		// both get the selection listener.
		channelsChartComposite.getChildren()[0].addListener(SWT.MouseDown, mouseClick);
		channelsChartComposite.addListener(SWT.Resize, resized);
	}
	
	public void redraw(){
		// This builds a new set of widgets in the charts composite, and the channels are then
		// re-attached at their previous slots.
		createPartControl(parentView.getChartsComposite(), SWT.BORDER);
		Iterator<String> it = channelsInChart.keySet().iterator();
		while(it.hasNext()){
			Channel myChannel = channelsInChart.get(it.next());
			addChannelToChart(myChannel, myChannel.getChartPosition(this), true, true);
		}
		// Restores the slider position last stored by sliderAdapter.
		channelsChartSlider.setSelection(sliderPos);
		if(visibleMilliseconds > 0){
			updateVisibleRange();
		}
	}
	
	public boolean addChannelToChart(Channel channel, int index, boolean force, boolean isRedraw){
		if(channel != null){
			
			/* First, check if channel is already added */
			if(channelsInChart.containsKey(channel.getParentDevice().getName() + "." + channel.getName()) && !force){ //$NON-NLS-1$
				MessageDialog.openWarning(parentView.getShell(), "Channel already added", //$NON-NLS-1$
						"Channel "+ channel.getName() + " is " + "already displayed in the chart."); //$NON-NLS-1$ //$NON-NLS-2$
				// A duplicate or an empty channel still returns true. Only a full chart or a null
				// channel returns false.
				return true;
			}
			
			/* Check if channel is empty */
			if(channel.getNumSamples() == 0 && !parentView.isLiveSession()){
				MessageDialog.openWarning(parentView.getShell(), "Empty Channel", //$NON-NLS-1$
						"Channel " + channel.getName() + " is empty."); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			} 
			
			/* Check if the max number of channels were reached */
			if(!force && (channelsInChart.size() == maxDisplayChannels)){
				MessageDialog.openError(parentView.getShell(), "No more channels allowed", //$NON-NLS-1$
						"You have reached the maximum display channels number allowed for this chart. " +  //$NON-NLS-1$
						"Please remove a channel from the chart in order to add a new one or create a new chart."); //$NON-NLS-1$
				return false;
			}
			
			// -1 asks for the lowest slot not used by any channel in this chart.
			if(index == -1){
				index = getFreeIndexToAdd();
			}
			/* Dataset holding the time series of the channel */
			TimeSeriesCollection dataset = new TimeSeriesCollection(channel.getDataseet());
			
			/* Creation of a new y axis */
			XYPlot plot = channelsChart.getXYPlot();
			NumberAxis rangeAxis = new NumberAxis(channel.getParentDevice().getName() + "."  + channel.getName() + "  -  " + channel.getUnits()); //$NON-NLS-1$  //$NON-NLS-2$
			CustomChartTheme.setYAxisTheme(rangeAxis, channel, index, manager.isCapturing());
			// The same index ties together the range axis, the dataset, the renderer and the
			// channel's recorded position, so they must always be set as a group.
			plot.setRangeAxis(index, rangeAxis);
			plot.setRangeAxisLocation(index, AxisLocation.BOTTOM_OR_LEFT);
			plot.setDataset(index, dataset);
			plot.mapDatasetToRangeAxis(index, index);
			
			/* Custom sampling XY renderer which is more efficient for many samples */
			SamplingXYLineAndShapeRenderer renderer = new SamplingXYLineAndShapeRenderer();
			CustomChartTheme.setSeriesTheme(renderer, channel, index);
			plot.setRenderer(index, renderer);
			channel.setInChart(this, index);

			channelsInChart.put(channel.getParentDevice().getName() + "." + channel.getName(), channel); //$NON-NLS-1$
			
			/* Updating the domain (x) axis */
			updateXAxis();
			
			// On a redraw the channel is already registered for sampling, so sampling is neither
			// registered again nor restarted.
			if(!isRedraw){
				parentView.addChannelToSample(channel);
				/* If this is a live session and it is not running, start live samples */
				if(parentView.isLiveSession() && !parentView.isRunning()){
					parentView.performStartStopPressed();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a channel from this chart
	 * @param channel The channel to be removed
	 */
	public void removeChannelFromChart(Channel channel){
		
		if(!channelsInChart.containsKey(channel.getParentDevice().getName() + "." + channel.getName())){ //$NON-NLS-1$
			return;
		}
		XYPlot plot = channelsChart.getXYPlot();
		// The slot is read before removeFromChart, because afterwards the channel no longer
		// reports its position in this chart.
		plot.setDataset(channel.getChartPosition(this), null);
		plot.setRangeAxis(channel.getChartPosition(this), null);
		channel.removeFromChart(this);
		
		channelsInChart.remove(channel.getParentDevice().getName() + "." + channel.getName()); //$NON-NLS-1$

		updateXAxis();
	}
	
	/**
	 * Changes the number of milliseconds visible along the X axis
	 * @param newVisibleMs
	 */
	public void changeVisibleMilliseconds(long newVisibleMs){
		visibleMilliseconds = newVisibleMs;
		updateXAxis();
	}
	
	/**
	 * Get the ID of this chart
	 * @return
	 */
	public int getChartID(){
		return chartID;
	}
	
	/**
	 * Get the map containing the channels inside this chart
	 * @return a map containing a list with the channels in this chart
	 */
	public HashMap<String, Channel> getChannelsInChart(){
		return channelsInChart;
	}
	
	/**
	 * Get the JFreeChart object represented by this class
	 * @return
	 */
	public JFreeChart getChart(){
		return channelsChart;
	}
	
	/**
	 * Get the main composite of this object
	 * @return
	 */
	public Composite getMainComposite(){
		return mainComposite;
	}
	
	/**
	 * Get the parentView of this chart
	 * @return
	 */
	public ChannelsViewer getParentView(){
		return parentView;
	}
	
	/**
	 * Get the parent composite where this element belongs
	 * @return
	 */
	public Composite getParentComposite(){
		return parentComposite;
	}
	
	/**
	 * Get the grid row index. Charts are contained in a grid layout
	 * and the index refer to the index in it
	 * @return
	 */
	public int getRowIndex(){
		return rowIndex;
	}
	
	/**
	 * Get the grid column index. Charts are contained in a grid layout
	 * and the index refer to the index in it
	 * @return
	 */
	public int getColumnIndex(){
		return columnIndex;
	}
	
	/**
	 * Get the row span. Charts are contained in a grid layout
	 * and the span refer to the span value in it
	 * @return
	 */
	public int getRowSpan(){
		return rowSpan;
	}
	
	/**
	 * Get the column span. Charts are contained in a grid layout
	 * and the span refer to the span value in it
	 * @return
	 */
	public int getColumnSpan(){
		return columnSpan;
	}
	
	/**
	 * Method needed to free resources when closing this chart
	 */
	public void dispose(){
		// Channels are detached before the widgets are disposed, and the parent refresh comes last
		// so the grid reflows without this chart.
		removeAllChartChannels();
		disposeListeners();
		channelsChartComposite.dispose();
		channelsInChart = null;
		if(gc != null){
			gc.dispose();
		}
		channelsChart = null;
		channelsChartSlider.dispose();
		channelsChartComposite.dispose();
		mainComposite.dispose();
		
		/* Refresh its parent composite to change the grid */
		parentView.refreshChartsComposite();
	}
	
	/**
	 * Disposes all the listeners that this
	 * object has
	 */
	private void disposeListeners(){
		paintListener = null;
		controlAdapter = null;
		sliderAdapter = null;
		addChannelAdapter = null;
		deleteChannelAdapter = null;
		insertChartAdapter = null;
		deleteChartAdapter = null;
		resized = null;
	}
	
	/**
	 * Method that refreshes this chart
	 */
	public void refresh(){
		refreshComposite(mainComposite);
	}
	
	/**
	 * Method that changes the visibility of the legend for this chart
	 */
	public void showLegend(boolean showLegend){
		channelsChart.getLegend().setVisible(showLegend);
	}
	
	/**
	 * Removes all channels that are inside this chart
	 */
	public void removeAllChartChannels(){
		// All five slots are cleared whether or not they are used. The cast holds because
		// createTimeSeriesChart always builds a CustomXYPlot.
		for(int i = 0; i < maxDisplayChannels; i++){
			CustomXYPlot plot = (CustomXYPlot)channelsChart.getXYPlot();
			plot.setRangeAxis(i, null);
			plot.removeDataset(i);
		}
		Iterator<String> it = channelsInChart.keySet().iterator();
		// Each channel drops its record of this chart before the map is cleared.
		while(it.hasNext()){
			Channel myChannel = channelsInChart.get(it.next());
			myChannel.removeFromChart(this);
		}
		channelsInChart.clear();
	}

	/**
	 * Updates the X axis when a channel is added or removed, or when
	 * the visible time range is changed
	 */
	public void updateXAxis(){
		// syncExec runs the update on the UI thread and blocks until it finishes, so this method
		// can be called from any thread.
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// After dispose the chart is null, so only the surrounding grid is re-laid out.
				if(channelsChart == null || channelsChart.getXYPlot() == null){
					refreshComposite(parentView.getChartsComposite());
					return;
				}
				
				XYPlot plot = channelsChart.getXYPlot();
				// A value of 0 means no fixed window: the x axis shows all data through plain
				// auto-range.
				if(visibleMilliseconds != 0){
					plot.getDomainAxis().setFixedAutoRange(visibleMilliseconds);
					
					/* Adjusting the slider to the data that exceeds the visible range */
					if(!channelsInChart.isEmpty()){
						long numDataMs = getHighestVisibleMillisecond() - getLowestVisibleMillisecond();
						
						// The cast applies to the difference before the division, so the slider
						// counts sample periods, not milliseconds. For example, data spanning
						// 10000 ms with 4000 ms visible at a sample rate of 100 gives 60 ticks.
						int scrollTicks = (int) (numDataMs - visibleMilliseconds)/parentView.getSampleRate();

						if(scrollTicks <= 0){
							scrollTicks = 0;
							channelsChartSlider.setVisible(false);
							plot.getDomainAxis().setAutoRange(true);
						} else {
							channelsChartSlider.setVisible(true);
						}

						// An SWT slider's selection only reaches maximum minus thumb, so the thumb
						// is added back to let the selection reach scrollTicks exactly.
						channelsChartSlider.setMaximum(scrollTicks + channelsChartSlider.getThumb());
					} else {
						channelsChartSlider.setVisible(false);
						channelsChartSlider.setMaximum(channelsChartSlider.getThumb());
						plot.getDomainAxis().setAutoRange(true);
					}
				} else {
					plot.getDomainAxis().setFixedAutoRange(0);
					plot.getDomainAxis().setAutoRange(true);
					if(!channelsChartSlider.isDisposed()){
						channelsChartSlider.setVisible(false);
					}
				}
				// Keeps the slider below the chart in the layout order.
				channelsChartSlider.moveBelow(channelsChartComposite);
				if(channelsChartSlider.isVisible()){
					updateVisibleRange();
				}
				refreshComposite(mainComposite);
				refreshComposite(parentView.getChartsComposite());
			}
		});
	}
	
	public void checkScrollToEnd(){
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// While scrolling is active, this jumps to the newest data. Otherwise auto-range
				// already follows the data.
				if(channelsChartSlider.isVisible() && channelsChartSlider.getMaximum() > 0){
					channelsChartSlider.setSelection(channelsChartSlider.getMaximum());
					updateVisibleRange();
				} else {
					channelsChart.getXYPlot().getDomainAxis().setAutoRange(true);
				}
			}
		});
	}
	
	/**
	 * Check if the channel chart was selected
	 * @return
	 */
	public boolean isSelected(){
		return selected;
	}
	
	/**
	 * Select this chart
	 */
	public void select(){
		selected = true;
		Iterator<ChannelChart> it = parentView.getCharts().iterator();
		while(it.hasNext()){
			ChannelChart chart = it.next();
			// Charts are matched by ID, so every other chart is deselected.
			if(chart.getChartID() != getChartID()){
				chart.deselect();
			}
		}
		// The parent is repainted so that frames drawn around previously selected charts are
		// cleared.
		mainComposite.getParent().redraw();
		refreshComposite(mainComposite);
	}
	
	/**
	 * Deselect this chart
	 */
	public void deselect(){
		selected = false;
		mainComposite.getParent().redraw();
		refreshComposite(mainComposite);
	}
	
	public void setGridPosition(int rowIndex, int columnIndex, int rowSpan, int columnSpan){
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
	}
	
	public void setScrollToMaximum(){
		channelsChartSlider.setSelection(channelsChartSlider.getMaximum());
		updateVisibleRange();
	}
	
	public void resetScroll(){
		channelsChartSlider.setMaximum(0);
	}
	
	/**
	 * Return the completed chart composite with
	 * the channels chart and their scroll area
	 * @return
	 */
	public Composite getChartComposite(){
		return channelsChartComposite;
	}
	
	public void setRowIndex(int rowIndex){
		this.rowIndex = rowIndex;
	}
	
	public void setColumnIndex(int columnIndex){
		this.columnIndex = columnIndex;
	}
	
	public void setRowSpan(int rowSpan){
		this.rowSpan = rowSpan;
	}
	
	public void setColumnSpan(int columnSpan){
		this.columnSpan = columnSpan;
	}
	
	public void setChartTitle(String title){
		channelsChart.setTitle(title);
	}
	
	private JFreeChart createTimeSeriesChart(String title, String timeAxisLabel, boolean legend) {
		ValueAxis timeAxis = new DateAxis(timeAxisLabel);
		// Adds a 2% margin at each end of the time axis.
		timeAxis.setLowerMargin(0.02); 
		timeAxis.setUpperMargin(0.02); 
		
		/* Using a custom xy plot so we can move a y axis to a side */
		CustomXYPlot plot = new CustomXYPlot(null, timeAxis, null, null);
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		return chart;
	}
	
	/**
	 * Gets the lowest millisecond among the channels in chart
	 * @return
	 */
	private long getLowestVisibleMillisecond(){
		long millisecond = 0;
		if(channelsInChart.isEmpty()){
			return 0;
		}
		
		Iterator<String> it = channelsInChart.keySet().iterator();
		while(it.hasNext()){
			Channel myChannel = channelsInChart.get(it.next());
			// Zero serves as the "not yet set" marker here, and 0 is also what an empty chart
			// returns.
			if(millisecond == 0){
				millisecond = myChannel.getLowestMillisecond();
			} else if(myChannel.getLowestMillisecond() < millisecond){
				millisecond = myChannel.getLowestMillisecond();
			}
		}
		return millisecond;
	}
	
	/**
	 * Get the highest millisecond value among the channels in chart
	 * @return
	 */
	private long getHighestVisibleMillisecond(){
		long millisecond = 0;
		if(channelsInChart.isEmpty()){
			return 0;
		}
		
		Iterator<String> it = channelsInChart.keySet().iterator();
		while(it.hasNext()){
			Channel myChannel = channelsInChart.get(it.next());
			// Zero serves as the "not yet set" marker here, as it does for the lowest value.
			if(millisecond == 0){
				millisecond = myChannel.getHighestMillisecond();
			} else if(myChannel.getHighestMillisecond() > millisecond){
				millisecond = myChannel.getHighestMillisecond();
			}
		}
		return millisecond;
	}
	
	/**
	 * Return the free index which a new channel chart can be added
	 * @return
	 */
	private int getFreeIndexToAdd(){
		// Returns the lowest slot from 0 to maxDisplayChannels - 1 that no channel occupies, or -1
		// when all are taken.
		for(int i = 0; i < maxDisplayChannels; i++){
			Iterator<String> it = channelsInChart.keySet().iterator();
			boolean found = false;
			while(it.hasNext()){
				Channel myChannel = channelsInChart.get(it.next());
				if(myChannel.getChartPosition(this) == i){
					found = true;
				}
			}
			if(!found){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Refreshes a Composite object
	 * @param composite
	 */
	private void refreshComposite(Composite composite){
		if(composite != null && !composite.isDisposed()){
			composite.layout();
			composite.update();
			composite.redraw();
		} 
	}

	/**
	 * Method that calculates the visible range for the x axis when
	 * the slider is being moved
	 */
	private void updateVisibleRange(){
		// This is the inverse of the tick count in updateXAxis: each slider step moves the window
		// by one sample period. For example, a lowest time of 1000, selection 60 and sample rate
		// 100 give a window starting at 7000 and ending 7000 + visibleMilliseconds.
		long offset = getLowestVisibleMillisecond() + channelsChartSlider.getSelection()*parentView.getSampleRate();
		
		Range newRange = new Range(offset, offset + visibleMilliseconds);
		channelsChart.getXYPlot().getDomainAxis().setRange(newRange);
		// The range axes size themselves on the samples inside the domain range, so they follow
		// the window (a live channel's new samples do this, a replayed one has none).
		channelsChart.getXYPlot().configureRangeAxes();
	}
	
	/**
	 * Created the custom popup menu that is displayed when doing right click over the chart
	 * @param popup
	 */
	private Menu createCustomPopupMenu(Menu popup){
		
		new MenuItem(popup, SWT.SEPARATOR);
		
		channelsAddMenu = new Menu(popup);
		channelsAddItem = new MenuItem(popup, SWT.CASCADE);
		channelsAddItem.setText("Add Channel");
		channelsAddItem.setMenu(channelsAddMenu);
		fillAddItemsMenu();
		
		channelsDeleteMenu = new Menu(popup);
		channelsDeleteItem = new MenuItem(popup, SWT.CASCADE);
		channelsDeleteItem.setText("Remove Channel");
		channelsDeleteItem.setMenu(channelsDeleteMenu);
		fillDeleteItemsMenu();
		
		new MenuItem(popup, SWT.SEPARATOR);
		
		insertMenu = new Menu(popup);
		insertItem = new MenuItem(popup, SWT.CASCADE);
		insertItem.setText("Insert new chart");
		insertItem.setMenu(insertMenu);
		fillInsertChartMenu();
		
		deleteItem = new MenuItem(popup, SWT.NONE);
		deleteItem.setText("Delete Chart");
		stateDeleteChartItem();
		deleteItem.addSelectionListener(deleteChartAdapter);
		
		return popup;
	}
	
	/**
	 * Executed each time the popup menu is going to be displayed. Changes the popup dynamically
	 * each time is called
	 */
	private void displayCustomPopupMenu(){
		
		// The old items are disposed first; otherwise each display would append duplicates.
		MenuItem[] items = channelsAddMenu.getItems();
		for(int i = 0; i < items.length; i++){
			items[i].dispose();
		}
		fillAddItemsMenu();
		
		items = channelsDeleteMenu.getItems();
		for(int i = 0; i < items.length; i++){
			items[i].dispose();
		}
		fillDeleteItemsMenu();
		
		stateDeleteChartItem();
	}

	/**
	 * Fill the Add Channel to chart menu when the "hidden"
	 * popup menu is created
	 */
	private void fillAddItemsMenu(){
		
		/* Filling the list of device channels that can be added
		 * to the chart */
		Iterator<String> it = parentView.getDevices().keySet().iterator();
		if(it.hasNext()){
			channelsAddItem.setEnabled(true);

			while(it.hasNext()){
				Device myDevice = (Device) parentView.getDevices().get(it.next());
				
				/* Creation of the submenu for each device */
				Menu deviceMenu = new Menu(channelsAddMenu);
				MenuItem deviceItem = new MenuItem(channelsAddMenu, SWT.CASCADE);
				deviceItem.setText(myDevice.getName());
				deviceItem.setMenu(deviceMenu);
				
				/* Filling the submenu with the channels that 
				 * still not added to the chart */
				Iterator<Channel> it2 = myDevice.getChannels().iterator();
				while(it2.hasNext()){
					Channel myChannel = it2.next();
					
					/* Add the channel to the Menu if it is not in chart */
					if(!myChannel.isInChart(this)){
						MenuItem channelItem = new MenuItem(deviceMenu, SWT.CASCADE);
						channelItem.setText(myChannel.getName());
						channelItem.setData(myChannel);
						channelItem.addSelectionListener(addChannelAdapter);
					}
				}
				
				/* If the device doesnt have a channel to add,
				 * delete the submenu */
				if(deviceMenu.getItemCount() == 0){
					deviceItem.dispose();
				}
			}
		} else {
			/* No devices have been configured yet */
			channelsAddItem.setEnabled(false);
		}
	}

	/**
	 * Fills the Remove Channel from chart menu when the "hidden"
	 * popup menu is created
	 */
	private void fillDeleteItemsMenu(){
		
		if(channelsInChart.size() > 0){
			channelsDeleteItem.setEnabled(true);
			Iterator<String> it = channelsInChart.keySet().iterator();
			while(it.hasNext()){
				
				Channel myChannel = channelsInChart.get(it.next());
				MenuItem channelItem = new MenuItem(channelsDeleteMenu, SWT.NONE);
				channelItem.setText(myChannel.getParentDevice().getName()+"."+myChannel.getName()); //$NON-NLS-1$
				channelItem.setData(myChannel);
				channelItem.addSelectionListener(deleteChannelAdapter);
			}
		} else {
			channelsDeleteItem.setEnabled(false);
		}
	}

	/**
	 * Fills the Insert new chart menu when the "hidden" popup menu is created
	 */
	private void fillInsertChartMenu(){
		
		/* Filling the list of insert options available
		 * for a new chart */
		for(int i = 0; i < insertOptions.length; i++){
			MenuItem item = new MenuItem(insertMenu, SWT.NONE);
			item.setText(insertOptions[i]);
			// The index into insertOptions (0 Above, 1 Below, 2 Right, 3 Left) is what
			// insertChartAdapter passes to insertNewChart.
			item.setData(i);
			item.addSelectionListener(insertChartAdapter);
		}
	}

	/**
	 * Enables the Delete Chart item only when there is more than one chart
	 */
	private void stateDeleteChartItem(){
		// The last remaining chart cannot be deleted.
		if(parentView.getCharts().size() > 1){
			deleteItem.setEnabled(true);
		} else {
			deleteItem.setEnabled(false);
		}
	}
	
	/**
	 * Mouse clicks listeners. Used to move selection objecs around the charts and graphs
	 */
	private Listener mouseClick = new Listener() {
		public void handleEvent(Event event) {
			select();
		}
	};
	
	private Listener resized = new Listener() {
		public void handleEvent(final Event event){
			if(channelsChart == null) return;
			XYPlot myPlot = channelsChart.getXYPlot();
			// Wakes any thread waiting on the plot's monitor once the chart has been resized.
			synchronized (myPlot) {
				myPlot.notifyAll();
			}
		}
	};

	private PaintListener paintListener = new PaintListener() {
		public void paintControl(PaintEvent e) {
			if(isSelected()){
				if(mainComposite.isDisposed()) return;
				GC gc = e.gc;
				gc.setForeground(DpDevUIPlugin.getColor(4));
				gc.setLineWidth(3);
				
				Rectangle rect = channelsChartComposite.getBounds();
				Rectangle rect0 = channelsChartSlider.getBounds();
				// The frame is drawn 2 px outside the chart and is extended by the slider height
				// plus 9 px to enclose the slider. For example, a chart at (5,5,200,100) with a 17
				// px slider gives (3,3,204,126).
				Rectangle rect1 = new Rectangle(rect.x - 2, rect.y -2, rect.width + 4, rect.height + rect0.height+9);
				
				gc.drawRectangle(rect1);
			}
		}
	};

	private ControlAdapter controlAdapter = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			super.controlResized(e);
		}
	};

	private SelectionAdapter sliderAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			// The position is stored so that redraw can restore it.
			sliderPos = channelsChartSlider.getSelection();
			updateVisibleRange();
		}
	};

	private SelectionAdapter addChannelAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			addChannelToChart((Channel)e.widget.getData(), -1, false, false);
		}
	};

	private SelectionAdapter deleteChannelAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			MenuItem myItem = (MenuItem) e.getSource();
			removeChannelFromChart((Channel)myItem.getData());
		}
	};

	private SelectionAdapter insertChartAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			parentView.insertNewChart(ChannelChart.this, (Integer)e.widget.getData(), null);
		}
	};

	private SelectionAdapter deleteChartAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			parentView.removeChart(ChannelChart.this);
		}
	};
}
