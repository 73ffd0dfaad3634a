/* Stand-in written for DPDev for the vendor framework class com.pelviza.workbench.rci.model.DiaChannel. */
package com.pelviza.workbench.rci.model;

import java.util.Locale;

/**
 * One channel of a DIA device, as given by a channel dump
 * ({@link com.pelviza.device.core.model.IDevice#channelDump(String, int)}): its name within the
 * device, its kind of value, its units and the value at the time of the dump.
 */
public class DiaChannel {
	/** {@link #getType()} of a number (DIA float, int or long). */
	public static final int TYPE_NUMERIC = 0;
	/** {@link #getType()} of a boolean (DIA bool). */
	public static final int TYPE_BOOLEAN = 1;
	/** {@link #getType()} of anything else, shown as text (DIA str and the rest). */
	public static final int TYPE_STRING = 2;

	private final String name;
	private final int type;
	private final String units;
	private final String value;

	/**
	 * @param type one of the TYPE_ constants
	 * @param units the units, "" if none or not dumped
	 * @param value the value as text, "" if not dumped
	 */
	public DiaChannel(String name, int type, String units, String value) {
		this.name = name == null ? "" : name;
		this.type = type;
		this.units = units == null ? "" : units;
		this.value = value == null ? "" : value;
	}

	/**
	 * @param diaType the Python type name DIA gives the channel ("float", "int", "bool", "str", ...)
	 * @return the matching TYPE_ constant
	 */
	public static int parseType(String diaType) {
		String t = diaType == null ? "" : diaType.trim().toLowerCase(Locale.ROOT);
		if (t.equals("float") || t.equals("int") || t.equals("long") || t.equals("double") || t.equals("numeric"))
			return TYPE_NUMERIC;
		if (t.equals("bool") || t.equals("boolean"))
			return TYPE_BOOLEAN;
		return TYPE_STRING;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getUnits() {
		return units;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value + (units.length() > 0 ? " " + units : "");
	}
}
