package com.pelviza.dpdev.ui.editors.models;

/**
 * Fields are public as well as exposed by getters, and nothing here sets or checks them, so each
 * may be null.
 */
public class YMLElement {

	public String name;
	public String driver;
	public Object settings;
	
	/**
	 * Returns the name of this YML element.
	 * 
	 * @return The name of this YML element.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the driver of this YML element.
	 * 
	 * @return The driver of this YML element.
	 */
	public String getDriver() {
		return driver;
	}
	
	/**
	 * Returns the settings of this YML element.
	 * 
	 * @return The settings of this YML element.
	 */
	public Object getSettings() {
		return settings;
	}
}
