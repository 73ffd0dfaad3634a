package com.pelviza.dpdev.ui.editors.models;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Element of type 0. cloneDevice gives the copy its own settings and dependences so it can be
 * edited apart from this device.
 */
public class DeviceElement extends AbstractYMlElement {

	public static final String UNKNOWN_DEVICE_TEXT = "This device was not found in the devices template database and has been marked as an unknown device.";
	
	// Device attributes
	private String MacAddress = "";
	private boolean isVirtual = false;
	private boolean isXbee = false;
	
	/**
	 * Creates a <code>DeviceElement</code> object using the given parameters.
	 * 
	 * @param driver The device's driver.
	 * @param label The device's label.
	 * @param name The device's name.
	 * @param description The device's description.
	 * @param icon The device's icon.
	 * @param enabled Indicates if the device is enabled.
	 * @param isUnknown Indicates if the device is an unknown device.
	 */
	public DeviceElement(String driver, String label, String name, String description, String icon, boolean enabled, boolean isUnknown) {
		// Element type 0: device.
		super(0, driver, label, name, description, icon, enabled, isUnknown);
	}
	
	/**
	 * Creates a <code>DeviceElement</code> object using the given parameters.
	 * 
	 * @param driver The device's driver.
	 * @param label The device's label.
	 * @param name The device's name.
	 */
	public DeviceElement(String driver, String label, String name) {
		// Uses the same type code 0 as the full constructor. The other fields keep the base class
		// defaults.
		super(0, driver, label, name);
	}
	
	/**
	 * Creates a <code>DeviceElement</code> object using the given parameters.
	 * 
	 * @param label The device's label.
	 */
	public DeviceElement(String label) {
		// Driver and name start empty; only the label is given.
		super(0, "", label, "");
	}
	
	/**
	 * Sets the device's MAC address.
	 * 
	 * @param MacAddress the device's address to set.
	 */
	public void setMacAddress(String MacAddress) {
		this.MacAddress = MacAddress;
	}
	
	/**
	 * Indicates if the device has a MAC address or not. 
	 * 
	 * @return <code>True</code> if the device has a MAC address,
	 * 		   <code>false</code> otherwise.
	 */
	public boolean hasMacAddress() {
		// The address must not be null: after setMacAddress(null) this check throws a
		// NullPointerException. An empty string means no address.
		if (MacAddress.length() > 0)
			return true;
		return false;
	}
	
	/**
	 * Returns the device's MAC address.
	 * 
	 * @return The device's MAC address, empty string if no address defined.
	 */
	public String getMacAddress() {
		return MacAddress;
	}
	
	/**
	 * Sets the device as a virtual device or not.
	 * 
	 * @param virtual <code>True</code> to set the device as virtual, 
	 * 				  <code>false</code> to not set it as virtual.
	 */
	public void setVirtual(boolean virtual) {
		this.isVirtual = virtual;
	}
	
	/**
	 * Indicates if the device is a virtual device or not.
	 * 
	 * @return <code>True</code> if the device is a virtual device, <code>false</code> otherwise.
	 */
	public boolean isVirtual() {
		return isVirtual;
	}

	/**
	 * Sets the device as an XBee device or not.
	 * 
	 * @param xBee <code>True</code> to set the device as an XBee device, 
	 * 			   <code>false</code> to not set the device as XBee.
	 */
	public void setXbee(boolean xBee) {
		this.isXbee = xBee;
	}
	
	/**
	 * Indicates if the device is an XBee device or not.
	 * 
	 * @return <code>True</code> if the device is an XBee device, <code>false</code> otherwise.
	 */
	public boolean isXBee() {
		return isXbee;
	}
	
	/**
	 * Clones the current device, including settings and dependences.
	 * 
	 * @return The cloned device.
	 * 
	 * @throws CloneNotSupportedException if the object's class does not
	 *         support the {@code Cloneable} interface. Subclasses
	 *         that override the {@code clone} method can also
	 *         throw this exception to indicate that an instance cannot
	 *         be cloned.
	 */
	public DeviceElement cloneDevice() throws CloneNotSupportedException {
		// The copy gets new setting and dependence lists. Settings are replaced first because each
		// copied dependence looks up its owner setting by label on the clone.
		DeviceElement cloned = (DeviceElement) clone();
		// Clone settings.
		ArrayList<ElementSetting> s = getSettings();
		ArrayList<ElementSetting> clonedSettings = new ArrayList<ElementSetting>();
		// getSettings() must not return null here; only the dependence list is checked for null.
		Iterator<ElementSetting> it = s.iterator();
		while (it.hasNext())
			clonedSettings.add((ElementSetting) it.next().clone(cloned));
		cloned.setSettings(clonedSettings);
		
		// Clone dependences.
		ArrayList<Dependence> d = getDependences();
		ArrayList<Dependence> clonedDependences = new ArrayList<Dependence>();
		// With no dependence list the copy ends here, after its settings were already replaced.
		if (d == null)
			return cloned;
		Iterator<Dependence> it2 = d.iterator();
		while (it2.hasNext()) {
			Dependence dependenceToClone = it2.next();
			// Resolving by label on the clone binds the copied dependence to the copied owner
			// setting, not this device's.
			ElementSetting clonedOwnerSetting = cloned.getSettingFromLabel(dependenceToClone.getOwnerSetting().getLabel());
			clonedDependences.add((Dependence)dependenceToClone.clone(cloned, clonedOwnerSetting));
		}
		cloned.setDependences(clonedDependences);
		
		return cloned;
	}
}
