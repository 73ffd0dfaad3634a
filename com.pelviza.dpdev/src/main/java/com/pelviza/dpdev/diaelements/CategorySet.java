package com.pelviza.dpdev.diaelements;

import java.util.ArrayList;

/**
 * The categories of a DIA file, in the order devices, loggers, presentations, services and
 * static elements; the root of the editors' element trees.
 */
public class CategorySet {

	private String name;
	private ArrayList<Category> categories;

	public CategorySet(String name, ArrayList<Category> categories) {
		this.name = name;
		this.categories = categories;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	/**
	 * @return the category of that name, or null
	 */
	public Category getCategory(String name) {
		for (Category category : categories)
			if (category.getName().equals(name))
				return category;
		return null;
	}
}
