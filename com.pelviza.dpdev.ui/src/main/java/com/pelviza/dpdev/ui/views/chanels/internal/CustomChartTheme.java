package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.chanels.formats.BooleanFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.ByteFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.MetricFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.PercentFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.StringFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.TimeFormat;
import com.pelviza.dpdev.ui.views.channels.models.Channel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Arrays;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Fonts, colours and number formats of the channel charts. Each of the five axis slots of a chart
 * has its own colour, shared by the channel's axis and its line.
 */
public class CustomChartTheme {

	private static final Color[] SLOT_COLORS = {new Color(0, 70, 160), new Color(200, 30, 30), new Color(0, 140, 60),
			new Color(220, 120, 0), new Color(140, 0, 160)};
	private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 12); //$NON-NLS-1$
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 10); //$NON-NLS-1$

	private CustomChartTheme() {
	}

	public static void setChartTheme(JFreeChart chart) {
		chart.setBackgroundPaint(Color.WHITE);
		if (chart.getTitle() != null)
			chart.getTitle().setFont(TITLE_FONT);
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.getDomainAxis().setLabelFont(LABEL_FONT);
		plot.getDomainAxis().setTickLabelFont(LABEL_FONT);
	}

	public static void setYAxisTheme(NumberAxis axis, Channel channel, int index, boolean isCapturing) {
		Color color = getColor(index);
		axis.setLabelPaint(color);
		axis.setTickLabelPaint(color);
		axis.setAxisLinePaint(color);
		axis.setLabelFont(LABEL_FONT);
		axis.setTickLabelFont(LABEL_FONT);
		if (channel.isBoolean()) {
			axis.setNumberFormatOverride(new BooleanFormat());
			axis.setTickUnit(new NumberTickUnit(1));
			axis.setRange(channel.getMinY() - 0.2, channel.getMaxY() + 0.2);
		} else if (channel.isString()) {
			axis.setNumberFormatOverride(new StringFormat());
			axis.setRange(channel.getMinY(), channel.getMaxY());
		} else {
			axis.setAutoRangeIncludesZero(false);
			NumberFormat format = getUnitsFormat(channel.getUnits());
			if (format != null)
				axis.setNumberFormatOverride(format);
		}
	}

	public static void setSeriesTheme(XYLineAndShapeRenderer renderer, Channel channel, int index) {
		renderer.setSeriesPaint(0, getColor(index));
		renderer.setSeriesStroke(0, new BasicStroke(1.5f));
		// Strings are drawn as marks on one line, one mark a sample.
		renderer.setSeriesLinesVisible(0, !channel.isString());
		renderer.setSeriesShapesVisible(0, channel.isString());
	}

	private static Color getColor(int index) {
		return SLOT_COLORS[Math.abs(index) % SLOT_COLORS.length];
	}

	/**
	 * @return the axis format for the channel units, or null for plain numbers
	 */
	private static NumberFormat getUnitsFormat(String units) {
		if (units == null)
			return null;
		String u = units.trim();
		if (u.equals("%")) //$NON-NLS-1$
			return new PercentFormat();
		if (u.equalsIgnoreCase("s") || u.equalsIgnoreCase("sec") || u.equalsIgnoreCase("seconds")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return new TimeFormat(2);
		if (u.equalsIgnoreCase("B") || u.equalsIgnoreCase("bytes")) //$NON-NLS-1$ //$NON-NLS-2$
			return new ByteFormat(2);
		if (Arrays.asList(MetricFormat.UNITS).contains(u.toLowerCase()))
			return new MetricFormat(u, 2);
		return null;
	}
}
