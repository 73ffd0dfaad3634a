/*
 * Extends the chart library's XY plot so that one flag can mute both its reaction to dataset
 * changes and its own change events, and so that removing a dataset also detaches the plot as that
 * dataset's listener.
 */
package com.pelviza.dpdev.ui.views.channels.models;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.XYDataset;

public class CustomXYPlot extends XYPlot {
	/**
	 * Required Serial Number
	 */
	private static final long serialVersionUID = 5589910065565572806L;

	/**
	 * While false, datasetChanged and fireChangeEvent return early, so dataset updates reach no
	 * plot listeners until this is set back to true.
	 */
	private boolean listenNotifications = true;

	public CustomXYPlot(XYDataset dataset, ValueAxis domainAxis,
			ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	public void removeDataset(int index) {
		// An empty slot has no dataset to detach from, so only the slot is cleared.
		XYDataset existing = getDataset(index);
		if (existing != null) {
			existing.removeChangeListener(this);
		}
		setDataset(index, null);
	}

	public void setListenNotification(boolean listen) {
		this.listenNotifications = listen;
	}

	@Override
	public void datasetChanged(DatasetChangeEvent event) {
		if(!this.listenNotifications)
			return;

		super.datasetChanged(event);
	}

	@Override
	protected void fireChangeEvent() {
		if(!this.listenNotifications)
			return;

		super.fireChangeEvent();
	}

}
