package com.pelviza.dpdev.diaelements;

import com.pelviza.dpdev.diautils.YMLWritter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a Digi Device Cloud and files handler abstract element. 
 * 
 * <p>An element is a DIA object which is represented by a driver, label 
 * and other attributes. It can have child elements or not. </p>
 * 
 */
public abstract class AbstractYMlElement implements Cloneable{

	// Constants.
	public static final int DEVICE_ELEMENT = 0;
	/**
	 * The type constants are plain ints. The constructor stores any value it is given in type
	 * without a range check.
	 */
	public static final int LOGGER_ELEMENT = 1;
	public static final int PRESENTATION_ELEMENT = 2;
	public static final int SERVICE_ELEMENT =3;
	public static final int STATIC_ELEMENT =4;
	
	// Variables.
	protected int type = 0;
	
	private int position = 0;
	
	private String driver = "";
	private String name = "";
	private String unknownSettings = "";
	private String description = "";
	private String label = "";
	/**
	 * defaultName and helpURL start as null, while the other strings start empty. Their getters
	 * can therefore return null.
	 */
	private String defaultName;
	private String comments = "";
	private String icon = "";
	private String template = "";
	private String errorMessage = "";
	private String helpURL;
	private String informationMessage;
	
	private boolean enabled = true;
	private boolean isUnknown = false;
	private boolean settingsAsList = false;
	private boolean unique = false;
	
	/**
	 * Both lists stay null until they are set or get a first add. The has/get methods treat null
	 * and empty alike, except getDependences, which returns the raw field.
	 */
	private ArrayList<ElementSetting> settings = null;
	private ArrayList<Dependence> dependences = null;

	private Category parentCategory = null;
	
	/**
	 * Class constructor. Instantiates a new <code>AbstractYMlElement</code> with the given 
	 * parameters.
	 * 
	 * @param type The element type. It can be:
	 * <ul>
	 * 		<li><code>AbstractYMlElement.DEVICE_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.LOGGER_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.PRESENTATION_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.SERVICE_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.STATIC_ELEMENT</code></li>
	 * </ul>
	 * @param driver The element driver.
	 * @param label The element label.
	 * @param name The element name.
	 * @param description The element description.
	 * @param icon The element icon.
	 * @param enabled A boolean indicating whether the element is enabled or not.
	 * @param unique A boolean indicating whether the element is unique or not.
	 */
	protected AbstractYMlElement(int type, String driver, String label, String name, 
			String description, String icon, boolean enabled, boolean unique){
		this.type = type;
		this.driver = driver;
		this.label = label;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.enabled = enabled;
		this.unique = unique;
	}
	/**
	 * Class constructor. Instantiates a new <code>AbstractYMlElement</code> with the given 
	 * parameters.
	 * 
	 * @param type The element type.
	 * @param driver The element driver.
	 * @param label The element label.
	 * @param name The element name.
	 */
	protected AbstractYMlElement(int type, String driver, String label, String name){
		// This form passes an empty description and icon, so hasIcon is false.
		this(type, driver, label, name, "", "", true, false);
	}

	/**
	 * Sets the template of the element.
	 * 
	 * @param template The template of the element.
	 */
	public void setTemplate(String template){
		this.template = template;
	}
	
	/**
	 * Checks whether the element has a template associated or not. 
	 * 
	 * @return <code>true</code> if the element has a template associated, 
	 * <code>false</code> otherwise.
	 */
	public boolean hasTemplate(){
		// A null template and an empty template both count as no template.
		if(this.template != null && this.template.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the element template.
	 *  
	 * @return The element template.
	 */
	public String getTemplate(){
		return this.template;
	}
	
	/**
	 * Sets whether the element is unique or not.
	 * 
	 * @param unique A boolean indicating whether the element is unique or not.
	 */
	public void setUnique(boolean unique){
		this.unique = unique;
	}
	
	/**
	 * Checks whether the element is unique or not.
	 * 
	 * @return <code>true</code> if the element is unique, <code>false</code> otherwise.
	 */
	public boolean isUnique(){
		return this.unique;
	}
	
	/**
	 * Sets the parent category of this element.
	 * 
	 * @param category The new element parent category.
	 */
	public void setCategory(Category category) {
		this.parentCategory = category;
	}
	
	/**
	 * Returns the parent category of this element.
	 * 
	 * @return The parent category of this element.
	 */
	public Category getCategory() {
		return this.parentCategory;
	}
	
	/**
	 * Sets the settings list type as individual or list.
	 * 
	 * @param settingsAsList <code>true</code> if the element settings are 
	 * a list type or not.
	 */
	public void setSettingsAsList(boolean settingsAsList){
		this.settingsAsList = settingsAsList;
	}
	
	/**
	 * Checks whether the element settings are a list type 
	 * or not.
	 * 
	 * @return <code>true</code> if they are a list type, <code>false</code> otherwise.
	 */
	public boolean areSettingsAsList(){
		return settingsAsList;
	}
	/**
	 * Sets the driver of the element.
	 * 
	 * @param driver The driver of the element.
	 */
	public void setDriver(String driver){
		this.driver = driver;
	}
	
	/**
	 * Returns the driver of the element.
	 * 
	 * @return The driver of the element.
	 */
	public String getDriver(){
		return this.driver;
	}
	
	/**
	 * Returns the python file name of the element.
	 * 
	 * @return The python file name.
	 */
	public String getPythonFileName(){
		// The driver must contain ':', or indexOf returns -1 and substring throws. For example,
		// "devices.xbee.sensor:Sensor" gives "devices/xbee/sensor.py".
		String path = this.driver.substring(0, this.driver.indexOf(":")).replace(".", "/");
		return path+".py";
	}
	/**
	 * Sets the name of the element.
	 * 
	 * @param name The new element name.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Returns the name of the element.
	 * 
	 * @return The element name.
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Sets the unknown settings of the element.
	 * 
	 * @param settings The unknown settings.
	 */
	public void setUnknownSettings(String settings){
		this.unknownSettings = settings;
	}
	
	/**
	 * Checks whether the element has unknown settings defined or not.
	 * 
	 * @return <code>true</code> if the element has unknown settings, 
	 * <code>false</code> otherwise.
	 */
	public boolean hasUnknownSettings(){
		// Whitespace-only unknown settings count as absent. The field must not be null, because
		// trim would throw.
		if(this.unknownSettings.trim().length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the element unknown settings.
	 * 
	 * @return The unknown settings of the element.
	 */
	public String getUnknownSettings(){
		return this.unknownSettings;
	}
	
	/**
	 * Sets the description of the element.
	 * 
	 * @param description The new description string.
	 */
	public void setDescription(String description){
		this.description = description;
	}
	
	/**
	 * Returns the element description.
	 * 
	 * @return The element description.
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Sets the element label.
	 * 
	 * @param label The new label string.
	 */
	public void setLabel(String label){
		this.label = label;
	}
	
	/**
	 * Returns the element label.
	 * 
	 * @return The label string.
	 */
	public String getLabel(){
		return this.label;
	}
	
	/**
	 * Sets the default name of the element.
	 * 
	 * @param defaultName The default element name.
	 */
	public void setDefaultName(String defaultName){
		this.defaultName = defaultName;
	}
	
	/**
	 * Returns the default element name.
	 * 
	 * @return The default element name.
	 */
	public String getDefaultName(){
		return this.defaultName;
	}
	
	/**
	 * Sets the comments of the element.
	 * 
	 * @param comments The new element comments.
	 */
	public void setComments(String comments){
		this.comments = comments;
	}
	
	/**
	 * Checks whether the element has comments or not.
	 * 
	 * @return <code>true</code> is the element has comments, <code>false</code> otherwise.
	 */
	public boolean hasComments(){
		// comments must be non-null here, as length is called on it directly.
		if(this.comments.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the element comments.
	 * 
	 * @return The element comments.
	 */
	public String getComments(){
		return this.comments;
	}
	
	/**
	 * Sets the element icon.
	 * 
	 * @param icon The new element icon.
	 */
	public void setIcon(String icon){
		this.icon = icon;
	}
	
	/**
	 * Checks whether the element has an icon or not.
	 * 
	 * @return <code>true</code> if the element has an icon, <code>false</code> otherwise.
	 */
	public boolean hasIcon(){
		// icon must be non-null here, as length is called on it directly.
		if(this.icon.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the icon of the element.
	 * 
	 * @return The element icon.
	 */
	public String getIcon(){
		return this.icon;
	}

	/**
	 * Sets the element enabled status.
	 * 
	 * @param enabled <code>true</code> to enable the element, <code>false</code> 
	 * to disable it.
	 */
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
	/**
	 * Checks whether the element is enabled or not.
	 * 
	 * @return <code>true</code> if the element is enabled, 
	 * <code>false</code> otherwise.
	 */
	public boolean isEnabled(){
		return this.enabled;
	}
	
	/**
	 * Sets whether the element is unknown or not.
	 * 
	 * @param isUnknown <code>true</code> if the element is unknown, 
	 * <code>false</code> otherwise.
	 */
	public void setUnknown(boolean isUnknown){
		this.isUnknown = isUnknown;
	}
	
	/**
	 * Checks whether the element is unknown or not.
	 * 
	 * @return <code>true</code> if the element is unknown, 
	 * <code>false</code> otherwise.
	 */
	public boolean isUnknown(){
		return this.isUnknown;
	}
	
	/**
	 * Returns the element type.
	 * 
	 * @return The element type. It can be:
	 * <ul>
	 * 		<li><code>AbstractYMlElement.DEVICE_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.LOGGER_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.PRESENTATION_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.SERVICE_ELEMENT</code></li>
	 * 		<li><code>AbstractYMlElement.STATIC_ELEMENT</code></li>
	 * </ul>
	 */
	public int getType(){
		return this.type;
	}
	
	/**
	 * Sets the position of the element in the list of elements.
	 * 
	 * @param position The new position.
	 */
	public void setPosition(int position){
		this.position = position;
	}
	
	/**
	 * Returns the position of the element in the list of elements.
	 */
	public int getPosition(){
		return this.position;
	}
	
	/**
	 * Sets the element settings.
	 * 
	 * @param settings The new element settings.
	 */
	public void setSettings(ArrayList<ElementSetting> settings){
		this.settings = settings;
	}
	
	/**
	 * Checks whether the element has settings or not.
	 * 
	 * @return <code>true</code> if the element has settings, 
	 * <code>false</code> otherwise.
	 */
	public boolean hasSettings(){
		if(this.settings == null || this.settings.size() == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Checks whether the element has container settings or not.
	 * 
	 * @return <code>true</code> if the element has container settings, 
	 * <code>false</code> otherwise.
	 */
	public boolean hasContainerSettings(){
		if(this.settings == null || this.settings.size() == 0){
			return false;
		}
		for(ElementSetting sett : getSettings()){
			// Setting type 3 marks a container setting.
			if(sett.getType() == ElementSetting.CONTAINER_TYPE_SETTING){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the list of the element container settings.
	 * 
	 * @return The list of the element container settings.
	 */
	public ArrayList<ElementSetting> getContainerSettings(){
		// This returns null rather than an empty list when no setting has type 3, so callers must
		// check the result.
		if(!hasContainerSettings()){
			return null;
		}
		
		ArrayList<ElementSetting> containers = new ArrayList<ElementSetting>();
		for(ElementSetting sett : getSettings()){
			if(sett.getType() == ElementSetting.CONTAINER_TYPE_SETTING){
				containers.add(sett);
			}
		}
		return containers;
	}
	
	/**
	 * Returns the list of settings of the element.
	 * 
	 * <p>If the element has no settings, a new empty list is returned.</p>
	 * 
	 * @return The list of settings.
	 */
	public ArrayList<ElementSetting> getSettings(){
		// With no settings, a fresh empty list is returned, and adding to it does not attach
		// anything to the element; use addSetting for that. Otherwise the live list is returned,
		// so changes to it change the element.
		if(this.settings == null || this.settings.size() <= 0){
			return  new ArrayList<ElementSetting>();
		}
		return this.settings;
	}
	
	/**
	 * Returns the top level setting of the element with the given YML field.
	 * 
	 * @param ymlField The setting YMLField.
	 * @param parent The setting parent; only <code>null</code> is searched.
	 * 
	 * @return The element setting with the requested information if found, 
	 * <code>null</code> otherwise.
	 */
	public ElementSetting getSetting(String ymlField, ElementSetting parent){
		// Only top-level settings are searched: any non-null parent returns null at once. The
		// first setting whose ymlField equals the argument wins.
		if(this.settings == null || parent != null){
			return null;
		}
		
		for(ElementSetting sett : this.settings){
			if(sett.getYmlField().equals(ymlField)){
				return sett;
			}
		}
		return null;
	}
	
	/**
	 * Adds the provided setting to the element settings list.
	 * 
	 * @param setting The new setting to add.
	 */
	public void addSetting(ElementSetting setting){
		// The first setting goes into the new list unchecked. Later adds skip settings already
		// present according to equals.
		if(this.settings == null){
			this.settings = new ArrayList<ElementSetting>();
			this.settings.add(setting);
		}
		else{
			if(!this.settings.contains(setting)){
				this.settings.add(setting);
			}
		}
	}
	
	/**
	 * Clears the settings list of the element.
	 */
	public void clearSettings(){
		if(this.settings != null){
			this.settings.clear();
		}
	}
	
	/**
	 * Sets the element dependences.
	 * 
	 * @param dependences The element dependences.
	 * 
	 * @see Dependence
	 */
	public void setDependences(ArrayList<Dependence> dependences){
		this.dependences = dependences;
	}
	
	/**
	 * Adds the provided dependence to the list of dependences.
	 * 
	 * @param dependence The dependence to add.
	 */
	public void addDependence(Dependence dependence){
		// Duplicates according to equals are ignored, so repeated calls with the same dependence
		// are harmless.
		if(this.dependences == null){
			this.dependences = new ArrayList<Dependence>();
		}
		if(!this.dependences.contains(dependence)){
			this.dependences.add(dependence);
		}
	}
	
	/**
	 * Checks whether the element has dependences or not.
	 * 
	 * @return <code>true</code> if the element has dependences, <code>false</code> otherwise.
	 */
	public boolean hasDependences(){
		if(this.dependences == null || this.dependences.size() <= 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the dependences of the element.
	 * 
	 * @return The element dependences.
	 */
	public ArrayList<Dependence> getDependences(){
		// This may return null. Check hasDependences first.
		return this.dependences;
	}
	
	/**
	 * Sets the element dependences from the element settings information.
	 */
	public void setDependencesFromSettings(){
		if(!hasSettings()){
			return;
		}
		
		// Only dependences keyed to the element name are copied to the element.
		// setExternalDependences runs for every setting, with or without a dependence.
		for(ElementSetting sett : this.settings){
			if(sett.hasDependence()){
				Dependence dep = sett.getDependence();
				// Copy the element dependence to this list.
				// Technically it should be only one dependence, 
				// but [sometimes] drivers contain more than one dependence 
				// in a single set of settings.
				if(dep.dependsOnElementName()){
					addDependence(dep);
				}
			}
			sett.setExternalDependences();
		}
	}
	
	/**
	 * Returns the list of required drivers by this element.
	 * 
	 * @return The list of required drivers.
	 */
	public ArrayList<String> getRequiredDrivers(){
		// The result is never null, and it is empty when there are no dependences.
		ArrayList<String> drivers = new ArrayList<String>();
		if(!hasDependences()){
			return drivers;
		}
		
		for(Dependence dep : this.dependences){
			// Only dependences whose dependsOnType is EXISTENCE contribute. Each must have
			// dependsOnType set, or equals throws. IDs are deduplicated and kept in first-seen
			// order.
			if(dep.getDependsOnType().equals(Dependence.EXISTENCE)){
				if(!drivers.contains(dep.getDependenceElementID())){
					drivers.add(dep.getDependenceElementID());
				}
			}
		}
		return drivers;
	}
	/**
	 * Returns the element setting related with the given label.
	 * 
	 * @param label The setting label.
	 * 
	 * @return The element setting, or <code>null</code> if it is not found.
	 */
	public ElementSetting getSettingFromLabel(String label){
		if(getSettings() == null){
			return null;
		}
		// The first setting whose label equals the argument wins.
		for(ElementSetting set : getSettings()){
			if(set.getLabel().equals(label)){
				return set;
			}
		}
		return null;
	}
	
	/**
	 * Returns the element setting related with the given YMLField.
	 * 
	 * @param ymlField The setting YMLField.
	 * 
	 * @return The element setting, or <code>null</code> if it is not found.
	 */
	public ElementSetting getSettingFromYMLField(String ymlField){
		if(getSettings() == null){
			return null;
		}
		for(ElementSetting set : getSettings()){
			if(set.getYmlField().equals(ymlField)){
				return set;
			}
		}
		return null;
	}

	/**
	 * Returns the error message of the last element validation.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	/**
	 * Validates the element settings.
	 * 
	 * @return <code>true</code> if the settings validation succeed, <code>false</code> otherwise.
	 */
	public boolean validateElement(){
		boolean result = true;
		Iterator<ElementSetting> settIt = null;
		// The message is reset on every call, so it only ever describes the latest validation.
		this.errorMessage = "";
		
		if(this.settings != null){
			settIt = this.settings.iterator();
			
			// When settings are a list, the individual settings are not validated here. Every
			// setting is still validated, so each records its own error, but only the first
			// failing message is kept.
			if(!areSettingsAsList()){
				// Validate every setting, keeping the first error message.
				while(settIt.hasNext()){
					ElementSetting set = settIt.next();
					if(!set.validateSetting()){
						if(result){
							this.errorMessage = set.getErrorMessage();
						}
						result = false;
					}
				}
			}
		}

		// This check runs whatever the settings mode. Its message is used only when nothing failed
		// earlier.
		if(hasUnknownSettings() && ElementSetting.isComment(getUnknownSettings())){
			if(result){
				this.errorMessage = "Settings cannot be a comment.";
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * Computes the setting value from the children information.
	 */
	public void computeSettings(){
		// With no settings, a present template overwrites any existing unknown settings.
		if(getSettings() == null || getSettings().size() <= 0){
			if(hasTemplate()){
				setUnknownSettings(getTemplate());
			}
			return;
		}

		if(!areSettingsAsList()){
			for(ElementSetting set : getSettings()){
				// Type 5: value is the YML of its children.
				if(set.getType() == ElementSetting.CODE_TYPE_SETTING){
					String value = "";
					if(set.hasChildren()){
						for(ElementSetting cont : set.getChildren()){
							// Each child is written at indent 3 and the outputs are concatenated.
							// A child whose write throws IOException is left out, and the
							// remaining children are still written.
							YMLWritter.YMLBufferedWriter out = new YMLWritter.YMLBufferedWriter(new StringWriter());
							try {
								YMLWritter.writeSetting(out, this, cont, 3, true, true);
								out.flush();
								value += out.getFileContent();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						set.setValue(value);
					}
					else{
						set.setValue(set.getDefaultValue());
					}
				}
				// Type 0: value is a list of the children values.
				else if(set.getType() == ElementSetting.TEXT_TYPE_SETTING){
					String value = "";
					if(set.hasChildren()){
						// For example, children with values a and b give ["a", "b"]. With no
						// children, the value is left unchanged.
						value = "[\"";
						for(ElementSetting cont : set.getChildren()){
							if(value.equals("[\"")){
								value += cont.getValue();
							}
							else{
								value += "\", \""+cont.getValue();
							}
						}
						value += "\"]";
						set.setValue(value);
					}
				}
			}
		}
		else{
			// In list mode, all settings are serialised as one block at indent 2 into the unknown
			// settings. On IOException, the unknown settings keep their previous content.
			YMLWritter.YMLBufferedWriter out = new YMLWritter.YMLBufferedWriter(new StringWriter());
			try {
				YMLWritter.writeSettings(out, this, getSettings(), 2, true);
				setUnknownSettings(out.getFileContent());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Here the template is only a fallback, used when the step above produced no unknown
		// settings.
		if(hasTemplate() && !hasUnknownSettings()){
			setUnknownSettings(getTemplate());
		}
	}
	
	/**
	 * Resets the element properties to default values.
	 */
	public void resetToDefaults(){
		if(!hasSettings()){
			return;
		}
		
		for(ElementSetting set : getSettings()){
			set.resetToDefaults();
		}
	}
	
	/**
	 * Adds default values to the element settings.
	 */
	public void addDefaultSettings(){
		if(!hasSettings()){
			return;
		}
		
		for(ElementSetting set : getSettings()){
			set.addDefaultSettings();
		}
	}
	
	/**
	 * Sets the URL with the element help information.
	 * 
	 * @param helpURL The element help URL.
	 */
	public void setHelpURL(String helpURL){
		this.helpURL = helpURL;
	}
	
	/**
	 * Returns the URL with the element help information.
	 * 
	 * @return The URL with the help information, <code>null</code> if it
	 * has not been set.
	 */
	public String getHelpURL(){
		return this.helpURL;
	}

	/**
	 * Sets the message shown to the user about this element, for example when it is added.
	 * 
	 * @param informationMessage The element information message.
	 */
	public void setInformationMessage(String informationMessage){
		this.informationMessage = informationMessage;
	}

	/**
	 * Gets the message shown to the user about this element.
	 * 
	 * @return The element information message, or null if it has none.
	 */
	public String getInformationMessage(){
		return this.informationMessage;
	}

	/**
	 * Associates the element dependences with its real object.
	 * 
	 * Also associates the dependences of the element settings.
	 * 
	 * @param associateAll If <code>true</code> it will associate all dependences, 
	 * if <code>false</code> dependences that already have an associated 
	 * element are skipped.
	 */
	public void associateElementDependencies(boolean associateAll){
		if(hasDependences()){
			// The cache is keyed by dependence element ID, so the categories handler is asked once
			// per ID and later dependences with the same ID reuse its element. Only successful
			// associations are cached, so a failed ID is tried again for the next dependence.
			HashMap<String, AbstractYMlElement> deps_elements = new HashMap<String, AbstractYMlElement>();
			for(Dependence dep : getDependences()){
				if(dep.getAssociatedElement() != null && !associateAll){
					// Skip already associated elements.
					continue;
				}
				if(!deps_elements.containsKey(dep.getDependenceElementID())){
					// This needs a category with a categories handler set, or it throws
					// NullPointerException.
					if(getCategory().getCategoriesHandler().associateDependence(dep)){
						deps_elements.put(dep.getDependenceElementID(), dep.getAssociatedElement());
					}
				}
				else{
					dep.setAssociatedElement(deps_elements.get(dep.getDependenceElementID()));
				}
			}
		}
		if(hasSettings()){
			for(ElementSetting set : getSettings()){
				set.associateDependence();
			}
		}
	}
	
	/**
	 * Applies the dependences of this element's settings.
	 */
	public void applyElementDependences(){
		if(hasSettings()){
			for(ElementSetting set : getSettings()){
				set.applySettingDependence();
			}
		}
	}
}
