package com.pelviza.dpdev.ui.views.channels.models;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Line and shape renderer for channels with many samples: the series is drawn as one path, and an
 * item less than one pixel to the right of the last item drawn is skipped (the first and last
 * items of a series are always drawn).
 */
public class SamplingXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 1L;

	/** The x (in Java2D space) of the last item drawn, for each pass. */
	private final double[] lastX = new double[2];

	public SamplingXYLineAndShapeRenderer() {
		super(true, false);
		setDrawSeriesLineAsPath(true);
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		double x = domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea, plot.getDomainAxisEdge());
		int slot = pass % lastX.length;
		boolean edge = item <= state.getFirstItemIndex() || item >= state.getLastItemIndex();
		if (!edge && Math.abs(x - lastX[slot]) < 1)
			return;
		lastX[slot] = x;
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}
}
