package com.pelviza.dpdev.diautils;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Dependence;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.diaelements.TableElementSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Utility class for parsing the xml files that define all Dia devices and 
 * elements.
 */
public class XMLParser {
	
	/* A few constants */
	public static final String XML_RESOURCES_FOLDER = "xml_elements";
	public static final String ICONS_FOLDER = "icons";
	public static final String XML_EXTENSION = ".xml";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	public static final String ON_VALUE = "on";
	public static final String OFF_VALUE = "off";
	public static final String YES_VALUE = "yes";
	public static final String NO_VALUE = "no";
	
	// Variables.
	private static ArrayList<File> filesToParse = new ArrayList<File>();
	private static HashMap<String, DeviceElement> devices = null;
	private static HashMap<String, LoggerElement> loggers = null;
	private static HashMap<String, PresentationElement> presentations = null;
	private static HashMap<String, ServiceElement> services = null;
	private static HashMap<String, StaticElement> staticTemplates = null;
	
	private static String iconsPath = "";
	
	/**
	 * Parses all the xml files located in the 'folder' directory.
	 * If 'includeSubFolders' is true, it will also parse all the xml files
	 * located in the sub folders of the 'folder' directory.
	 * 
	 * @param folder - The directory that contains the xml files.
	 * @param includeSubFolders - true to include the xml files located in the 
	 * 		sub folders inside the 'folder' directory.
	 * @param reset - true to reset all the parsed elements and only keep 
	 * 		those obtained with this parse.
	 */
	public static void parseResourcesFolder(File folder, boolean includeSubFolders, boolean reset) {
		// Every <icon> value is resolved against this root folder, even for files found in
		// subfolders. For example, a root of /dia/xml_elements and an icon of icons/dev.png give
		// /dia/xml_elements/icons/dev.png.
		iconsPath = folder.toString() + "/";
		
		// Create the file list.
		if (filesToParse == null) {
			filesToParse = new ArrayList<File>();
		}
		// The list is emptied first so files collected by an earlier call are not parsed again.
		filesToParse.clear();
		filesToParse.trimToSize();
		
		// Map all the xml files in the folder.
		parseFolder(folder, includeSubFolders);
		
		// Check that we have xml files to parse..
		if (filesToParse.size() > 0) {
			// Parse the xml files.
			parseFiles(reset);
		}
	}
	
	/**
	 * Returns the list of devices parsed from the xml files.
	 * 
	 * @return The list of devices parsed from the xml files.
	 */
	public static HashMap<String, DeviceElement> getDevicesTemplates() {
		// This loads lazily and always uses reset true, so a single call refreshes all five maps.
		// If the folder is missing or holds no .xml files, parseFiles never runs. The maps then
		// stay null, this returns null, and every later call scans the folder again.
		if (devices == null)
			parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER), true, true);
		
		return devices;
	}
	
	/**
	 * Returns the list of loggers parsed from the xml files.
	 * 
	 * @return The list of loggers parsed from the xml files.
	 */
	public static HashMap<String, LoggerElement> getLoggersTemplates() {
		if (loggers == null)
			parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER), true, true);
		
		return loggers;
	}
	
	/**
	 * Returns the list of presentations parsed from the xml files.
	 * 
	 * @return The list of presentations parsed from the xml files.
	 */
	public static HashMap<String, PresentationElement> getPresentationsTemplates() {
		if (presentations == null)
			parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER), true, true);
		
		return presentations;
	}
	
	/**
	 * Returns the list of services parsed from the xml files.
	 * 
	 * @return The list of services parsed from the xml files.
	 */
	public static HashMap<String, ServiceElement> getServicesTemplates() {
		if (services == null)
			parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER), true, true);
		
		return services;
	}
	
	/**
	 * Returns the list of static modules parsed from the xml files.
	 * 
	 * @return The list of static modules parsed from the xml files.
	 */
	public static HashMap<String, StaticElement> getStaticTemplates() {
		if (staticTemplates == null)
			parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), XML_RESOURCES_FOLDER), true, true);
		
		return staticTemplates;
	}

	/**
	 * Parses the contents of a folder looking for xml files.
	 * 
	 * @param folder - The directory to parse.
	 * @param includeSubFolders - true to also parse the subfolders of the 
	 * 		specified directory.
	 */
	private static void parseFolder(File folder, boolean includeSubFolders) {
		
		// A missing path or a plain file adds nothing and raises no error.
		if (!folder.exists() || !folder.isDirectory())
			return;
		
		File[] files = folder.listFiles();
		
		for (int i = 0; i < files.length; i++) {
			// The suffix check is case-sensitive, so a file named DEV.XML is skipped.
			if ((files[i].isFile() && files[i].exists()) && files[i].toString().endsWith(XML_EXTENSION)) {
				filesToParse.add(files[i]);
			} else if (files[i].exists() && files[i].isDirectory()) {
				if (includeSubFolders)
					parseFolder(files[i], includeSubFolders);
			}
		}
	}
	
	/**
	 * Parses the xml files.
	 * 
	 * @param reset - true to clear all the existing parsed elements.
	 */
	private static void parseFiles(boolean reset) {
		// The maps are created only on the first parse. Without reset, each call adds to what is
		// already there rather than replacing it.
		if (devices == null) {
			devices = new HashMap<String, DeviceElement>();
		}
		if (loggers == null) {
			loggers = new HashMap<String, LoggerElement>();
		}
		if (presentations == null) {
			presentations = new HashMap<String, PresentationElement>();
		}
		if (services == null) {
			services = new HashMap<String, ServiceElement>();
		}
		if (staticTemplates == null) {
			staticTemplates = new HashMap<String, StaticElement>();
		}
		
		// The maps are cleared only after at least one file was found. A call that finds no files
		// leaves the earlier results in place, even with reset true.
		if (reset) {
			devices.clear();
			loggers.clear();
			presentations.clear();
			services.clear();
			staticTemplates.clear();
		}
		
		// Files are parsed in the order listFiles returns them, and that order is not guaranteed.
		// When two files share a driver, which one wins is not fixed.
		for (int i = 0; i < filesToParse.size(); i++) {
			parseXmlFile(filesToParse.get(i));
		}
	}
	
	/**
	 * Parses the provided xml file.
	 * 
	 * @param file - The file to parse.
	 */
	private static void parseXmlFile(File file) {
		// Create a new SAXBuilder.
		SAXBuilder sax_builder = new SAXBuilder();
		// Do not resolve external entities or load external DTDs.
		sax_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax_builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		try {
			org.jdom.Document xml_document = sax_builder.build(file);
			Element rootNode = xml_document.getRootElement();
			
			// The root element name decides which kind of template the file defines, and the
			// comparison ignores case. Any other root name is reported on standard error and the
			// file adds nothing.
			if (rootNode.getName().equalsIgnoreCase("device")) {
				parseDeviceXml(rootNode);
			} else if (rootNode.getName().equalsIgnoreCase("logger")) {
				parseLoggerXml(rootNode);
			} else if (rootNode.getName().equalsIgnoreCase("presentation")) {
				parsePresentationXml(rootNode);
			} else if (rootNode.getName().equalsIgnoreCase("service")) {
				parseServiceXml(rootNode);
			} else if (rootNode.getName().equalsIgnoreCase("static")) {
				parseStaticXml(rootNode);
			} else {
				// Invalid Dia file.
				System.err.println("File " + file.getPath().toString()
						+ " is not a valid Dia xml file.");
			}
		} catch (JDOMException e) {
			// A file that cannot be read or is not well-formed is logged and skipped. The rest of
			// the files are still parsed.
			DPDevPlugin.logError(e.getMessage(), e);
		} catch (IOException e) {
			DPDevPlugin.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Parses the provided xml device node.
	 * 
	 * @param deviceNode - The device node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parseDeviceXml(Element deviceNode) {
		try {
			String label = deviceNode.getAttributeValue("label");
			DeviceElement newDevice = new DeviceElement(label);
			
			List<Element> children = deviceNode.getChildren();
			
			for (int i = 0; i < children.size(); i++) {
				Element childNode = children.get(i);
				
				if (childNode.getName().equalsIgnoreCase("driver")) {
					newDevice.setDriver(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("description")) {
					// The XML holds escapes as literal text, and they are turned into real control
					// characters here. For example, the seven characters A\nB become A, a newline
					// and B.
					newDevice.setDescription(childNode.getValue().replace("\\r",
							"\r").replace("\\n", "\n").replace("\\t", "\t"));
				} else if (childNode.getName().equalsIgnoreCase("generic_name")) {
					newDevice.setDefaultName(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_virtual")) {
					newDevice.setVirtual(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("is_xbee")) {
					newDevice.setXbee(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("is_thread")) {
					newDevice.setThread(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("is_sleep")) {
					newDevice.setSleep(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("is_sample_rate")) {
					newDevice.setSampleRate(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("settings")) {
					parseSettings(newDevice, childNode);
				} else if (childNode.getName().equalsIgnoreCase("icon")) {
					newDevice.setIcon(iconsPath + childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_unique")) {
					newDevice.setUnique(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("dependence")) {
					parseDependence(newDevice, null, childNode);
				} else if (childNode.getName().equalsIgnoreCase("template")) {
					newDevice.setTemplate(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("help_url")) {
					newDevice.setHelpURL(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("information_message")) {
					newDevice.setInformationMessage(childNode.getValue());
				}
			}
			
			// When a driver name is already registered, the first one parsed is kept and later
			// ones are ignored. With reset false, that includes entries from earlier calls. An
			// element with no <driver> child is stored under a null key, and again only the first
			// one is kept.
			if (!devices.containsKey(newDevice.getDriver())) {
				devices.put(newDevice.getDriver(), newDevice);
			}
		} catch (Exception e) {
			// Any failure while building this element, including ones thrown from nested settings,
			// discards only this element and leaves the other files unaffected.
			DPDevPlugin.logError("Xml document not correct", e);
		}
	}
	
	/**
	 * Parses the provided xml logger node.
	 * 
	 * @param loggerNode - The logger node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parseLoggerXml(Element loggerNode) {
		try {
			String label = loggerNode.getAttributeValue("label");
			LoggerElement newLogger = new LoggerElement(label);
			
			List<Element> children = loggerNode.getChildren();
			
			for (int i = 0; i < children.size(); i++) {
				Element childNode = children.get(i);
				
				if (childNode.getName().equalsIgnoreCase("driver")) {
					newLogger.setDriver(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("description")) {
					newLogger.setDescription(childNode.getValue().replace("\\r",
							"\r").replace("\\n", "\n").replace("\\t", "\t"));
				} else if (childNode.getName().equalsIgnoreCase("generic_name")) {
					newLogger.setDefaultName(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("settings")) {
					parseSettings(newLogger, childNode);
				} else if (childNode.getName().equalsIgnoreCase("icon")) {
					newLogger.setIcon(iconsPath + childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_unique")) {
					newLogger.setUnique(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("template")) {
					newLogger.setTemplate(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("help_url")) {
					newLogger.setHelpURL(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("information_message")) {
					newLogger.setInformationMessage(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("dependence")) {
					parseDependence(newLogger, null, childNode);
				}
			}
			
			if (!loggers.containsKey(newLogger.getDriver())) {
				loggers.put(newLogger.getDriver(), newLogger);
			}
		} catch (Exception e) {
			DPDevPlugin.logError("Xml document not correct", e);
		}
	}
	
	/**
	 * Parses the provided xml presentation node.
	 * 
	 * @param presentationNode - The presentation node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parsePresentationXml(Element presentationNode) {
		try {
			String label = presentationNode.getAttributeValue("label");
			PresentationElement newPresentation = new PresentationElement(label);
			
			List<Element> children = presentationNode.getChildren();
			
			for (int i = 0; i < children.size(); i++) {
				Element childNode = children.get(i);
				
				if (childNode.getName().equalsIgnoreCase("driver")) {
					newPresentation.setDriver(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("description")) {
					newPresentation.setDescription(childNode.getValue().replace("\\r",
							"\r").replace("\\n", "\n").replace("\\t", "\t"));
				} else if (childNode.getName().equalsIgnoreCase("generic_name")) {
					newPresentation.setDefaultName(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_thread")) {
					newPresentation.setThread(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("settings")) {
					parseSettings(newPresentation, childNode);
				} else if (childNode.getName().equalsIgnoreCase("icon")) {
					newPresentation.setIcon(iconsPath + childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_unique")) {
					newPresentation.setUnique(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("template")) {
					newPresentation.setTemplate(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("help_url")) {
					newPresentation.setHelpURL(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("information_message")) {
					newPresentation.setInformationMessage(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("dependence")) {
					parseDependence(newPresentation, null, childNode);
				}
			}
			
			if (!presentations.containsKey(newPresentation.getDriver())) {
				presentations.put(newPresentation.getDriver(), newPresentation);
			}
		} catch (Exception e) {
			DPDevPlugin.logError("Xml document not correct", e);
		}
	}
	
	/**
	 * Parses the provided xml service node.
	 * 
	 * @param serviceNode - The service node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parseServiceXml(Element serviceNode) {
		try {
			String label = serviceNode.getAttributeValue("label");
			ServiceElement newService = new ServiceElement(label);
			
			List<Element> children = serviceNode.getChildren();
			
			for (int i = 0; i < children.size(); i++) {
				Element childNode = children.get(i);
				
				if (childNode.getName().equalsIgnoreCase("driver")) {
					newService.setDriver(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("description")) {
					newService.setDescription(childNode.getValue().replace("\\r",
							"\r").replace("\\n", "\n").replace("\\t", "\t"));
				} else if (childNode.getName().equalsIgnoreCase("generic_name")) {
					newService.setDefaultName(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_thread")) {
					newService.setThread(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("settings")) {
					parseSettings(newService, childNode);
				} else if (childNode.getName().equalsIgnoreCase("icon")) {
					newService.setIcon(iconsPath + childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_unique")) {
					newService.setUnique(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("template")) {
					newService.setTemplate(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("help_url")) {
					newService.setHelpURL(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("information_message")) {
					newService.setInformationMessage(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("dependence")) {
					parseDependence(newService, null, childNode);
				}
			}
			
			if (!services.containsKey(newService.getDriver())) {
				services.put(newService.getDriver(), newService);
			}
		} catch (Exception e) {
			DPDevPlugin.logError("Xml document not correct", e);
		}
	}
	
	/**
	 * Parses the provided xml static node.
	 * 
	 * @param staticNode - The static node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parseStaticXml(Element staticNode) {
		try {
			String label = staticNode.getAttributeValue("label");
			StaticElement newStatic = new StaticElement(label);
			
			List<Element> children = staticNode.getChildren();
			
			for (int i = 0; i < children.size(); i++) {
				Element childNode = children.get(i);
				
				if (childNode.getName().equalsIgnoreCase("driver")) {
					newStatic.setDriver(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("description")) {
					newStatic.setDescription(childNode.getValue().replace("\\r",
							"\r").replace("\\n", "\n").replace("\\t", "\t"));
				} else if (childNode.getName().equalsIgnoreCase("generic_name")) {
					newStatic.setDefaultName(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("settings")) {
					parseSettings(newStatic, childNode);
				} else if (childNode.getName().equalsIgnoreCase("icon")) {
					newStatic.setIcon(iconsPath + childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("is_unique")) {
					newStatic.setUnique(parseBoolean(childNode));
				} else if (childNode.getName().equalsIgnoreCase("template")) {
					newStatic.setTemplate(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("help_url")) {
					newStatic.setHelpURL(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("information_message")) {
					newStatic.setInformationMessage(childNode.getValue());
				} else if (childNode.getName().equalsIgnoreCase("dependence")) {
					parseDependence(newStatic, null, childNode);
				}
			}
			
			if (!staticTemplates.containsKey(newStatic.getDriver())) {
				staticTemplates.put(newStatic.getDriver(), newStatic);
			}
		} catch (Exception e) {
			DPDevPlugin.logError("Xml document not correct", e);
		}
	}

	/**
	 * Parses the list of settings in the provided module node.
	 * 
	 * @param module - The module that contains the settings.
	 * @param settingsNode - The node containing the list of settings.
	 */
	@SuppressWarnings("unchecked")
	private static void parseSettings(AbstractYMlElement module, Element settingsNode) {
		List<Element> settings = settingsNode.getChildren();
		
		// Parse all settings in the provided node.
		for (Element settingNode : settings) {
			parseSetting(module, settingNode, null);
		}
	}
	
	/**
	 * Parses the setting specified in the 'settingNode' node element. 
	 * If 'parent' is not null, it will add this setting as a child of the 
	 * parent setting.
	 * 
	 * @param module - The module that contains the setting.
	 * @param settingNode - The setting node to parse.
	 * @param parent - The parent setting.
	 */
	@SuppressWarnings("unchecked")
	private static void parseSetting(AbstractYMlElement module, Element settingNode, ElementSetting parent) {
		/*
		 * If this node is an entry in the list of settings, we need to create 
		 * a new setting using the template saved with the 'parent' setting and 
		 * add it to the list.
		 */
		if (settingNode.getName().equalsIgnoreCase("entry")) {
			addEntryToList(module, parent, settingNode);
			return;
		}
		
		// Retrieve the setting data.
		String  label = settingNode.getAttributeValue("label");
		// A setting without a label attribute gets an empty label rather than null.
		if (label == null) label = "";
		Object value = null;
		
		// Create the new setting.
		ElementSetting newSetting = null;
		// The parent's type is read here while the parent is still being parsed. So in the XML, a
		// setting's <type> must come before its <content> or <settings> node. Otherwise the
		// children are not marked as list (4) or table (9) elements.
		if (parent != null && parent.getType() == ElementSetting.LIST_TYPE_SETTING) {
			newSetting = new ElementSetting(module, label);
			newSetting.setAsListElement();
		} else if (parent != null && parent.getType() == ElementSetting.TABLE_TYPE_SETTING) {
			newSetting = new TableElementSetting(module, label);
			newSetting.setAsTableElement();
		} else
			newSetting = new ElementSetting(module, label);
		
		newSetting.setUnknown(false);
		
		// Parse all the setting data.
		List<Element> settingInfo = settingNode.getChildren();
		
		// Child nodes are read in document order, and any name not listed below is ignored.
		for (Element info : settingInfo) {
			if (info.getName().equalsIgnoreCase("type")) {
				parseType(info, newSetting, false);
			} else if (info.getName().equalsIgnoreCase("required")) {
				newSetting.setRequired(parseBoolean(info));
			} else if (info.getName().equalsIgnoreCase("tooltip")) {
				newSetting.setTooltip(info.getValue().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"));
			} else if (info.getName().equalsIgnoreCase("yml_field")) {
				newSetting.setYmlField(info.getValue());
			} else if (info.getName().equalsIgnoreCase("items")) {
				parseItems(info, newSetting, false);
			} else if (info.getName().equalsIgnoreCase("default")) {
				// The default also becomes the initial value. If a setting has more than one
				// <default>, the last one wins.
				newSetting.setDefaultValue(info.getValue());
				newSetting.setValue(newSetting.getDefaultValue());
			} else if (info.getName().equalsIgnoreCase("pattern")) {
				newSetting.setPattern(info.getValue());
			} else if (info.getName().equalsIgnoreCase("pattern_example")) {
				newSetting.setPatternExample(info.getValue());
			} else if (info.getName().equalsIgnoreCase("dependence")) {
				parseDependence(module, newSetting, info);
			} else if (info.getName().equalsIgnoreCase("range")) {
				newSetting.setRange(info.getValue());
			} else if (info.getName().equalsIgnoreCase("label_link")) {
				// The type attribute: 0 = DIA documentation page, 1 = DPDev documentation page,
				// 2 = web address.
				newSetting.setLabelLink(info.getValue());
				if (info.getAttributeValue("type") != null)
					newSetting.setLabelLinkType(Integer.parseInt(info.getAttributeValue("type")));
			} else if (info.getName().equalsIgnoreCase("content") ||
					info.getName().equalsIgnoreCase("settings")) {
				/*
				 * Parse the nested nodes with this setting as their parent.
				 */
				List<Element> content = info.getChildren();
				for (Element elem : content) {
					parseSetting(module, elem, newSetting);
				}
			} else if (info.getName().equalsIgnoreCase("identifier")) {
				// Table setting identifier. Parse it.
				parseSettingIdentifier(info, (TableElementSetting)newSetting);
			}
		}
		
		if (parent != null) {
			// Set the parent setting and add it to the correct list.
			newSetting.setParent(parent);
			// The node name decides which list the setting joins. A nested node that is neither
			// <template> nor <setting> is still parsed and given its parent, but it is added to
			// neither list.
			if (settingNode.getName().equalsIgnoreCase("template")) {
				parent.addTemplateSetting(newSetting);
			} else if (settingNode.getName().equalsIgnoreCase("setting")) {
				parent.addChild(newSetting);
			}
			
		} else {
			// This is not a child setting. Add it to the module settings.
			module.getSettings().trimToSize();
			// Only top-level settings are attached directly to the module. Nested ones are reached
			// through their parent.
			module.addSetting(newSetting);
		}
	}
	
	/**
	 * Parses the dependence specified in the 'dependenceNode' node element. 
	 * Once parsed, it adds the dependence to the provided 'setting', or to 
	 * the provided 'element' if no setting is given.
	 * 
	 * @param element - The element that contains the setting that needs the 
	 * 		dependence.
	 * @param setting - The setting that contains the dependence, or null to 
	 * 		use this dependence on the element.
	 * @param dependenceNode - The dependence node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void parseDependence(AbstractYMlElement element, ElementSetting setting, 
			Element dependenceNode) {
		String type = dependenceNode.getAttributeValue("type");
		Dependence dependence = new Dependence(type, element, setting);
		
		// Retrieve the dependence data.
		List<Element> content = dependenceNode.getChildren();
		// Unrecognised child nodes are ignored. A missing child leaves that property of the
		// dependence unset.
		for (Element info : content) {
			if (info.getName().equalsIgnoreCase("depend_element")) {
				dependence.setDependenceElementID(info.getValue());
			} else if (info.getName().equalsIgnoreCase("depends_on")) {
				dependence.setDependsOnType(info.getValue());
			} else if (info.getName().equalsIgnoreCase("new_value")) {
				dependence.setNewValue(info.getValue());
			} else if (info.getName().equalsIgnoreCase("expression")) {
				dependence.setExpression(info.getValue());
			}
		}
		
		// Add the dependence.
		if (setting != null) {
			setting.setDependence(dependence);
		} else if (element != null) {
			element.addDependence(dependence);
		}
	}

	/**
	 * Parses the 'entryNode' node element and adds this entry to the 'setting'
	 * list element.
	 * 
	 * @param module - The module that contains the settings.
	 * @param setting - The list setting to add the entry.
	 * @param entryNode - The entry node to parse.
	 */
	@SuppressWarnings("unchecked")
	private static void addEntryToList(AbstractYMlElement module, ElementSetting setting, Element entryNode) {
		// Retrieve the list element.
		ElementSetting element = null;
		try {
			// The entry is built by cloning the first template setting of its parent. The parent's
			// template must therefore already be parsed, so a <template> node has to come before
			// any <entry> nodes in the same <content> list. If it doesn't, the exception reaches
			// the caller's catch and the whole element is dropped.
			element = (ElementSetting) ((ElementSetting)setting.getTemplateSettings().get(0)).clone(module);
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
			return;
		}
		
		// Retrieve the entry label.
		element.setLabel(entryNode.getAttributeValue("label"));
		
		// Parse all entry data.
		List<Element> entryData = entryNode.getChildren();
		for (Element data : entryData) {
			// Values are written onto the clone, so the template keeps its own defaults for later
			// entries.
			if (data.getName().equalsIgnoreCase("value")) {
				element.setValue(data.getValue());
			} else if (data.getName().equalsIgnoreCase("settings")) {
				List<Element> content = data.getChildren();
				for (Element elem : content) {
					// Children of the entry are matched by yml_field against the children the
					// clone copied from the template.
					addSettingToEntry(module, element, elem);
				}
			} else if (data.getName().equalsIgnoreCase("content")) {
				List<Element> content = data.getChildren();
				for (Element elem : content) {
					// A nested entry treats this clone as its parent list, so the clone must
					// itself carry a template.
					addEntryToList(module, element, elem);
				}
			}
		}
		
		// Set if it is a list or table element.
		if (setting.getType() == ElementSetting.LIST_TYPE_SETTING)
			element.setAsListElement();
		else if (setting.getType() == ElementSetting.TABLE_TYPE_SETTING)
			element.setAsTableElement();
		
		element.setParent(setting);
		element.setElement(module);
		setting.setElement(module);
		
		// Add this entry to the default settings of the parent setting.
		setting.addDefaultSetting(element);
	}
	
	/**
	 * Parses the type described by the provided 'element' node and associates 
	 * the parsed type to the 'setting' object.
	 * 
	 * @param element - The xml element that contains the type information.
	 * @param setting - The setting to add the type.
	 * @param setLabelType - true to set the parsed code as the label type of 
	 * 		a table setting.
	 */
	private static void parseType(Element element, ElementSetting setting, boolean setLabelType) {
		// Names are matched ignoring case, so "Integer" gives 7. Any unrecognised name keeps 0,
		// the same code as "string".
		int code = 0;
		if (element.getValue().equalsIgnoreCase("boolean")) {
			code = 1;
		} else if (element.getValue().equalsIgnoreCase("string")) {
			code = 0;
		} else if (element.getValue().equalsIgnoreCase("float")) {
			code = 2;
		} else if (element.getValue().equalsIgnoreCase("integer")) {
			code = 7;
		} else if (element.getValue().equalsIgnoreCase("code")) {
			code = 5;
		} else if (element.getValue().equalsIgnoreCase("combo")) {
			code = 6;
		} else if (element.getValue().equalsIgnoreCase("mac")) {
			code = 8;
		} else if (element.getValue().equalsIgnoreCase("list")) {
			code = 4;
		} else if (element.getValue().equalsIgnoreCase("object")) {
			code = 3;
		} else if (element.getValue().equalsIgnoreCase("table")) {
			code = 9;
		}
		
		// With true, the setting must be a TableElementSetting. Only parseSettingIdentifier passes
		// true, and it always passes one.
		if (setLabelType) {
			((TableElementSetting)setting).setLabelType(code);
		} else
			setting.setType(code);
		return;
	}
	
	/**
	 * Parses the list of possible values defined in the 'element' node for 
	 * the 'setting' combo setting. If 'setLabelType' is 'true', it will set 
	 * the possible values as the possible values for the label setting in a
	 * table setting.
	 * 
	 * @param element - The xml element containing the list of possible values.
	 * @param setting - The setting to add the parsed values.
	 * @param setLabelType - true to add the possible values to the label
	 * 		combo of table settings, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	private static void parseItems(Element element, ElementSetting setting, boolean setLabelType) {
		List<Element> items = element.getChildren();
		for (Element item : items) {
			if (item.getName().equalsIgnoreCase("item")) {
				// Label values go to the table's identifier combo, and all other values go to the
				// setting's own list of choices. Only children named <item> are read.
				if (setLabelType) {
					((TableElementSetting)setting).addLabelPossibleValue(item.getValue());
				} else
					setting.addPossibleValue(item.getValue());
			}
		}
	}
	
	/**
	 * Adds the provided 'settingNode' as a child of 'setting'.
	 * 
	 * @param module - The module that contains the settings.
	 * @param setting - The setting to add the child.
	 * @param settingNode - The setting node to parse and add to 'setting'.
	 */
	@SuppressWarnings("unchecked")
	private static void addSettingToEntry(AbstractYMlElement module, ElementSetting setting, Element settingNode) {
		// Retrieve the child setting.
		ElementSetting child = setting.getChild(settingNode.getAttributeValue("yml_field"));
		// A null child means the entry refers to a field the cloned template lacks, and the node
		// is skipped.
		if (child == null)
			return;
		
		// Set all the child data.
		List<Element> content = settingNode.getChildren();
		for (Element data : content) {
			if (data.getName().equalsIgnoreCase("value")) {
				child.setValue(data.getValue());
			} else if (data.getName().equalsIgnoreCase("settings")) {
				List<Element> settings = data.getChildren();
				for (Element elem : settings) {
					addSettingToEntry(module, child, elem);
				}
			} else if (data.getName().equalsIgnoreCase("content")) {
				List<Element> entries = data.getChildren();
				for (Element elem : entries) {
					addEntryToList(module, child, elem);
				}
			}
		}
		
		child.setParent(setting);
		child.setElement(module);
		setting.setElement(module);
		// The child is added again even though it was found through the same setting.
		setting.addChild(child);
	}

	/**
	 * Parses the information contained in the table setting identifier node.
	 * 
	 * @param element - The identifier node to parse.
	 * @param setting - The table setting that contains the label.
	 */
	@SuppressWarnings("unchecked")
	private static void parseSettingIdentifier(Element element,
			TableElementSetting setting) {
		List<Element> info = element.getChildren();
				
		// These are the identifier (label) column's properties, kept apart from the setting's own
		// type, pattern, range and items.
		for (Element child : info) {
			if (child.getName().equalsIgnoreCase("type")) {
				parseType(child, setting, true);
			} else if (child.getName().equalsIgnoreCase("pattern")) {
				setting.setLabelPattern(child.getValue());
			} else if (child.getName().equalsIgnoreCase("pattern_example")) {
				setting.setLabelPatternExample(child.getValue());
			} else if (child.getName().equalsIgnoreCase("range")) {
				setting.setLabelRange(child.getValue());
			} else if (child.getName().equalsIgnoreCase("tooltip")) {
				setting.setLabelTooltip(child.getValue());
			} else if (child.getName().equalsIgnoreCase("default")) {
				setting.setDefaultLabel(child.getValue());
			} else if (child.getName().equalsIgnoreCase("items")) {
				parseItems(child, setting, true);
			}
		}
	}

	/**
	 * Parses the boolean information contained in the given xml node.
	 * 
	 * @param element - The xml element node that contains the boolean info.
	 * @return true if the boolean information defines a positive boolean value 
	 * 		('true', 'yes', 'on'), false in other case.
	 */
	private static boolean parseBoolean(Element element) {
		// The check ignores case, so "YES", "On" and "true" give true. Anything outside the six
		// known words, such as "1" or an empty value, gives false.
		if (element.getValue().equalsIgnoreCase(TRUE_VALUE) ||
				element.getValue().equalsIgnoreCase(ON_VALUE) ||
					element.getValue().equalsIgnoreCase(YES_VALUE)) {
			return true;
		} else if (element.getValue().equalsIgnoreCase(FALSE_VALUE) ||
				element.getValue().equalsIgnoreCase(OFF_VALUE) ||
					element.getValue().equalsIgnoreCase(NO_VALUE)) {
			return false;
		}
		return false;
	}
}
