package com.pelviza.dpdev.ui.editors.models;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Element of type 3. cloneService gives the copy its own settings and dependences.
 */
public class ServiceElement extends AbstractYMlElement {

	public static final String UNKNOWN_SERVICE_TEXT = "This presentation was not found in the services template " +
			"database and has been marked as an unknown service.";
	
	/**
	 * Creates a <code>ServiceElement</code> object using the given parameters.
	 * 
	 * @param driver The service's driver.
	 * @param label The service's label.
	 * @param name The service's name.
	 * @param description The service's description.
	 * @param icon The service's icon.
	 * @param enabled Indicates if the service is enabled.
	 * @param isUnknown Indicates if the service is an unknown service.
	 */
	public ServiceElement(String driver, String label, String name, String description,
			String icon, boolean enabled, boolean isUnknown) {
		// Element type 3: service.
		super(3, driver, label, name, description, icon, enabled, isUnknown);
	}
	
	/**
	 * Creates a <code>ServiceElement</code> object using the given parameters.
	 * 
	 * @param driver The service's driver.
	 * @param label The service's label.
	 * @param name The service's name.
	 */
	public ServiceElement(String driver, String label, String name) {
		// Type code 3, the same as in the full constructor.
		super(3, driver, label, name);
	}
	
	/**
	 * Creates a <code>ServiceElement</code> object using the given parameter.
	 * 
	 * @param label The service's label.
	 */
	public ServiceElement(String label) {
		super(3, "", label, "");
	}
	
	/**
	 * Clones the current service, including settings and dependences.
	 * 
	 * @return The cloned service.
	 * 
	 * @throws CloneNotSupportedException if the object's class does not
	 *         support the {@code Cloneable} interface. Subclasses
	 *         that override the {@code clone} method can also
	 *         throw this exception to indicate that an instance cannot
	 *         be cloned.
	 */
	public ServiceElement cloneService() throws CloneNotSupportedException {
		// Settings are replaced before dependences because each copied dependence finds its owner
		// setting by label on the clone.
		ServiceElement cloned = (ServiceElement) clone();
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
