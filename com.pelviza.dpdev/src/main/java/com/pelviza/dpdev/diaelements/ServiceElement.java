package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The service element represent the services of the application.
 * @see AbstractYMlElement
 */
public class ServiceElement extends AbstractYMlElement {
	/**
	 * Defaults to false; changed only through setThread.
	 */
	private boolean isThread = false;					//Indicate that the service is a thread
	public static final String UNKNOWN_SERVICE_TEXT = "This presentation was not found in the services template database and has been marked as an unknown service.";
	
	/**
	 * Construct a new Service element with the following properties.
	 * @param name String naming the service name
	 * @param labelText String naming the label of the service
	 * @param id String that represents the id of the element
	 * @param descriptionText String that describe the service
	 * @param toolTipText String that shows up as tooltip for the service
	 * @param isPublic boolean to mark public services
	 * @param isOptional boolean to mark optional services
	 */
	public ServiceElement(String name, String labelText, String id,  
							   String descriptionText, String toolTipText,
							   boolean isPublic, boolean isOptional){
		super(3,						//service element type
			  name, 
			  labelText, 
			  id,                  
			  descriptionText,
			  toolTipText, 
			  isPublic,
			  isOptional);
	}
	
	/**
	 * Construct a new Service element with the following properties.
	 * @param name String naming the service name
	 * @param labelText String naming the label of the service
	 * @param id String that represents the id of the element
	 */
	public ServiceElement(String name, String labelText, String id){
		super(3, 
			  name, 
			  labelText, 
			  id);
	}
		
	/**
	 * Construct a new Service element with the following properties.
	 * @param name String naming the service
	 */
	public ServiceElement(String name){
		super(3,
				"", 
				name, 
				"");		
	}
	
	/**
	 * Set the service to be a thread.
	 * @param isThread
	 */
	public void setThread(boolean isThread){
		this.isThread = isThread;
	}
	
	/**
	 * Return if the service is a thread.
	 * @return true if the service is a thread. FALSE otherwise.
	 */
	public boolean isThread(){
		return isThread;
	}
	
	/**
	 * Clone the service
	 * @return a cloned service.
	 * @throws CloneNotSupportedException
	 */
	public ServiceElement cloneService() throws CloneNotSupportedException{
		// Settings must be cloned and set on the copy first, because each owned dependence below
		// looks up its owner by label among the copy's settings.
		ServiceElement clonedService = (ServiceElement) this.clone();
		
		//clone settings
		ArrayList settings = this.getSettings();
		ArrayList clonedSettings = new ArrayList();
		// There is no null check here, so the service must already hold a settings list, even an
		// empty one.
		for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
			ElementSetting currentElementSetting = (ElementSetting) iterator.next();
			ElementSetting clonedSetting = (ElementSetting) currentElementSetting.clone(clonedService);
			clonedSettings.add(clonedSetting);
		}
		clonedService.setSettings(clonedSettings);
		
		//clone dependences
		ArrayList dependences = this.getDependences();
		ArrayList clonedDependences = new ArrayList();
		
		// When there are no dependences, setDependences is never called and the copy keeps the
		// list this.clone() produced.
		if (dependences != null) {
			for (Iterator iterator = dependences.iterator(); iterator.hasNext();) {
				Dependence currentDependence = (Dependence) iterator.next();
				Dependence clonedDependence;
				if(currentDependence.getOwnerSetting() != null){
					// Looking up the owner by label in the copy ties the cloned dependence to the
					// cloned setting instead of the original one.
					clonedDependence = (Dependence) currentDependence.clone(clonedService,clonedService.getSettingFromLabel(currentDependence.getOwnerSetting().getLabel()));
				}
				else{
					clonedDependence = (Dependence) currentDependence.clone(clonedService);
				}
				clonedDependences.add(clonedDependence);
			}
			clonedService.setDependences(clonedDependences);
		}
		
		
		return clonedService;
	}
}
