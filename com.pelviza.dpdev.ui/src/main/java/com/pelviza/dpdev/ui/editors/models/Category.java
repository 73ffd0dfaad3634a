/*
 * Groups elements under a name in a map keyed by each element's name. The map is created lazily,
 * and getChildren returns the live map, never null. addChild also points the element back to this
 * category through setCategory.
 */
package com.pelviza.dpdev.ui.editors.models;

import java.util.HashMap;

public class Category {

	private String name = "";
	private HashMap<String, Object> children;

	public Category(String name) {
		this.name = name;
	}

	public Category(String name, HashMap<String, Object> children) {
		this.name = name;
		this.children = children;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setChildren(HashMap<String, Object> children) {
		this.children = children;
	}

	/**
	 * The argument must be an AbstractYMlElement, or the cast throws ClassCastException. An
	 * element whose name is already present replaces the old entry, so the map keeps one child per
	 * name.
	 */
	public void addChild(Object child) {

		AbstractYMlElement element = (AbstractYMlElement) child;

		if (this.children == null)
			this.children = new HashMap<String, Object>();

		element.setCategory(this);

		if (!this.children.containsKey(element.getName()))
			this.children.put(element.getName(), element);
		else {
			this.children.remove(element.getName());
			this.children.put(element.getName(), element);
		}
	}

	public HashMap<String, Object> getChildren() {

		if (this.children == null)
			this.children = new HashMap<String, Object>();

		return children;
	}

	public Object getChild(String key) {

		if (this.children != null && this.children.containsKey(key))
			return this.children.get(key);

		return null;
	}

	public void removeChild(String key) {

		if (this.children != null && this.children.containsKey(key))
			this.children.remove(key);

	}

	public void clearChildren() {
		if (this.children != null)
			this.children.clear();
	}
}
