package com.pelviza.dpdev.ui.views.chanels.formats;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class is used to format integer values as metric units (millimeters,
 * centimeters, decimeters, meters, decameters, hectometers, kilometers).
 */
@SuppressWarnings("all")
public class MetricFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Units of metric system.
	 */
	private static final String METER = "m", CENTIMETER = "cm", DECIMETER = "dm", KILOMETER = "km", MILLIMETER = "mm",
			DECAMETER = "dam", HECTOMETER = "hm";

	/**
	 * All existing metric units.
	 */
	public static final String[] UNITS = { MILLIMETER, CENTIMETER, DECIMETER, METER, DECAMETER, HECTOMETER, KILOMETER };

	/**
	 * Number of metric units that will be used in the current object.
	 */
	private int numberUnitsToDisplay = UNITS.length;

	/**
	 * Index of the initial unit of representation.
	 */
	private int startingIndex;

	/**
	 * Number of metric units supported by the class.
	 */
	public static final int NUMBER_UNITS = UNITS.length;

	/**
	 * Creates a new object of the {@code MetricFormat} class with the given number
	 * of units to represent.
	 * <p>
	 * If {@code numberUnitsToDisplay} is larger than the available units (see
	 * {@link #NUMBER_UNITS}), all units will be represented.
	 * <p>
	 * By default, the initial units will be millimeters.
	 *
	 * @param numberUnitsToDisplay The number of units to represent.
	 */
	public MetricFormat(int numberUnitsToDisplay) {
		// A value of 1 or less prints only the largest unit, because the first unit already counts
		// as displayed.
		this.numberUnitsToDisplay = numberUnitsToDisplay;

		// Millimetres are the default starting unit. The three-argument constructor overrides this
		// after delegating here.
		startingIndex = 0;

		if (numberUnitsToDisplay > UNITS.length)
			numberUnitsToDisplay = UNITS.length;
	}

	/**
	 * Creates a new object of the {@code MetricFormat} class representing all
	 * available units.
	 * <p>
	 * By default, the initial units will be millimeters.
	 */
	public MetricFormat() {
		this(NUMBER_UNITS);
	}

	/**
	 * Creates a new object of the {@code MetricFormat} class with the given initial
	 * unit and the given number of units to represent.
	 * <p>
	 * If {@code numberUnitsToDisplay} is larger than the available units (see
	 * {@link #NUMBER_UNITS}), all units will be represented.
	 *
	 * @param units                The initial unit of representation.
	 * @param numberUnitsToDisplay The number of units to represent.
	 */
	public MetricFormat(String units, int numberUnitsToDisplay) {
		this(numberUnitsToDisplay);

		// Matches the symbol, singular or plural name, ignoring case. Any other string leaves the
		// millimetre start set by the delegated constructor.
		if (units.equalsIgnoreCase(MILLIMETER) || units.equalsIgnoreCase("millimeter")
				|| units.equalsIgnoreCase("millimeters"))
			startingIndex = 0;
		else if (units.equalsIgnoreCase(CENTIMETER) || units.equalsIgnoreCase("centimeter")
				|| units.equalsIgnoreCase("centimeters"))
			startingIndex = 1;
		else if (units.equalsIgnoreCase(DECIMETER) || units.equalsIgnoreCase("decimeter")
				|| units.equalsIgnoreCase("decimeters"))
			startingIndex = 2;
		else if (units.equalsIgnoreCase(METER) || units.equalsIgnoreCase("meter") || units.equalsIgnoreCase("meters"))
			startingIndex = 3;
		else if (units.equalsIgnoreCase(DECAMETER) || units.equalsIgnoreCase("decameter")
				|| units.equalsIgnoreCase("decameters"))
			startingIndex = 4;
		else if (units.equalsIgnoreCase(HECTOMETER) || units.equalsIgnoreCase("hectometer")
				|| units.equalsIgnoreCase("hectometers"))
			startingIndex = 5;
		else if (units.equalsIgnoreCase(KILOMETER) || units.equalsIgnoreCase("kilometer")
				|| units.equalsIgnoreCase("kilometers"))
			startingIndex = 6;
	}

	/* ---------------------------------------- */

	/**
	 * Returns the index to be used in the units array after equivalence.
	 * <p>
	 * For example, 0 correspond to {@code MILLIMETER}, 1 to {@code CENTIMETER},
	 * etc.
	 *
	 * @param units The number of units to evaluate.
	 *
	 * @return the index of the units array.
	 */
	public int computeIndex(double units) {
		// Starts at the configured unit and steps up one power of ten while units/10 truncates to
		// non-zero, never past "km". Example from millimetres: 2500 goes to 250, then 25, then
		// 2.5; 0.25 truncates to 0, so index 3 ("m").
		int index = startingIndex;

		for (int i = startingIndex; i < UNITS.length - 1; i++) {
			double result = (long) (units / 10);
			if (result == 0)
				break;
			units /= 10;
			index += 1;
		}

		return index;
	}

	/**
	 * Returns the textual representation (with units) of the {@code units}.
	 * <p>
	 * This method is called by the {@code format()} methods of the class since
	 * there are two ways to format units: according to a {@code double} or
	 * according to a {@code long}.
	 * <p>
	 * The units are separated into {@link #MILLIMETER}...{@link #KILOMETER} units
	 * of length, and all of these units are appended together as a {@code String}.
	 *
	 * @param units The number of units to convert.
	 *
	 * @return the textual representation of units.
	 */
	public String getUnits(double units) {
		double value = units;
		int index = computeIndex(units);

		for (int i = startingIndex; i < index; i++)
			units /= 10;

		// Only the integer part of the chosen unit is printed here; the remainder becomes smaller
		// units below.
		String str = String.valueOf((int) units) + UNITS[index];

		double rest = value % Math.pow(10, index - startingIndex);
		int unitsDisplayed = 1;

		// Each pass turns the leftover amount into the next smaller unit, truncating it. It
		// stops when the leftover is exactly zero or the display limit is reached. Example: 2500
		// from millimetres gives "2m 5dm".
		for (int i = index - 1; i >= 0; i--) {
			if (rest == 0 || unitsDisplayed >= numberUnitsToDisplay)
				break;
			double scale = Math.pow(10, i - startingIndex);
			str += " " + String.valueOf((long) (rest / scale)) + UNITS[i];

			rest %= scale;
			unitsDisplayed += 1;
		}

		return str;
	}

	/* ---------------------------------------- */

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getUnits(number));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(getUnits(number));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Formatting is one-way; parsing always yields null.
		return null;
	}
}
