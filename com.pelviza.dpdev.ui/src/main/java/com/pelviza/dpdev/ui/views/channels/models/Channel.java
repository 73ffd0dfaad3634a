package com.pelviza.dpdev.ui.views.channels.models;

import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.views.ChannelsViewer;
import com.pelviza.workbench.rci.model.DiaChannel;

import java.util.ArrayList;
import java.util.HashMap;

import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;

/**
 * Representation of a channel of a device
 */
public class Channel {

	/**
	 * The 'numeric' type identifier.
	 */
	public static final int TYPE_NUMERIC = 0;

	/**
	 * The 'boolean' type identifier.
	 */
	public static final int TYPE_BOOLEAN = 1;

	/**
	 * The 'String' type identifier.
	 */
	public static final int TYPE_STRING = 2;

	/**
	 * The type of this channel
	 */
	private int type;

	/**
	 * Maximum number of samples to keep for this channel
	 */
	private int maxSamples = ChannelsViewer.getPreferenceStore().getInt("ch_maxSamples"); //$NON-NLS-1$

	/**
	 * The name of the channel
	 */
	private String name;

	/**
	 * Units of this channel
	 */
	private String units;

	/**
	 * The parent device of the channel
	 */
	private Device parentDevice;

	/**
	 * The data seet of the channel (time based)
	 */
	private TimeSeries dataSeet;

	/**
	 * Minimum value for the channel. Needed for booleans and
	 * strings due to being represented with unique values
	 */
	private double minY;

	/**
	 * Maximum value for the channel. Needed for booleans and
	 * strings due to being represented with unique values
	 */
	private double maxY;

	/**
	 * List of string values. Not used for numeric or boolean
	 * channels
	 */
	private ArrayList<String> stringValues;

	/**
	 * HashMap holding the possition of the channel on all
	 * the charts that it's a part of
	 */
	private HashMap<ChannelChart, Integer> chartsPossitions = new HashMap<ChannelChart, Integer>();

	/**
	 * Channel constructor
	 *
	 * @param name name of the channel
	 * @param type type of the channel
	 * @param units units of the channel
	 * @param parent parent device of  the channel
	 */
	public Channel(String name, int type, String units, Device parent) {
		this.name = name;
		this.dataSeet = new TimeSeries(name);
		// maxSamples is set by its field initializer before this constructor body runs, so the
		// series is capped from the first sample on.
		this.dataSeet.setMaximumItemCount(maxSamples);

		this.type = type;
		this.units = units;
		this.parentDevice = parent;

		// initialize new array (note that strings can't be cleared using min and mayY, so we need to keep them in an array
		switch(type) {
		case TYPE_NUMERIC:
			// numeric channels don't have a minimum and maximum Y
			this.minY = Double.NaN;
			this.maxY = Double.NaN;
			break;
		case TYPE_BOOLEAN:
			// for boolean channels, min and max Y is 0 and 1
			this.minY = 0.0;
			this.maxY = 1.0;
			break;
		case TYPE_STRING:
			// for string values, we need to keep them in an array, but data set needs to still record them. min and maxY
			// need to be manually set if we want to plot these channels, so they would be unique and recognized.
			// since strings are displayed from 0 to number of samples, -1 will be their Y value
			this.stringValues = new ArrayList<String>();
			// Strings are always plotted at -1, so this fixed range keeps that line inside the
			// plot.
			this.minY = -2.0;
			this.maxY = 6.0;
			break;
		default:
			break;
		}

	}

	/**
	 * Channel constructor. Takes no parent device
	 *
	 * @param name name of the channel
	 * @param type type of the channel
	 * @param units units of the channel
	 */
	public Channel(String name, int type, String units) {
		this(name, type, units, null);
	}

	/**
	 * Channel constructor from a DiaChannel. Doesn't take in a parent device
	 *
	 * @param channel DiaChannel to generate a channel from
	 */
	public Channel(DiaChannel channel) {
		this(channel.getName(), channel.getType(), channel.getUnits());
	}

	/**
	 * Returns true is this channel is already in the specified chart, false if not
	 *
	 * @param chart the chart to check
	 * @return true is this channel is already in the specified chart, false if not
	 */
	public boolean isInChart(ChannelChart chart) {
		return this.chartsPossitions.containsKey(chart);
	}

	/**
	 * Updates the parent device of this channel
	 *
	 * @param device the new parent device of the channel
	 */
	public void setDevice(Device device) {
		this.parentDevice = device;
	}

	/**
	 * Gets the parent device of this channel
	 *
	 * @return parent device of this channel
	 */
	public Device getParentDevice() {
		return this.parentDevice;
	}

	/**
	 * Returns true if this channel has any data, false if not
	 *
	 * @return true if this channel has any data, false if not
	 */
	public boolean hasData() {
		return !dataSeet.isEmpty();
	}

	/**
	 * Returns the lowest millisecond value of the current data set of this channel.
	 * Returns 0 if empty
	 *
	 * @return lowest millisecond value of the current data set
	 */
	public long getLowestMillisecond() {
		if(!dataSeet.isEmpty())
			return dataSeet.getTimePeriod(0).getFirstMillisecond();

		return 0;
	}

	/**
	 * Returns the highest millisecond value of the current data set of this channel.
	 * Returns 0 if empty
	 *
	 * @return highest millisecond value of the current data set
	 */
	public long getHighestMillisecond() {
		if(!dataSeet.isEmpty())
			return dataSeet.getTimePeriod(dataSeet.getItemCount() - 1).getFirstMillisecond();

		return 0;
	}

	/**
	 * Adds a new data point to the channel.
	 *
	 * @param ms time to add the new data for. Will replace the preceding point if it exists
	 * @param value value for the new data point
	 */
	public void addData(final Millisecond ms, final double value) {
		// syncExec runs the update on the display thread and blocks the caller until it finishes.
		// Any exception thrown inside is swallowed, so an invalid point is simply dropped.
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					dataSeet.addOrUpdate(ms, value);
					// determine new minimum and maximum values and change them accordingly
					minY = minIgnoreNaN(minY, value);
					maxY = maxIgnoreNaN(maxY, value);
				} catch(Exception exc) {
					//ignore invalid parameter
				}
			}
		});
	}

	/**
	 * Adds a new data point to the channel.
	 *
	 * @param ms time to add the new data for. Will replace the preceding point if it exists
	 * @param value value for the new data point
	 */
	public void addData(final Millisecond ms, final boolean value) {
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if(value)
						dataSeet.addOrUpdate(ms, 1.0);
					else
						dataSeet.addOrUpdate(ms, 0.0);

					// min and maxY always remain the same
				} catch(Exception exc) {
					//ignore invalid parameter
				}
			}
		});
	}

	/**
	 * Adds a new string data point to the channel.
	 *
	 * @param ms time to add the new data for. Will replace the preceding point if it exists
	 * @param value value for the new data point
	 */
	public void addData(final Millisecond ms, final String value) {
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// add -1 as possition value (it's only used to distinguish between numbers and strings
					int existing = dataSeet.getIndex(ms);
					dataSeet.addOrUpdate(ms, -1.0);

					// an existing point was replaced, so replace its string too
					if(existing >= 0) {
						stringValues.set(existing, value);
						return;
					}

					// This trims the strings to the same cap as the series. Example with
					// maxSamples 3: at size 3 one string is removed before appending; at size 5
					// strings are removed down to 2, and the append brings it back to 3.
					if(stringValues.size() == maxSamples) {
						stringValues.remove(0);
					} else if(stringValues.size() > maxSamples) {
						while(stringValues.size() >= maxSamples)
							stringValues.remove(0);
					}

					// add the new value to the string values array
					stringValues.add(value);
					// min and maxY always remain the same
				} catch(Exception exc) {
					//ignore invalid parameter
				}
			}
		});
	}

	/**
	 * Removes a data point
	 *
	 * @param i index of the data point to remove
	 */
	public void removeData(int i) {
		// An index at or past the item count is ignored. For string channels the same index is
		// removed from stringValues to keep it aligned with the series.
		if(i < dataSeet.getItemCount()) {
			dataSeet.delete(i, i);

			if(this.isString()) {
				stringValues.remove(i);
			}
		}
	}

	/**
	 * Gets the data set of this channel
	 *
	 * @return data set of this channel
	 */
	public TimeSeries getDataseet() {
		return dataSeet;
	}

	/**
	 * Gets the name of this channel
	 *
	 * @return name of this channel
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the units of this channel
	 *
	 * @return  units of this channel
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * Gets the number of samples of this channel
	 *
	 * @return number of samples of this channel
	 */
	public int getNumSamples() {
		return dataSeet.getItemCount();
	}

	/**
	 * Gets the time of the sample at the index i of this channel
	 *
	 * @param i index of the sample to get the time of
	 * @return time of the sample corresponding to the index i
	 */
	public long getSampleTime(int i) {
		// -1 is the result for an index at or beyond the sample count.
		if (i >= getNumSamples())
			return -1;

		return dataSeet.getTimePeriod(i).getFirstMillisecond();
	}

	/**
	 * Gets the value of the sample at the index i of this channel
	 *
	 * @param i index of the sample to get the value of
	 * @return value of the sample corresponding to the index i
	 */
	public Object getSampleValue(int i) {
		// An out-of-range index returns the boxed Integer -1, while numeric and boolean samples
		// come back as Double. A string index without a stored string returns an empty string.
		if (i >= getNumSamples())
			return -1;

		if(isNumeric() || isBoolean())
			return dataSeet.getValue(i).doubleValue();
		else {
			if(this.stringValues.size() > i)
				return stringValues.get(i);
			else
				return "";
		}
	}

	/**
	 * Gets the size of the string values array. Only applies
	 * to string channels
	 *
	 * @return size of the string values array.
	 */
	public int getStringArraySize() {
		// Only valid for string channels; on any other channel stringValues is null.
		return stringValues.size();
	}

	/**
	 * Clear all the data points of this channel
	 */
	public void clearAllData() {
		if(dataSeet != null) {
			try {
				dataSeet.clear();
			} catch (Exception exc) {
				// ignore exceptions while clearing
			}
		}

		if(stringValues != null) {
			stringValues.clear();
		}
	}

	/**
	 * Marks the channel as inside the specified chart. Affects
	 * how the user can handle the channel in the GUI
	 *
	 * @param chart chart in which the channel is now a part of
	 * @param possition possition of the channel in the specified chart
	 */
	public void setInChart(ChannelChart chart, int possition) {
		// The first position recorded for a chart is kept; calling this again for the same chart
		// does not update it.
		if(!chartsPossitions.containsKey(chart))
			chartsPossitions.put(chart, possition);
	}

	/**
	 * Removes a chart from the list of charts and its possition
	 * and marks the channel as not in that chart anymore.
	 *
	 * If it doesn't exist in that chart to begin with, it doesn't
	 * do anything.
	 *
	 * @param chart chart to remove from the list of charts for this channel
	 */
	public void removeFromChart(ChannelChart chart) {
		if(chartsPossitions.containsKey(chart))
			chartsPossitions.remove(chart);
	}

	/**
	 * Gets the possition of the channel in a specified chart.
	 * If the channel isn't in the specified chart, it will
	 * return -1.
	 *
	 * @param chart chart from which we want to know the channel
	 * possition in.
	 *
	 * @return possition of the channel in the specified chart
	 */
	public int getChartPosition(ChannelChart chart) {
		if(chartsPossitions.containsKey(chart))
			return chartsPossitions.get(chart);

		return -1;
	}

	/**
	 * Changes the value of the maximum samples to keep for this channel
	 *
	 * @param maxSamples number of samples to keep
	 */
	public void setMaxSamples(int maxSamples) {
		this.maxSamples = maxSamples;
		// Lowering the cap trims the series, and the loop below trims the strings to the same
		// count from the oldest end.
		this.dataSeet.setMaximumItemCount(maxSamples);

		// if we have string values to keep, limit them to the max samples value too
		if(stringValues != null) {
			while(stringValues.size() > maxSamples)
				this.stringValues.remove(0);
		}
	}

	/**
	 * Gets the type identifier of this channel. The possible
	 * values are:
	 * TYPE_NUMERIC for numeric values
	 * TYPE_BOOLEAN for boolean values
	 * TYPE_STRING for string values
	 *
	 * @return type identifier of this channel.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns true is this channel is a numeric channel,
	 * false if not
	 *
	 * @return true is this channel is a numeric channel
	 */
	public boolean isNumeric() {
		if(type == TYPE_NUMERIC)
			return true;

		return false;
	}

	/**
	 * Returns true is this channel is a boolean channel,
	 * false if not
	 *
	 * @return true is this channel is a boolean channel
	 */
	public boolean isBoolean() {
		if(type == TYPE_BOOLEAN)
			return true;

		return false;
	}

	/**
	 * Returns true is this channel is a string channel,
	 * false if not
	 *
	 * @return true is this channel is a string channel
	 */
	public boolean isString() {
		if(type == TYPE_STRING)
			return true;

		return false;
	}

	/**
	 * Helper method that returns the minimum of two double values
	 * ignoring its NaN values.
	 *
	 * @param a first double to compare
	 * @param b second double to compare
	 * @return minimum value of both, ignoring NaN values
	 */
	private double minIgnoreNaN(double a, double b) {
		if (Double.isNaN(a))
			return b;

		if (Double.isNaN(b))
			return a;

		return Math.min(a, b);
	}

	/**
	 * Helper method that returns the maximum of two double values
	 * ignoring its NaN values.
	 *
	 * @param a first double to compare
	 * @param b second double to compare
	 * @return maximum value of both, ignoring NaN values
	 */
	private double maxIgnoreNaN(double a, double b) {
		if (Double.isNaN(a))
			return b;

		if (Double.isNaN(b))
			return a;

		return Math.max(a, b);
	}

	/**
	 * Gets the minimum Y value of the channel
	 *
	 * @return minimum Y value of the channel
	 */
	public double getMinY() {
		return minY;
	}

	/**
	 * Gets the maximum Y value of the channel
	 *
	 * @return maximum Y value of the channel
	 */
	public double getMaxY() {
		return maxY;
	}
}
