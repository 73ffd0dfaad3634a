/*
 * Holds one configured element (its driver, name, position, comments, settings list and free-form
 * unknown settings text) that YMLWritter turns into YML. The model and the writer call each other:
 * computeSettings renders settings through YMLWritter.writeSetting and writeSettings with a
 * StringWriter-backed YMLBufferedWriter. That text goes either into a dictionary setting's value
 * or, for list-style elements, into unknownSettings, which the writer then prints as is.
 * Dependences are built from the settings by setDependencesFromSettings or given through
 * setDependences. getRequiredDrivers only reads that list, so one of them must run first.
 */
package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.ui.editors.YMLWritter;
import com.pelviza.dpdev.ui.editors.YMLWritter.YMLBufferedWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractYMlElement implements Cloneable {

	/**
	 * Type codes kept in the protected type field and returned by getType; each constructor takes
	 * one of them.
	 */
	public static final int DEVICE_ELEMENT = 0;
	public static final int LOGGER_ELEMENT = 1;
	public static final int PRESENTATION_ELEMENT = 2;
	public static final int SERVICE_ELEMENT = 3;

	protected int type;

	/**
	 * The string fields start as empty strings, so hasUnknownSettings, hasComments and hasIcon can
	 * call trim or length on them; setters must not pass null for these.
	 */
	private String driver = "";
	private String name = "";
	private String unknownSettings = "";
	private String description = "";
	private String label = "";
	/**
	 * The only string field without an initialiser: it stays null until setDefaultName is called.
	 */
	private String defaultName;
	private String comments = "";
	private String icon = "";
	private String template = "";

	private Category parentCategory = null;
	private boolean enabled = true;
	private boolean isUnknown = false;
	/**
	 * When true, computeSettings renders the whole settings list into unknownSettings, and
	 * YMLWritter prints that text instead of walking the settings.
	 */
	private boolean settingsAsList = false;
	private boolean unique = false;

	/**
	 * YMLWritter.writeElements emits a map's elements by position from 0 to size-1. An element
	 * whose position falls outside that range is not written, and elements sharing a position are
	 * all written.
	 */
	private int position;

	/**
	 * Stays null until setSettings or addSetting is called; hasSettings and getSettings treat null
	 * and empty alike.
	 */
	private ArrayList<ElementSetting> settings = null;
	private ArrayList<Dependence> dependences = null;

	/**
	 * Short form: empty description and icon, enabled, and not marked unknown.
	 */
	protected AbstractYMlElement(int type, String driver, String label,
			String name) {
		this(type, driver, label, name, "", "", true, false);
	}

	protected AbstractYMlElement(int type, String driver, String label,
			String name, String description, String icon, boolean enabled,
			boolean isUnknown) {
		this.type = type;
		this.driver = driver;
		this.label = label;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.enabled = enabled;
		this.isUnknown = isUnknown;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean hasTemplate() {
		if (this.template != null && this.template.length() > 0)
			return true;
		return false;
	}

	public String getTemplate() {
		return this.template;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isUnique() {
		return this.unique;
	}

	public void setCategory(Category category) {
		this.parentCategory = category;
	}

	public Category getCategory() {
		return this.parentCategory;
	}

	public void setSettingsAsList(boolean settingsAsList) {
		this.settingsAsList = settingsAsList;
	}

	public boolean areSettingsAsList() {
		return this.settingsAsList;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDriver() {
		return driver;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUnknownSettings(String unknownSettings) {
		this.unknownSettings = unknownSettings;
	}

	/**
	 * Trimming makes whitespace-only text count as no unknown settings, so such an element gets no
	 * settings block unless a setting needs writing.
	 */
	public boolean hasUnknownSettings() {

		if (this.unknownSettings.trim().length() > 0)
			return true;
		return false;
	}

	public String getUnknownSettings() {
		return unknownSettings;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getDefaultName() {
		return this.defaultName;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean hasComments() {

		if (this.comments.length() > 0)
			return true;
		return false;
	}

	public String getComments() {
		return comments;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean hasIcon() {

		if (this.icon.length() > 0)
			return true;
		return false;
	}

	public String getIcon() {
		return this.icon;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setUnknown(boolean isUnknown) {
		this.isUnknown = isUnknown;
	}

	public boolean isUnknown() {
		return isUnknown;
	}

	public int getType() {
		return type;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setSettings(ArrayList<ElementSetting> settings) {
		this.settings = settings;
	}

	public boolean hasSettings() {
		if (this.settings == null || this.settings.size() == 0)
			return false;
		return true;
	}

	/**
	 * Returns the live list only when it is non-empty; otherwise it returns a new empty list, so
	 * items added to that returned list are not stored on the element.
	 */
	public ArrayList<ElementSetting> getSettings() {
		if (this.settings != null && this.settings.size() > 0)
			return settings;
		return new ArrayList<ElementSetting>();
	}

	/**
	 * Return the setting that matches with the yml field passed as parameter
	 * only at the top level of the array list.
	 * 
	 * @param ymlField
	 *            the field to get the setting from.
	 * @param parentSetting
	 *            the parent setting where to find the setting to return.
	 * @return the setting if found, null otherwise.
	 */
	public ElementSetting getSetting(String ymlField, ElementSetting parentSetting) {

		// Only the top-level list is searched; with a non-null parentSetting nothing is searched
		// and null is returned.
		if (this.settings != null && parentSetting == null) {
			ElementSetting setting = null;
			Iterator<ElementSetting> it = this.settings.iterator();
			while (it.hasNext()) {
				setting = it.next();
				if (setting.getYmlField().equals(ymlField))
					return setting;
			}
		}

		return null;
	}

	/**
	 * Appends at the end, skipping a setting the list already contains by equals, so settings keep
	 * insertion order.
	 */
	public void addSetting(ElementSetting setting) {
		if (this.settings == null) {
			this.settings = new ArrayList<ElementSetting>();
			this.settings.add(setting);
		} else if (!this.settings.contains(setting))
			this.settings.add(setting);
	}

	public void clearSettings() {
		if (this.settings != null)
			this.settings.clear();
	}

	public void setDependences(ArrayList<Dependence> dependences) {
		this.dependences = dependences;
	}

	private void addDependence(Dependence listDependence) {

		if (this.dependences == null)
			this.dependences = new ArrayList<Dependence>();

		if (!this.dependences.contains(listDependence))
			this.dependences.add(listDependence);

	}

	public boolean hasDependences() {

		if (this.dependences != null && this.dependences.size() > 0)
			return true;

		return false;
	}

	public ArrayList<Dependence> getDependences() {
		return this.dependences;
	}

	public void setDependencesFromSettings() {

		if (!hasSettings())
			return;

		Iterator<ElementSetting> it = this.settings.iterator();

		while (it.hasNext()) {
			ElementSetting setting = it.next();
			// Each setting that declares a dependence yields one Dependence owned by this element
			// and that setting.
			if (setting.hasDependence()) {
				Dependence elementDependence = new Dependence(
						setting.getDependenceDriver(),
						setting.getDependenceSetting(), this, setting);
				addDependence(elementDependence);
			}
		}
	}

	/**
	 * Returns a list of Driver required by this driver. This method assumes
	 * that settings and dependences have been initialized before.
	 * 
	 * @return the list of driver required.
	 */
	public ArrayList<String> getRequiredDrivers() {

		// Collects distinct drivers in first-seen order; for example, dependences on drivers A, B,
		// A give the list [A, B].
		ArrayList<String> requiredDrivers = new ArrayList<String>();

		if (hasDependences()) {
			Iterator<Dependence> it = this.dependences.iterator();

			while (it.hasNext()) {
				Dependence dep = it.next();
				if (!requiredDrivers.contains(dep.getRequiredDriver()))
					requiredDrivers.add(dep.getRequiredDriver());
			}
		}

		return requiredDrivers;
	}

	public ElementSetting getSettingFromLabel(String label) {

		if (getSettings() != null) {
			Iterator<ElementSetting> it = getSettings().iterator();

			while (it.hasNext()) {
				ElementSetting setting = it.next();
				// Returns the first top-level setting with this label; children are not searched.
				if (setting.getLabel().equals(label))
					return setting;
			}
		}

		return null;
	}

	public ElementSetting getSettingFromYMLField(String ymlField) {

		if (getSettings() != null) {
			Iterator<ElementSetting> it = getSettings().iterator();

			while (it.hasNext()) {
				ElementSetting setting = it.next();
				if (setting.getYmlField().equals(ymlField))
					return setting;
			}
		}

		return null;

	}

	/**
	 * Each call recomputes values from the children, so it can run again after children change. In
	 * dictionary mode, dictionary and text settings get their value rebuilt. In list mode, the
	 * full YML for all settings goes into unknownSettings. A template fills unknownSettings only
	 * when nothing else did.
	 */
	public void computeSettings() {

		if (getSettings() != null && getSettings().size() > 0) {

			if (!areSettingsAsList()) {
				Iterator<ElementSetting> it = getSettings().iterator();

				while (it.hasNext()) {
					ElementSetting setting = it.next();

					if (setting.getType() == ElementSetting.CODE_TYPE_SETTING) {
						// Dictionary value is the YML text of its children.
						if (setting.hasChildren()) {
							// Cleared first so the children's text is rebuilt rather than appended
							// to an earlier result.
							setting.setValue("");

							ArrayList<ElementSetting> childSetting = setting
									.getChildren();
							Iterator<ElementSetting> childIt = childSetting
									.iterator();

							while (childIt.hasNext()) {

								// Each child gets its own writer, and its text is appended to the
								// value. Level 3 indents a non-list child by three four-space
								// tabs. force is true, so children are written even when they hold
								// default values.
								YMLBufferedWriter out = new YMLBufferedWriter(
										new StringWriter());

								try {
									YMLWritter.writeSetting(out, this,
											childIt.next(), 3, true, true);
									out.flush();
									setting.setValue(setting.getValue()
											+ out.getFileContent());
								} catch (IOException e) {
									// A child whose writing fails is left out, and the remaining
									// children are still appended.
									e.printStackTrace();
								}

							}
						} else {
							// With no children, the dictionary value falls back to the default
							// value.
							setting.setValue(setting.getDefaultValue());
						}
					} else if (setting.getType() == ElementSetting.TEXT_TYPE_SETTING) {
						// Children are joined into an inline list of quoted values.
						String value = "";

						if (setting.hasChildren()) {
							// Builds an inline list; for example, children "a" and "b" give ["a",
							// "b"]. Because the result starts with "[", YMLWritter writes it
							// unquoted. A text setting without children keeps its value.
							value = "[\"";

							Iterator<ElementSetting> childIt = setting
									.getChildren().iterator();

							while (childIt.hasNext()) {
								ElementSetting sett = childIt.next();

								if (value.equals("[\""))
									value += sett.getValue();
								else
									value += "\", \"" + sett.getValue();
							}

							value += "\"]";

							setting.setValue(value);
						}
					}

				}
			} else {
				// Settings are written forced at level 2, and the text replaces any earlier
				// unknownSettings; if writing fails, the earlier text is kept.
				YMLBufferedWriter out = new YMLBufferedWriter(
						new StringWriter());

				try {
					YMLWritter.writeSettings(out, this, getSettings(), 2, true);
					setUnknownSettings(out.getFileContent());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// The template is a fallback: it is used only when the settings produced no
			// unknown-settings text.
			if (hasTemplate() && !hasUnknownSettings())
				setUnknownSettings(this.template);

		} else {
			if (hasTemplate())
				setUnknownSettings(this.template);
		}
	}

}
