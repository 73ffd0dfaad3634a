/*
 * Reads one device definition XML file into a Device model using JDOM. parseDevice builds the
 * document and accepts it only if the root element is named device. It takes the device name from
 * the root, then walks the root's direct children: each firmware element becomes a Firmware
 * through parseFirmware, and the connection type, 8.3 support, Python path and folder support are
 * copied onto the device. A JDOM or I/O error is logged and returns null, and a root with any
 * other name also returns null.
 */
package com.pelviza.dpdev.bitvalidator.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.bitvalidator.models.Device;
import com.pelviza.dpdev.bitvalidator.models.Firmware;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 
 *         This class will parse device XML files.
 *         From here we will extract the devices information.
 */
public class DeviceParser {

	/**
	 * Element and attribute names are compared with equals, so matching is case-sensitive.
	 */
	private static String DEVICE_TAG = "device";
	private static String CONNECTION_TAG = "local_connection";
	private static String FIRMWARE_TAG = "firmware";
	private static String PART_NUMBER_TAG = "part_number";
	private static String DESCRIPTION_TAG = "description";
	private static String PYTHON_VERSION_TAG = "python_version";
	private static String SUPPORTS_DIA_TAG = "supports_dia";
	private static String MIN_DIA_VERSION_TAG = "min_dia_version";
	private static String SUPPORTS_DEBUG_TAG = "supports_debug";
	private static String PYTHON_FILE_TAG = "python_file";
	private static String PYTHON_MD5_TAG = "python_md5";
	private static String RELEASE_NOTES_TAG = "release_notes";
	private static String NAME_ATTRIBUTE = "name";
	private static String VERSION_ATTRIBUTE = "version";
	private static String TYPE_ATTRIBUTE = "type";
	private static String SUPPORT_83_TAG = "support_83";
	private static String PYTHON_PATH_TAG = "python_path";
	private static String FOLDER_SUPPORT_TAG = "folder_support";

	/**
	 * The constructor does no I/O. The file is read again on every parseDevice call.
	 */
	private File xmlFile;

	public DeviceParser(File xmlFile) {
		this.xmlFile = xmlFile;
	}

	public Device parseDevice () {
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities while parsing.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Device device;
		try {
			Document devicesDocument = builder.build(xmlFile);
			Element rootElement = devicesDocument.getRootElement();
			// A root named Device or DEVICE fails this exact check, and the method returns null
			// without logging anything.
			if(!rootElement.getName().equals(DEVICE_TAG)) {
				return null;
			}
			// If the name attribute is absent, JDOM returns null and the Device is built with a
			// null name.
			String deviceName = rootElement.getAttributeValue(NAME_ATTRIBUTE);
			device = new Device(deviceName);
			// Only direct children of the root are read. Elements other than firmware,
			// local_connection, support_83, python_path and folder_support are ignored. Each local_connection is
			// passed to setConnection in document order.
			List<?> children = rootElement.getChildren();
			if(children != null) {
				Iterator<?> it = children.iterator();
				while(it.hasNext()){
					// The cast holds because JDOM's getChildren returns only Element children,
					// never text or comment nodes.
					Element element = (Element) it.next();
					if(element.getName().equals(FIRMWARE_TAG)){
						device.addFirmware(parseFirmware(element));
					} else if (element.getName().equals(CONNECTION_TAG)){
						device.setConnection(element.getAttributeValue(TYPE_ATTRIBUTE));
					} else if (element.getName().equals(SUPPORT_83_TAG)){
						// getTextTrim strips surrounding whitespace, so " Yes " counts as true.
						// Empty or any other text gives false.
						device.setSupport83(element.getTextTrim().equalsIgnoreCase("true") || element.getTextTrim().equalsIgnoreCase("yes"));
					} else if (element.getName().equals(PYTHON_PATH_TAG)){
						device.setPythonPath(element.getTextTrim());
					} else if (element.getName().equals(FOLDER_SUPPORT_TAG)){
						device.setFolderSupported(element.getTextTrim().equalsIgnoreCase("true") || element.getTextTrim().equalsIgnoreCase("yes"));
					}
				}
			}
		} catch (JDOMException e) {
			// Returning null lets callers such as addDeviceFromFile skip the file instead of
			// adding a device.
			DPDevPlugin.logError(e.getMessage(), e);
			return null;
		} catch (IOException e) {
			DPDevPlugin.logError(e.getMessage(), e);
			return null;
		}
		return device;
	}

	/**
	 * getChildText returns null when the child is absent and reads only the first child with that
	 * name. The values are not trimmed, unlike the device-level flags.
	 */
	private Firmware parseFirmware (Element element) {
		String firmwareVersion = element.getAttributeValue(VERSION_ATTRIBUTE);
		String description = element.getChildText(DESCRIPTION_TAG);
		String partNumber = element.getChildText(PART_NUMBER_TAG);
		String pythonVersion = element.getChildText(PYTHON_VERSION_TAG);
		String dia = element.getChildText(SUPPORTS_DIA_TAG);
		String minDiaVersion = element.getChildText(MIN_DIA_VERSION_TAG);
		String debug = element.getChildText(SUPPORTS_DEBUG_TAG);
		String pythonFile = element.getChildText(PYTHON_FILE_TAG);
		String pythonMd5 = element.getChildText(PYTHON_MD5_TAG);
		String releaseNotes = element.getChildText(RELEASE_NOTES_TAG);
		boolean supportsDia = false;
		// The null check covers a missing supports_dia. Because the text is untrimmed, "YES" gives
		// true but " yes " gives false.
		if(dia != null && (dia.equalsIgnoreCase("true") || dia.equalsIgnoreCase("yes"))) {
			supportsDia = true;
		}
		boolean supportsDebug = false;
		if (debug != null && (debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("yes"))) {
			supportsDebug = true;
		}
		// The version and the text fields are passed through as read, so any of them may be null.
		Firmware firmware = new Firmware(firmwareVersion, description, partNumber, pythonVersion, 
				supportsDia, minDiaVersion, supportsDebug, 
				pythonFile, pythonMd5, releaseNotes);
		return firmware;
	}

}
