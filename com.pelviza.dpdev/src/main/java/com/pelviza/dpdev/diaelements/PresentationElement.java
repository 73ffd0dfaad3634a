package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The presentation element represent either the components or the routines of 
 * the application.
 * @see AbstractYMlElement
 */
public class PresentationElement extends AbstractYMlElement {
	/**
	 * Defaults to false; set only through setThread.
	 */
	private boolean isThread = false;					//Indicate that the presentation is a thread
	public static final String UNKNOWN_PRESENTATION_TEXT = "This presentation was not found in the presentations template database and has been marked as an unknown presentation.";
	
	/**
	 * Construct a new Presentation element with the following properties.
	 * @param name String naming the presentation name
	 * @param labelText String naming the label of the presentation
	 * @param id String that represents the id of the element
	 * @param descriptionText String that describe the presentation
	 * @param toolTipText String that shows up as tooltip for the presentation
	 * @param isPublic boolean to mark public presentations
	 * @param isOptional boolean to mark optional presentations
	 */
	public PresentationElement(String name, String labelText, String id,  
							   String descriptionText, String toolTipText,
							   boolean isPublic, boolean isOptional){
		super(2,						//presentation element type
			  name, 
			  labelText, 
			  id,                  
			  descriptionText,
			  toolTipText, 
			  isPublic,
			  isOptional);
	}
	
	/**
	 * Construct a new Presentation element with the following properties.
	 * @param name String naming the presentation name
	 * @param labelText String naming the label of the presentation
	 * @param id String that represents the id of the element
	 */
	public PresentationElement(String name, String labelText, String id){
		super(2, 
			  name, 
			  labelText, 
			  id);
	}
	
	/**
	 * Construct a new Presentation element with the following properties.
	 * @param name String naming the presentation
	 */
	public PresentationElement(String name){
		// The single argument goes into the label text slot, while name and id are passed as empty
		// strings.
		super(2,
				"", 
				name, 
				"");		
	}
	
	/**
	 * Set the presentation to be a thread.
	 * @param isThread
	 */
	public void setThread(boolean isThread){
		this.isThread = isThread;
	}
	
	/**
	 * Return if the presentation is a thread.
	 * @return true if the presentation is a thread. FALSE otherwise.
	 */
	public boolean isThread(){
		return isThread;
	}
	
	/**
	 * Clone the presentation
	 * @return a cloned presentation.
	 * @throws CloneNotSupportedException
	 */
	public PresentationElement clonePresentation() throws CloneNotSupportedException{
		// Settings are cloned and installed on the copy before the dependences, because an owned
		// dependence finds its new owner by looking up the owner's label in the copy's settings.
		// Reversing the order would search a list that setSettings has not yet replaced.
		PresentationElement clonedPresentation = (PresentationElement) this.clone();
		
		//clone settings
		ArrayList settings = this.getSettings();
		ArrayList clonedSettings = new ArrayList();
		// getSettings() is iterated with no null check, so a presentation must hold a settings
		// list, possibly empty, before it is cloned.
		for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
			ElementSetting currentElementSetting = (ElementSetting) iterator.next();
			ElementSetting clonedSetting = (ElementSetting) currentElementSetting.clone(clonedPresentation);
			clonedSettings.add(clonedSetting);
		}
		clonedPresentation.setSettings(clonedSettings);
		
		//clone dependences
		ArrayList dependences = this.getDependences();
		ArrayList clonedDependences = new ArrayList();
		
		// A null dependence list is allowed. setDependences is then skipped and the copy keeps
		// whatever list this.clone() gave it.
		if(dependences != null){
			for (Iterator iterator = dependences.iterator(); iterator.hasNext();) {
				Dependence currentDependence = (Dependence) iterator.next();
				Dependence clonedDependence;
				if(currentDependence.getOwnerSetting() != null){
					// The owner is found by label in the cloned settings, not by reference, so the
					// new dependence points at the copied setting rather than the original.
					clonedDependence = (Dependence) currentDependence.clone(clonedPresentation,clonedPresentation.getSettingFromLabel(currentDependence.getOwnerSetting().getLabel()));
				}
				else{
					clonedDependence = (Dependence) currentDependence.clone(clonedPresentation);
				}
				clonedDependences.add(clonedDependence);
			}
			clonedPresentation.setDependences(clonedDependences);
		}

		return clonedPresentation;
	}
}
