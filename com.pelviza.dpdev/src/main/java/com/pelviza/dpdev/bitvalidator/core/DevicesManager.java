package com.pelviza.dpdev.bitvalidator.core;

import com.pelviza.dpdev.bitvalidator.models.Device;
import com.pelviza.dpdev.bitvalidator.models.Firmware;
import com.pelviza.dpdev.internal.ui.dpdevConfiguration.RemoteConfigurationHandler;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.requests.RequestQueryState;
import com.pelviza.workbench.rci.sci.SCIHandler;
import com.pelviza.workbench.rci.sci.SCIResponseParser;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 
 *         This class will manage all the devices that are parsed from the
 *         XML files.
 */
public class DevicesManager {
	
	private File dataBaseFolder;
	private String errorMessage = "";
	private ArrayList<Device> devices = new ArrayList<Device>();
	
	public DevicesManager(File dataBaseFolder) {
		this.dataBaseFolder = dataBaseFolder;
		// Devices are loaded as soon as the manager is built, so a new instance is already
		// populated.
		fillDevices();
	}
	
	/**
	 * Fill devices available names. Get the devices from all XML files available
	 * in the database folder.
	 */
	private void fillDevices(){
		// A missing folder leaves the list empty instead of failing.
		if(!dataBaseFolder.exists()) {
			return;
		}
		addDevicesFromFolder(dataBaseFolder);
	}
	
	/**
	 * Recursively add all the devices parsed from all the XML files contained
	 * in the folder specified.
	 * @param folder The folder to search for XML files.
	 */
	public void addDevicesFromFolder(File folder){
		File[] xmls = folder.listFiles();
		for(int i = 0; i< xmls.length; i++) {
			if(xmls[i].isDirectory()) {
				addDevicesFromFolder(xmls[i]);
			} else if(xmls[i].isFile()) {
				// The match is case-sensitive and only checks the end of the name. "a.XML" is
				// skipped, and a file named "fooxml" is parsed.
				if(xmls[i].toString().endsWith("xml")) {
					addDeviceFromFile(xmls[i]);
				}
			}
		}
	}
	
	public void addDeviceFromFile(File xmlFile) {
		DeviceParser parser = new DeviceParser(xmlFile);
		Device device = parser.parseDevice();
		// Files that fail to parse are dropped. A device equal, as Device.equals defines it, to
		// one already loaded is kept only once, and the first file found wins.
		if(device != null && !devices.contains(device)) {
			devices.add(device);
		}
	}
	
	/**
	 * Reload the parsed XML information files.
	 */
	public void reloadDevies() {
		clearDevices();
		fillDevices();
	}
	
	public void clearDevices(){
		devices.clear();
	}
	
	/**
	 * Set the data base folder were to search for XML files.
	 * @param dataBaseFolder The folder containing the XML files.
	 */
	public void setDataBaseFolder(File dataBaseFolder) {
		// The new folder is not scanned here. It is used on the next reloadDevies call.
		this.dataBaseFolder = dataBaseFolder;
	}
	
	/**
	 * Get all available devices by name.
	 * @return The sorted names of the available devices.
	 */
	public String[] getAvailableDevicesNames() {
		// The array has the same size as the list, so toArray fills and returns this same array.
		String[] devicesArray = new String[devices.size()];
		ArrayList<String> deviceNames = new ArrayList<String>();
		Iterator<Device> devsIt = devices.iterator();
		while(devsIt.hasNext()){
			Device device = devsIt.next();
			deviceNames.add(device.getName());
		}
		// The names use natural String order, which is case-sensitive, so "Zeta" sorts before
		// "alpha".
		Collections.sort(deviceNames);
		return deviceNames.toArray(devicesArray);
	}
	
	private Device getDevice(String deviceName) {
		Iterator<Device> devsIt = devices.iterator();
		while(devsIt.hasNext()) {
			Device dev = devsIt.next();
			// Names must match exactly. When several devices share a name, the first one loaded is
			// returned.
			if(dev.getName().equals(deviceName)){
				return dev;
			}
		}
		return null;
	}
	
	/**
	 * An unknown device takes any file name.
	 */
	public boolean isSupport83(String deviceName) {
		Device dev = getDevice(deviceName);
		return dev != null && dev.isSupport83();
	}

	/**
	 * @return the Python path the device's definition gives, null for an unknown device or none.
	 */
	public String getPythonPathDefined(String deviceName) {
		Device dev = getDevice(deviceName);
		return dev == null ? null : dev.getPythonPath();
	}

	/**
	 * An unknown device gets no folders.
	 */
	public boolean isFolderSupported(String deviceName) {
		Device dev = getDevice(deviceName);
		return dev != null && dev.isFolderSupported();
	}

	public String getDeviceConnection(String deviceName) {
		Device dev = getDevice(deviceName);
		if(dev == null) {
			return null;
		}
		return dev.getConnection();
	}
	
	/**
	 * An unknown device or a device with no connection type gives false rather than null.
	 */
	public boolean isTcpDevice(String deviceName) {
		String connection = getDeviceConnection(deviceName);
		if(connection == null) {
			return false;
		}
		
		return connection.equals(Device.TCP_CONNECTION);
	}
	
	public boolean isUsbDevice(String deviceName) {
		String connection = getDeviceConnection(deviceName);
		if(connection == null) {
			return false;
		}else {
			return connection.equals(Device.USB_CONNECTION);
		}
	}
	
	public boolean isUartDevice(String deviceName) {
		String connection = getDeviceConnection(deviceName);
		if(connection == null) {
			return false;
		}else {
			return connection.equals(Device.UART_CONNECTION);
		}
	}
	
	public boolean isNewFirmwareAvailable(String deviceName, String firmwareVersion) {
		Device device = getDevice(deviceName);
		if(device == null){
			return false;
		}
		return device.isNewFirmwareAvailable(firmwareVersion);
	}
	
	public Firmware getLatestFirmware(String deviceName) {
		Device device = getDevice(deviceName);
		if(device == null){
			return null;
		}
		return device.getLatestFirmware();
	}
	
	public Firmware getDeviceFirmware(String deviceName, String firmwareVersion) {
		Device device = getDevice(deviceName);
		if(device == null){
			return null;
		}
		return device.getFirmware(firmwareVersion);
	}
	
	public void clearErrorMessage() {
		errorMessage = "";
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Reads the current firmware of the device through its remote configuration.
	 */
	public Firmware getDeviceCurrentFirmware(IDevice device) {
		if (device == null) {
			return null;
		}
		return getDeviceCurrentFirmware(com.pelviza.dpdev.RemoteConfigurationHandler.getRemoteConfiguration(device.getSymbolicName()));
	}

	public Firmware getDeviceCurrentFirmware(IRemoteConfiguration rc) {
		String firmware = null;
		// Cleared first so that getErrorMessage afterwards only reflects this query.
		clearErrorMessage();
		
		if(rc == null) {
			return null;
		}

		RemoteConfigurationHandler rcHandler = new RemoteConfigurationHandler(rc);

		// The transport is chosen in the same order as the upgrader: iDigi uses SCI, then a
		// USB/UART COM port, and otherwise direct RCI.
		if(rcHandler.isiDigi()) {
			// Check if the device is iDigi
			SCIHandler sciHandler = rcHandler.getSCIHandler();
			// Create a group containing device information to retrieve the current device firmware version
			RequestQueryState queryState = new RequestQueryState();
			queryState.addGroup(RCIModels.cloneGroup("device_info"));
			try {
				// Create the SCI request
				String request = sciHandler.generateRCIRequest(queryState.generateRequest(2), 1);
				request = sciHandler.generateSCIRequest(request);
				
				// Send the request to the device and parse the response.
				String responseString = sciHandler.sendRequest(request, 10);
				SCIResponseParser responseParser = new SCIResponseParser(responseString);
				if(!responseParser.startParsing()) {
					errorMessage = "";
				}
				IDigiDevice device  = (IDigiDevice) responseParser.getDevicesFound().get(0);
				if(device.getResponseGroups().containsKey("device_info")) {
					// Get the group.
					AbstractRCICommandGroup deviceInfoGroup = (AbstractRCICommandGroup) device.getResponseGroups().get("device_info");
					// Get the command with the current firmware version.
					firmware = deviceInfoGroup.getCommand("firmwaresoftrevstr").getValue();
				} else {
					errorMessage = "";
				}
				
			} catch (Exception e) {
				errorMessage = "";
			}
	
		} else if(rcHandler.isUsbUartDevice()) {
			// We have a COMPORT device
			X3DataRouter router = rcHandler.getX3DataRouter();
			if(router == null) {
				errorMessage = " Could not instance " + rcHandler.getDeviceType() + " COM Port " +
						rcHandler.getConfigurationHost() + ". Verify " +
								"device configuration is correctly set.";
			}else {
				if(!router.connect(false)) {
					errorMessage = router.getErrorMessage();
				} else {
					RequestQueryState queryState = new RequestQueryState();
					queryState.addGroup(RCIModels.cloneGroup("device_info"));
					// Remove all tabs, \r and \n from the generated request.
					String request = queryState.generateRequest(0).replace("\t", "").replace("\r", "").replace("\n", "").trim();
					Hashtable response = router.getRCIAnswer(request);
					if(response == null) {
						errorMessage = router.getErrorMessage();
					}else {
						if(response.containsKey("device_info")) {
							AbstractRCICommandGroup deviceInfoGroup = (AbstractRCICommandGroup) response.get("device_info");
							firmware = deviceInfoGroup.getCommand("firmwaresoftrevstr").getValue();
						} else {
							errorMessage = "";
						}
					}
				}
			}
		}else {
			RCIHandler rciHandler = rcHandler.getRCIHandler();
			// Create request to get the device information
			RequestQueryState queryState = new RequestQueryState();
			queryState.addGroup(RCIModels.cloneGroup("device_info"));
			try {
				// Create and send the request.
				String request = rciHandler.generateRCIRequest(queryState.generateRequest(2), 1);
				String response = rciHandler.sendRequest(request, 6);
				// Parse the response.
				RCIResponseParser responseParser = new RCIResponseParser(response);
				if(!responseParser.startParsing()) {
					errorMessage = "";
				}
				if(responseParser.getGroups().containsKey("device_info")) {
					AbstractRCICommandGroup deviceInfoGroup = (AbstractRCICommandGroup) responseParser.getGroups().get("device_info");
					// Get the command containing the current firmware version.
					firmware = deviceInfoGroup.getCommand("firmwaresoftrevstr").getValue();
				} else { 
					errorMessage = "";
				}
			} catch (Exception e) {
				errorMessage = "";
			}
		}
		// A null result means either that rc was null or that no firmware version could be read.
		if(firmware == null) {
			return null;
		}

		// The device type is used as the device name in the parsed database. A version that is not
		// listed there still gives a Firmware built from the version and type, so a known device
		// never returns null here.
		Firmware deviceFw = getDeviceFirmware(rcHandler.getDeviceType(), firmware);
		if(deviceFw == null){
			deviceFw = new Firmware(firmware, rcHandler.getDeviceType());
		}
		return deviceFw;
	}

}
