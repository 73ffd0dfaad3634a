package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.ChannelsViewer;
import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.ChannelChart;
import com.pelviza.dpdev.ui.views.channels.models.CustomXYPlot;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Keeps the chart grid of the charts composite. Row and column indexes are 1-based. Judging by the
 * GridData built in redrawChartsComposite, rowSpan is the number of cells across and columnSpan
 * the number of cells down.
 */
public class ChannelChartsManager {
	
	// Charts management.
	private ArrayList<ChannelChart> charts = new ArrayList<>();
	private ChannelsViewer view;
	
	// Charts position indicators.
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int RIGHT = 2;
	public static final int LEFT = 3;
	public static final int CENTER = 4;
	public static final int OUT = -1;
	
	
	/**
	 * Constructor.
	 */
	public ChannelChartsManager(ChannelsViewer view) {
		this.view = view;
	}
	
	/**
	 * Adds a new chart to the charts list.
	 * 
	 * @param newChart
	 */
	public void addChart(ChannelChart newChart) {
		// Duplicates are detected with ChannelChart.equals, so adding an equal chart again does
		// nothing.
		if (!charts.contains(newChart))
			charts.add(newChart);
	}
	
	/**
	 * Deletes as passed chart from the charts list if it exists.
	 * 
	 * @param chart
	 */
	public void deleteChart(ChannelChart chart) {
		// Only the first equal chart is removed.
		Iterator<ChannelChart> it = charts.iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (chart.equals(myChart)) {
				// Removing through the list while iterating is only possible because the loop
				// returns right away and never calls next() again.
				charts.remove(myChart);
				return;
			}
		}
	}
	
	/**
	 * Retrieves a free chart index not used.
	 * 
	 * @return Free index.
	 */
	public int getFreeChartIndex() {
		// Returns the lowest ID in 0..size-1 that no chart uses, or size when every ID is taken.
		// For example, IDs {0,1,3} give 2, IDs {0,1,2} give 3, and an empty list gives 0.
		int i;
		for (i = 0; i < charts.size(); i++) {
			boolean found = false;
			Iterator<ChannelChart> it = charts.iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getChartID() == i)
					found = true;
			}
			if (!found)
				break;
		}
		
		return i;
	}
	
	/**
	 * Removes all the channels in all the charts.
	 */
	public void removeAllChannelsInCharts() {
		Iterator<ChannelChart> it = charts.iterator();
		while (it.hasNext()) {
			ChannelChart chart = it.next();
			chart.removeAllChartChannels();
		}
	}
	
	/**
	 * Returns the managed charts list.
	 * 
	 * @return List of charts.
	 */
	public ArrayList<ChannelChart> getCharts() {
		// This is the live list, not a copy, so a caller that changes it changes the managed
		// charts.
		return charts;
	}
	
	/**
	 * Retrieves the main composite in which all the charts are drawn.
	 * 
	 * @return Charts main composite.
	 */
	public Composite getChartsComposite() {
		return view.getChartsComposite();
	}
	
	/**
	 * Sets the notify plot property to all the charts.
	 * 
	 * @param notify
	 */
	public void setNotify(boolean notify) {
		Iterator<ChannelChart> chartsIt = charts.iterator();
		while (chartsIt.hasNext()) {
			ChannelChart myChart = chartsIt.next();
			// Every chart's plot must be a CustomXYPlot, or this cast throws ClassCastException.
			CustomXYPlot myPlot = (CustomXYPlot) myChart.getChart().getXYPlot();
			myPlot.setListenNotification(notify);
		}
	}
	
	// Methods used to add, split and adjust charts composite.
	
	/**
	 * Adjusts chart columns span to fill the entire composite grid layout.
	 * 
	 * @param newChart
	 */
	private void adjustChartColumnSpans(ChannelChart newChart) {
		
		// Get num rows and columns.
		int numColumns = calculateNumColumns();
		int numRows = calculateNumRows();
		
		System.err.println(numRows + " rows and " + numColumns + " columns are required for the composite.");
		
		// Traverse all the charts and verify its alignment.
		for (int i = 1; i < numColumns + 1; i++) {
			
			int spans = 0;
			for (int j = 1; j < numRows + 1; j++) {
				// A column is full when the summed vertical spans reach numRows. This counts
				// charts starting in column i and wider charts that started further left and still
				// reach it.
				Iterator<ChannelChart> it3 = getCharts().iterator();
				while (it3.hasNext()) {
					ChannelChart myChart = it3.next();
					if (myChart.getRowIndex() == j && myChart.getColumnIndex() == i) {
						spans += myChart.getColumnSpan();
					} else if (myChart.getRowIndex() == j && myChart.getColumnIndex() < i && myChart.getRowSpan() > i - myChart.getColumnIndex()) {
						spans += myChart.getColumnSpan();
					}
				}
			}
			
			System.err.println("Column " + i + " requires " + numRows + " spans and " + spans + " were found.");
			
			if (spans != numRows) {
				boolean found = false;
				
				// Increase the span in the possible charts.
				for (int rowIndex = newChart.getRowIndex(); !found && rowIndex > 0; rowIndex--) {
					Iterator<ChannelChart> it3 = getCharts().iterator();
					while (it3.hasNext()) {
						ChannelChart myChart = it3.next();
						if (myChart.getRowIndex() == rowIndex && myChart.getColumnIndex() == i) {
							myChart.setColumnSpan(myChart.getColumnSpan() + 1);
							found = true;
							System.err.println("Adding a column span to chart with ID " + myChart.getChartID());
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adjusts chart rows span to fill the entire composite grid layout.
	 * 
	 * @param newChart
	 */
	private void adjustChartRowSpans(ChannelChart newChart) {

		// Get num rows and columns.
		int numColumns = calculateNumColumns();
		int numRows = calculateNumRows();
		
		System.err.println(numRows + " rows and " + numColumns + " columns are required for the composite.");
		
		// Traverse all the charts and verify its alignment.
		for (int i = 1; i < numRows + 1; i++) {
			
			int spans = 0;
			for (int j = 1; j < numColumns + 1; j++) {
				Iterator<ChannelChart> it3 = getCharts().iterator();
				while (it3.hasNext()) {
					ChannelChart myChart = it3.next();
					if (myChart.getColumnIndex() == j && myChart.getRowIndex() == i) {
						spans += myChart.getRowSpan();
					} else if (myChart.getColumnIndex() == j && myChart.getRowIndex() < i && myChart.getColumnSpan() > i - myChart.getRowIndex()) {
						spans += myChart.getRowSpan();
					}
				}
			}
			
			System.err.println("Row " + i + " requires " + numColumns + " spans and " + spans + " were found.");
			
			if (spans != numColumns) {
				boolean found = false;
				
				// Increase the span in the possible charts.
				for (int columnIndex = newChart.getColumnIndex(); !found && columnIndex > 0; columnIndex--) {
					Iterator<ChannelChart> it3 = getCharts().iterator();
					while (it3.hasNext()) {
						ChannelChart myChart = it3.next();
						if (myChart.getRowIndex() == i && myChart.getColumnIndex() == columnIndex) {
							myChart.setRowSpan(myChart.getRowSpan() + 1);
							found = true;
							System.err.println("Adding a row span to chart with ID " + myChart.getChartID());
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Disposes and draws again the charts composite in order to adjust it size.
	 */
	private void redrawChartsComposite() {
		
		int numColumns = calculateNumColumns();
		int numRows = calculateNumRows();
		
		// Throws the old composite away and builds a new one from the view, so the layout column
		// count can change.
		getChartsComposite().dispose();
		view.createChannelsChart();
		getChartsComposite().setLayout(new GridLayout(numColumns, true));
		
		// Charts are visited in row-major order of their indexes. GridData gets rowSpan as its
		// horizontal span and columnSpan as its vertical span.
		for (int i = 1; i < numRows + 1; i++) {
			for (int j = 1; j < numColumns + 1; j++) {
				Iterator<ChannelChart> it2 = getCharts().iterator();
				while (it2.hasNext()) {
					ChannelChart myChart = it2.next();
					// Set new grid data layout.
					if (myChart.getRowIndex() == i && myChart.getColumnIndex() == j) {
						myChart.redraw();
						myChart.getMainComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, myChart.getRowSpan(), myChart.getColumnSpan()));
					}
				}
			}
		}
		
		view.refreshChartsComposite();
	}
	
	/**
	 * Calculates and returns the number of rows required.
	 * 
	 * @return Number of rows.
	 */
	private int calculateNumRows() {
		
		// Returns the largest row index, or 0 when there are no charts.
		int numRows = 0;
		Iterator<ChannelChart> it = getCharts().iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (numRows == 0) {
				numRows = myChart.getRowIndex();
			} else if (myChart.getRowIndex() > numRows) {
				numRows = myChart.getRowIndex();
			}
		}
		
		return numRows;
	}
	
	/**
	 * Calculates and returns the number of columns required.
	 * 
	 * @return Number of columns.
	 */
	private int calculateNumColumns() {
		
		int numColumns = 0;
		Iterator<ChannelChart> it = getCharts().iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (numColumns == 0) {
				numColumns = myChart.getColumnIndex();
			} else if (myChart.getColumnIndex() > numColumns) {
				numColumns = myChart.getColumnIndex();
			}
		}
		
		return numColumns;
	}
	
	/**
	 * Inserts a new chart taking in to account the currentChart as the ancestor of the one that is going
	 * to be added. The position of the chart will be relative to the position of the currentChart. Finally,
	 * the newly created chart can be created containing the channelToAdd if different to null.
	 * 
	 * @param currentChart
	 * @param position
	 * @param channelToAdd
	 */
	public void insertNewChart(ChannelChart currentChart, int position, Channel channelToAdd) {
		
		// If a maximum is reached we need to disable it.
		if (getCharts().size() > 11) {
			MessageDialog.openError(view.getShell(), "Too many charts", "There are too many charts in the view. In order to add new charts you may need to remove an existing one.");
			return;
		}

		int newRow = 0;
		int newColumn = 0;
		int newRowSpan = 0;
		int newColumnSpan = 0;
		int currentRow = currentChart.getRowIndex();
		int currentColumn = currentChart.getColumnIndex();
		int currentRowSpan = currentChart.getRowSpan();
		int currentColumnSpan = currentChart.getColumnSpan();
		
		// Calculate row and column indexes.
		if (position == ChannelChartsManager.TOP || position == ChannelChartsManager.LEFT) {
			newRow = currentRow;
			newColumn = currentColumn;
		} else if (position == ChannelChartsManager.BOTTOM) {
			newRow = currentRow + 1;
			newColumn = currentColumn;
		} else {
			newRow = currentRow;
			newColumn = currentColumn + 1;
		}
		
		// Calculate row and column spans.
		if (position != TOP && position != BOTTOM) {
			newColumnSpan = currentColumnSpan;
			boolean isSplitting = false;
			// Splits the width of a chart wider than one cell. For example, rowSpan 3 gives the
			// new chart 1 and leaves 2 to the current one.
			if (currentRowSpan > 1) {
				newRowSpan = currentRowSpan / 2;
				currentChart.setRowSpan(currentRowSpan - newRowSpan);
				isSplitting = true;
			} else {
				newRowSpan = 1;
			}
			
			// When not splitting, shift the following charts to make room for the new one.
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				// Only when nothing was split do later columns move right by one to free a column.
				if (myChart.getColumnIndex() > currentColumn && !isSplitting) {
					myChart.setColumnIndex(myChart.getColumnIndex() + 1);
				}
			}
			
			// With LEFT the new chart takes the old position, and the current chart moves right by
			// the new chart's width. With RIGHT after a split, the new chart starts after the
			// current chart's remaining width, e.g. column 1 with span 3 gives column 3.
			if (position == ChannelChartsManager.LEFT)
				currentChart.setColumnIndex(currentColumn + newRowSpan);
			else if (position == ChannelChartsManager.RIGHT && isSplitting)
				newColumn = currentColumn + currentRowSpan - newRowSpan;
			
		} else {
			newRowSpan = currentRowSpan;
			boolean isSplitting = false;
			if (currentColumnSpan > 1) {
				newColumnSpan = currentColumnSpan / 2;
				currentChart.setColumnSpan(currentColumnSpan - newColumnSpan);
				isSplitting = true;
			} else {
				newColumnSpan = 1;
			}
			
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getRowIndex() > currentRow && !isSplitting) {
					myChart.setRowIndex(myChart.getRowIndex() + 1);
				}
			}
			
			if (position == ChannelChartsManager.TOP)
				currentChart.setRowIndex(currentRow + newColumnSpan);
			else if (position == ChannelChartsManager.BOTTOM && isSplitting)
				newRow = currentRow + currentColumnSpan - newColumnSpan;
		}
		
		// The free ID is taken before addChart, so the new chart cannot collide with itself.
		ChannelChart newChart = new ChannelChart(getChartsComposite(), SWT.BORDER, view, "Chart", getFreeChartIndex(), newRow, newColumn, newRowSpan, newColumnSpan, this);
		
		if (channelToAdd != null)
			newChart.addChannelToChart(channelToAdd, -1, false, false);
		
		addChart(newChart);
		
		System.out.println("NEW CHART: " + newChart.getChartID() + " - " + newRow + "," + newColumn + " - " + newRowSpan + "," + newColumnSpan);
		
		// Adjust the channels charts composite by filling empty spaces.
		if (position == ChannelChartsManager.TOP || position == ChannelChartsManager.BOTTOM)
			adjustChartColumnSpans(newChart);
		else
			adjustChartRowSpans(newChart);
		
		// Redraw the charts in order to adjust new size. The drop listener need to be also declared again.
		redrawChartsComposite();
		newChart.select();
		view.declareDropListener();
	}
	
	/**
	 * Removes the chart currently selected trying to adjust the charts composite again so no free space is left.
	 * 
	 * @param currentChart
	 */
	public void removeChart(ChannelChart currentChart) {
		
		int currentRow = currentChart.getRowIndex();
		int currentColumn = currentChart.getColumnIndex();
		@SuppressWarnings("unused") int currentRowSpan = currentChart.getRowSpan();
		@SuppressWarnings("unused") int currentColumnSpan = currentChart.getColumnSpan();
		
		// The chart is dropped from the list first, so the canDelete and determine checks below
		// see only the remaining charts.
		deleteChart(currentChart);
		
		// Row related removal.
		boolean rowDeleted = canDeleteRow(currentChart);
		if (rowDeleted) {
			int rowsToRemove = determineNumRowsToDelete(currentChart);
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				// To free space, subtract the removed rows from every row index higher than the current.
				if (myChart.getRowIndex() > currentRow) {
					myChart.setRowIndex(myChart.getRowIndex() - rowsToRemove);
				// Otherwise, shrink the span of the charts that were overlapping with the current row.
				} else if (myChart.getColumnSpan() + myChart.getRowIndex() > currentRow) {
					myChart.setColumnSpan(myChart.getColumnSpan() - rowsToRemove);
				}
			}
		}

		// Column related removal.
		boolean columnDeleted = canDeleteColumn(currentChart);
		if (columnDeleted) {
			int columnsToRemove = determineNumColumnsToDelete(currentChart);
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getColumnIndex() > currentColumn)
					myChart.setColumnIndex(myChart.getColumnIndex() - columnsToRemove);
				else if (myChart.getRowSpan() + myChart.getColumnIndex() > currentColumn)
					myChart.setRowSpan(myChart.getRowSpan() - columnsToRemove);
			}
		}
		
		// When neither a row nor a column could be removed, let a neighbour take the free space.
		if (!rowDeleted && !columnDeleted)
			expandAdjacent(currentChart);
		
		// Once everything has been dealt with, the chart is disposed.
		currentChart.dispose();
		
		// Redraw the charts in order to adjust new size. The drop listener need to be also declared again.
		redrawChartsComposite();
		view.declareDropListener();
	}
	
	/**
	 * Try to expand an adjacent chart depending on the position of the passed chart.
	 * 
	 * @param currentChart
	 */
	private void expandAdjacent(ChannelChart currentChart) {
		
		boolean expanded = false;
		
		for (int i = currentChart.getColumnIndex() - 1; i > 0; i--) {
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getRowIndex() == currentChart.getRowIndex() && myChart.getColumnSpan() == currentChart.getColumnSpan()
						&& myChart.getColumnIndex() == i && i + myChart.getRowSpan() == currentChart.getColumnIndex()) {
					myChart.setRowSpan(myChart.getRowSpan() + currentChart.getRowSpan());
					expanded = true;
					break;
				}
			}
			
			if (expanded)
				break;
		}
		
		if (expanded)
			return;
		
		// Otherwise, a right neighbour of the same height takes the position and the width.
		Iterator<ChannelChart> it = getCharts().iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (myChart.getRowIndex() == currentChart.getRowIndex() && myChart.getColumnSpan() == currentChart.getColumnSpan()
					&& myChart.getColumnIndex() == currentChart.getColumnIndex() + currentChart.getRowSpan()) {
				myChart.setColumnIndex(currentChart.getColumnIndex());
				myChart.setRowSpan(myChart.getRowSpan() + currentChart.getRowSpan());
				return;
			}
		}
	}
	
	/**
	 * Checks whether or not it is possible to delete rows.
	 * 
	 * @param deleteChart Chart to delete.
	 * @return True if it is possible to delete row(s), false otherwise.
	 */
	private boolean canDeleteRow(ChannelChart deleteChart) {
		
		Iterator<ChannelChart> it = getCharts().iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (myChart.getRowIndex() == deleteChart.getRowIndex() && myChart.getColumnSpan() == 1) {
				System.err.println("It is NOT possible to delete row(s).");
				return false;
			}
		}
		
		System.err.println("It is possible to delete row(s).");
		return true;
	}
	
	/**
	 * Checks whether or not it is possible to delete columns.
	 * 
	 * @param deleteChart Chart to delete.
	 * @return True if it is possible to delete column(s), false otherwise.
	 */
	private boolean canDeleteColumn(ChannelChart deleteChart) {
		
		Iterator<ChannelChart> it = getCharts().iterator();
		while (it.hasNext()) {
			ChannelChart myChart = it.next();
			if (myChart.getColumnIndex() == deleteChart.getColumnIndex() && myChart.getRowSpan() == 1) {
				System.err.println("It is NOT possible to delete column(s).");
				return false;
			}
		}
		
		System.err.println("It is possible to delete column(s).");
		return true;
	}
	
	/**
	 * Determines the number of rows can be removed after the delete of a chart.
	 * 
	 * @param currentChart
	 * @return Number of rows can be removed.
	 */
	private int determineNumRowsToDelete(ChannelChart currentChart) {
		
		// Counts the removed row plus the following rows where no chart starts. For example,
		// removing at row 2 when rows 3 and 4 start nothing and row 5 does gives 3.
		int numRows = calculateNumRows();
		int rowsToRemove = 1;
		
		for (int i = currentChart.getRowIndex() + 1; i <= numRows; i++) {
			boolean found = false;
			
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getRowIndex() == i) {
					found = true;
					break;
				}
			}
			
			if (found)
				break;
			else
				rowsToRemove++;
			
		}
		
		System.err.println(rowsToRemove + " row(s) can be removed.");
		return rowsToRemove;
	}
	
	/**
	 * Determines the number of columns can be removed after the delete of a chart.
	 * 
	 * @param currentChart
	 * @return Number of columns can be removed.
	 */
	private int determineNumColumnsToDelete(ChannelChart currentChart) {
		
		int numColumns = calculateNumColumns();
		int columnsToRemove = 1;
		
		for (int i = currentChart.getColumnIndex() + 1; i <= numColumns; i++) {
			boolean found = false;
			
			Iterator<ChannelChart> it = getCharts().iterator();
			while (it.hasNext()) {
				ChannelChart myChart = it.next();
				if (myChart.getColumnIndex() == i) {
					found = true;
					break;
				}
			}
			
			if (found)
				break;
			else
				columnsToRemove++;
			
		}
		
		System.err.println(columnsToRemove + " column(s) can be removed.");
		return columnsToRemove;
	}
	
	/**
	 * Indicates whether or not the capturing process is running.
	 * 
	 * @return True if capturing is running, false otherwise.
	 */
	public boolean isCapturing() {
		// With no view, capturing is reported as not running.
		if (view == null)
			return false;
		return view.isCapturing();
	}
}
