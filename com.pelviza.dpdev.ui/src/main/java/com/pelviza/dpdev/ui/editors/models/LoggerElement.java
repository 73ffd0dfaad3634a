package com.pelviza.dpdev.ui.editors.models;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Element of type 1. cloneLogger gives the copy its own settings and dependences.
 */
public class LoggerElement extends AbstractYMlElement {

	public static final String UNKNOWN_LOGGER_TEXT = "This logger was not found in the loggers template database and has been marked as an unknown logger.";
	
	/**
	 * Creates a <code>LoggerElement</code> object using the given parameters.
	 * 
	 * @param driver The logger's driver.
	 * @param label The logger's label.
	 * @param name The logger's name.
	 * @param description The logger's description.
	 * @param icon The logger's icon.
	 * @param enabled Indicates if the logger is enabled.
	 * @param isUnknown Indicates if the logger is an unknown logger.
	 */
	public LoggerElement(String driver, String label, String name, String description,
			String icon, boolean enabled, boolean isUnknown) {
		// Element type 1: logger.
		super(1, driver, label, name, description, icon, enabled, isUnknown);
	}
	
	/**
	 * Creates a <code>LoggerElement</code> object using the given parameters.
	 * 
	 * @param driver The logger's driver.
	 * @param label The logger's label.
	 * @param name The logger's name.
	 */
	public LoggerElement(String driver, String label, String name) {
		// Type code 1, the same as in the full constructor.
		super(1, driver, label, name);
	}
	
	/**
	 * Creates a <code>LoggerElement</code> object using the given parameters.
	 * 
	 * @param label The logger's label.
	 */
	public LoggerElement(String label) {
		super(1, "", label, "");
	}
	
	/**
	 * Clones the current logger, including settings and dependences.
	 * 
	 * @return The cloned logger.
	 * 
	 * @throws CloneNotSupportedException if the object's class does not
	 *         support the {@code Cloneable} interface. Subclasses
	 *         that override the {@code clone} method can also
	 *         throw this exception to indicate that an instance cannot
	 *         be cloned.
	 */
	public LoggerElement cloneLogger() throws CloneNotSupportedException {
		// Settings are replaced before dependences because each copied dependence finds its owner
		// setting by label on the clone.
		LoggerElement cloned = (LoggerElement) clone();
		// Clone settings.
		ArrayList<ElementSetting> s = getSettings();
		ArrayList<ElementSetting> clonedSettings = new ArrayList<ElementSetting>();
		// getSettings() must not return null; only the dependence list is checked for null.
		Iterator<ElementSetting> it = s.iterator();
		while (it.hasNext())
			clonedSettings.add((ElementSetting) it.next().clone(cloned));
		cloned.setSettings(clonedSettings);
		
		// Clone dependences.
		ArrayList<Dependence> d = getDependences();
		ArrayList<Dependence> clonedDependences = new ArrayList<Dependence>();
		// With no dependence list, the copy ends with only its settings replaced.
		if (d == null)
			return cloned;
		Iterator<Dependence> it2 = d.iterator();
		while (it2.hasNext()) {
			Dependence dependenceToClone = it2.next();
			// The label lookup on the clone binds the copied dependence to the copied owner
			// setting.
			ElementSetting clonedOwnerSetting = cloned.getSettingFromLabel(dependenceToClone.getOwnerSetting().getLabel());
			clonedDependences.add((Dependence)dependenceToClone.clone(cloned, clonedOwnerSetting));
		}
		cloned.setDependences(clonedDependences);
		
		return cloned;
	}
}
