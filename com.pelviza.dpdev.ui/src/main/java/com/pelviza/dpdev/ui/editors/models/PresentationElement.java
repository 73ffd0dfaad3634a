package com.pelviza.dpdev.ui.editors.models;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Element of type 2. clonePresentation gives the copy its own settings and dependences so edits to
 * it do not reach this one.
 */
public class PresentationElement extends AbstractYMlElement {

	public static final String UNKNOWN_PRESENTATION_TEXT = "This presentation was not found in the presentations template " +
			"database and has been marked as an unknown presentation.";
	
	/**
	 * Creates a <code>PresentationElement</code> object using the given parameters.
	 * 
	 * @param driver The presentation's driver.
	 * @param label The presentation's label.
	 * @param name The presentation's name.
	 * @param description The presentation's description.
	 * @param icon The presentation's icon.
	 * @param enabled Indicates if the presentation is enabled.
	 * @param isUnknown Indicates if the presentation is an unknown presentation.
	 */
	public PresentationElement(String driver, String label, String name, String description,
			String icon, boolean enabled, boolean isUnknown) {
		// Element type 2: presentation.
		super(2, driver, label, name, description, icon, enabled, isUnknown);
	}
	
	/**
	 * Creates a <code>PresentationElement</code> object using the given parameters.
	 * 
	 * @param driver The presentation's driver.
	 * @param label The presentation's label.
	 * @param name The presentation's name.
	 */
	public PresentationElement(String driver, String label, String name) {
		// Type code 2, the same as in the full constructor.
		super(2, driver, label, name);
	}
	
	/**
	 * Creates a <code>PresentationElement</code> object using the given parameters.
	 * 
	 * @param label The presentation's label.
	 */
	public PresentationElement(String label) {
		super(2, "", label, "");
	}
	
	/**
	 * Clones the current presentation, including settings and dependences.
	 * 
	 * @return The cloned presentation.
	 * 
	 * @throws CloneNotSupportedException if the object's class does not
	 *         support the {@code Cloneable} interface. Subclasses
	 *         that override the {@code clone} method can also
	 *         throw this exception to indicate that an instance cannot
	 *         be cloned.
	 */
	public PresentationElement clonePresentation() throws CloneNotSupportedException {
		// Settings are replaced before dependences because each copied dependence finds its owner
		// setting by label on the clone.
		PresentationElement cloned = (PresentationElement) clone();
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
		// With no dependence list, the copy ends after its settings were replaced.
		if (d == null)
			return cloned;
		Iterator<Dependence> it2 = d.iterator();
		while (it2.hasNext()) {
			Dependence dependenceToClone = it2.next();
			// Looking up by label on the clone binds the copied dependence to the copied owner
			// setting.
			ElementSetting clonedOwnerSetting = cloned.getSettingFromLabel(dependenceToClone.getOwnerSetting().getLabel());
			clonedDependences.add((Dependence)dependenceToClone.clone(cloned, clonedOwnerSetting));
		}
		cloned.setDependences(clonedDependences);
		
		return cloned;
	}
}
