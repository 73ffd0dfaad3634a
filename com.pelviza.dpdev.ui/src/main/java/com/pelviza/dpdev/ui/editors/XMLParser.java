/*
 * Loads element templates from XML descriptor files and keeps them in four static maps, keyed by
 * driver, for devices, loggers, presentations and services. A getter whose map is still null
 * triggers parseResourcesFolder on the xml_elements folder. That call collects the .xml files
 * found by parseFolder and then hands them to parseFiles. parseFiles sends each file through
 * parseXmlFile, which picks a per-kind parser from the root element name; each of those parsers
 * uses parseSettings for its settings block. All state is static and shared, so a single scan
 * fills all four maps at once.
 */
package com.pelviza.dpdev.ui.editors;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.models.AbstractYMlElement;
import com.pelviza.dpdev.ui.editors.models.DeviceElement;
import com.pelviza.dpdev.ui.editors.models.ElementSetting;
import com.pelviza.dpdev.ui.editors.models.LoggerElement;
import com.pelviza.dpdev.ui.editors.models.PresentationElement;
import com.pelviza.dpdev.ui.editors.models.ServiceElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class keeps the information from de xml elements descriptor obtained
 * from the resources folders
 * 
 */
public class XMLParser {

	/**
	 * Folder name resolved under the DIA directory, plus the accepted file suffix. Flag values are
	 * compared case-sensitively, so "TRUE" or "On" match none of these.
	 */
	public static final String XML_RESOURCES_FOLDER = "xml_elements";
	public static final String ICONS_FOLDER = "icons";
	public static final String XML_EXTENSION = ".xml";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	public static final String ON_VALUE = "on";
	public static final String OFF_VALUE = "off";

	/**
	 * The xml files in the folders
	 */
	private static ArrayList<File> filesToParse = new ArrayList<File>();

	/**
	 * Key: Driver/API. Value: Information of the element
	 */
	private static HashMap<String, DeviceElement> devices = null;
	/**
	 * Keyed by driver in the same way as devices. A single parseFiles run creates and fills these
	 * maps together with devices.
	 */
	private static HashMap<String, LoggerElement> loggers = null;
	private static HashMap<String, PresentationElement> presentations = null;
	private static HashMap<String, ServiceElement> services = null;

	/**
	 * The prefix string for the path of the icon image
	 */
	private static String iconsPath = "";

	/*
	 * Calls the method to find the files in the specified folder, and parses them
	 */
	public static void parseResourcesFolder(File folder, boolean recursive, boolean clear){
		// Must be set before parseFiles runs, because each icon child is stored as this prefix
		// plus its text. For example, folder /dia/xml_elements with icon text dev.png gives
		// /dia/xml_elements/dev.png.
		iconsPath = folder.toString() + "/";
		if(filesToParse == null) 
			filesToParse = new ArrayList<File>();
		else
			filesToParse.clear();
		// Releases the backing capacity left over from a previous scan, since the list is rebuilt
		// on every call.
		filesToParse.trimToSize();
		// List all .xml files in the folder and its subfolders
		XMLParser.parseFolder(folder, recursive);

		// With no .xml files found, the maps are neither created nor cleared. On a first load they
		// stay null, so the getters return null and run the scan again on each later call.
		if (filesToParse.size() > 0) XMLParser.parseFiles(clear);
	}

	/*
	 * Initialize the map with the devices information
	 * and returns it
	 */
	public static HashMap<String, DeviceElement> getDevicesTemplates(){
		// A single scan fills all four maps, so after the first getter call the other getters find
		// their maps non-null and skip the scan. Passing clear as true discards any entries from
		// an earlier scan before refilling.
		if (devices == null){
			File resourcesFolder = new File(
					DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER);
			XMLParser.parseResourcesFolder(resourcesFolder,true, true);		
		}
		return devices;
	}

	/*
	 * Initialize the map with the loggers information
	 * and returns it
	 */
	public static HashMap<String, LoggerElement> getLoggersTemplates(){
		// Same lazy load as getDevicesTemplates. The scan this call triggers also fills the
		// device, presentation and service maps.
		if(loggers == null){
			File resourcesFolder = new File(
					DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER);
			XMLParser.parseResourcesFolder(resourcesFolder, true, true);		
		}
		return loggers;
	}

	/*
	 * Initialize the map with the presentations information
	 * and returns it
	 */
	public static HashMap<String, PresentationElement> getPresentationsTemplates(){
		// Same lazy load. If another getter has already scanned, this map exists and is returned
		// without touching the disk.
		if(presentations == null){
			File resourcesFolder = new File(
					DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER);
			XMLParser.parseResourcesFolder(resourcesFolder,true, true);		
		}
		return presentations;
	}

	/*
	 * Initialize the map with the services information
	 * and returns it
	 */
	public static HashMap<String, ServiceElement> getServicesTemplates(){
		// Same lazy load. The folder is resolved through the plugin's DIA directory each time a
		// scan is needed.
		if(services == null){
			File resourcesFolder = new File(
					DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER);
			XMLParser.parseResourcesFolder(resourcesFolder,true, true);		
		}
		return services;
	}

	/*
	 * Finds all .xml files in a folder and adds them to the files to parse
	 */
	private static void parseFolder(File folder, boolean recursive) {
		// A missing path or a plain file yields no entries rather than an error.
		if (!folder.exists() || !folder.isDirectory()) return;
		// List all .xml files in the folder and its subfolders
		File[] children = folder.listFiles();
		// The suffix test is case-sensitive, so a file ending in .XML is skipped. Subfolders are
		// entered only when recursive is true, and their files are appended in the order listFiles
		// returns them.
		for (int i=0; i<children.length;i++) {
			//Add all the xml files in the folder
			if (children[i].isFile() && children[i].exists() && children[i].toString().endsWith(XML_EXTENSION)) { 
				filesToParse.add(children[i]);
			} else if (children[i].exists() && children[i].isDirectory() && recursive){
				parseFolder(children[i], recursive);
			}
		}
	}


	/*
	 * Fills the element maps with the info contained in the template files
	 */
	private static void parseFiles(boolean clear) {
		// Maps are created lazily here, so they exist only after at least one file was found.
		if(devices == null)
			devices = new HashMap<String, DeviceElement>();
		if(loggers == null)
			loggers = new HashMap<String, LoggerElement>();
		if(presentations == null)
			presentations = new HashMap<String, PresentationElement>();
		if(services == null)
			services = new HashMap<String, ServiceElement>();
		// Without clear, new entries merge with existing ones. Because the per-kind parsers never
		// overwrite a driver key, entries from earlier scans are kept over newer ones.
		if(clear){
			devices.clear();
			loggers.clear();
			presentations.clear();
			services.clear();
		}

		// Files are parsed one by one. Each failure is caught inside parseXmlFile, so a bad file
		// does not stop the rest.
		for (int i=0; i<filesToParse.size();i++) {
			File xmlFile = filesToParse.get(i);
			XMLParser.parseXmlFile(xmlFile);
		}
	}


	/*
	 * Parses the xml information, extracts the content and converts it to general
	 * Dia yml info
	 */
	@SuppressWarnings("unchecked")
	private static void parseXmlFile(File input){
		SAXBuilder parser = new SAXBuilder();
		// Do not resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		try {
			Document doc = parser.build(input);
			Element root = doc.getRootElement();
			// The root element name alone picks the parser and therefore the target map. Any other
			// root name is only reported on stderr, and the file adds nothing.
			if (root.getName().equals("device")){
				parseDeviceXml(root);
			}else if (root.getName().equals("logger")){
				parseLoggerXml(root);
			}else if (root.getName().equals("presentation")){
				parsePresentationXml(root);
			}else if (root.getName().equals("service")){
				parseServiceXml(root);
			}else{
				System.err.println("File " + input.getPath().toString() + " is not a valid Dia xml file.");
			}
		} catch (JDOMException e) {
			// Parse and read errors are logged, and the file is skipped.
			DpDevUIPlugin.logError(e.getMessage(), e);
		} catch (IOException e) {
			DpDevUIPlugin.logError(e.getMessage(), e);
		}
	}

	/*
	 * Gets all the information from the Device xml and creates a new DeviceElement
	 * with this info, then adds it to the devices HashMap
	 */
	@SuppressWarnings("unchecked")
	private static void parseDeviceXml(Element root) {
		try{
			// The label attribute becomes the element's display name. It is read as-is and may be
			// null when the attribute is absent.
			String name = root.getAttributeValue("label");
			DeviceElement myDevice = new DeviceElement(name);

			List<Element> children = root.getChildren();
			Element child;
			// Children are handled in document order, and unrecognised child names are ignored. If
			// a tag repeats, the last occurrence wins for scalar fields.
			for (int i = 0; i< children.size(); i++){
				child = children.get(i);
				if (child.getName().equals("driver")){
					myDevice.setDriver(child.getValue());
				}else if (child.getName().equals("description")){
					// Turns the two-character escapes backslash-r, backslash-n and backslash-t
					// from the XML text into real control characters. For example, the text a\nb
					// becomes "a", a newline, then "b".
					myDevice.setDescription(child.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
				}else if (child.getName().equals("generic_name")){
					myDevice.setDefaultName(child.getValue());
				}else if (child.getName().equals("is_virtual")){
					// Values other than true/on/false/off leave the element's existing virtual
					// flag unchanged. The is_xbee and is_unique flags below follow the same rule.
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myDevice.setVirtual(true);
					}else if (child.getValue().equals(FALSE_VALUE) || child.getValue().equals(OFF_VALUE)){
						myDevice.setVirtual(false);
					}
				}else if (child.getName().equals("is_xbee")){
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myDevice.setXbee(true);
					}else if (child.getValue().equals(FALSE_VALUE) || child.getValue().equals(OFF_VALUE)){
						myDevice.setXbee(false);
					}
				}else if (child.getName().equals("settings")){
					parseSettings(myDevice, child);
				}else if (child.getName().equals("icon")){
					myDevice.setIcon(iconsPath + child.getValue());
				}else if (child.getName().equals("is_unique")){
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myDevice.setUnique(true);
					}else if (child.getValue().equals(FALSE_VALUE)  || child.getValue().equals(OFF_VALUE)){
						myDevice.setUnique(false);
					}
				}else if (child.getName().equals("template")){
					myDevice.setTemplate(child.getValue());
				}
			}
			// Runs after the loop so that every setting, including its dependence fields, has
			// already been added.
			myDevice.setDependencesFromSettings();
			// Registers the element under its driver only if no element holds that driver yet.
			// With duplicates, the first file parsed wins, which depends on the order of the
			// folder listing.
			if (!devices.containsKey(myDevice.getDriver()))
				devices.put(myDevice.getDriver(), myDevice);
		} catch (Exception e){
			// Any exception drops this single element: nothing is added to the map, and the scan
			// goes on.
			DpDevUIPlugin.logError("Xml document not correct", e);
		}
	}

	/*
	 * Gets all the information from the Logger xml and creates a new LoggerElement
	 * with this info, then adds it to the loggers HashMap
	 */
	@SuppressWarnings("unchecked")
	private static void parseLoggerXml(Element root) {
		// Same flow as parseDeviceXml, without the virtual and xbee flags. The result goes into
		// the loggers map.
		try{
			String name = root.getAttributeValue("label");
			LoggerElement myLogger = new LoggerElement(name);

			List<Element> children = root.getChildren();
			Element child;
			for (int i = 0; i< children.size(); i++){
				child = children.get(i);
				if (child.getName().equals("driver")){
					myLogger.setDriver(child.getValue());
				}else if (child.getName().equals("description")){
					myLogger.setDescription(child.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
				}else if (child.getName().equals("generic_name")){
					myLogger.setDefaultName(child.getValue());
				}else if (child.getName().equals("settings")){
					parseSettings(myLogger, child);
				}else if (child.getName().equals("icon")){
					myLogger.setIcon(iconsPath + child.getValue());
				}else if (child.getName().equals("is_unique")){
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myLogger.setUnique(true);
					}else if (child.getValue().equals(FALSE_VALUE)  || child.getValue().equals(OFF_VALUE)){
						myLogger.setUnique(false);
					}
				}else if (child.getName().equals("template")){
					myLogger.setTemplate(child.getValue());
				}
			}
			// Dependencies are resolved only once all settings children have been read.
			myLogger.setDependencesFromSettings();
			// The first logger seen for a driver is kept, and later duplicates are discarded.
			if (!loggers.containsKey(myLogger.getDriver()))
				loggers.put(myLogger.getDriver(), myLogger);
		} catch (Exception e){
			DpDevUIPlugin.logError("Xml document not correct", e);
		}
	}

	/*
	 * Gets all the information from the Presentation xml and creates a new PresentationElement
	 * with this info, then adds it to the presentations HashMap
	 */
	@SuppressWarnings("unchecked")
	private static void parsePresentationXml(Element root) {
		// Mirrors parseLoggerXml but targets the presentations map.
		try{
			String name = root.getAttributeValue("label");
			PresentationElement myPresentation = new PresentationElement(name);

			List<Element> children = root.getChildren();
			Element child;
			for (int i = 0; i< children.size(); i++){
				child = children.get(i);
				if (child.getName().equals("driver")){
					myPresentation.setDriver(child.getValue());
				}else if (child.getName().equals("description")){
					myPresentation.setDescription(child.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
				}else if (child.getName().equals("generic_name")){
					myPresentation.setDefaultName(child.getValue());
				}else if (child.getName().equals("settings")){
					parseSettings(myPresentation, child);
				}else if (child.getName().equals("icon")){
					myPresentation.setIcon(iconsPath + child.getValue());
				}else if (child.getName().equals("is_unique")){
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myPresentation.setUnique(true);
					}else if (child.getValue().equals(FALSE_VALUE)  || child.getValue().equals(OFF_VALUE)){
						myPresentation.setUnique(false);
					}
				}else if (child.getName().equals("template")){
					myPresentation.setTemplate(child.getValue());
				}
			}
			myPresentation.setDependencesFromSettings();
			// First-wins rule on the driver key, as for the other kinds.
			if (!presentations.containsKey(myPresentation.getDriver()))
				presentations.put(myPresentation.getDriver(), myPresentation);
		} catch (Exception e){
			DpDevUIPlugin.logError("Xml document not correct", e);
		}
	}

	/*
	 * Gets all the information from the Service xml and creates a new ServiceElement
	 * with this info, then adds it to the services HashMap
	 */
	@SuppressWarnings("unchecked")
	private static void parseServiceXml(Element root) {
		// Mirrors parseLoggerXml but targets the services map.
		try{
			String name = root.getAttributeValue("label");
			ServiceElement myService = new ServiceElement(name);

			List<Element> children = root.getChildren();
			Element child;
			for (int i = 0; i< children.size(); i++){
				child = children.get(i);
				if (child.getName().equals("driver")){
					myService.setDriver(child.getValue());
				}else if (child.getName().equals("description")){
					myService.setDescription(child.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
				}else if (child.getName().equals("generic_name")){
					myService.setDefaultName(child.getValue());
				}else if (child.getName().equals("settings")){
					parseSettings(myService, child);
				}else if (child.getName().equals("icon")){
					myService.setIcon(iconsPath + child.getValue());
				}else if (child.getName().equals("is_unique")){
					if (child.getValue().equals(TRUE_VALUE) || child.getValue().equals(ON_VALUE)){
						myService.setUnique(true);
					}else if (child.getValue().equals(FALSE_VALUE)  || child.getValue().equals(OFF_VALUE)){
						myService.setUnique(false);
					}
				}else if (child.getName().equals("template")){
					myService.setTemplate(child.getValue());
				}
			}
			myService.setDependencesFromSettings();
			// First-wins rule on the driver key, as for the other kinds.
			if (!services.containsKey(myService.getDriver()))
				services.put(myService.getDriver(), myService);
		} catch (Exception e){
			DpDevUIPlugin.logError("Xml document not correct", e);
		}
	}

	/*
	 * Adds the settings information to the DeviceElement, LoggerElement, PresentationElement
	 * or ServiceElement element.
	 */
	@SuppressWarnings("unchecked")
	private static void parseSettings(Object element, Element settingsElement) {
		// Every child of the settings block becomes a setting, whatever its tag name; only its
		// label attribute and its children are read.
		List<Element> settings = settingsElement.getChildren();
		Iterator<Element> settingIterator = settings.iterator();
		while (settingIterator.hasNext()){
			Element setting = settingIterator.next();
			String label = setting.getAttributeValue("label");

			// The cast requires element to be an AbstractYMlElement subclass. Any other object
			// throws here, and the enclosing per-kind parser catches it, so that whole element is
			// dropped.
			ElementSetting mySetting = new ElementSetting((AbstractYMlElement) element, label);

			List<Element> children = setting.getChildren();
			Iterator<Element> childIterator = children.iterator();
			while (childIterator.hasNext()){
				Element attribute = childIterator.next();
				// Maps the type text to an ElementSetting constant. An unlisted type string leaves
				// the setting's type unchanged.
				if(attribute.getName().equals("type")){
					if (attribute.getValue().equals("boolean")){
						mySetting.setType(ElementSetting.BOOLEAN_TYPE_SETTING);
					}else if (attribute.getValue().equals("string")){
						mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);
					}else if (attribute.getValue().equals("float")){
						mySetting.setType(ElementSetting.FLOAT_TYPE_SETTING);
					}else if (attribute.getValue().equals("integer")){
						mySetting.setType(ElementSetting.INTEGER_TYPE_SETTING);
					}else if (attribute.getValue().equals("code")){
						mySetting.setType(ElementSetting.CODE_TYPE_SETTING);
					}else if (attribute.getValue().equals("combo")){
						mySetting.setType(ElementSetting.COMBO_TYPE_SETTING);
					}
				}else if (attribute.getName().equals("required")){
					if (attribute.getValue().equals(TRUE_VALUE) || attribute.getValue().equals(ON_VALUE)){
						mySetting.setRequired(true);
					}else if (attribute.getValue().equals(FALSE_VALUE)  || attribute.getValue().equals(OFF_VALUE)){
						mySetting.setRequired(false);
					}
				}else if (attribute.getName().equals("tooltip")){
					// Applies the same escape expansion as descriptions, so tooltips can hold
					// multi-line text.
					mySetting.setTooltip(attribute.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
				}else if (attribute.getName().equals("yml_field")){
					mySetting.setYmlField(attribute.getValue());
				}else if (attribute.getName().equals("items")){
					// Only children named item become possible values, added in document order;
					// other children are skipped.
					List<Element> possibleValues = attribute.getChildren();
					Iterator<Element> valueIterator = possibleValues.iterator();
					while (valueIterator.hasNext()){
						Element possibleValue = valueIterator.next();
						if (possibleValue.getName().equals("item")){
							mySetting.addPossibleValue(possibleValue.getValue());
						}
					}
				}else if (attribute.getName().equals("default")){
					// The default also becomes the current value, so a fresh element starts with
					// its defaults applied.
					mySetting.setDefaultValue(attribute.getValue());
					mySetting.setValue(mySetting.getDefaultValue());
				}else if (attribute.getName().equals("pattern")){
					mySetting.setPattern(attribute.getValue());
				}else if (attribute.getName().equals("pattern_example")){
					mySetting.setPatternExample(attribute.getValue());
				}else if (attribute.getName().equals("dependence_driver")){
					mySetting.setDependenceDriver(attribute.getValue());
				}else if (attribute.getName().equals("dependence_setting")){
					mySetting.setDependenceSetting(attribute.getValue());
				}else if (attribute.getName().equals("range")){
					mySetting.setRange(attribute.getValue());
				}
			}
			// Every setting built here is marked as known, as opposed to settings that have no
			// template entry.
			mySetting.setUnknown(false);
			((AbstractYMlElement) element).getSettings().trimToSize();
			// Each setting is added through the concrete subclass's own addSetting. An element of
			// any other subclass gets no setting added.
			if (element instanceof DeviceElement)
				((DeviceElement) element).addSetting(mySetting);
			else if (element instanceof LoggerElement)
				((LoggerElement) element).addSetting(mySetting);
			else if (element instanceof PresentationElement)
				((PresentationElement) element).addSetting(mySetting);
			else if (element instanceof ServiceElement)
				((ServiceElement) element).addSetting(mySetting);
		}

	}
}
