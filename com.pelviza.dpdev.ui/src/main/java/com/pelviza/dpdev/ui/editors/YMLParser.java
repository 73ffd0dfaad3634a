package com.pelviza.dpdev.ui.editors;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.diaelements.TableElementSetting;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.models.YMLElement;
import com.pelviza.dpdev.ui.editors.models.YMLItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A parser of the YML deployment structure that fills {@link DeviceElement},
 * {@link LoggerElement}, {@link PresentationElement}, {@link ServiceElement}
 * and {@link StaticElement} objects.
 *
 */
public class YMLParser {

	/**
	 * Parses the given YML file and fills the given
	 * {@link DeviceElement}s, {@link LoggerElement}s,
	 * {@link PresentationElement}s, {@link ServiceElement}s and
	 * {@link StaticElement}s {@code HashMap}s.
	 *
	 * @param ymlFile The YML file to parse.
	 * @param devices The {@code HashMap<String, DeviceElement>} that will eventually be filled
	 *                with the devices parsed from the YML file specified by
	 *                {@code ymlFile}.
	 * @param loggers The {@code HashMap<String, LoggerElement>} that will eventually be filled
	 *                with the loggers parsed from the YML file specified by
	 *                {@code ymlFile}.
	 * @param presentations The {@code HashMap<String, PresentationElement>} that will eventually be filled
	 *                with the presentations parsed from the YML file specified by
	 *                {@code ymlFile}.
	 * @param services The {@code HashMap<String, ServiceElement>} that will eventually be filled
	 *                with the services parsed from the YML file specified by
	 *                {@code ymlFile}.
	 * @param statics The {@code HashMap<String, StaticElement>} that will eventually be filled
	 *                with the static elements parsed from the YML file specified by
	 *                {@code ymlFile}.
	 * @return {@code true} if the {@code ymlFile} could be parsed correctly,
	 * {@code false} otherwise.
	 */
	public static boolean parseYMLFile(File ymlFile, HashMap<String, Object> devices,
			HashMap<String, Object> loggers, HashMap<String, Object> presentations,
			HashMap<String, Object> services, HashMap<String, Object> statics) {
		// If the file cannot be opened, the maps are left with their previous content and the
		// stored YAMLException is not reset.
		try {
			FileInputStream input = new FileInputStream(ymlFile);
			return parseYMLStream(input, devices, loggers, presentations, services, statics);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	private static YAMLException exception = null;

	/**
	 * Parses the given YML input stream and fills the given
	 * {@link DeviceElement}s, {@link LoggerElement}s,
	 * {@link PresentationElement}s, {@link ServiceElement}s and
	 * {@link StaticElement}s {@code HashMap}s.
	 *
	 * @param input The YML input stream to parse.
	 * @param devices The {@code HashMap<String, DeviceElement>} that will eventually be filled
	 *                with the devices parsed from the YML stream specified by
	 *                {@code input}.
	 * @param loggers The {@code HashMap<String, LoggerElement>} that will eventually be filled
	 *                with the loggers parsed from the YML stream specified by
	 *                {@code input}.
	 * @param presentations The {@code HashMap<String, PresentationElement>} that will eventually be filled
	 *                with the presentations parsed from the YML stream specified by
	 *                {@code input}.
	 * @param services The {@code HashMap<String, ServiceElement>} that will eventually be filled
	 *                with the services parsed from the YML stream specified by
	 *                {@code input}.
	 * @param staticElements The {@code HashMap<String, StaticElement>} that will eventually be filled
	 *                with the static elements parsed from the YML stream specified by
	 *                {@code input}.
	 * @return {@code true} if the {@code input} could be parsed correctly,
	 * {@code false} otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static boolean parseYMLStream(InputStream input, HashMap<String, Object> devices,
			HashMap<String, Object> loggers, HashMap<String, Object> presentations,
			HashMap<String, Object> services, HashMap<String, Object> staticElements) {
		// The maps are emptied before loading, so each holds only the result of this parse,
		// including on failure. A null map is skipped here and its whole category is skipped
		// below.
		if (devices != null)
			devices.clear();
		if (loggers != null)
			loggers.clear();
		if (presentations != null)
			presentations.clear();
		if (services != null)
			services.clear();
		if (staticElements != null)
			staticElements.clear();
		// Reset on every call, so getYAMLException reports only the error from this call.
		exception = null;
		Yaml yaml;

		// Only YMLItems and YMLElement may be named by a global tag in the document. Any other tag
		// makes load throw a YAMLException, which is kept for getYAMLException instead of building
		// that class.
		Constructor constructor = new Constructor(YMLItems.class) {
			@Override
			protected Class<?> getClassForName(String name) throws ClassNotFoundException {
				if (!YMLItems.class.getName().equals(name) && !YMLElement.class.getName().equals(name))
					throw new YAMLException("Unsupported type tag: " + name);
				return super.getClassForName(name);
			}
		};
		// The list types tell SnakeYAML to build YMLElement objects for each list item instead of
		// plain maps. The tracing section stays a String-to-Object map.
		TypeDescription itemsDescription = new TypeDescription(YMLItems.class);
		itemsDescription.putListPropertyType("devices", YMLElement.class);
		itemsDescription.putListPropertyType("loggers", YMLElement.class);
		itemsDescription.putListPropertyType("presentations", YMLElement.class);
		itemsDescription.putListPropertyType("services", YMLElement.class);
		itemsDescription.putMapPropertyType("tracing", String.class, Object.class);
		constructor.addTypeDescription(itemsDescription);
		yaml = new Yaml(constructor);

		try {
			// load returns null for an empty document. In that case nothing is filled and the call
			// still returns true.
			YMLItems items = (YMLItems)yaml.load(input);
			if (items != null) {
				if (items.getDevices() != null && devices != null) {
					List<YMLElement> ymlDevices = items.getDevices();
					parseDevices(ymlDevices, devices);
				}

				if (items.getLoggers() != null && loggers != null) {
					List<YMLElement> ymlLoggers = items.getLoggers();
					parseLoggers(ymlLoggers, loggers);
				}
				if (items.getPresentations() != null && presentations != null) {
					List<YMLElement> ymlPresentations = items.getPresentations();
					parsePresentations(ymlPresentations, presentations);
				}
				if (items.getServices() != null && services != null) {
					List<YMLElement> ymlServices = items.getServices();
					parseServices(ymlServices, services);
				}
				if (items.getTracing() != null && staticElements != null) {
					HashMap<String, Object> tracing = items.getTracing();
					parseStatic("tracing", tracing, staticElements);
				}
			}

			// The stream is closed here, and the finally block also closes it on failure.
			input.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (YAMLException ex) {
			exception = ex;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Parses the {@code List} of {@code YMLElement}s incoming from the snakeYML
	 * loader to an {@code HashMap<String, DeviceElement>} structure with all the
	 * devices stored into it. If a duplicated device name is found, the
	 * parsing process will be stopped and the resulting {@code HashMap} will
	 * contain all the devices parsed till the point the error was found.
	 *
	 * @param ymlDevices The {@code List} of {@code YMLElement}s incoming from
	 *                   the snakeYML loader.
	 * @param devices    The resulting {@code HashMap<String, DeviceElement>}
	 *                   structure with all the devices parsed.
	 */
	private static void parseDevices(List<YMLElement> ymlDevices, HashMap<String, Object> devices) throws YAMLException {
		// Retrieve all loaded devices
		for (int i=0; i<ymlDevices.size(); i++) {
			// Retrieve device driver
			YMLElement element = ymlDevices.get(i);
			String driver = element.driver;
			String name = element.name;
			// null + "" is the four-character string "null". A nameless element is therefore keyed
			// "null", and a second nameless element in the same list counts as a duplicate.
			if (name == null) {
				name = null + "";
				element.name = name;
			}

			try {
				// Check if the device driver is included into the known drivers HashMap
				DeviceElement myDevice = null;
				// A known driver reuses the stored template through its clone, so the template
				// kept by the plugin is not the object being filled.
				if (DpDevUIPlugin.getDeviceTemplates() != null && DpDevUIPlugin.getDeviceTemplates().containsKey(driver))
					myDevice = ((DeviceElement)DpDevUIPlugin.getDeviceTemplates().get(driver)).cloneDevice();
				else {
					// Construct a new unknown device
					myDevice = new DeviceElement(driver, getLabelFromDriver(driver), name);
					// Drivers with no template give an unknown device whose label is the last
					// colon-separated part of the driver.
					myDevice.setUnknown(true);
					myDevice.setDescription("This device was not found in the devices " +
							"template database and has been marked as an unknown device.");
					myDevice.setDefaultName(expectDefaultName(name));
				}
				// Set the rest of device parameters
				myDevice.setPosition(i);
				myDevice.setName(name);

				// A settings list sets list mode only when the template has no settings of its
				// own. A settings map always clears list mode. Null or scalar settings add
				// nothing.
				if (element.settings instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, ?>> list = (ArrayList<LinkedHashMap<String,?>>)element.settings;
					if (!myDevice.hasSettings())
						myDevice.setSettingsAsList(true);
					parseArrayList(myDevice, list, null);
				} else if (element.settings instanceof LinkedHashMap) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)element.settings;
					myDevice.setSettingsAsList(false);
					parseHashMap(myDevice, map, null);
				}

				// getSettings is trimmed here, after all settings of this element have been added.
				myDevice.getSettings().trimToSize();
				myDevice.computeSettings();
				// The duplicate check runs only after the element is fully built. A duplicate
				// throws out of this method and out of parseYMLStream, so the remaining devices
				// and every later category are not parsed. The map keeps what was added before the
				// duplicate.
				if (devices.containsKey(myDevice.getName()))
					throw new YAMLException("Duplicated device name found: " + myDevice.getName());
				else
					devices.put(myDevice.getName(), myDevice);
			} catch (CloneNotSupportedException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses the {@code List} of {@code YMLElement}s incoming from the snakeYML
	 * loader to an {@code HashMap<String, LoggerElement>} structure with all the
	 * loggers stored into it. If a duplicated logger name is found, the
	 * parsing process will be stopped and the resulting {@code HashMap} will
	 * contain all the loggers parsed till the point the error was found.
	 *
	 * @param ymlLoggers The {@code List} of {@code YMLElement}s incoming from
	 *                   the snakeYML loader.
	 * @param loggers    The resulting {@code HashMap<String, LoggerElement>}
	 *                   structure with all the loggers parsed.
	 */
	private static void parseLoggers(List<YMLElement> ymlLoggers, HashMap<String, Object> loggers) throws YAMLException {
		// Retrieve all loaded loggers
		for (int i=0; i<ymlLoggers.size(); i++) {
			// Retrieve logger driver
			YMLElement element = ymlLoggers.get(i);
			// Same steps and rules as parseDevices, applied to loggers.
			String driver = element.driver;
			String name = element.name;
			if (name == null) {
				name = null + "";
				element.name = name;
			}

			try {
				// Check if the logger driver is included into the known drivers HashMap
				LoggerElement myLogger = null;
				if (DpDevUIPlugin.getLoggerTemplates() != null && DpDevUIPlugin.getLoggerTemplates().containsKey(driver))
					myLogger = ((LoggerElement)DpDevUIPlugin.getLoggerTemplates().get(driver)).cloneLogger();
				else {
					// Construct a new unknown logger
					myLogger = new LoggerElement(driver, getLabelFromDriver(driver), name);
					myLogger.setUnknown(true);
					myLogger.setDescription("This logger was not found in the loggers " +
							"template database and has been marked as an unknown logger.");
					myLogger.setDefaultName(expectDefaultName(name));
				}
				// Set the rest of logger parameters
				myLogger.setPosition(i);
				myLogger.setName(name);

				if (element.settings instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, ?>> list = (ArrayList<LinkedHashMap<String,?>>)element.settings;
					if (!myLogger.hasSettings())
						myLogger.setSettingsAsList(true);
					parseArrayList(myLogger, list, null);
				} else if (element.settings instanceof LinkedHashMap) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)element.settings;
					myLogger.setSettingsAsList(false);
					parseHashMap(myLogger, map, null);
				}

				myLogger.getSettings().trimToSize();
				myLogger.computeSettings();
				if (loggers.containsKey(myLogger.getName()))
					throw new YAMLException("Duplicated logger name found: " + myLogger.getName());
				else
					loggers.put(myLogger.getName(), myLogger);
			} catch (CloneNotSupportedException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses the {@code List} of {@code YMLElement}s incoming from the snakeYML
	 * loader to an {@code HashMap<String, PresentationElement>} structure with all the
	 * presentations stored into it. If a duplicated presentation name is found, the
	 * parsing process will be stopped and the resulting {@code HashMap} will
	 * contain all the presentations parsed till the point the error was found.
	 *
	 * @param ymlPresentations The {@code List} of {@code YMLElement}s incoming from
	 * the snakeYML loader.
	 * @param presentations    The resulting {@code HashMap<String, PresentationElement>}
	 * structure with all the presentations parsed.
	 */
	private static void parsePresentations(List<YMLElement> ymlPresentations, HashMap<String, Object> presentations)
			throws YAMLException {
		// Retrieve all loaded presentations
		for (int i=0; i<ymlPresentations.size(); i++) {
			// Retrieve presentation driver
			YMLElement element = ymlPresentations.get(i);
			// Same steps and rules as parseDevices, applied to presentations.
			String driver = element.driver;
			String name = element.name;
			if (name == null) {
				name = null + "";
				element.name = name;
			}

			try {
				// Check if the presentation driver is included into the known drivers HashMap
				PresentationElement myPresentation = null;
				if (DpDevUIPlugin.getPresentationTemplates() != null
						&& DpDevUIPlugin.getPresentationTemplates().containsKey(driver))
					myPresentation = ((PresentationElement)DpDevUIPlugin.getPresentationTemplates().get(driver)).clonePresentation();
				else {
					// Construct a new unknown presentation
					myPresentation = new PresentationElement(driver, getLabelFromDriver(driver), name);
					myPresentation.setUnknown(true);
					myPresentation.setDescription("This presentation was not found in the presentations " +
							"template database and has been marked as an unknown presentation.");
					myPresentation.setDefaultName(expectDefaultName(name));
				}
				// Set the rest of presentation parameters
				myPresentation.setPosition(i);
				myPresentation.setName(name);

				if (element.settings instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, ?>> list = (ArrayList<LinkedHashMap<String,?>>)element.settings;
					if (!myPresentation.hasSettings())
						myPresentation.setSettingsAsList(true);
					parseArrayList(myPresentation, list, null);
				} else if (element.settings instanceof LinkedHashMap) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)element.settings;
					myPresentation.setSettingsAsList(false);
					parseHashMap(myPresentation, map, null);
				}

				myPresentation.getSettings().trimToSize();
				myPresentation.computeSettings();
				if (presentations.containsKey(myPresentation.getName()))
					throw new YAMLException("Duplicated presentation name found: " + myPresentation.getName());
				else
					presentations.put(myPresentation.getName(), myPresentation);
			} catch (CloneNotSupportedException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses the {@code List} of {@code YMLElement}s incoming from the snakeYML
	 * loader to an {@code HashMap<String, ServiceElement>} structure with all the
	 * services stored into it. If a duplicated service name is found, the
	 * parsing process will be stopped and the resulting {@code HashMap} will
	 * contain all the services parsed till the point the error was found.
	 *
	 * @param ymlServices The {@code List} of {@code YMLElement}s incoming from
	 * the snakeYML loader.
	 * @param services    The resulting {@code HashMap<String, ServiceElement>}
	 * structure with all the services parsed.
	 */
	private static void parseServices(List<YMLElement> ymlServices, HashMap<String, Object> services)
			throws YAMLException {
		// Retrieve all loaded services
		for (int i=0; i<ymlServices.size(); i++) {
			// Retrieve service driver
			YMLElement element = ymlServices.get(i);
			// Same steps and rules as parseDevices, applied to services.
			String driver = element.driver;
			String name = element.name;
			if (name == null) {
				name = null + "";
				element.name = name;
			}

			try {
				// Check if the service driver is included into the known drivers HashMap
				ServiceElement myService = null;
				if (DpDevUIPlugin.getServiceTemplates() != null
						&& DpDevUIPlugin.getServiceTemplates().containsKey(driver))
					myService = ((ServiceElement)DpDevUIPlugin.getServiceTemplates().get(driver)).cloneService();
				else {
					// Construct a new unknown service
					myService = new ServiceElement(driver, getLabelFromDriver(driver), name);
					myService.setUnknown(true);
					myService.setDescription("This presentation was not found in the presentations " +
							"template database and has been marked as an unknown presentation.");
					myService.setDefaultName(expectDefaultName(name));
				}
				// Set the rest of service parameters
				myService.setPosition(i);
				myService.setName(name);

				if (element.settings instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, ?>> list = (ArrayList<LinkedHashMap<String,?>>)element.settings;
					if (!myService.hasSettings())
						myService.setSettingsAsList(true);
					parseArrayList(myService, list, null);
				} else if (element.settings instanceof LinkedHashMap) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)element.settings;
					myService.setSettingsAsList(false);
					parseHashMap(myService, map, null);
				}

				myService.getSettings().trimToSize();
				myService.computeSettings();
				if (services.containsKey(myService.getName()))
					throw new YAMLException("Duplicated presentation name found: " + myService.getName());
				else
					services.put(myService.getName(), myService);
			} catch (CloneNotSupportedException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds a single static element named by name from a settings map. Its settings are always
	 * parsed in map form, never as a list.
	 */
	private static void parseStatic(String name, HashMap<String, Object> tracing, HashMap<String, Object> staticElements) {
		try {
			StaticElement tracingElement = null;
			if (DpDevUIPlugin.getStaticTemplates() != null
					&& DpDevUIPlugin.getStaticTemplates().containsKey("tracing"))
				tracingElement = ((StaticElement)DpDevUIPlugin.getStaticTemplates().get(name)).cloneStatic();
			else {
				// Construct a new unknown static element
				tracingElement = new StaticElement(name, name, name);
				tracingElement.setUnknown(true);
				tracingElement.setDescription("This static element was not found in the static " +
						"template database and has been marked as an unknown.");
				tracingElement.setDefaultName(expectDefaultName(name));
			}
			// Set the rest of static element parameters
			tracingElement.setName(name);

			tracingElement.setSettingsAsList(false);
			parseHashMap(tracingElement, tracing, null);

			tracingElement.getSettings().trimToSize();
			tracingElement.computeSettings();
			// A duplicate name throws a YAMLException that propagates to parseYMLStream like the
			// list parsers do.
			if (staticElements.containsKey(tracingElement.getName()))
				throw new YAMLException("Duplicated static element name found: " + tracingElement.getName());
			else
				staticElements.put(tracingElement.getName(), tracingElement);
		} catch (CloneNotSupportedException e) {
			DpDevUIPlugin.logError(e.getMessage(), e);
		}
	}

	/**
	 * Parses the provided element {@code Object} and all of its childs
	 * with the information provided by an {@code HashMap} from the snakeYML
	 * loader.
	 *
	 * @param element The element to parse by adding all of its settings.
	 * @param settings The {@code HashMap} that contains the settings of the
	 *                 provided element {@code Object}.
	 */
	@SuppressWarnings("unchecked")
	private static void parseHashMap(Object element, HashMap<String, Object> settings,
			ElementSetting parent) {
		// Iterate through all the fields of the provided map
		Set<String> keys = settings.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			// A non-String key is cast to Integer and turned into its decimal text. A key of any
			// other type throws ClassCastException.
			Object nextField = iterator.next();
			String ymlField;
			if (nextField instanceof String)
				ymlField = (String)nextField;
			else
				ymlField = ((Integer)nextField) + "";

			// Find the setting corresponding to the current YML field
			if (settings.get(nextField) == null) {
				// Assume the new null setting is an element setting
				parseSingleSetting(element, ymlField, settings.get(nextField), parent);
			} else {
				ElementSetting mySetting = null;
				// Nested values are recognised by their class name. LinkedHashMap and HashMap end
				// with "HashMap", and ArrayList ends with "List". A map or list of another class,
				// such as a TreeMap, is treated as a single scalar setting instead.
				if (settings.get(nextField).getClass().toString().endsWith("HashMap") ||
						settings.get(nextField).getClass().toString().endsWith("List")) {

					// A known container is looked up among the parent's children, or in the
					// element template at top level. A match is marked known.
					if (parent != null) {
						if (parent.getChild(ymlField) != null) {
							mySetting = parent.getChild(ymlField);
							mySetting.setUnknown(false);
						}
					} else {
						if (((AbstractYMlElement)element).getSettingFromYMLField(ymlField) != null) {
							mySetting = ((AbstractYMlElement)element).getSetting(ymlField, parent);
							mySetting.setUnknown(false);
							mySetting.setElement((AbstractYMlElement)element);
						}
					}
					// A container missing from the template is still kept, as an unknown setting
					// named by its YAML key.
					if (mySetting == null) {
						// Assume the new setting can be a child of the parent
						mySetting = new ElementSetting((AbstractYMlElement)element, ymlField);
						mySetting.setYmlField(ymlField);
						mySetting.setUnknown(true);
						mySetting.setElement((AbstractYMlElement)element);
						mySetting.setTooltip("The following settings were not recognized into the " +
								"element template and have been set as unknown.");
					}

					if (parent != null) {
						parent.addChild(mySetting);
						mySetting.setParent(parent);
						// Under a parent of type 3, a non-empty child named "name" becomes the
						// parent's label.
						if (parent.getType() == ElementSetting.CONTAINER_TYPE_SETTING && mySetting.getYmlField().equalsIgnoreCase("name")
								&& mySetting.getValue().trim().length() > 0)
							parent.setLabel(mySetting.getValue());
					}
					else
						((AbstractYMlElement)element).addSetting(mySetting);

					// Unknown maps get type 3 and unknown lists type 4. Known settings keep their
					// template type.
					if (settings.get(nextField).getClass().toString().endsWith("HashMap")) {
						// Parse the setting
						if (mySetting.isUnknown())
							mySetting.setType(ElementSetting.CONTAINER_TYPE_SETTING);
						parseHashMap(element, (HashMap<String, Object>)settings.get(nextField), mySetting);
					} else if (settings.get(nextField).getClass().toString().endsWith("List")) {
						if (mySetting.isUnknown())
							mySetting.setType(ElementSetting.LIST_TYPE_SETTING);
						// clearChildren runs before the list items are added below.
						mySetting.clearChildren();
						parseArrayList(element, (ArrayList<?>)settings.get(nextField), mySetting);
					}
				} else {
					parseSingleSetting(element, ymlField, settings.get(nextField), parent);
				}
			}
		}
	}

	/**
	 * Parses the provided element {@code Object} and all of its childs
	 * with the information provided by an {@code ArrayList} from the snakeYML
	 * loader.
	 *
	 * @param element The element to parse by adding all of its settings.
	 * @param settings The {@code ArrayList} that contains the settings of the
	 *                 provided element {@code Object}.
	 */
	@SuppressWarnings("unchecked")
	private static void parseArrayList(Object element, ArrayList<?> settings,
			ElementSetting parent) {
		// Iterate through all the items of the provided list
		for (int i=0; i<settings.size(); i++) {
			ElementSetting mySetting = null;
			// A top-level list is attached to the element's "instance_list" setting when the
			// template has one. Because parent stays non-null afterwards, the lookup happens once
			// and all later items reuse it.
			if (parent == null && ((AbstractYMlElement)element).getSettingFromYMLField("instance_list") != null) {
				parent = ((AbstractYMlElement)element).getSettingFromYMLField("instance_list");
				parent.setElement((AbstractYMlElement)element);
			}
			if (parent != null && parent.hasTemplateSettings()) {
				try {
					// Each list item is a clone of the parent's first template setting, with the
					// item index appended to its label. For example, a template labelled "port"
					// gives "port0", "port1" and so on. If the clone fails, the generic setting
					// below is used.
					mySetting = (ElementSetting)((ElementSetting)parent.getTemplateSettings().get(0)).clone((AbstractYMlElement)element);
					mySetting.setLabel(mySetting.getLabel() + i);
					mySetting.setElement((AbstractYMlElement)element);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			if (mySetting == null) {
				String label = "";
				// Labels for generated items are the parent label plus the index, or "setting"
				// plus the index at top level. For example, the third top-level item is
				// "setting2".
				if (parent != null)
					label = parent.getLabel() + i ;
				else
					label = "setting" + i ;
				mySetting = new ElementSetting((AbstractYMlElement)element, label);
				mySetting.setElement((AbstractYMlElement)element);
				mySetting.setUnknown(true);
				mySetting.setTooltip("This setting was not found in the element template and has been auto-generated. " +
						"If you find that it is not correct or is a typo error, please, fix it from the source view.");
				mySetting.setElement((AbstractYMlElement)element);
			}
			// Every item of a list is marked as a list element, whether it came from a template or
			// was generated.
			mySetting.setAsListElement();
			if (parent != null) {
				parent.addChild(mySetting);
				mySetting.setParent(parent);
				if (parent.getType() == ElementSetting.CONTAINER_TYPE_SETTING && mySetting.getYmlField().equalsIgnoreCase("name")
						&& mySetting.getValue().trim().length() > 0)
						parent.setLabel(mySetting.getValue());
			}
			else
				((AbstractYMlElement)element).addSetting(mySetting);

			if (settings.get(i) != null && settings.get(i).getClass().toString().endsWith("HashMap")) {
				if (mySetting.isUnknown())
					mySetting.setType(ElementSetting.CONTAINER_TYPE_SETTING);
				HashMap<String, Object> map = (HashMap<String, Object>)settings.get(i);
				parseHashMap(element, map, mySetting);
			} else if (settings.get(i) != null && settings.get(i).getClass().toString().endsWith("List")) {
				if (mySetting.isUnknown())
					mySetting.setType(ElementSetting.LIST_TYPE_SETTING);
				parseArrayList(element, (ArrayList<?>)settings.get(i), mySetting);
			} else {
				Object value = settings.get(i);
				if (value != null) {
					// Scalar type codes: String is 0, Double or Float is 2, Integer or Long is 7,
					// Boolean is 1. Anything else, such as the BigInteger SnakeYAML builds for
					// integers beyond long range, gets 0. Known settings keep their template type.
					if (mySetting.isUnknown()) {
						if (value instanceof String)
							mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);
						else if (value instanceof Double || value instanceof Float)
							mySetting.setType(ElementSetting.FLOAT_TYPE_SETTING);
						else if (value instanceof Integer || value instanceof Long)
							mySetting.setType(ElementSetting.INTEGER_TYPE_SETTING);
						else if (value instanceof Boolean)
							mySetting.setType(ElementSetting.BOOLEAN_TYPE_SETTING);
						else
							mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);
					}
				} else if (mySetting.isUnknown())
					mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);

				mySetting.setValue(value != null ? value.toString() : "");
				if (mySetting.getTooltip().equals("This setting was not found in the element template and has been " +
						"auto-generated. If you find that it is not correct or is a typo error, please, fix it from the source view."))
					mySetting.setTooltip("The following setting is a fixed value of a list.");
			}
		}
	}

	/**
	 * Parses the single setting specified as {@code ymlField} of the provided
	 * element {@code Object} and all of its childs. The settings are
	 * parsed with the information provided by an {@code HashMap} from the
	 * snakeYML loader that has been reduced to the last child containing the
	 * real setting information.
	 *
	 * @param element The element to parse by adding all of its settings.
	 * @param ymlField The snakeYML special field of an {@code Object} Model that
	 *                 contains a nested field into it.
	 * @param value The value of the snakeYML special field of an
	 *                 {@code Object} Model.
	 */
	private static void parseSingleSetting(Object element, String ymlField,
			Object value, ElementSetting parent) {
		ElementSetting mySetting = null;
		// A known setting is looked up among the parent's children, or in the element template at
		// top level.
		if (parent != null)
			mySetting = parent.getChild(ymlField);
		else
			mySetting = ((AbstractYMlElement)element).getSetting(ymlField, parent);

		if (mySetting != null) {
			// Set the parameter we just retrieved
			mySetting.setUnknown(false);
			mySetting.setElement((AbstractYMlElement)element);
			if (parent != null)
				mySetting.setParent(parent);
			// A null YAML value is stored as an empty string.
			if (value != null)
				mySetting.setValue(value.toString());
			else
				mySetting.setValue("");
		} else {
			if (parent != null && parent.hasTemplateSettings()) {
				try {
					// Here the parent's first template setting must be a TableElementSetting,
					// otherwise the cast throws ClassCastException. The YAML key becomes the label
					// of the clone.
					mySetting = (TableElementSetting)((ElementSetting)parent.getTemplateSettings().get(0)).clone((AbstractYMlElement)element);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				mySetting.setUnknown(false);
				mySetting.setElement((AbstractYMlElement)element);
				mySetting.setLabel(ymlField);
				if (value != null)
					mySetting.setValue(value.toString());
				else
					mySetting.setValue("");
			} else {
				// The setting is not a parameter of the Element, assume it can be an Element Setting unknown
				mySetting = new ElementSetting((AbstractYMlElement)element, ymlField);
				mySetting.setUnknown(true);
				mySetting.setRequired(true);
				mySetting.setYmlField(ymlField);
				mySetting.setTooltip("This setting was not found in the element template and has been " +
						"auto-generated. If you find that it is not correct or is a typo error, please, " +
						"fix it from the source view.");
				if (value != null) {
					if (value instanceof String)
						mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);
					else if (value instanceof Double || value instanceof Float)
						mySetting.setType(ElementSetting.FLOAT_TYPE_SETTING);
					else if (value instanceof Integer || value instanceof Long)
						mySetting.setType(ElementSetting.INTEGER_TYPE_SETTING);
					else if (value instanceof Boolean)
						mySetting.setType(ElementSetting.BOOLEAN_TYPE_SETTING);
					else
						mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);

					mySetting.setValue(value.toString());
				} else {
					mySetting.setType(ElementSetting.TEXT_TYPE_SETTING);
					mySetting.setValue("");
				}
				// The "extended_address" key always gets type 8, whatever its value type.
				if (ymlField.equals("extended_address"))
					mySetting.setType(ElementSetting.MAC_TYPE_SETTING);
			}
		}
		if (parent != null) {
			mySetting.setParent(parent);
			parent.addChild(mySetting);
			// Children of a type 9 parent are marked as table elements. Otherwise the type 3
			// "name" label rule applies.
			if (parent.getType() == ElementSetting.TABLE_TYPE_SETTING)
				mySetting.setAsTableElement();
			else if (parent.getType() == ElementSetting.CONTAINER_TYPE_SETTING && mySetting.getYmlField().equalsIgnoreCase("name")
				&& mySetting.getValue().trim().length() > 0)
				parent.setLabel(mySetting.getValue());
		}
		else {
			((AbstractYMlElement)element).addSetting(mySetting);
		}

		// Only a top-level type 8 setting on a device sets the MAC address. A null value becomes
		// an empty string.
		if (mySetting.getType() == ElementSetting.MAC_TYPE_SETTING && element instanceof DeviceElement && parent == null)
			((DeviceElement)element).setMacAddress(value != null ? value.toString() : "");
	}

	/**
	 * Extracts an element display label from the driver label. The label
	 * will be the last colon-separated item of the driver, removing internal
	 * label information.
	 *
	 * @param driver The driver whose label elements are separated by a colon.
	 * @return The last label element of the driver, or "Unknown" if there is none.
	 */
	private static String getLabelFromDriver(String driver) {
		// A null driver gives "Unknown". For example, "a:b:c" gives "c". A driver made
		// only of colons, such as ":::", splits to no pieces and gives "Unknown".
		String[] pieces = driver != null ? driver.split(":") : null;
		if (pieces == null || pieces.length == 0)
			return "Unknown";
		return pieces[pieces.length - 1];
	}

	private static String expectDefaultName(String name) {
		if (name == null)
			name = null + "";
		int i = name.length() - 1;
		while (i >= 0) {
			String subString = name.substring(i, name.length());
			try {
				Double.parseDouble(subString);
				i--;
			} catch (Exception e) {
				return name.substring(0, i + 1);
			}
		}
		return name;
	}

	/**
	 * The field is static, so this returns the YAMLException from the most recent parseYMLStream
	 * call across all callers. It is null after a success or after a failure of another kind.
	 */
	public static YAMLException getYAMLException() {
		return exception;
	}
}
