package com.pelviza.dpdev.projects.sample.core;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * Abstraction for elements that define a sample program.
 * It understands the XML format used to define samples.
 *
 */
public interface IDPDEVSample {
	/**
	 * The type of a Python sample
	 */
	public final static int PYTHON_PROJECT	= 0;

	/**
	 * The type of Dia program sample
	 */
	public final static int DIA_PROJECT		= 1;

	/**
	 * Get the name of the sample
	 */
	public String getName();

	/**
	 * Get the label of the sample
	 */
	public String getLabel();

	/**
	 * Get the identifier of the sample
	 */
	public String getIdentifier();

	/**
	 * Get the description of the sample
	 */
	public String getDescription();

	/**
	 * Get the path to the template directory of this sample.
	 */
	public String getTemplatePath();

	/**
	 * Get the path to the main program
	 */
	public String getMainFilePath();

	/**
	 * Get the type of this sample.
	 */
	public int getType();

	/**
	 * Get the image of the sample
	 */
	public Image getIcon();

	/**
	 * Get the flag indicating that the sample should be shown.
	 */
	public boolean isVisible();

	/**
	 * Get the list of source files plataform specific
	 */
	public String[] getSourceFiles();

	/**
	 * Get the list of source folders plataform specific
	 */
	public String[] getSourceFolders();

	/**
	 * Get the category of this sample.
	 */
	public String getCategory();

	/**
	 * Indicate whether or not the sample exists on the building path
	 * @return boolean
	 */
	public boolean exists();

	/**
	 * Indicate whether or not the main file of the sample exists on the building path
	 * @return boolean
	 */
	public boolean mainFileExists();

	/**
	 * Get the list of platforms that the sample works for.
	 */
	public ArrayList<String> getCompatiblePlatforms();

	/**
	 * Determine whether this sample is compatible with any platform.
	 *
	 * @return boolean
	 *
	 */
	public boolean isCompatibleWithAll();

	/**
	 * Determine whether this sample is compatible with the given platform
	 *
	 * @return boolean
	 */
	public boolean isCompatibleWithPlatform(String value);
}
