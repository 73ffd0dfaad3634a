package com.pelviza.dpdev.ui.editors;

import com.pelviza.dpdev.ui.editors.models.AbstractYMlElement;
import com.pelviza.dpdev.ui.editors.models.DeviceElement;
import com.pelviza.dpdev.ui.editors.models.ElementSetting;
import com.pelviza.dpdev.ui.editors.models.LoggerElement;
import com.pelviza.dpdev.ui.editors.models.PresentationElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Serializes device, logger, presentation and service maps into YML text, either to a file or to a
 * string. Sections always come out in that order, and an empty or null map leaves its section out.
 */
public class YMLWritter {

	/**
	 * Taken from the platform, so the same elements give different line endings on different
	 * systems.
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	public static final String DEVICES_LABEL = "devices: ";
	public static final String LOGGERS_LABEL = "loggers: ";
	public static final String PRESENTATIONS_LABEL = "presentations: ";
	public static final String SERVICES_LABEL = "services: ";
	public static final String SEPARATOR_LABEL = ": ";
	/**
	 * Four spaces, the same width as LIST_HEADER_LABEL. That makes "driver:" line up under "name:"
	 * after the list dash.
	 */
	public static final String TAB_LABEL = "    ";
	public static final String LIST_HEADER_LABEL = "  - ";
	public static final String NAME_LABEL = "name: ";
	public static final String DRIVER_LABEL = "driver: ";
	public static final String SETTINGS_LABEL = "settings: ";

	/**
	 * Writes the YML file with the elements passed as parameters.
	 * <ul>
	 * <li>Before writing the elements, this method erases the previous YML file
	 * if any.</li>
	 * <li>In case there are unknown settings, this method will write them as is
	 * in the file.</li>
	 * </ul>
	 * 
	 * @param devices
	 *            the device elements to write in the file.
	 * @param loggers
	 *            the logger elements to write in the file.
	 * @return <b>true</b> if the file was created, <b>false</b> otherwise.
	 */
	public static boolean writeYMLFile(File ymlFile,
			HashMap<String, DeviceElement> devices,
			HashMap<String, LoggerElement> loggers,
			HashMap<String, PresentationElement> presentations,
			HashMap<String, PresentationElement> services) {

		// Initialize the output stream.
		YMLBufferedWriter out;

		// The FileWriter below opens the path afresh anyway, so success depends on opening it, not
		// on this delete.
		if (ymlFile.exists())
			ymlFile.delete();

		// An open failure returns false before anything is written.
		try {
			out = new YMLBufferedWriter(new FileWriter(ymlFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		try {

			// Write the devices if there are any
			if (devices != null && devices.size() != 0) {
				writeDevices(out, devices);
			}

			// Write the loggers if there are any
			if (loggers != null && loggers.size() != 0) {
				// This blank separator is written even when the earlier sections were skipped, so
				// the output can begin with an empty line.
				out.newLine();
				writeLoggers(out, loggers);
			}

			// Write the presentations if there are any
			if (presentations != null && presentations.size() != 0) {
				out.newLine();
				writePresentations(out, presentations);
			}

			// Write the services if there are any
			if (services != null && services.size() != 0) {
				out.newLine();
				writeServices(out, services);
			}

			out.flush();
			// Closing also closes the FileWriter, so out cannot be used after this.
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				out.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Return a string that represent the content of the yml file containing the
	 * elements passed as parameters.
	 * <ul>
	 * <li>In case there are unknown settings, this method will write them as is
	 * in the file.</li>
	 * </ul>
	 * 
	 * @param devices
	 *            the device elements to write in the file.
	 * @param loggers
	 *            the logger elements to write in the file.
	 * @return the string to be written out.
	 */
	public static String getYMLString(HashMap<String, ?> devices,
			HashMap<String, ?> loggers, HashMap<String, ?> presentations,
			HashMap<String, ?> services) {

		// Initialize the output stream.
		YMLBufferedWriter out;

		// The text ends up in the writer's own fileContent, not in the StringWriter, so the result
		// must come from getFileContent. An IOException gives null.
		try {
			out = new YMLBufferedWriter(new StringWriter());

			// Write the devices if there are any
			if (devices != null && devices.size() != 0) {
				writeDevices(out, devices);
			}

			// Write the loggers if there are any
			if (loggers != null && loggers.size() != 0) {
				out.newLine();
				writeLoggers(out, loggers);
			}

			// Write the presentations if there are any
			if (presentations != null && presentations.size() != 0) {
				out.newLine();
				writePresentations(out, presentations);
			}

			// Write the services if there are any
			if (services != null && services.size() != 0) {
				out.newLine();
				writeServices(out, services);
			}

			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Reads a plain field, so calling it after close is fine.
		return out.getFileContent();
	}

	/**
	 * Writes in the output stream the devices list.
	 * 
	 * @param out
	 *            the output stream.
	 * @param devices
	 *            the devices to write to the stream.
	 * 
	 * @throws IOException
	 */
	private static void writeDevices(YMLBufferedWriter out,
			HashMap<String, ?> devices) throws IOException {
		// The section label sits at column 0 and its elements at level 1, which is four spaces.
		out.writeLine(DEVICES_LABEL);
		writeElements(out, devices, 1);
	}

	/**
	 * Writes in the output stream the loggers list.
	 * 
	 * @param out
	 *            the output stream.
	 * @param loggers
	 *            the loggers to write to the stream.
	 * 
	 * @throws IOException
	 */
	private static void writeLoggers(YMLBufferedWriter out,
			HashMap<String, ?> loggers) throws IOException {
		out.writeLine(LOGGERS_LABEL);
		writeElements(out, loggers, 1);
	}

	/**
	 * Writes in the output stream the presentations list.
	 * 
	 * @param out
	 *            the output stream.
	 * @param presentations
	 *            the presentations to write to the stream.
	 * 
	 * @throws IOException
	 */
	private static void writePresentations(YMLBufferedWriter out,
			HashMap<String, ?> presentations) throws IOException {
		out.writeLine(PRESENTATIONS_LABEL);
		writeElements(out, presentations, 1);
	}

	/**
	 * Writes in the output stream the services list.
	 * 
	 * @param out
	 *            the output stream.
	 * @param services
	 *            the services to write to the stream.
	 * 
	 * @throws IOException
	 */
	private static void writeServices(YMLBufferedWriter out,
			HashMap<String, ?> services) throws IOException {
		out.writeLine(SERVICES_LABEL);
		writeElements(out, services, 1);
	}

	/**
	 * Writes the elements passed to the stream according to its position.
	 * 
	 * @param out
	 *            reader to write to.
	 * @param elements
	 *            elements to be written to the stream.
	 * @throws IOException
	 */
	private static void writeElements(YMLBufferedWriter out,
			HashMap<String, ?> elements, int level) throws IOException {

		// Elements are written in getPosition order from 0 to size-1, not in key order. An element
		// whose position is outside that range is never written, and elements sharing a position
		// are all written. Each pass scans every key, so the cost grows with the square of the map
		// size.
		AbstractYMlElement element;
		Set<String> keys = elements.keySet();

		for (int i = 0; i < elements.size(); i++) {
			for (int j = 0; j < keys.size(); j++) {
				if (((AbstractYMlElement) elements.get(keys.toArray()[j]))
						.getPosition() == i) {

					// An empty line goes between elements, keyed on position rather than on write
					// order. If no element has position 0, the first one written is still preceded
					// by an empty line.
					if (i != 0)
						out.newLine();

					element = (AbstractYMlElement) elements.get(keys.toArray()[j]);

					// Write element's the comments.
					if (element.hasComments())
						out.writeLine(element.getComments());

					// Write element's the header.
					writeElementHeader(out, element, level);

					// Write element's the settings if there is any.
					writeElementSettings(out, element, level);
				}
			}
		}
	}

	/**
	 * Writes an element header with its name and driver.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param element
	 *            the element to write its header.
	 * @throws IOException
	 */
	private static void writeElementHeader(YMLBufferedWriter out,
			AbstractYMlElement element, int level) throws IOException {
		// The header has a fixed indent whatever the level, e.g. "  - name: x" then "    driver:
		// y".
		out.writeLine(LIST_HEADER_LABEL + NAME_LABEL + element.getName());
		out.writeLine(TAB_LABEL + DRIVER_LABEL + element.getDriver());
	}

	/**
	 * Writes all the element's settings.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param element
	 *            the element to write its settings.
	 * @throws IOException
	 */
	private static void writeElementSettings(YMLBufferedWriter out,
			AbstractYMlElement element, int level) throws IOException {

		if (needToWriteSettings(element)) {

			// At level 1 "settings:" gets four spaces and lines up with "driver:".
			writeTabs(out, level);
			out.writeLine(SETTINGS_LABEL);

			// Raw text is written as-is and must carry its own indentation. Text already ending in
			// a line separator leaves an empty line after it.
			if (element.hasUnknownSettings() || element.areSettingsAsList()) {
				out.writeLine(element.getUnknownSettings());
			} else {
				writeSettings(out, element, element.getSettings(), level + 1,
						false);
			}

		}

	}

	/**
	 * Writes all the settings belonging to the element.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param element
	 *            the element to write its settings.
	 * @param settings
	 *            the list of element's settings.
	 * @param level
	 *            the indentation level of the settings.
	 * @throws IOException
	 */
	public static void writeSettings(YMLBufferedWriter out,
			AbstractYMlElement element, ArrayList<ElementSetting> settings,
			int level, boolean force) throws IOException {

		// With force set, every setting is written whether or not it differs from its default, and
		// force passes on to nested children.
		Iterator<ElementSetting> it = settings.iterator();

		while (it.hasNext()) {
			ElementSetting setting = it.next();
			if (needtoWriteSetting(element, setting) || force)
				writeSetting(out, element, setting, level, force, true);
		}

	}

	public static void writeSetting(YMLBufferedWriter out,
			AbstractYMlElement element, ElementSetting setting, int level,
			boolean force, boolean writeTabs) throws IOException {

		// Write setting's comment (if any)
		if (setting.hasComments())
			out.writeLine(setting.getComments());

		// The dash is placed one level back so the entry's children line up after it. For example,
		// at level 2 there are four spaces plus "  - ", so the first child starts at column 8, and
		// later children get level 2 tabs, also 8 spaces.
		if (setting.getType() == ElementSetting.LIST_ELEMENT_SETTING) {

			// List entry, its children follow the list header.
			if (writeTabs)
				writeTabs(out, level - 1);

			// Without a value the line is left open, so the first child finishes the dash line.
			if (setting.getValue() != null && !setting.getValue().equals(""))
				out.writeLine(LIST_HEADER_LABEL + setting.getValue());
			else
				out.write(LIST_HEADER_LABEL);

			if (setting.hasChildren()) {

				Iterator<ElementSetting> childIt = setting.getChildren()
						.iterator();

				boolean firstWrite = setting.getValue() == null || setting.getValue().equals("");

				while (childIt.hasNext()) {

					ElementSetting arrayChild = childIt.next();

					// Only the first child skips its tabs, because it shares an open dash line.
					writeSetting(out, element, arrayChild, level, force,
							(!firstWrite));

					if (firstWrite)
						firstWrite = false;
				}
			}
		} else if (setting.getType() == ElementSetting.CODE_TYPE_SETTING) {

			// Nested dictionary written below its field name.
			if (writeTabs)
				writeTabs(out, level);

			// The field line ends here and the content goes on the following lines. A stored value
			// must already hold its own indentation and line endings, as computeSettings builds
			// them.
			out.writeLine(setting.getYmlField() + SEPARATOR_LABEL);

			if (setting.getValue() != null && !setting.getValue().equals(""))
				out.writeLine(setting.getValue());
			else {
				if (!setting.hasChildren())
					out.writeLine(setting.getDefaultValue());
				else if (setting.hasChildren()) {
					writeSettings(out, element, setting.getChildren(),
							level + 1, true);
				}
			}
		} else if (setting.getType() == ElementSetting.TEXT_TYPE_SETTING) {

			// A null value is written unquoted, as the text null.
			if (writeTabs)
				writeTabs(out, level);

			// Values holding an inline list are written unquoted.
			if (setting.getValue() == null || setting.getValue().startsWith("["))
				out.writeLine(setting.getYmlField() + SEPARATOR_LABEL
						+ setting.getValue());
			else
				out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + "\""
						+ setting.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		} else {

			// Other types are written raw, and a null value becomes the text null.
			if (writeTabs)
				writeTabs(out, level);

			// Write setting's value.
			out.writeLine(setting.getYmlField() + SEPARATOR_LABEL
					+ setting.getValue());
		}
	}

	/**
	 * Writes a number of tabs according to the level.
	 * 
	 * @param out
	 *            the stream to write the tabs to.
	 * @param level
	 *            the number of tabs to write.
	 * @throws IOException
	 */
	private static void writeTabs(YMLBufferedWriter out, int level)
			throws IOException {
		// A level of zero or less writes nothing, which covers level - 1 at the top.
		for (int i = 0; i < level; i++) {
			out.write(TAB_LABEL);
		}
	}

	/**
	 * Check whether this element needs to write their settings or not.
	 * <p>
	 * One element should NOT need to save their settings if none of its
	 * settings need saves them.
	 * 
	 * @param element
	 *            the element to check its settings.
	 * @return <b>true</b> if it has to write its settings, <b>false</b>
	 *         otherwise.
	 */
	private static boolean needToWriteSettings(AbstractYMlElement element) {

		// Unknown settings always produce a settings section, even when no known setting
		// qualifies.
		if (element.hasUnknownSettings())
			return true;

		if (!element.hasSettings())
			return false;

		// Only top-level settings are checked. Nested children never trigger the section on their
		// own.
		for (int i = 0; i < element.getSettings().size(); i++) {
			ElementSetting setting = (ElementSetting) element.getSettings()
					.get(i);
			if (needtoWriteSetting(element, setting))
				return true;
		}

		return false;
	}

	/**
	 * Tells if the setting passed as parameter needs to be saved or not. (If
	 * the setting is mandatory or it value is different to the null or default
	 * value).
	 * 
	 * @param setting
	 *            the setting to check.
	 * @return <b>true</b> if the setting needs to be saved <b>false</b>
	 *         otherwise.
	 */
	private static boolean needtoWriteSetting(AbstractYMlElement element,
			ElementSetting setting) {

		if (setting == null)
			return false;

		// Required settings are written even when they equal their default.
		if (setting.isRequired())
			return true;

		// A null value counts as not default, so it is written. The comparison calls equals on the
		// value, so a null default never matches.
		if (setting.getValue() == null)
			return true;
		else if (setting.getValue().equals(setting.getDefaultValue()))
			return false;

		return true;
	}

	/**
	 * Only a FileWriter target goes through the buffer. For any other Writer, write(String)
	 * collects text in fileContent and leaves the target empty. Other write overloads still go to
	 * the buffer.
	 */
	public static class YMLBufferedWriter extends BufferedWriter {

		Writer out = null;
		String fileContent = "";

		public YMLBufferedWriter(Writer out) {
			super(out);
			this.out = out;
		}

		@Override
		public void write(String str) throws IOException {

			if (out instanceof FileWriter)
				super.write(str);
			else
				fileContent = fileContent + str;
		}

		public void writeLine(String text) throws IOException {
			write(text);
			write(LINE_SEPARATOR);
		}

		public String getFileContent() {

			// A file-backed writer keeps nothing in memory, so this returns null.
			if (out instanceof FileWriter)
				return null;

			return fileContent;
		}
	}

}
