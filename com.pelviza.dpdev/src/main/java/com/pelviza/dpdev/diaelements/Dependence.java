package com.pelviza.dpdev.diaelements;

import java.util.regex.Pattern;

/**
 * Represents a Digi Device Cloud and files handler dependence. 
 * 
 * <p>Dependences are used to link an element with another one. 
 * They are applied over elements or settings and the objective
 * is to change those properties depending on the other element.</p>
 * 
 * <p>Each dependence has an ID, the type of the dependence and the owner 
 * and associated objects.</p>
 * 
 * <p>The ID is used to link both objects in the categories handler.</p>
 * 
 * <p>The type of dependence refers to the property that it modifies on the 
 * owner when it is applied. Possible types of dependences are:
 * <ul>
 *     <li>existence</li>
 *     <li>value</li>
 *     <li>visibility</li>
 *     <li>enablement</li>
 * </ul>
 * </p>
 * 
 * @see AbstractYMlElement
 * @see ElementSetting
 */
public class Dependence implements Cloneable{
	
	// Constants
	public static final String ELEMENT_NAME = "elementName";
	
	/**
	 * ELEMENT_NAME and SETTING_VALUE are marker values of newValue, tested in setNewValue and
	 * matchesDependenceCondition. EXISTENCE, VALUE, VISIBILITY and ENABLEMENT are the values of
	 * type, and EXISTENCE is also compared against dependsOnType.
	 */
	public static final String SETTING_VALUE = "settingValue";
	
	public static final String EXISTENCE = "existence";
	
	public static final String VALUE = "value";
	
	public static final String VISIBILITY = "visibility";
	public static final String ENABLEMENT = "enablement";
	
	// Variables.
	private String dependenceElementID;
	private String type;
	private String newValue;
	private String expression;
	private String dependsOnType;
	
	private AbstractYMlElement associatedElement = null;
	private AbstractYMlElement ownerElement = null;
	
	private ElementSetting associatedSetting = null;
	
	private ElementSetting ownerSetting = null;
	
	/**
	 * Both flags can be set directly or as a side effect of setNewValue and setDependsOnType, and
	 * the last write wins.
	 */
	private boolean dependsOnElementName = false;
	private boolean dependsOnSettingValue = false;
	
	/**
	 * Class constructor. Instantiates a new <code>Dependence</code> object 
	 * with the given parameters.
	 * 
	 * @param type The dependence type.
	 * @param ownerElement The owner element of the dependence.
	 * @param ownerSetting The owner setting of the dependence.
	 * 
	 * @see AbstractYMlElement
	 * @see ElementSetting
	 */
	public Dependence(String type, AbstractYMlElement ownerElement, ElementSetting ownerSetting){
		this.type = type;
		this.ownerElement = ownerElement;
		this.ownerSetting = ownerSetting;
	}
	
	/**
	 * Sets the ID of the element to depend on.
	 * 
	 * @param ID The new dependence element ID.
	 */
	public void setDependenceElementID(String ID){
		this.dependenceElementID = ID;
	}
	
	/**
	 * Returns the ID of the element to depend on.
	 * 
	 * @return The dependence element ID.
	 */
	public String getDependenceElementID(){
		return this.dependenceElementID;
	}
	
	/**
	 * Returns the dependence type.
	 * 
	 * @return The dependence type. It can be:
	 * <ul>
	 * 		<li><code>Dependence.EXISTENCE</code></li>
	 * 		<li><code>Dependence.VALUE</code></li>
	 * 		<li><code>Dependence.VISIBILITY</code></li>
	 * 		<li><code>Dependence.ENABLEMENT</code></li>
	 * </ul>
	 */
	public String getType(){
		return this.type;
	}
	
	/**
	 * Associates the provided element object with this dependence.
	 * 
	 * @param element The object to associate.
	 * 
	 * @see AbstractYMlElement
	 */
	public void setAssociatedElement(AbstractYMlElement element){
		this.associatedElement = element;
	}
	
	/**
	 * Returns the element associated with this dependence.
	 * 
	 * @return The associated element.
	 * 
	 * @see AbstractYMlElement
	 */
	public AbstractYMlElement getAssociatedElement(){
		return this.associatedElement;
	}
	
	/**
	 * Associates the provided setting object with this dependence.
	 * 
	 * @param setting The setting to associate.
	 * 
	 * @see ElementSetting
	 */
	public void setAssociatedSetting(ElementSetting setting){
		this.associatedSetting = setting;
		// A non-null setting records the owner setting as its dependant, even when that owner is
		// null. Passing null only clears the field.
		if(this.associatedSetting != null){
			setting.addDependantSetting(getOwnerSetting());
		}
	}
	
	/**
	 * Returns the associated setting object.
	 * 
	 * @return The setting object associated with this dependence.
	 * 
	 * @see ElementSetting
	 */
	public ElementSetting getAssociatedSetting(){
		return this.associatedSetting;
	}
	
	/**
	 * Sets the owner element of the dependence.
	 * 
	 * @param element The new owner element.
	 * 
	 * @see AbstractYMlElement
	 */
	protected void setOwnerElement(AbstractYMlElement element){
		this.ownerElement = element;
	}
	
	/**
	 * Sets the owner setting of the dependence.
	 * 
	 * @param setting The new owner setting.
	 * 
	 * @see ElementSetting
	 */
	protected void setOwnerSetting(ElementSetting setting){
		this.ownerSetting = setting;
	}
	
	/**
	 * Returns the setting that depends on the associated element.
	 * 
	 * @return The owner setting.
	 * 
	 * @see ElementSetting
	 */
	public ElementSetting getOwnerSetting(){
		return this.ownerSetting;
	}
	
	/**
	 * Returns the element that depends on the associated one.
	 * 
	 * @return The owner element.
	 * 
	 * @see AbstractYMlElement
	 */
	public AbstractYMlElement getOwnerElement(){
		return this.ownerElement;
	}
	
	public void setDependsOnElementName(boolean depends){
		this.dependsOnElementName = depends;
	}
	
	/**
	 * Sets which property of the associated 
	 * element has to be analyzed.
	 * 
	 * @param dependsOnType The type of associated element to be analyzed.
	 */
	public void setDependsOnType(String dependsOnType){
		this.dependsOnType = dependsOnType;
		// dependsOnType must be non-null. Any type other than EXISTENCE marks this as depending on
		// a setting value, overwriting an earlier setDependsOnSetting.
		this.dependsOnSettingValue = !this.dependsOnType.equals(EXISTENCE);
	}
	
	public String getDependsOnType(){
		return this.dependsOnType;
	}
	
	public void setNewValue(String newValue){
		this.newValue = newValue;
		// newValue must be non-null. ELEMENT_NAME turns the element-name flag on, and other values
		// never turn it off.
		if(this.newValue.equals(ELEMENT_NAME)){
			this.dependsOnElementName = true;
		}
	}
	
	public String getNewValue(){
		return this.newValue;
	}
	
	public void setExpression(String expression){
		this.expression = expression;
	}
	
	public String getExpression(){
		return this.expression;
	}
	/**
	 * Sets whether the dependence depends on a setting value.
	 * 
	 * @param dependsOnSettingValue <code>true</code> if the 
	 * dependency depends on a setting value, <code>false</code> otherwise.
	 * 
	 * @see ElementSetting
	 */
	public void setDependsOnSetting(boolean dependsOnSettingValue){
		this.dependsOnSettingValue = dependsOnSettingValue;
	}
	
	/**
	 * Checks whether the dependence depends on element name.
	 * 
	 * @return <code>true</code> if the dependency depends on the name of the element, 
	 * <code>false</code> otherwise.
	 */
	public boolean dependsOnElementName(){
		return this.dependsOnElementName;
	}
	
	/**
	 * Checks whether the dependence depends on the value of a setting.
	 * 
	 * @return <code>true</code> if the dependency depends on a setting value, 
	 * <code>false</code> otherwise.
	 */
	public boolean dependsOnSettingValue(){
		return this.dependsOnSettingValue;
	}
	
	public boolean hasExpression(){
		// A null expression and an empty expression both mean no expression.
		if(this.expression == null || this.expression.length() <= 0){
			return false;
		}
		return true;
	}
	
	public boolean isExistenceType() {
		// type must be non-null for these checks, since equals is called on it.
		return this.type.equals(EXISTENCE);
	}
	
	public boolean isVisibilityType() {
		return this.type.equals(VISIBILITY);
	}
	
	public boolean isValueType() {
		return this.type.equals(VALUE);
	}
	
	public boolean isEnablementType() {
		return this.type.equals(ENABLEMENT);
	}
	
	/**
	 * Check whether the current known dependence or associated element matches the 
	 * dependence configured requirements.
	 * 
	 * @return {@code true} if the current dependence matches the dependence condition.
	 */
	public boolean matchesDependenceCondition() {
		// The element-name check takes precedence over the setting-value check, and only looks at
		// whether an element is associated.
		if(dependsOnElementName()){
			if(this.associatedElement == null){
				return false;
			}
			return true;
		}
		
		if(dependsOnSettingValue()){
			if(this.associatedSetting == null){
				return false;
			}
			// Order matters: a missing setting fails, SETTING_VALUE passes without reading the
			// value, and a null expression passes. newValue must be non-null at this point.
			if(this.newValue.equals(SETTING_VALUE)){
				return true;
			}
			if(this.expression == null){
				return true;
			}
			String value = this.associatedSetting.getValue();
			// Pattern.matches must match the whole value. For example, "on|off" matches "on" but
			// not "online". An invalid expression throws PatternSyntaxException.
			return Pattern.matches(this.expression, value);
		}
		
		// A dependence with neither flag set always matches.
		return true;
	}
	
	/**
	 * Creates a new object which is identical to the current one.
	 * 
	 * @param elem The new owner element.
	 * @param sett The new owner setting.
	 */
	public Object clone(AbstractYMlElement elem, ElementSetting sett) throws CloneNotSupportedException{
		// super.clone is a shallow copy, so strings and flags are shared with the original.
		Dependence dep = (Dependence) super.clone();
		dep.setOwnerElement(elem);
		dep.setOwnerSetting(sett);
		// Clear the associations so they are resolved again 
		// for the new owner.
		dep.setAssociatedSetting(null);
		dep.setAssociatedElement(null);
		return dep;
	}
	
	/**
	 * Creates a new object which is identical to the current one.
	 * 
	 * @param elem The new owner element.
	 */
	public Object clone(AbstractYMlElement elem) throws CloneNotSupportedException{
		// Only the owner element changes. The owner setting and both associations are those of the
		// original.
		Dependence dep = (Dependence) super.clone();
		dep.setOwnerElement(elem);
		return dep;
	}
}
