package com.pelviza.dpdev.diaelements;

import com.pelviza.dpdev.diautils.AbstractCategoriesHandler;

import java.util.HashMap;

/**
 * Represents a Digi Cloud and files handler category.
 * 
 * <p>It can have
 * several sub-categories and elements as child objects.</p>
 * 
 */
public class Category {
	// Variables.
	private String name = "";

	/**
	 * Children are keyed by element name. The map stays null until the first addChild or
	 * getChildren call.
	 */
	private HashMap<String, Object> children = null;

	private AbstractCategoriesHandler categoriesHandler = null;
	
	private boolean showRootElement = true;
	
	/**
	 * Class constructor. Instantiate a new <code>Category</code> 
	 * for the given name.
	 * 
	 * @param name The name of the category.
	 */
	public Category(String name){
		this.name = name;
	}
	
	/**
	 * Class constructor. Instantiate a new <code>Category</code> 
	 * for the given name and map with the children.
	 * 
	 * @param name The name of the category.
	 * @param children The map with the children of the category.
	 */
	public Category(String name, HashMap<String, Object> children){
		this.name = name;
		this.children = children;
	}
	
	/**
	 * Sets the name of the category.
	 * 
	 * @param name The name of the category.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Returns the name of the category.
	 * 
	 * @return The name of the category.
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Sets the map with the children of the category.
	 * 
	 * @param children The new children map of the category.
	 */
	public void setChildren(HashMap<String, Object> children){
		this.children = children;
	}
	
	/**
	 * Adds the provided child to the category.
	 * 
	 * @param child The child to add.
	 * 
	 * @see AbstractYMlElement
	 */
	public void addChild(Object child){
		String name = "";
		// The child must be an AbstractYMlElement, or the cast throws ClassCastException. Its
		// category is set before it is stored.
		AbstractYMlElement elem_child = (AbstractYMlElement) child;
		
		if(this.children == null){
			this.children = new HashMap<String, Object>();
		}
		
		elem_child.setCategory(this);
		name = elem_child.getName();
		// A child with an existing name replaces the earlier one. Renaming an element after adding
		// it does not change its key here.
		if(!this.children.containsKey(name)){
			this.children.put(name, child);
		}
		else{
			this.children.remove(name);
			this.children.put(name, child);
		}
	}
	
	/**
	 * Returns the category children as a map.
	 * 
	 * <p>If the category has no children, it creates and returns 
	 * an empty map.</p>
	 * 
	 * @return The map of children.
	 */
	public HashMap<String, Object> getChildren(){
		// The map is created lazily, and the live map is returned, so changes to it change the
		// category.
		if(this.children == null){
			this.children = new HashMap<String, Object>();
		}
		return this.children;
	}
	
	/**
	 * Returns the child object of the category with the given name.
	 * 
	 * @param name The name of the child to return.
	 * 
	 * @return The child object.
	 * 
	 * @see AbstractYMlElement
	 */
	public Object getChild(String name){
		// This returns null both for an unknown name and when no children exist yet.
		if(this.children != null && this.children.containsKey(name)){
			return this.children.get(name);
		}
		return null;
	}
	
	/**
	 * Removes the child related with the provided name.
	 * 
	 * @param name The name of the child to remove.
	 */
	public void removeChild(String name){
		if((this.children != null) && this.children.containsKey(name)){
			this.children.remove(name);
		}
	}
	
	/**
	 * Removes all children from the category.
	 */
	public void clearChildren(){
		if(this.children != null){
			this.children.clear();
		}
	}
	
	/**
	 * Sets the categories handler containing the current category.
	 * 
	 * @param categoriesHandler The new categories handler.
	 */
	public void setCategoriesHandler(AbstractCategoriesHandler categoriesHandler) {
		this.categoriesHandler = categoriesHandler;
	}
	
	/**
	 * Returns the current categories handler that has this category.
	 * 
	 * @return The current categories handler.
	 */
	public AbstractCategoriesHandler getCategoriesHandler() {
		return this.categoriesHandler;
	}
	
	/**
	 * Sets whether to show or not the root element associated with this category.
	 * 
	 * @param value {@code true} to show the root element, {@code false} otherwise.
	 */
	public void setShowRootElement(boolean value) {
		this.showRootElement = value;
	}
	
	/**
	 * Returns whether this category root element must be shown or not.
	 * 
	 * @return {@code true} if the root element must be shown, {@code false} otherwise.
	 */
	public boolean showRootElement() {
		return this.showRootElement;
	}
}
