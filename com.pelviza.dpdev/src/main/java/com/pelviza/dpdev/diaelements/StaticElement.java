package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The static element represent the comments and special tags found in the
 * application diagram description.   
 * @see AbstractYMlElement
 */
public class StaticElement extends AbstractYMlElement {
	public static final String UNKNOWN_STATIC_TEXT = "This static element was not found in the static template database and has been marked as an unknown.";
	
	/**
	 * Construct a new Static element with the following properties.
	 * @param name String naming the static element label
	 * @param labelText String naming the label of the static element
	 * @param id String that represents the id of the static element
	 * @param descriptionText String that describe the static element
	 * @param toolTipText String that shows up as tooltip for the static element
	 * @param isPublic boolean to mark public static element
	 * @param isOptional boolean to mark optional static element
	 */
	public StaticElement(String name, String labelText, String id, 
			  String descriptionText, String toolTipText, boolean isPublic, boolean isOptional){
		super(4,						//static element type
			  name, 
			  labelText, 
			  id, 
			  descriptionText, 
			  toolTipText, 
			  isPublic, 
			  isOptional);
	}
	
	/**
	 * Construct a new Static element with the following properties.
	 * @param name String naming the Static name
	 * @param labelText String naming the label of the Static
	 * @param id String that represents the id of the element
	 */
	public StaticElement(String name, String labelText, String id){
		super(4, 
			  name, 
			  labelText, 
			  id);
	}
	
	/**
	 * Construct a new Static element with the following properties.
	 * @param name String naming the Static Element
	 */
	public StaticElement(String name){
		// The argument lands in the label text position; name and id are empty strings.
		super(4,
				"", 
				name, 
				"");		
	}
	
	/**
	 * Clone the static element
	 * @return a cloned static element
	 * @throws CloneNotSupportedException
	 */
	public StaticElement cloneStatic() throws CloneNotSupportedException{
		// Settings are copied and installed before the dependences so that owned dependences can
		// find their copied owner setting by label.
		StaticElement clonedStatic = (StaticElement) this.clone();
		ArrayList settings = this.getSettings();
		ArrayList clonedSettings = new ArrayList();
		
		//clone settings
		for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
			ElementSetting currentElementSetting = (ElementSetting) iterator.next();
			ElementSetting clonedSetting = (ElementSetting) currentElementSetting.clone(clonedStatic);
			clonedSettings.add(clonedSetting);
		}
		clonedStatic.setSettings(clonedSettings);
		
		//clone dependences
		ArrayList dependences = this.getDependences();
		ArrayList clonedDependences = new ArrayList();
		
		// With a null dependence list the copy keeps what this.clone() gave it, because
		// setDependences is not reached.
		if(dependences != null){
			for (Iterator iterator = dependences.iterator(); iterator.hasNext();) {
				Dependence currentDependence = (Dependence) iterator.next();
				Dependence clonedDependence;
				if(currentDependence.getOwnerSetting() != null){
					// Matching by label makes the dependence refer to the copy's setting, not the
					// source element's.
					clonedDependence = (Dependence) currentDependence.clone(clonedStatic,clonedStatic.getSettingFromLabel(currentDependence.getOwnerSetting().getLabel()));
				}
				else{
					clonedDependence = (Dependence) currentDependence.clone(clonedStatic);
				}
				clonedDependences.add(clonedDependence);
			}
			clonedStatic.setDependences(clonedDependences);
		}
		return clonedStatic;
	}
}
