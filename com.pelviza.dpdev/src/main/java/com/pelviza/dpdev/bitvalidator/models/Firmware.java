package com.pelviza.dpdev.bitvalidator.models;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.core.VersionsComparator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Class used to store the information of the available firmware files.
 */
public class Firmware {
	
	/*
	 * HashMaps containing the information about the configurations of the devices.
	 */
	public final static HashMap<String, String> PYTHON_VERSIONS = new HashMap<String, String>();
	static {
		
		/*
		 * ConnectPort X2 Series
		 */
		PYTHON_VERSIONS.put("ConnectPort X2", "2.4");
		// Keys must match device names exactly as Device.CONNECTION_TYPES spells them. The
		// two-argument constructor falls back to "2.4" for any name not listed here.
		PYTHON_VERSIONS.put("ConnectPort X2B", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X2D", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X2 SE", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X2 Wireless M-Bus", "2.4");
		
		/*
		 * ConnectPort X3 Series
		 */
		PYTHON_VERSIONS.put("ConnectPort X3", "2.6");
		PYTHON_VERSIONS.put("ConnectPort X3R", "2.6");
		PYTHON_VERSIONS.put("ConnectPort X3S", "2.6");
		PYTHON_VERSIONS.put("ConnectPort X3/X3R", "2.6");
		
		/*
		 * ConnectPort X4 Series
		 */
		PYTHON_VERSIONS.put("ConnectPort X4", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X4 NEMA", "2.4");
		
		/*
		 * ConnectPort X5 Series
		 */
		PYTHON_VERSIONS.put("ConnectPort X5", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 R ZB GPRS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 R ZB GPRS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 R ZB Wifi GPRS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 R ZB Wifi CDMA", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 F ZB GPRS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 F ZB GPRS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort X5 F ZB Wifi GPRS", "2.4");
		
		/*
		 * ConnectPort X8 Series
		 */
		PYTHON_VERSIONS.put("ConnectPort X8", "2.4");
		
		/*
		 * Embedded Servers Series
		 */
		PYTHON_VERSIONS.put("Digi Connect SP Python", "2.4");
		PYTHON_VERSIONS.put("Digi Connect Wi-SP Python", "2.4");
		PYTHON_VERSIONS.put("Embedded Gateway", "2.4");
		PYTHON_VERSIONS.put("ConnectCore 3G 9P 9215", "2.4");
		PYTHON_VERSIONS.put("Other Device", "2.6");
		
		/*
		 * Remote Manager Series
		 */
		PYTHON_VERSIONS.put("Connect WAN 3G IA", "2.4");
		PYTHON_VERSIONS.put("ConnectPort WAN GPS", "2.4");
		PYTHON_VERSIONS.put("ConnectPort WAN Wi", "2.4");
		PYTHON_VERSIONS.put("ConnectPort WAN VPN", "2.4");
		PYTHON_VERSIONS.put("ConnectPort WAN L", "2.4");
		
		/*
		 * X-Trak Series
		 */
		PYTHON_VERSIONS.put("X-Trak 3", "2.6");
		
	}
	
	/**
	 * Version per device name against which debug support is judged. The ConnectPort X3 series,
	 * X-Trak 3 and Other Device are absent, so the two-argument constructor compares them against
	 * the default 2.9.0.13.
	 */
	public final static HashMap<String, String> DEBUG_FIRMWARES = new HashMap<String, String>();
	static {
		
		/*
		 * ConnectPort X2 Series
		 */
		DEBUG_FIRMWARES.put("ConnectPort X2", "2.10.0.0");
		DEBUG_FIRMWARES.put("ConnectPort X2B", "2.10.0.0");
		DEBUG_FIRMWARES.put("ConnectPort X2D", "2.10.0.0");
		DEBUG_FIRMWARES.put("ConnectPort X2 SE", "2.10.0.0");
		DEBUG_FIRMWARES.put("ConnectPort X2 Wireless M-Bus", "2.10.0.0");
		
		/*
		 * ConnectPort X4 Series
		 */
		DEBUG_FIRMWARES.put("ConnectPort X4", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X4 NEMA", "2.9.0.13");
		
		/*
		 * ConnectPort X5 Series
		 */
		DEBUG_FIRMWARES.put("ConnectPort X5", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 R ZB GPRS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 R ZB GPRS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 R ZB Wifi GPRS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 R ZB Wifi CDMA", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 F ZB GPRS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 F ZB GPRS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort X5 F ZB Wifi GPRS", "2.9.0.13");
		
		/*
		 * ConnectPort X8 Series
		 */
		DEBUG_FIRMWARES.put("ConnectPort X8", "2.9.0.13");
		
		/*
		 * Embedded Servers Series
		 */
		DEBUG_FIRMWARES.put("Digi Connect SP Python", "2.9.0.13");
		DEBUG_FIRMWARES.put("Digi Connect Wi-SP Python", "2.9.0.13");
		DEBUG_FIRMWARES.put("Embedded Gateway", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectCore 3G 9P 9215", "2.9.0.13");
		
		/*
		 * Remote Manager Series
		 */
		DEBUG_FIRMWARES.put("Connect WAN 3G IA", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort WAN GPS", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort WAN Wi", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort WAN VPN", "2.9.0.13");
		DEBUG_FIRMWARES.put("ConnectPort WAN L", "2.9.0.13");
		
	}

	/**
	 * Other Device is absent here, so it gets the default minimum DIA version 1.1.17 even though
	 * its Python version above is 2.6.
	 */
	public final static HashMap<String, String> DIA_VERSIONS = new HashMap<String, String>();
	static {
		
		/*
		 * ConnectPort X2 series
		 */
		DIA_VERSIONS.put("ConnectPort X2", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X2B", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X2D", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X2 SE", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X2 Wireless M-Bus", "1.1.17");
		
		/*
		 * ConnectPort X3 series
		 */
		DIA_VERSIONS.put("ConnectPort X3", "1.3.8");
		DIA_VERSIONS.put("ConnectPort X3R", "1.3.8");
		DIA_VERSIONS.put("ConnectPort X3/X3R", "1.3.8");
		DIA_VERSIONS.put("ConnectPort X3S", "1.3.8");
		
		/*
		 * ConnectPort X4 series
		 */
		DIA_VERSIONS.put("ConnectPort X4", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X4 NEMA", "1.1.17");
		
		/*
		 * ConnectPort X5 series
		 */
		DIA_VERSIONS.put("ConnectPort X5", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 R ZB GPRS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 R ZB GPRS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 R ZB Wifi GPRS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 R ZB Wifi CDMA", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 F ZB GPRS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 F ZB GPRS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort X5 F ZB Wifi GPRS", "1.1.17");
		
		/*
		 * ConnectPort X8 series
		 */
		DIA_VERSIONS.put("ConnectPort X8", "1.1.17");
		
		/*
		 * Embedded Servers series
		 */
		DIA_VERSIONS.put("Digi Connect SP Python", "1.1.17");
		DIA_VERSIONS.put("Digi Connect Wi-SP Python", "1.1.17");
		DIA_VERSIONS.put("Embedded Gateway", "1.1.17");
		DIA_VERSIONS.put("ConnectCore 3G 9P 9215", "1.1.17");
		
		/*
		 * Remote Manager series
		 */
		DIA_VERSIONS.put("Connect WAN 3G IA", "1.1.17");
		DIA_VERSIONS.put("ConnectPort WAN GPS", "1.1.17");
		DIA_VERSIONS.put("ConnectPort WAN Wi", "1.1.17");
		DIA_VERSIONS.put("ConnectPort WAN VPN", "1.1.17");
		DIA_VERSIONS.put("ConnectPort WAN L", "1.1.17");
		
		/*
		 * X-Trak series
		 */
		DIA_VERSIONS.put("X-Trak 3", "1.3.8");
	}
	
	/**
	 * Equality between firmwares uses version alone; equals ignores every other field.
	 */
	private String version;
	private String description;
	private String partNumber;
	private String pythonVersion;

	private String pythonFile;
	private String pythonMD5;
	private String releaseNotes;
	private boolean supportsDia;
	private boolean supportsDebug;
	private String minDiaVersion;
	private String deviceType;
	
	/**
	 * Firmware constructor.
	 * 
	 * @param version the firmware version.
	 * @param description the firmware description.
	 * @param partNumber the firmware part number.
	 * @param pythonVersion the Python version used by the firmware.
	 * @param supportsDia {@code true} the firmware supports Device Integration API, {@code false}
	 *   otherwise.
	 * @param minDiaVersion the minimum version of the DIA supported by the firmware.
	 * @param supportsDebug {@code true} the firmware supports debug, {@code false} otherwise.
	 * @param pythonFile the Python file name for the firmware.
	 * @param pythonMD5 the Python package MD5 code.
	 * @param releaseNotes the Firmware release notes.
	 */
	public Firmware(String version, String description, String partNumber, String pythonVersion, 
			boolean supportsDia, String minDiaVersion, boolean supportsDebug, String pythonFile, 
			String pythonMD5, String releaseNotes){
		this.version = version;
		this.description = description;
		this.partNumber = partNumber;
		this.pythonVersion = pythonVersion;
		this.supportsDia = supportsDia;
		this.minDiaVersion = minDiaVersion;
		this.supportsDebug = supportsDebug;
		this.pythonFile = pythonFile;
		this.pythonMD5 = pythonMD5;
		this.releaseNotes = releaseNotes;
	}

	/**
	 * Constructor.
	 * 
	 * @param version the firmware version.
	 * @param deviceName the name of the Digi Device for which the firmware is intended.
	 */
	public Firmware(String version, String deviceName){
		this.deviceType = deviceName;
		// Text fields are set to empty strings, so getFirmwareFile and getReleaseNotesFile always
		// return null for a firmware built this way.
		this.version = version;
		this.description = "";
		this.partNumber = "";
		this.pythonFile = "";
		this.pythonMD5 = "";
		this.releaseNotes = "";
		// This constructor always marks DIA as supported; only the other constructor can set it
		// false.
		this.supportsDia = true;
		// A null deviceName is not a key in these HashMaps, so it gets all three defaults.
		if (!PYTHON_VERSIONS.containsKey(deviceName))
			this.pythonVersion = "2.4";
		else
			this.pythonVersion = PYTHON_VERSIONS.get(deviceName);
		if (!DIA_VERSIONS.containsKey(deviceName))
			this.minDiaVersion = "1.1.17";
		else
			this.minDiaVersion = DIA_VERSIONS.get(deviceName);
		if (!DEBUG_FIRMWARES.containsKey(deviceName))
			this.supportsDebug = VersionsComparator.compareVersions(version, "2.9.0.13") == 3 || 
			VersionsComparator.compareVersions(version, "2.9.0.13") == 2;
		else
			this.supportsDebug = VersionsComparator.compareVersions(version, DEBUG_FIRMWARES.get(deviceName)) == 3 || 
			VersionsComparator.compareVersions(version, DEBUG_FIRMWARES.get(deviceName)) == 2;
	}
	
	/**
	 * @return the name of the device the firmware is for
	 */
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the partNumber
	 */
	public String getPartNumber() {
		return partNumber;
	}
	
	/**
	 * Returns the firmware file. If the file does not exists, null is returned.
	 * @return the firmware file or null if it could not be found.
	 */
	public File getFirmwareFile(){
		
		// Check whether the part number is valid and non null
		if(partNumber == null || partNumber.trim().equals(""))
			return null;
		
		// Expected layout: firmwares folder, then a subfolder named after the part number, then a
		// file whose name starts with the part number.
		File firmwaresFolder = DPDevPlugin.getDefault().getFirmwaresFolder();
		
		File partNumberFolder = new File(firmwaresFolder, getPartNumber());
		if(!partNumberFolder.exists()){
			return null;
		}
			
		// Get firmware file object
		File[] firmwareFileFiles = partNumberFolder.listFiles();
		for(int i = 0; i < firmwareFileFiles.length; i++){
			// Returns the first prefix match in listFiles order, which the platform does not
			// guarantee. Two matching files give no fixed choice.
			if(firmwareFileFiles[i].getName().startsWith(partNumber)){
				return firmwareFileFiles[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the release notes file object related to the current firmware. If the file could not
	 * be retrieved, null is returned.
	 * @return the release notes file or null if it could not be retrieved.
	 */
	public File getReleaseNotesFile(){
		
		// Check whether the release notes name is valid and non null
		if(releaseNotes == null || releaseNotes.trim().equals(""))
			return null;
		
		File firmwaresFolder = DPDevPlugin.getDefault().getReleaseNotesFolder();
		
		// Release notes sit under their own root folder but in a subfolder named after the part
		// number. The releaseNotes value is only the file-name prefix.
		File partNumberFolder = new File(firmwaresFolder, getPartNumber());
		if(!partNumberFolder.exists()){
			return null;
		}
			
		// Get release notes file object
		File[] firmwareFileFiles = partNumberFolder.listFiles();
		for(int i = 0; i < firmwareFileFiles.length; i++){
			if(firmwareFileFiles[i].getName().startsWith(releaseNotes)){
				return firmwareFileFiles[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the release notes related to the current firmware with the default application specified for the file type.
	 * @return true if the release notes could be opened, false otherwise.
	 */
	public boolean openReleaseNotes(){
		
		File releaseNotesFile = getReleaseNotesFile();
		if(releaseNotesFile == null)
			return false;
		
        //Open file already prepared
        Desktop d = Desktop.getDesktop();
        try {
			// Opens with the platform's default application for the file type. An IOException is
			// printed and reported as false rather than thrown.
			d.open(releaseNotesFile);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns whether the firmware supports Device Integration API.
	 * @return true if the firmware supports DIA, false in other case.
	 */
	public boolean supportsDia(){
		return this.supportsDia;
	}
	
	/**
	 * Returns whether the firmware supports Debug mode.
	 * @return true if the firmware supports Debug mode, false in other case.
	 */
	public boolean supportsDebug(){
		return this.supportsDebug;
	}
	
	/**
	 * Returns the minimum version of Device Integration API supported by the firmware.
	 * @see #supportsDia()
	 * @return the minimum version of Device Integration API supported by the firmware.
	 */
	public String getMinDiaVersion(){
		return this.minDiaVersion;
	}

	/**
	 * @return the pythonVersion
	 */
	public String getPythonVersion() {
		return pythonVersion;
	}

	/**
	 * @return the pythonFile
	 */
	public String getPythonFile() {
		return pythonFile;
	}

	/**
	 * @return the pythonMD5
	 */
	public String getPythonMD5() {
		return pythonMD5;
	}

	/**
	 * @return the releaseNotes
	 */
	public String getReleaseNotes() {
		return releaseNotes;
	}
	
	@Override
	public boolean equals(Object object){
		if(!(object instanceof Firmware))
			return false;
		
		// Same version means same firmware. Device.addFirmware keeps only the first of two
		// firmwares that share a version but differ in part number or file.
		return ((Firmware)object).getVersion().equals(this.getVersion());
	}
	
	@Override
	public int hashCode(){
		return version == null ? 0 : version.hashCode();
	}
	
}
