/*
 * Records that a setting of an owner element requires a setting of elements using another driver.
 * A required setting equal to "elementName" marks the dependence as being on the element's name.
 * The associated element and setting start null and are filled in later through their setters.
 * clone makes a shallow copy that points to a new owner element and setting. The copy keeps the
 * required driver and setting, the associated element and setting, and the dependsOnName flag.
 */
package com.pelviza.dpdev.ui.editors.models;

public class Dependence implements Cloneable {

	private static final String DEPENDS_ON_NAME_LABEL = "elementName";
	
	private String requiredDriver = "";
	private String requiredSetting = "";
	private AbstractYMlElement associatedElement;
	private AbstractYMlElement ownerElement;
	private ElementSetting ownerSetting;
	private ElementSetting associatedSetting;

	private boolean dependsOnName = false;

	public Dependence(String requiredDriver, String requiredSetting, AbstractYMlElement ownerElement, ElementSetting ownerSetting) {
		super();
		this.requiredDriver = requiredDriver;
		this.requiredSetting = requiredSetting;
		this.ownerElement = ownerElement;
		this.ownerSetting = ownerSetting;
		
		// requiredSetting must not be null here, since equals is called on it.
		if (requiredSetting.equals(DEPENDS_ON_NAME_LABEL))
			dependsOnName = true;
	}

	public String getRequiredDriver() {
		return requiredDriver;
	}

	public String getRequiredSetting() {
		return requiredSetting;
	}

	public void setAssociatedElement(AbstractYMlElement associatedElement) {
		this.associatedElement = associatedElement;
	}

	public AbstractYMlElement getAssociatedElement() {
		return associatedElement;
	}
	
	public void setAssociatedSetting(ElementSetting associatedSetting) {
		this.associatedSetting = associatedSetting;
	}

	public ElementSetting getAssociatedSetting() {
		return associatedSetting;
	}
	
	public void setOwnerElement(AbstractYMlElement ownerElement) {
		this.ownerElement = ownerElement;
	}
	
	public void setOwnerSetting(ElementSetting ownerSetting) {
		this.ownerSetting = ownerSetting;
	}
	
	public AbstractYMlElement getOwnerElement() {
		return ownerElement;
	}
	
	public ElementSetting getOwnerSetting() {
		return ownerSetting;
	}
	
	public boolean dependsOnName() {
		return this.dependsOnName;
	}
	
	public Object clone(AbstractYMlElement ownerElement, ElementSetting ownerSetting) throws CloneNotSupportedException {
		Dependence dep = (Dependence)super.clone();
		dep.setOwnerElement(ownerElement);
		dep.setOwnerSetting(ownerSetting);
		return dep;
	}

}
