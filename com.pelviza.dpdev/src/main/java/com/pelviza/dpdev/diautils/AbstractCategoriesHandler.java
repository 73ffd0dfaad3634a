package com.pelviza.dpdev.diautils;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.Dependence;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * In order to centralize some categories-based common operations for different 
 * implementations, this abstract class contains methods that can be used by all
 * implementations. Subclasses provide the editor-specific operations.
 */
public abstract class AbstractCategoriesHandler {

	public static final String DEPENDENCE_TITLE = "Dependence Element for ";
	public static final String DEPENDENCE_MESSAGE_PART_1 = "Element ";
	public static final String DEPENDENCE_MESSAGE_PART_2 = " requires a ";
	public static final String DEPENDENCE_MESSAGE_PART_3 = " element to set some of its settings. Please, select from the list below the ";
	public static final String DEPENDENCE_MESSAGE_PART_4 = " element you want to use to fill the required settings:";
	
	private Category devices;
	private Category loggers;
	private Category presentations;
	private Category services;
	private Category staticElements;

	private CategorySet categories;
	
	/**
	 * Necessary constructor to set the category handler
	 * 
	 * @param categories: CategorySet including updated distribution information
	 * 
	 * @see CategorySet
	 */
	public AbstractCategoriesHandler(CategorySet categories){
		this.categories = categories;
		if(categories != null){
			// The CategorySet must list its categories in this fixed order: devices, loggers,
			// presentations, services, static. Each one is told this handler owns it. A null set
			// leaves every category field null. The getters then return null, but addElement, the
			// move methods and the search methods will fail.
			this.devices = (Category)this.categories.getCategories().get(0);
			this.devices.setCategoriesHandler(this);
			this.loggers = (Category)this.categories.getCategories().get(1);
			this.loggers.setCategoriesHandler(this);
			this.presentations = (Category)this.categories.getCategories().get(2);
			this.presentations.setCategoriesHandler(this);
			this.services = (Category)this.categories.getCategories().get(3);
			this.services.setCategoriesHandler(this);
			this.staticElements = (Category)this.categories.getCategories().get(4);
			this.staticElements.setCategoriesHandler(this);
		}
	}

	/**
	 * Gets the devices category.
	 * 
	 * @return devices: Category of the devices. 
	 */
	public Category getDevicesCategory(){
		return this.devices;
	}
	
	/**
	 * Gets the loggers category.
	 * 
	 * @return loggers: Category of the loggers. 
	 */
	public Category getLoggersCategory(){
		return this.loggers;
	}
	
	/**
	 * Gets the presentations category.
	 * 
	 * @return presentations: Category of the presentations. 
	 */
	public Category getPresentationsCategory(){
		return this.presentations;
	}
	
	/**
	 * Gets the services category.
	 * 
	 * @return services: Category of the services. 
	 */
	public Category getServicesCategory(){
		return this.services;
	}
	
	/**
	 * Returns the distribution model for this dia file as a {@link CategorySet}.
	 * 
	 * @return categories: CategorySet with the elements of this dia file.
	 * 
	 * @see CategorySet
	 */
	public CategorySet getCategories(){
		return this.categories;
	}

	/**
	 * Gets all devices contained on the configuration/proxy file.
	 * 
	 * @return devices: HashMap that contains the devices available under
	 * 			the Devices category. May be null if categories are not
	 * 			instantiated.
	 * 
	 * @see HashMap
	 */
	public HashMap<String, Object> getDevices(){
		if(this.categories != null){
			// Only the categories reference is checked. This relies on the constructor setting all
			// five category fields whenever it is non-null.
			return this.devices.getChildren();
		}else
			return null;
	}
	
	/**
	 * Gets all loggers contained on the configuration/proxy file.
	 * 
	 * @return loggers: HashMap that contains the loggers available under
	 * 			the Loggers category. May be null if categories are not
	 * 			instantiated.
	 * 
	 * @see HashMap
	 */
	public HashMap<String, Object> getLoggers(){
		if(this.categories != null){
			return this.loggers.getChildren();
		}else
			return null;
	}
	
	/**
	 * Gets all presentations contained on the configuration/proxy file.
	 * 
	 * @return presentations: HashMap that contains the presentations available 
	 * 			under the Presentations category. May be null if categories are not
	 * 			instantiated.
	 * 
	 * @see HashMap
	 */
	public HashMap<String, Object> getPresentations(){
		if(this.categories != null){
			return this.presentations.getChildren();
		}else
			return null;
	}
	
	/**
	 * Gets all services contained on the configuration/proxy file.
	 * 
	 * @return services: HashMap that contains the services available under
	 * 			the Services category. May be null if categories are not
	 * 			instantiated.
	 * 
	 * @see HashMap
	 */
	public HashMap<String, Object> getServices(){
		if(this.categories != null){
			return this.services.getChildren();
		}else
			return null;
	}
	
	/**
	 * Gets all static elements contained on the configuration/proxy file.
	 * 
	 * @return staticElements: HashMap that contains the static elements 
	 * 			available under the Static category. May be null if 
	 * 			categories are not instantiated.
	 * 
	 * @see HashMap
	 */
	public HashMap<String, Object> getStaticElements(){
		if(this.categories != null){
			return this.staticElements.getChildren();
		}else
			return null;
	}
	
	/**
	 * Returns the device element whose name is parsed as job function argument.
	 * 
	 * @param name: {@code String} that contains the name of the device to return.
	 * @return device: {@link DeviceElement} device element with given name, or 
	 * 			{@code null} if there isn't one registered with it, or if devices 
	 * 			are not instantiated.
	 * 
	 * @see DeviceElement
	 */
	public DeviceElement getDevice(String name){
		if(this.categories != null){
			// The cast assumes the devices category holds only DeviceElement children, which
			// addElement keeps for elements added through it.
			return (DeviceElement)this.devices.getChild(name);
		}else
			return null;
	}
	
	/**
	 * Returns the logger element whose name is parsed as job function argument.
	 * 
	 * @param name: {@code String} that contains the name of the logger to return.
	 * @return logger: {@link LoggerElement} logger element with given name, or 
	 * 			{@code null} if there isn't one registered with it, or if loggers 
	 * 			are not instantiated.
	 * 
	 * @see LoggerElement
	 */
	public LoggerElement getLogger(String name){
		if(this.categories != null){
			return (LoggerElement)this.loggers.getChild(name);
		}else
			return null;
	}
	
	/**
	 * Returns the presentation element whose name is parsed as job function argument.
	 * 
	 * @param name: {@code String} that contains the name of the presentation to return.
	 * @return presentation: {@link PresentationElement} presentation element with 
	 * 			given name, or {@code null} if there isn't one registered with it, or 
	 * 			if presentations are not instantiated.
	 * 
	 * @see PresentationElement
	 */
	public PresentationElement getPresentation(String name){
		if(this.categories != null){
			return (PresentationElement)this.presentations.getChild(name);
		}else
			return null;
	}
	
	/**
	 * Returns the service element whose name is parsed as job function argument.
	 * 
	 * @param name: {@code String} that contains the name of the service to return.
	 * @return service: {@link ServiceElement} service element with given name, or 
	 * 			{@code null} if there isn't one registered with it, or if services 
	 * 			are not instantiated.
	 * 
	 * @see ServiceElement
	 */
	public ServiceElement getService(String name){
		if(this.categories != null){
			return (ServiceElement)this.services.getChild(name);
		}else
			return null;
	}
	
	/**
	 * Returns the static element whose name is parsed as job function argument.
	 * 
	 * @param name: {@code String} that contains the name of the static element to return.
	 * @return staticElement: {@link StaticElement} static element with given name, or 
	 * 			{@code null} if there isn't one registered with it, or if static 
	 * 			elements are not instantiated.
	 * 
	 * @see StaticElement
	 */
	public StaticElement getStaticElement(String name){
		if(this.categories != null){
			return (StaticElement)this.staticElements.getChild(name);
		}else
			return null;
	}
	
	/**
	 * Adds the element parsed as argument to the correspondent category/hashmap
	 * 
	 * @param element to add
	 */
	public void addElement(AbstractYMlElement element){
		// An element of none of the five types is silently ignored. The element's position is not
		// set or checked here.
		if(element instanceof DeviceElement)
			this.devices.addChild(element);
		else if(element instanceof LoggerElement)
			this.loggers.addChild(element);
		else if(element instanceof PresentationElement)
			this.presentations.addChild(element);
		else if(element instanceof ServiceElement)
			this.services.addChild(element);
		else if(element instanceof StaticElement)
			this.staticElements.addChild(element);
	}
	
	/**
	 * Gets the last position of the category where the parsed element refers to
	 * 
	 * @param element
	 * @return int with the last position of this category
	 */
	public int getLastElementPosition(AbstractYMlElement element){
		// This is the category size, which is the next free position when positions run 0..n-1:
		// three elements at 0, 1 and 2 give 3. A type outside the five categories gives -1.
		if(element instanceof DeviceElement)
			return this.getDevices().size();
		else if(element instanceof LoggerElement)
			return this.getLoggers().size();
		else if(element instanceof PresentationElement)
			return this.getPresentations().size();
		else if(element instanceof ServiceElement)
			return this.getServices().size();
		else if(element instanceof StaticElement)
			return this.getStaticElements().size();
		else
			return -1;
	}
	
	/**
	 * Removes the element parsed as argument to the correspondent category/hashmap
	 * 
	 * @param element to remove
	 */
	public void removeYMLElement(AbstractYMlElement element){
		// Removal is by name, so whichever child of the category holds that name is removed, even
		// if it is a different object.
		if(element instanceof DeviceElement)
			this.devices.removeChild(element.getName());
		else if(element instanceof LoggerElement)
			this.loggers.removeChild(element.getName());
		else if(element instanceof PresentationElement)
			this.presentations.removeChild(element.getName());
		else if(element instanceof ServiceElement)
			this.services.removeChild(element.getName());
		else if(element instanceof StaticElement)
			this.staticElements.removeChild(element.getName());
	}
	
	/**
	 * Organizes the elements positions when necessary so that their increasing 
	 * order is traduced when saving
	 * 
	 * @param category whose elements positions are reorganized
	 */
	public void organizePositions(Category category){
		// Positions are assumed distinct and non-negative. The sorted list is then matched back to
		// the elements, and each one gets its rank, so [0, 2, 5] becomes [0, 1, 2]. Because the
		// sorted value at index i is never below i, the new value i is below every later target,
		// and no element is matched twice. Categories other than the four named here, such as
		// static elements, leave elements null, and nothing is renumbered.
		HashMap<String, Object> elements = null;
		if(category.getName().equals(this.devices.getName()))
			elements = this.getDevices();
		else if(category.getName().equals(this.loggers.getName()))
			elements = this.getLoggers();
		else if(category.getName().equals(this.presentations.getName()))
			elements = this.getPresentations();
		else if(category.getName().equals(this.services.getName()))
			elements = this.getServices();
		
		//First, get the elements positions and order them in an array
		ArrayList<Integer> positions = new ArrayList<Integer>();
		if(elements != null){
			for(Object elementName : elements.keySet()){
				AbstractYMlElement e = (AbstractYMlElement) elements.get(elementName);
				positions.add(e.getPosition());
			}
			
			//Order positions in the array
			Collections.sort(positions);
			
			//Then, updated the elements positions based on this new order
			for(int i = 0; i < positions.size(); i++){
				// The key set is walked once per position, so the cost grows with the square of
				// the category size.
				for(Object elementName : elements.keySet()){
					AbstractYMlElement e = (AbstractYMlElement) elements.get(elementName);
					// The break stops at the first element with this position, so each rank is
					// given to exactly one element.
					if(e.getPosition() == positions.get(i)){
						e.setPosition(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Gets the number of elements in the category of the given element.
	 * Static elements and unknown types give 0.
	 * 
	 * @param element
	 * @return int category size
	 */
	public int getCategorySize(AbstractYMlElement element){
		if(element instanceof DeviceElement)
			return this.getDevices().size();
		else if(element instanceof LoggerElement)
			return this.getLoggers().size();
		else if(element instanceof PresentationElement)
			return this.getPresentations().size();
		else if(element instanceof ServiceElement)
			return this.getServices().size();
		else
			return 0;
	}
	
	/**
	 * Moves the parsed element up in the list
	 * 
	 * @param element to move up
	 */
	public void moveElementUp(Object element){
		// Moving up swaps places with the element at position - 1. The moved element is removed
		// and added again under its name so its category holds it with the new position. An
		// element already at 0, or a static element, is left as is. An argument that is not an
		// AbstractYMlElement fails on this cast.
		int position = ((AbstractYMlElement)element).getPosition();
		if(position > 0){
			if(element instanceof DeviceElement){
				for(Object d : this.getDevices().keySet()){
					DeviceElement device = (DeviceElement)this.getDevice((String)d);
					if(device.getPosition() == position - 1){
						device.setPosition(position);
						((AbstractYMlElement)element).setPosition(position - 1);
						this.devices.removeChild(((AbstractYMlElement)element).getName());
						this.devices.addChild(element);
						// Leaving the loop right after changing the category means iteration never
						// goes on over a key set that was just modified.
						break;
					}
				}
			}else if(element instanceof LoggerElement){
				for(Object l : this.getLoggers().keySet()){
					LoggerElement logger = (LoggerElement)this.getLogger((String)l);
					if(logger.getPosition() == position - 1){
						logger.setPosition(position);
						((AbstractYMlElement)element).setPosition(position - 1);
						this.loggers.removeChild(((AbstractYMlElement)element).getName());
						this.loggers.addChild(element);
						break;				
					}
				}
			}else if(element instanceof PresentationElement){
				for(Object p : this.getPresentations().keySet()){
					PresentationElement presentation = (PresentationElement)this.getPresentation((String)p);
					if(presentation.getPosition() == position - 1){
						presentation.setPosition(position);
						((AbstractYMlElement)element).setPosition(position - 1);
						this.presentations.removeChild(((AbstractYMlElement)element).getName());
						this.presentations.addChild(element);
						break;
					}
				}
			}else if(element instanceof ServiceElement){
				for(Object s : this.getServices().keySet()){
					ServiceElement service = (ServiceElement)this.getService((String)s);
					if(service.getPosition() == position - 1){
						service.setPosition(position);
						((AbstractYMlElement)element).setPosition(position - 1);
						this.services.removeChild(((AbstractYMlElement)element).getName());
						this.services.addChild(element);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Moves the parsed element down in the list
	 * 
	 * @param element to move down
	 */
	public void moveElementDown(AbstractYMlElement element){
		// Moving down swaps places with the element at position + 1. The upper bound is the
		// category size, so with four elements at 0..3, the one at 3 stays and the one at 2 trades
		// with 3. Static elements have no branch here and are never moved.
		int position = element.getPosition();
		if(element instanceof DeviceElement){
			// The bound uses getCategorySize, which for these four types is the size of the same
			// map searched below.
			if(position < this.getCategorySize(element) - 1){
				for(Object d : this.getDevices().keySet()){
					DeviceElement device = (DeviceElement)this.getDevice((String)d);
					if(device.getPosition() == position + 1){
						device.setPosition(position);
						element.setPosition(position + 1);
						this.devices.removeChild(element.getName());
						this.devices.addChild(element);
						break;
					}
				}
			}
		}else if(element instanceof LoggerElement){
			if(position < this.getCategorySize(element) - 1){
				for(Object l : this.getLoggers().keySet()){
					LoggerElement logger = (LoggerElement)this.getLogger((String)l);
					if(logger.getPosition() == position + 1){
						logger.setPosition(position);
						element.setPosition(position + 1);
						this.loggers.removeChild(element.getName());
						this.loggers.addChild(element);
						break;				
					}
				}
			}
		}else if(element instanceof PresentationElement){
			if(position < this.getCategorySize(element) - 1){
				for(Object p : this.getPresentations().keySet()){
					PresentationElement presentation = (PresentationElement)this.getPresentation((String)p);
					if(presentation.getPosition() == position + 1){
						presentation.setPosition(position);
						element.setPosition(position + 1);
						this.presentations.removeChild(element.getName());
						this.presentations.addChild(element);
						break;
					}
				}
			}
		}else if(element instanceof ServiceElement){
			if(position < this.getCategorySize(element) - 1){
				for(Object s : this.getServices().keySet()){
					ServiceElement service = (ServiceElement)this.getService((String)s);
					if(service.getPosition() == position + 1){
						service.setPosition(position);
						element.setPosition(position + 1);
						this.services.removeChild(element.getName());
						this.services.addChild(element);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Gets the first free name for an element of the given type. It is used 
	 * to provide a default name for a new element.
	 * 
	 * @param element: AbstractYMlElement to get its type from
	 * @return The first available free name for this YMl element
	 */
	public abstract String getFirstElementFreeName(AbstractYMlElement element);
	
	/**
	 * Returns the editor this handler belongs to.
	 * 
	 * @return editor object for the editor that implements this class.
	 */
	public abstract Object getEditor();
	
	/**
	 * Associates a dependence object with the references of its related elements.
	 * 
	 * @param dependence: Dependence whose reference will be associated with 
	 * 			the related elements
	 * 
	 * @return true if the dependence was successfully associated with the related
	 * 			elements, false otherwise
	 */
	public abstract boolean associateDependence(Dependence dependence);

	/**
	 * Checks if any device, logger, presentation or service uses the given 
	 * driver, ignoring case.
	 * 
	 * @param driver: String
	 * 
	 * @return true if the parsed driver type already exists, false otherwise
	 */
	public boolean checkDriverExists(String driver){
		// Matching here ignores case on both sides. The driver argument must be non-null; an element
		// without a driver matches nothing. Static elements are not searched.
		for(Object o : this.getDevices().keySet()){
			DeviceElement d = this.getDevice((String)o);
			// The first match returns at once, so later categories are not visited.
			if(driver.equalsIgnoreCase(d.getDriver()))
				return true;
		}
		for(Object o : this.getLoggers().keySet()){
			LoggerElement l = this.getLogger((String)o);
			if(driver.equalsIgnoreCase(l.getDriver()))
				return true;
		}
		for(Object o : this.getPresentations().keySet()){
			PresentationElement p = this.getPresentation((String)o);
			if(driver.equalsIgnoreCase(p.getDriver()))
				return true;
		}
		for(Object o : this.getServices().keySet()){
			ServiceElement s = this.getService((String)o);
			if(driver.equalsIgnoreCase(s.getDriver()))
				return true;
		}
		return false;
	}
	
	/**
	 * Finds all the devices, loggers, presentations and services created on 
	 * the dia file whose driver matches the given driver type.
	 * 
	 * @param driver: String driver type
	 * 
	 * @return list of possible elements to be used on the dependence operation
	 */
	public ArrayList<AbstractYMlElement> findPossibleElements(String driver){
		ArrayList<AbstractYMlElement> possibleElements = new ArrayList<AbstractYMlElement>();
		// Unlike checkDriverExists, this match is case-sensitive. Results come in category order:
		// devices, loggers, presentations, then services. Within a category they follow the map's
		// key order, not position.
		for(Object o : this.getDevices().keySet()){
			DeviceElement d = this.getDevice((String)o);
			if(driver.equals(d.getDriver()))
				possibleElements.add(d);
		}
		for(Object o : this.getLoggers().keySet()){
			LoggerElement l = this.getLogger((String)o);
			if(driver.equals(l.getDriver()))
				possibleElements.add(l);
		}
		for(Object o : this.getPresentations().keySet()){
			PresentationElement p = this.getPresentation((String)o);
			if(driver.equals(p.getDriver()))
				possibleElements.add(p);
		}
		for(Object o : this.getServices().keySet()){
			ServiceElement s = this.getService((String)o);
			if(driver.equals(s.getDriver()))
				possibleElements.add(s);
		}
		return possibleElements;
	}
	
	/**
	 * Checks if the element parsed as argument, when a device, has a MAC
	 * address that already exists on another device.
	 * 
	 * @param device: {@link DeviceElement} to check its MAC address
	 * 
	 * @return true if a device with the argument MAC address is found, false 
	 * 			otherwise
	 */
	public boolean isMacAddressDuplicated(DeviceElement device){
		for(Object o : this.getDevices().keySet()){
			DeviceElement d = this.getDevice((String)o);
			// The device is skipped by name, so a device already added to the category is not
			// reported as its own duplicate. Any other device with the same name is skipped as
			// well.
			if(!d.getName().equals(device.getName()))
				if(d.getMacAddress().toLowerCase().equals(device.getMacAddress().toLowerCase()))
					return true;
		}
		return false;
	}
}
