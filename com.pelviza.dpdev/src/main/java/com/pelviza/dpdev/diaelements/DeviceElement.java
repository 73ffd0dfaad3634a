package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;

/**
 * Represents a Digi Device Cloud and files handler device element. 
 * 
 * <p>Extends from <code>AbstractYMlElement</code>.</p>
 * 
 * <p>Additionally to the inherited fields this object 
 * contains the Mac address and Virtual device properties.</p>
 * 
 */
public class DeviceElement extends AbstractYMlElement{
	// Constants.
	public static final String UNKNOWN_DEVICE_TEXT = "This device was not found in the devices template database and has been marked as an unknown device.";
	
	// Variables.
	private String MacAddress = "";
	
	/**
	 * These flags are independent of each other and all start false.
	 */
	private boolean isVirtual = false;
	private boolean isXbee = false;
	private boolean isThread = false;
	private boolean isSleep = false;
	private boolean isSampleRate = false;
	
	/**
	 * Class constructor. Instantiates a new <code>DeviceElement</code> object with the given 
	 * parameters.
	 * 
	 * @param driver The element driver.
	 * @param label The element label.
	 * @param name The element name.
	 * @param description The element description.
	 * @param icon The element icon.
	 * @param enabled A boolean indicating whether the element is enabled or not.
	 * @param unique A boolean indicating whether the element is unique of not.
	 */
	public DeviceElement(String driver, String label, String name, 
			String description, String icon, boolean enabled, boolean unique) {
		super(AbstractYMlElement.DEVICE_ELEMENT, driver, label, name, description, icon, enabled, unique);
	}
	
	/**
	 * Class constructor. Instantiates a new <code>DeviceElement</code> object with the given 
	 * parameters.
	 * 
	 * @param driver The element driver.
	 * @param label The element label.
	 * @param name The element name.
	 */
	public DeviceElement(String driver, String label, String name) {
		super(AbstractYMlElement.DEVICE_ELEMENT, driver, label, name);
	}
	
	/**
	 * Class constructor. Instantiates a new <code>DeviceElement</code> object with the given 
	 * label.
	 * 
	 * @param label The element label.
	 */
	public DeviceElement(String label) {
		super(AbstractYMlElement.DEVICE_ELEMENT, "", label, "");
	}
	
	/**
	 * Sets the device Mac address.
	 * 
	 * @param MacAddress The new Mac address.
	 */
	public void setMacAddress(String MacAddress){
		this.MacAddress = MacAddress;
	}
	
	/**
	 * Checks whether the device has a Mac address or not.
	 * 
	 * @return <code>true</code> if the device has a Mac address, 
	 * <code>false</code> otherwise.
	 */
	public boolean hasMacAddress(){
		// MacAddress must be non-null, since length is called on it directly.
		if(this.MacAddress.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the device Mac address.
	 * 
	 * @return The device Mac address.
	 */
	public String getMacAddress(){
		return this.MacAddress;
	}
	
	/**
	 * Sets whether the device is virtual or not.
	 * 
	 * @param isVirtual <code>true</code> if the device is virtual, 
	 * <code>false</code> otherwise.
	 */
	public void setVirtual(boolean isVirtual){
		this.isVirtual = isVirtual;
	}
	
	/**
	 * Checks whether the device is a virtual one or not.
	 * 
	 * @return <code>true</code> if the device is virtual, 
	 * <code>false</code> otherwise.
	 */
	public boolean isVirtual(){
		return this.isVirtual;
	}
	
	/**
	 * Set to true if this device is an XBee device
	 * 
	 * @param value true if it is an xbee device, false otherwise
	 */
	public void setXbee(boolean value){
		this.isXbee = value;
	}
	
	/**
	 * Set to true if this device is a Thread device
	 * @param isThread true if it is a thread device, false otherwise
	 */
	public void setThread(boolean isThread) {
		this.isThread = isThread;
	}
	
	/**
	 * Set to true if this device can support sleep mode
	 * @param isSleep true if it is sleep, false otherwise
	 */
	public void setSleep(boolean isSleep) {
		this.isSleep = isSleep;
	}
	
	/**
	 * Set to true if this device contains a sample rate setting
	 * @param isSampleRate true if it is sample rate, false otherwise
	 */
	public void setSampleRate(boolean isSampleRate) {
		this.isSampleRate = isSampleRate;
	}
	
	public boolean isXBee() {
		return this.isXbee;
	}
	
	public boolean isThread() {
		return this.isThread;
	}
	
	public boolean isSleep() {
		return this.isSleep;
	}
	
	public boolean isSampleRate() {
		return this.isSampleRate;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.dpdev.diaelements.AbstractYMlElement#validateElement()
	 */
	@Override
	public boolean validateElement() {
		boolean validation = super.validateElement();
		
		// Do not iterate if the Mac addresses is an empty string.
		if(getMacAddress().length() > 0){
			// Verify Mac address duplicates.
			if(getCategory().getCategoriesHandler().isMacAddressDuplicated(this)){
				validation = false;
			}
		}
		
		return validation;
	}
	
	/**
	 * Creates a new object which is identical to the current one.
	 */
	public DeviceElement cloneDevice() throws CloneNotSupportedException{
		// Object.clone is shallow: the settings and dependence lists are shared with the original
		// until they are replaced below.
		DeviceElement elem = (DeviceElement) this.clone();
		
		// With no settings, getSettings yields a fresh empty list, so the clone holds an empty
		// list instead of null.
		ArrayList<ElementSetting> settings = getSettings();
		ArrayList<ElementSetting> cloned_settings = new ArrayList<ElementSetting>();
		for(ElementSetting sett : settings){
			cloned_settings.add((ElementSetting) sett.clone(elem));
		}
		// The settings must be installed before the dependences are cloned, because the owner
		// settings are looked up on the clone by label.
		elem.setSettings(cloned_settings);
		
		ArrayList<Dependence> deps = this.getDependences();
		ArrayList<Dependence> cloned_deps = new ArrayList<Dependence>();
		if(deps != null){
			for(Dependence dep : deps){
				if(dep.getOwnerSetting() != null){
					// The owner setting is re-pointed to the clone's first setting with the same
					// label, or to null if no setting has that label.
					cloned_deps.add((Dependence) dep.clone(elem, 
							elem.getSettingFromLabel(dep.getOwnerSetting().getLabel())));
				}
				else{
					// Dependences without an owner setting keep their original associations.
					cloned_deps.add((Dependence) dep.clone(elem));
				}
			}
			elem.setDependences(cloned_deps);
		}
		
		return elem;
	}
}
