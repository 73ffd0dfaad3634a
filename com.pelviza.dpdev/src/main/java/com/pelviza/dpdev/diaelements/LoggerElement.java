package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;

/**
 * Represents a Digi Device Cloud and files handler logger element. 
 * 
 * <p>Extends from <code>AbstractYMlElement</code>.</p>

 */
public class LoggerElement extends AbstractYMlElement{
	
	// Constants.
	public static final String UNKNOWN_LOGGER_TEXT = "This logger was not found in the loggers template database and has been marked as an unknown logger.";
	
	/**
	 * Class constructor. Instantiates a new <code>LoggerElement</code> object with the given 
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
	public LoggerElement(String driver, String label, String name, 
			String description, String icon, boolean enabled, boolean unique) {
		super(AbstractYMlElement.LOGGER_ELEMENT, driver, label, name, description, icon, enabled, unique);
	}
	
	/**
	 * Class constructor. Instantiates a new <code>LoggerElement</code> object with the given 
	 * parameters.
	 * 
	 * @param driver The element driver.
	 * @param label The element label.
	 * @param name The element name.
	 */
	public LoggerElement(String driver, String label, String name) {
		super(AbstractYMlElement.LOGGER_ELEMENT, driver, label, name);
	}
	
	/**
	 * Class constructor. Instantiates a new <code>LoggerElement</code> object with the given 
	 * parameters.
	 * 
	 * @param label The element label.
	 */
	public LoggerElement(String label) {
		// Because the driver is empty, getPythonFileName throws for this element until a driver
		// containing ':' is set.
		super(AbstractYMlElement.LOGGER_ELEMENT, "", label, "");
	}
	
	/**
	 * Creates a new object which is identical to the current one.
	 */
	public LoggerElement cloneLogger() throws CloneNotSupportedException{
		// Object.clone is shallow, so the lists are shared until they are replaced below.
		LoggerElement elem = (LoggerElement) this.clone();
		
		ArrayList<ElementSetting> settings = getSettings();
		ArrayList<ElementSetting> cloned_settings = new ArrayList<ElementSetting>();
		for(ElementSetting sett : settings){
			cloned_settings.add((ElementSetting) sett.clone(elem));
		}
		// The settings must be installed first, so that the dependence owners below can be found
		// on the clone by label.
		elem.setSettings(cloned_settings);
		
		ArrayList<Dependence> deps = this.getDependences();
		ArrayList<Dependence> cloned_deps = new ArrayList<Dependence>();
		if(deps != null){
			for(Dependence dep : deps){
				if(dep.getOwnerSetting() != null){
					// The clone's first setting with a matching label becomes the owner, or null
					// if no setting has that label.
					cloned_deps.add((Dependence) dep.clone(elem, 
							elem.getSettingFromLabel(dep.getOwnerSetting().getLabel())));
				}
				else{
					cloned_deps.add((Dependence) dep.clone(elem));
				}
			}
			elem.setDependences(cloned_deps);
		}
		
		return elem;
	}
}
