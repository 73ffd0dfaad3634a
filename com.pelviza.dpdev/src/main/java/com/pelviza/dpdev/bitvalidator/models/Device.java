package com.pelviza.dpdev.bitvalidator.models;

import com.pelviza.dpdev.core.VersionsComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A named device model with its connection kind and the firmware list offered for it. Two devices
 * are equal when their names are equal; connection and firmwares are ignored.
 */
public class Device {

	public static String TCP_CONNECTION = "tcp";
	public static String USB_CONNECTION = "usb";
	public static String UART_CONNECTION = "uart";
	
	private String name;
	private String connection = null;
	private ArrayList<Firmware> firmwares = new ArrayList<Firmware>();
	
	/**
	 * Connection kind per device name, matched exactly, case included. Only the name-and-firmwares
	 * constructor reads this map, and names not listed in it get tcp.
	 */
	public final static HashMap<String, String> CONNECTION_TYPES = new HashMap<String, String>();
	static {
		
		/*
		 * ConnectPort X2 Series
		 */
		CONNECTION_TYPES.put("ConnectPort X2", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X2B", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X2D", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X2 SE", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X2 Wireless M-Bus", TCP_CONNECTION);
		
		/*
		 * ConnectPort X3 Series
		 */
		CONNECTION_TYPES.put("ConnectPort X3", USB_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X3R", USB_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X3S", UART_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X3/X3R", TCP_CONNECTION);
		
		/*
		 * ConnectPort X4 Series
		 */
		CONNECTION_TYPES.put("ConnectPort X4", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X4 NEMA", TCP_CONNECTION);
		
		/*
		 * ConnectPort X5 Series
		 */
		CONNECTION_TYPES.put("ConnectPort X5", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 R ZB GPRS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 R ZB GPRS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 R ZB Wifi GPRS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 R ZB Wifi CDMA", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 F ZB GPRS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 F ZB GPRS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort X5 F ZB Wifi GPRS", TCP_CONNECTION);
		
		/*
		 * ConnectPort X8 Series
		 */
		CONNECTION_TYPES.put("ConnectPort X8", TCP_CONNECTION);
		
		/*
		 * Embedded Servers Series
		 */
		CONNECTION_TYPES.put("Digi Connect SP Python", TCP_CONNECTION);
		CONNECTION_TYPES.put("Digi Connect Wi-SP Python", TCP_CONNECTION);
		CONNECTION_TYPES.put("Embedded Gateway", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectCore 3G 9P 9215", TCP_CONNECTION);
		CONNECTION_TYPES.put("Other Device", TCP_CONNECTION);
		
		/*
		 * Remote Manager Series
		 */
		CONNECTION_TYPES.put("Connect WAN 3G IA", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort WAN GPS", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort WAN Wi", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort WAN VPN", TCP_CONNECTION);
		CONNECTION_TYPES.put("ConnectPort WAN L", TCP_CONNECTION);
		
		/*
		 * X-Trak Series
		 */
		CONNECTION_TYPES.put("X-Trak 3", USB_CONNECTION);
	}
	
	private boolean support83;

	private String pythonPath;

	private boolean folderSupported;

	/**
	 * Constructor for Device
	 * @param name
	 */
	public Device(String name){
		// Passes a null connection, which the full constructor turns into tcp. A name mapped to
		// usb or uart in CONNECTION_TYPES still ends up as tcp here.
		this(name, null, new ArrayList<Firmware>());
	}

	/**
	 * Constructor for Device
	 * @param name
	 * @param connection
	 */
	public Device(String name, String connection){
		this(name, connection, new ArrayList<Firmware>());
	}

	/**
	 * Constructor for Device
	 * @param name
	 * @param firmwares
	 */
	public Device(String name, ArrayList<Firmware> firmwares){
		// Example: "X-Trak 3" gets usb, "ConnectPort X3S" gets uart, and any name not in the map
		// gets tcp.
		this(name, 
				Device.CONNECTION_TYPES.containsKey(name) ? Device.CONNECTION_TYPES.get(name) : TCP_CONNECTION,
				firmwares);
	}
	
	/**
	 * Constructor for Device
	 * @param name
	 * @param connection
	 * @param firmwares
	 */
	public Device(String name, String connection, ArrayList<Firmware> firmwares){
		this.name = name;
		// A null connection always becomes tcp here; setConnection does not apply this default.
		if (connection == null) 
			this.connection = Device.TCP_CONNECTION;
		else
			this.connection = connection;
		// Keeps the caller's list itself rather than a copy. Later adds and removes here are seen
		// by the caller and through getFirmwares, and the reverse.
		this.firmwares = firmwares;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	public String getConnection() {
		return connection;
	}
	
	public void setConnection(String connection) {
		this.connection = connection;
	}

	/**
	 * @return whether the device's file system takes only 8.3 file names.
	 */
	public boolean isSupport83() {
		return support83;
	}

	public void setSupport83(boolean support83) {
		this.support83 = support83;
	}

	/**
	 * @return the device's Python path from its definition, null when it defines none.
	 */
	public String getPythonPath() {
		return pythonPath;
	}

	public void setPythonPath(String pythonPath) {
		this.pythonPath = pythonPath;
	}

	/**
	 * @return whether folders can be created in the device's file system.
	 */
	public boolean isFolderSupported() {
		return folderSupported;
	}

	public void setFolderSupported(boolean folderSupported) {
		this.folderSupported = folderSupported;
	}

	/**
	 * Adds a firmware to the list of available firmware for the current device
	 * @param firmware
	 */
	public void addFirmware(Firmware firmware){
		// Duplicates are judged by Firmware.equals, which compares versions only. A second
		// firmware with a version already present is dropped.
		if(!firmwares.contains(firmware)){
			firmware.setDeviceType(name);
			firmwares.add(firmware);
		}
	}
	
	/**
	 * Removes a firmware from the list of available firmware for the current device
	 * @param firmware
	 */
	public void removeFirmware(Firmware firmware){
		if(firmwares.contains(firmware)){
			firmwares.remove(firmware);
		}
	}
	
	/**
	 * Returns whether the device has the passed firmware in the list of available firmware
	 * @param firmware
	 * @return true if the device has the firmware, false otherwise
	 */
	public boolean hasFirmware(Firmware firmware){
		return firmwares.contains(firmware);
	}
	
	/**
	 * @return the firmwares
	 */
	public ArrayList<Firmware> getFirmwares() {
		return firmwares;
	}

	/**
	 * Returns the firmware with a version passed as parameter. If there's not a firmware with 
	 * the passed version, null is returned. 
	 * @param version
	 * @return the firmware with the passed version
	 */
	public Firmware getFirmware(String version) {
		for (Firmware firmware: firmwares){
			if(firmware.getVersion().equals(version))
				return firmware;
		}
		return null;
	}
	
	public boolean isNewFirmwareAvailable(String version){
		for (Firmware firmware: firmwares){
			// True on the first firmware whose comparison with version yields 2, the same result
			// getLatestFirmware uses to replace its current pick.
			if(VersionsComparator.compareVersions(firmware.getVersion(), version) == 2)
				return true;
		}
		return false;
	}
	
	public Firmware getLatestFirmware(){
		
		// Null for an empty list. The first firmware is compared with itself on its first pass. A
		// later firmware replaces the pick only on a result of 2, so when none does, the earliest
		// in the list stays.
		Firmware latest = null;
		for (Firmware firmware: firmwares){
			if (latest == null)
				latest = firmware;
			if(VersionsComparator.compareVersions(firmware.getVersion(), latest.getVersion()) == 2)
				latest = firmware;
		}
		
		return latest;
		
	}
	
	@Override
	public boolean equals(Object object){
		
		if(!(object instanceof Device))
			return false;
		
		return ((Device)object).getName().equals(this.getName());
		
	}

}
