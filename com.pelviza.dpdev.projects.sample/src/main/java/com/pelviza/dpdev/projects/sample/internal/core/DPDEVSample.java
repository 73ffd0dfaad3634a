package com.pelviza.dpdev.projects.sample.internal.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.projects.sample.core.IDPDEVSample;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Sample program
 *
 */
public class DPDEVSample implements IDPDEVSample {

	/**
	 * The "type" attribute is compared to these strings exactly and case-sensitively; getType
	 * treats any other value as a Python sample.
	 */
	private static String PYTHON_TYPE_STRING		= "PythonProject";
	private static String DIA_TYPE_STRING	= "DiaProject";
	/**
	 * A platform child named "All" makes the sample compatible with every platform, whatever else
	 * is listed.
	 */
	private static String ALL_PLATFORMS 	= "All";

	/* List of platforms that the sample works for*/
	private ArrayList<String> compatiblePlatforms = new ArrayList<String>();

	/**
	 * Configuration element defining this sample
	 */
	private IConfigurationElement fElement;

	/**
	 * Constructs a new Sample project definition.
	 *
	 * @param element configuration element
	 */
	protected DPDEVSample(IConfigurationElement element) {
		setConfigurationElement(element);
		// Must follow setConfigurationElement, because the platform list is read from the stored
		// element.
		fillCompatiblePlatforms();
	}

	/**
	 * Fill up the list of platforms that a sample works for<br>.
	 */
	private void fillCompatiblePlatforms() {
		IConfigurationElement[] platforms = this.getConfigurationElement().getChildren("platform");
		for (int i=0; i < platforms.length; i++) {
				// Adds one entry per platform child and keeps duplicates. With no platform
				// children the list stays empty and no platform matches.
				compatiblePlatforms.add(platforms[i].getAttribute("name"));
		}
	}

	/**
	 * Sets the element defining this sample project.
	 *
	 * @param element configuration element
	 */
	private void setConfigurationElement(IConfigurationElement element) {
		fElement = element;
	}

	/**
	 * Returns this sample's configuration element.
	 *
	 * @return configuration element
	 */
	protected IConfigurationElement getConfigurationElement() {
		return fElement;
	}

	/**
	 * Returns the name for this sample.
	 *
	 * @return String
	 */
	public String getName() {
		return fElement.getAttribute("name");
	}

	/**
	 * Returns the label for this sample.
	 *
	 * @return String
	 */
	public String getLabel() {
		return fElement.getAttribute("label");
	}

	/**
	 * Returns this sample projects identifier.
	 *
	 * @return String
	 */
	public String getIdentifier() {
		return getConfigurationElement().getAttribute("id");
	}

	/**
	 * Returns the description for this sample.
	 *
	 * @return String
	 */
	public String getDescription() {
		return getConfigurationElement().getAttribute("description");
	}

	/**
	 * Returns the type String for this sample project.
	 *
	 * @return String
	 */
	protected String getTypeString() {
		return getConfigurationElement().getAttribute("type");
	}

	/**
	 * Returns the template path relative to the samples root directory.
	 *
	 * @return String
	 */
	public String getTemplatePath() {
		return getConfigurationElement().getAttribute("template");
	}

	/**
	 * Returns <code>true</code> if the template for this sample exists.
	 *
	 * @return boolean
	 */
	public boolean exists() {
		File sample = this.getSampleDirectory();
		// A template that is a plain file does not count; only an existing directory does.
		if (sample != null && sample.exists() && sample.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the main file for this sample exists on the template directory.
	 *
	 * @return boolean
	 */
	public boolean mainFileExists() {
		File sample = this.getSampleDirectory();
		if (sample == null) {
			return false;
		}
		// The main file path is resolved relative to the template directory and must name a
		// regular file.
		File mainFile = new File(sample, this.getMainFilePath());
		if (mainFile != null && mainFile.exists() && mainFile.isFile()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the template directory or file for this sample
	 * @return the template directory or file
	 */
	private File getSampleDirectory() {
		File sample = null;
		switch (this.getType()) {
			case IDPDEVSample.DIA_PROJECT:
				// Dia samples live under the Dia directory and all others under the DPDev
				// directory preference. The template path is appended to the completed base path
				// as a string.
				sample = new Path(DPDevPlugin.completePath(DPDevPlugin.getDefault().getDigiDIADir())
						+ getTemplatePath()).toFile();
				break;
			case IDPDEVSample.PYTHON_PROJECT:
			default:
				sample = new Path(DPDevPlugin.completePath(DPDevPlugin.getDefault().getDPDevDirPreference())
						+ getTemplatePath()).toFile();
		}
		return sample;
	}

	/**
	 * Returns the type for this sample.
	 *
	 * @return int
	 */
	public int getType() {
		if (getTypeString().equals(PYTHON_TYPE_STRING)) {
			return IDPDEVSample.PYTHON_PROJECT;
		}
		if (getTypeString().equals(DIA_TYPE_STRING)) {
			return IDPDEVSample.DIA_PROJECT;
		}
		return IDPDEVSample.PYTHON_PROJECT; // Default sample
	}

	/**
	 * Returns <code>true</code> if this sample should be shown.
	 *
	 * @return boolean
	 */
	public boolean isVisible() {
		// Boolean.valueOf yields true only for "true" in any case, so a missing or other value
		// hides the sample.
		return Boolean.valueOf(getConfigurationElement().getAttribute("visible")).booleanValue();

	}

	/**
	 * Returns the main file path for this sample.
	 *
	 * @return String
	 */
	public String getMainFilePath() {
		return getConfigurationElement().getAttribute("mainFile");
	}

	/**
	 * Returns the sample files path for this sample
	 *
	 * @return String
	 */
	private String getSourceFilesPath() {
		return getConfigurationElement().getAttribute("sampleFiles");
	}

	/**
	 * Returns the source folders path for this sample
	 *
	 * @return String
	 */
	private String getSourceFoldersPath() {
		return getConfigurationElement().getAttribute("sourceFolders");
	}

	/**
	 * Returns an array of Strings by splitting this attribute string
	 * by commas
	 */
	public String[] getSourceFiles() {
		String templatesString = getSourceFilesPath();
		if (templatesString != null && templatesString.length() > 0) {
			// Entries are not trimmed and trailing empty entries are dropped, so "a.py, lib,"
			// gives "a.py" and " lib".
			return templatesString.split("\\,");
		}
		return new String[0];
	}

	/**
	 * Returns an array of Strings by splitting this attribute string
	 * by commas
	 */
	public String[] getSourceFolders() {
		String templatesString = getSourceFoldersPath();
		if (templatesString != null && templatesString.length() > 0) {
			return templatesString.split("\\,");
		}
		return new String[0];
	}

	/**
	 * Returns the category for this sample.
	 *
	 * @return String
	 */
	public String getCategory() {
		return getConfigurationElement().getAttribute("category");
	}

	/**
	 * Convenience method to create an image for the sample
	 *
	 * return Image
	 */
	@Override
	public Image getIcon() {
		// Each call creates a new SWT Image, which the caller owns and must dispose.
		ImageDescriptor iconDesc = getImageDescriptor(fElement, "icon");

		Image icon = null;
		if (iconDesc != null) {
			icon = iconDesc.createImage();
		}

		return icon;
	}

	/**
	 * Convenience method to create an image descriptor from an extension
	 *
	 * @param element the configuration element of the extension
	 * @param attr the attribute that contains the icon name data
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(
			IConfigurationElement element, String attr) {
		// The icon path is looked up inside the bundle that contributed this element.
		Bundle bundle = Platform.getBundle(element.getContributor().getName());
		String iconPath = element.getAttribute(attr);

		if (iconPath != null) {
			URL iconURL = FileLocator.find(bundle, new Path(iconPath), null);
			if (iconURL != null) {
				return ImageDescriptor.createFromURL(iconURL);
			}
		}

		return null;
	}

	/**
	 * Get all the platforms that the sample works for<br>
	 */
	public ArrayList<String> getCompatiblePlatforms() {
		// The internal list itself is returned, so changes made by the caller alter this sample's
		// compatibility.
		return this.compatiblePlatforms;
	}

	/**
	 * Determine whether this sample is compatible with all platforms.
	 *
	 * @return boolean
	 *
	 */
	public boolean isCompatibleWithAll() {
		return compatiblePlatforms.contains(ALL_PLATFORMS);
	}

	/**
	 * Determine whether this sample is compatible with the given platform
	 *
	 * @return boolean
	 */
	public boolean isCompatibleWithPlatform(String value) {
		if (this.isCompatibleWithAll())
			return true;
		return compatiblePlatforms.contains(value);
	}
}
