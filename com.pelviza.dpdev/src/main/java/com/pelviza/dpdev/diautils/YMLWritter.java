/*
 * Turns configuration elements into YAML text, written either to a file or to a string. Both entry
 * points write the sections in a fixed order: devices, loggers, presentations, services, then
 * static elements. Each section lists its elements in position order, giving each one's name,
 * driver and settings. Settings are written by writeSettings and writeSetting, which call each
 * other recursively, while the needToWriteSettings and needtoWriteSetting checks decide what is
 * left out. YMLBufferedWriter sends the text to the file when it wraps a FileWriter and otherwise
 * collects it in memory.
 */
package com.pelviza.dpdev.diautils;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.StaticElement;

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

public class YMLWritter {

	/**
	 * writeLine ends every line with this platform separator, so the output uses "\n" on Unix-like
	 * systems and "\r\n" on Windows.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Top-level section keys, each written alone on its line with the section's entries below it.
	 */
	public static final String DEVICES_LABEL = "devices: ";
	public static final String LOGGERS_LABEL = "loggers: ";
	public static final String PRESENTATIONS_LABEL = "presentations: ";
	public static final String SERVICES_LABEL = "services: ";
	
	public static final String SEPARATOR_LABEL = ": ";
	
	/**
	 * One indentation level is four spaces; writeTabs repeats it numTabs times.
	 */
	public static final String TAB_LABEL = "    ";
	
	/**
	 * Starts each list entry: two spaces of indentation, then the dash and a space.
	 */
	public static final String LIST_HEADER_LABEL = "  - ";
	
	public static final String NAME_LABEL = "name" + SEPARATOR_LABEL;
	public static final String DRIVER_LABEL = "driver" + SEPARATOR_LABEL;
	public static final String SETTINGS_LABEL = "settings" + SEPARATOR_LABEL;
	
	public static boolean writeYMLFile(File ymlFile, HashMap<String, DeviceElement> devices,
			HashMap<String,LoggerElement> loggers,
			HashMap<String, PresentationElement> presentations,
			HashMap<String, PresentationElement> services,
			HashMap<String,StaticElement> staticElements) {
		
		// Any existing file is removed first, so the result holds only this call's output.
		if (ymlFile.exists()){
			ymlFile.delete();
		}
		
		YMLBufferedWriter out = null;
		try {
			out = new YMLBufferedWriter(new FileWriter(ymlFile));
			// Each section is skipped when its map is null or empty. Every later section is
			// preceded by a blank line, so when there are no devices the output starts with a
			// blank line.
			if (devices != null && devices.size() != 0){
				writeDevices(out, devices);
			}
			
			if (loggers != null && loggers.size() != 0){
				out.newLine();
				writeLoggers(out, loggers);
			}
			
			if (presentations != null && presentations.size() != 0){
				out.newLine();
				writePresentations(out, presentations);
			}
			
			if (services != null && services.size() != 0){
				out.newLine();
				writeServices(out, services);
			}
			
			if (staticElements != null && staticElements.size() != 0){
				out.newLine();
				writeStaticElements(out, staticElements);
			}
			
			// The close in finally runs again after this one, but closing an already closed
			// BufferedWriter has no effect.
			out.flush();
			out.close();
			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Builds the same text as writeYMLFile but in memory. The maps are untyped here, yet
	 * writeElements casts each value to AbstractYMlElement and writeStaticElements casts each to
	 * StaticElement.
	 */
	public static String getYMLString(HashMap<String, ?> devices,
			HashMap<String,?> loggers,
			HashMap<String, ?> presentations,
			HashMap<String, ?> services,
			HashMap<String,?> staticElements) {
				
		YMLBufferedWriter out;
		try {
			// Because a StringWriter is not a FileWriter, YMLBufferedWriter collects the text in
			// its own fileContent field.
			out = new YMLBufferedWriter(new StringWriter());
			
			if (devices != null && devices.size() != 0)
				writeDevices(out, devices);
			
			if (loggers != null && loggers.size() != 0){
				out.newLine();
				writeLoggers(out, loggers);
			}
				
			
			if (presentations != null && presentations.size() != 0){
				out.newLine();
				writePresentations(out, presentations);
			}
				
			
			if (services != null && services.size() != 0){
				out.newLine();
				writeServices(out, services);
			}
			
			if (staticElements != null && staticElements.size() != 0){
				out.newLine();
				writeStaticElements(out, staticElements);
			}
			
			out.flush();
			out.close();
			
			// Reading after close still works because the text lives in a field; if every map is
			// null or empty the result is "".
			return out.getFileContent();
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Writes "devices: " and then each device as a list entry whose detail lines are indented one
	 * level.
	 */
	private static void writeDevices(YMLBufferedWriter out, HashMap<String, ?> devices) throws IOException {
		out.writeLine(DEVICES_LABEL);

		writeElements(out, devices, 1);
	}

	private static void writeLoggers(YMLBufferedWriter out, HashMap<String,?> loggers) throws IOException {
		out.writeLine(LOGGERS_LABEL);

		writeElements(out, loggers, 1);

	}
	
	private static void writePresentations(YMLBufferedWriter out, HashMap<String,?> presentations) throws IOException {
		out.writeLine(PRESENTATIONS_LABEL);

		writeElements(out, presentations, 1);

	}
	
	private static void writeServices(YMLBufferedWriter out, HashMap<String,?> services) throws IOException {
		out.writeLine(SERVICES_LABEL);

		writeElements(out, services, 1);

		
	}
	
	/**
	 * Static elements get no section key and no list. Each one that needs settings becomes a
	 * top-level key named after its driver, with its settings one level in. The blocks follow
	 * HashMap iteration order, and a value that is not a StaticElement throws ClassCastException.
	 */
	private static void writeStaticElements(YMLBufferedWriter out, HashMap<String,?> staticElements) throws IOException {
		Iterator<?> it = staticElements.values().iterator();
		
		while (it.hasNext()){
			StaticElement srt = (StaticElement) it.next();

			if (needToWriteSettings(srt)){
				out.writeLine(srt.getDriver() + SEPARATOR_LABEL);
				
				writeSettings(out, srt, srt.getSettings(), 1, false);
			}
		}
		
	}
	
	private static void writeElements(YMLBufferedWriter out, HashMap<String, ?> elements, int numTabs) throws IOException {
		
		// Elements are written in the order given by their position
		Set set = elements.keySet();
		// Each position from 0 to size-1 scans every key in turn, so elements with positions 2, 0
		// and 1 are written as 0, 1, 2. An element whose position is outside that range is never
		// written, and elements sharing a position are all written, in key-set order.
		for (int i = 0; i < elements.size(); i++){
			for (int j = 0; j < set.size(); j++){
				String key = (String) set.toArray()[j];
				
				if (((AbstractYMlElement)elements.get(key)).getPosition() == i){
					// A blank line comes before every entry except the one at position 0; if no
					// element has position 0, the first written entry is also preceded by one.
					if (i != 0)
						out.newLine();
		
					AbstractYMlElement aymle = ((AbstractYMlElement)elements.get(key));
					// Element comments are written as they are, without added indentation.
					if (aymle.hasComments())
						out.writeLine(aymle.getComments());
					
					writeElementHeader(out, aymle, numTabs);
					writeElementSettings(out, aymle, numTabs);

					
				}
				
			}
			
		}
	}
	
	/**
	 * Writes fixed indentation, for example "  - name: foo" and then "    driver: bar".
	 */
	private static void writeElementHeader(YMLBufferedWriter out, AbstractYMlElement amle, int numTabs) throws IOException {
		out.writeLine(LIST_HEADER_LABEL + NAME_LABEL + amle.getName());
		out.writeLine(TAB_LABEL + DRIVER_LABEL + amle.getDriver());
	}
	
	private static void writeElementSettings(YMLBufferedWriter out, AbstractYMlElement amle, int numTabs) throws IOException {
		if (needToWriteSettings(amle)){
			// With numTabs 1 this writes "    settings: ", lined up with the driver line, and
			// structured settings go one level deeper at eight spaces.
			writeTabs(out, numTabs);
			out.writeLine(SETTINGS_LABEL);
			// Unknown or list-style settings are a ready-made string written as it is, with no
			// indentation added.
			if (amle.hasUnknownSettings() || amle.areSettingsAsList())
				out.writeLine(amle.getUnknownSettings());
			else
				writeSettings(out, amle, amle.getSettings(), numTabs +1, false);
		}
	}
	
	/**
	 * Only visible settings are written; showAll lets a visible setting through even when
	 * needtoWriteSetting rejects it.
	 */
	public static void writeSettings(YMLBufferedWriter out, AbstractYMlElement amle,
			ArrayList<ElementSetting> settings, int numTabs, boolean showAll)
			throws IOException {
		
		for (ElementSetting setting : settings) {
			if ((needtoWriteSetting(amle, setting) || showAll) && setting.isVisible() ){
				writeSetting(out, amle, setting, numTabs, showAll, true);
			}
		}
	}
	
	public static void writeSetting(YMLBufferedWriter out, AbstractYMlElement amle, 
			ElementSetting setting, int numTabs, boolean showAll, boolean writeTabs) throws IOException {
		
		if (setting.hasComments())
			out.writeLine(setting.getComments());
		
		// Setting types 3, 4 and 9 hold nested settings; type 5 is a map
		if (setting.isListElement()){
			
			// The dash line is indented one level less than numTabs, and its children are written
			// at numTabs.
			if (writeTabs)
				writeTabs(out, numTabs-1);
			
			// With an empty value the dash is written without a line break, so the first child,
			// written without tabs, finishes that line. Later children get their own indentation.
			// An empty entry without children ends its line, as YAML's empty item.
			if (setting.getValue() != null && !setting.getValue().equals(""))
				out.writeLine(LIST_HEADER_LABEL + setting.getValue());
			else if (setting.hasChildren())
				out.write(LIST_HEADER_LABEL);
			else
				out.writeLine(LIST_HEADER_LABEL);
			
			if (setting.hasChildren()){
				Iterator<ElementSetting> iter = setting.getChildren().iterator();
				// first is true only while the dash line is still open. It is cleared after the
				// first child that is actually written, so a skipped child does not use it up.
				boolean first = setting.getValue() == null || setting.getValue().equals("");
				while (iter.hasNext()){
					ElementSetting childList = iter.next();
					if (needtoWriteSetting(amle, childList) || showAll) {
						writeSetting(out, amle, childList, numTabs, showAll, !first);
						if (first)
							first = false;
					}
				}
			}
			
		}else if (setting.isTableElement() && setting.getType() != ElementSetting.LIST_TYPE_SETTING && setting.getType() != ElementSetting.TABLE_TYPE_SETTING && setting.getType() != ElementSetting.CONTAINER_TYPE_SETTING){
			// Table cells are written as the label and the raw value, unquoted, using getLabel
			// rather than getYmlField.
			if (writeTabs)
				writeTabs(out, numTabs);
			out.writeLine(setting.getLabel() + SEPARATOR_LABEL + setting.getValue());
		}else if (setting.getType() == ElementSetting.CODE_TYPE_SETTING){
			if (writeTabs)
				writeTabs(out, numTabs);
			// The key sits on its own line, and the value or default below it is written as it is,
			// without indentation. With an empty value and children, all the children are written
			// one level deeper with showAll set.
			out.writeLine(setting.getYmlField() + SEPARATOR_LABEL);
			if (setting.getValue() == null || setting.getValue().equals("")) {
				if (!setting.hasChildren())
					out.writeLine(setting.getDefaultValue());
				else if (setting.hasChildren())
					writeSettings(out, amle, setting.getChildren(), numTabs +1, true);
			} else
				out.writeLine(setting.getValue());
		}else if (setting.getType() == ElementSetting.LIST_TYPE_SETTING && setting.getYmlField().equals("instance_list")){
			// The "instance_list" setting writes no key of its own: its children are all written
			// through showAll at the current level.
			if (setting.hasChildren())
				writeSettings(out, amle, setting.getChildren(), numTabs, true);
		}else if (setting.getType() == ElementSetting.LIST_TYPE_SETTING || setting.getType() == ElementSetting.TABLE_TYPE_SETTING || setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING){


			// The key is written only when at least one child passes needtoWriteSetting, each
			// child judged with its own element, so no empty key appears.
			if (setting.hasChildren() && needToWriteSettings(setting.getChildren())){
				if (writeTabs)
					writeTabs(out, numTabs);
				out.writeLine(setting.getYmlField() + SEPARATOR_LABEL);
				writeSettings(out, amle, setting.getChildren(), numTabs +1, false);
			}

		}else{
			if (setting.getType() == ElementSetting.TEXT_TYPE_SETTING){
				if (writeTabs)
					writeTabs(out, numTabs);

				// A null value prints as null and a value starting with "[" stays unquoted. Any
				// other value is quoted, escaping backslashes before quotes, so a"b\c becomes
				// "a\"b\\c".
				if (setting.getValue() == null || setting.getValue().startsWith("["))
					out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + setting.getValue());
				else
					out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + "\"" + setting.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");

			}else if (setting.getType() == ElementSetting.MAC_TYPE_SETTING){
				if (writeTabs)
					writeTabs(out, numTabs);
				
				// MAC values are always quoted but never escaped.
				out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + "\"" + setting.getValue() + "\"");
				
			}else if (setting.getType() == ElementSetting.BOOLEAN_TYPE_SETTING){
				if (writeTabs)
					writeTabs(out, numTabs);
				out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + setting.getValue());
			}else{
				
				if (writeTabs)
					writeTabs(out, numTabs);
				
				// Numeric values go unquoted and any other value is quoted without escaping; a
				// null value fails isNumeric and is written as "null" in quotes.
				if (isNumeric(setting.getValue()))
					out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + setting.getValue());
				else
					out.writeLine(setting.getYmlField() + SEPARATOR_LABEL + "\"" + setting.getValue() + "\"");
			}
		}
		
	}

	private static void writeTabs(YMLBufferedWriter out, int numTabs) throws IOException {
		// A zero or negative count writes nothing, for example a list entry at numTabs 0.
		for (int i = 0; i < numTabs; i++){
			out.write(TAB_LABEL);
		}
	}
	
	private static boolean needToWriteSettings(AbstractYMlElement type){
		
		// Unknown settings alone are enough; otherwise at least one setting must pass
		// needtoWriteSetting, and an element without settings needs none.
		if (type.hasUnknownSettings())
			return true;
		
		if (type.hasSettings()){

			if (needToWriteSettings(type.getSettings())){
				return true;
			}
		}else{
			return false;
		}
		
		return false;
	}
	
	private static boolean needToWriteSettings(ArrayList<ElementSetting> settings){
		// Stops at the first setting that needs writing and returns false for an empty list. Each
		// setting is judged with its own getElement() rather than a caller's element.
		boolean needsSetting = false;
		for (ElementSetting setting : settings){
			needsSetting = needtoWriteSetting(setting.getElement(), setting);
			if (needsSetting)
				return true;
		}
		return needsSetting;
	}

	private static boolean needtoWriteSetting(AbstractYMlElement amle, ElementSetting setting) {
		if (setting != null){

			// Required, table-cell and list-entry settings are always written.
			if (setting.isRequired() || setting.isTableElement() || setting.isListElement())
				return true;
			// Container types count as soon as they have any children, without checking whether
			// those children need writing.
			if (setting.getType() == ElementSetting.LIST_TYPE_SETTING ||
					setting.getType() == ElementSetting.TABLE_TYPE_SETTING ||
					setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING)
				if (setting.hasChildren())
					return true;
			
				else
					return false;
			else if (setting.getValue() != null)
				if (setting.getValue().trim().equals(setting.getDefaultValue()))
					return false;
				else
				return true;
			else
				return false;
		}
		return false;
	}
	
	private  static boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    // Double.parseDouble decides: "8080", "1.5" and "1e3" count as numeric, "abc" fails, and
	    // null throws NullPointerException, which is caught and returns false.
	    double d = Double.parseDouble(str);  
	  }  
	  catch(Exception nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}
	
	/**
	 * Chooses the destination from the wrapped writer's type. Over a FileWriter, text is buffered
	 * to the file as usual; over any other Writer, write(String) appends to fileContent and passes
	 * nothing on.
	 */
	public static class YMLBufferedWriter extends BufferedWriter{

		Writer out = null;
		
		/**
		 * Starts empty, so string mode with no output gives "".
		 */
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
				fileContent += str;
		}
		
		/**
		 * The text and the separator both go through the overridden write, so both reach the same
		 * destination.
		 */
		public void writeLine(String line) throws IOException{
			write(line);
			write(LINE_SEPARATOR);
		}
		
		public String getFileContent(){
			// Returns null in file mode, since the file's text is never kept in memory.
			if (out instanceof FileWriter)
				return null;
			else
				return fileContent;
		}
		
	}
	
}
