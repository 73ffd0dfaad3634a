package com.pelviza.dpdev.projects.sample.core;

import org.eclipse.swt.graphics.Image;

/**
 * Abstraction for elements that define a category of sample programs
 */
public interface IDPDEVSampleCategory {
	/**
	 * Get the name of the sample category
	 *
	 * @return name of the sample category
	 */
	public String getName();

	/**
	 * Get the identifier of the category
	 *
	 * @return the identifier of the category
	 */
	public String getIdentifier();

	/**
	 * Get the image of the sample category
	 *
	 * @return the image of the sample catagory
	 */
	public Image getIcon();

	/**
	 * Get the parent category identifier of this category
	 *
	 * @return the parent category identifier of this category
	 */
	public String getCategory();
}
