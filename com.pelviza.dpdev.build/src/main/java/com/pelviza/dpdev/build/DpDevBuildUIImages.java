package com.pelviza.dpdev.build;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Lazily built registry of this plug-in's images; callers use the IMG_* keys, which map to the
 * bundle-relative paths below.
 */
public class DpDevBuildUIImages {
	/** The root path for the images if the plug-in. */
	private static final String pathPreffix = "icons/full/";
	private static final String WIZBAN = "wizban/";
	private static final String OBJ = "obj16/";
	private static final String ETOOL = "etool16/";
	// Custom images paths.
	public static final String OBJECT_FILE_PYTHON = pathPreffix + OBJ + "python.gif";
	public static final String DEVICE_IMAGE = pathPreffix + OBJ + "icon_chip.png";
	public static final String LOGGER_IMAGE = pathPreffix + OBJ + "icon_log.gif";
	public static final String PRESENTATION_IMAGE = pathPreffix + OBJ + "icon_eye.jpg";
	public static final String QUESTION_IMAGE = pathPreffix + OBJ + "question_icon.png";
	public static final String HELP_IMAGE = pathPreffix + OBJ + "help_icon.png";
	public static final String WIZ_PY_APP_PRJ = pathPreffix + WIZBAN + "python_app_wiz.png";
	/**
	 * Same file as WIZ_DIA_ELEMENT, so both keys show the same banner.
	 */
	public static final String WIZ_DIA_PRJ = pathPreffix + WIZBAN + "dia_element_wiz.png";
	public static final String WIZ_COMMON_PYTHON = pathPreffix + WIZBAN + "common_python_wiz.png";
	public static final String WIZ_EXPORT_DIA = pathPreffix + WIZBAN + "export_dia_wiz.png";
	public static final String WIZ_DIA_ELEMENT = pathPreffix + WIZBAN + "dia_element_wiz.png";
	public static final String ETOOL_CONFIGURE = pathPreffix + ETOOL + "configure.gif";
	
	// Custom image keys.
	public static final String IMG_OBJECT_FILE_PYTHON = "IMG_OBJECT_FILE_PYTHON";
	public static final String IMG_DEVICE = "IMG_DEVICE_IMAGE";
	public static final String IMG_LOGGER = "IMG_LOGGER_IMAGE";
	public static final String IMG_PRESENTATION = "IMG_PRESENTATION_IMAGE";
	public static final String IMG_QUESTION = "IMG_QUESTION_IMAGE";
	public static final String IMG_HELP = "IMG_HELP_IMAGE";
	public static final String IMG_WIZ_PY_APP_PRJ = "IMG_WIZ_PY_APP_PRJ";
	public static final String IMG_WIZ_DIA_PRJ = "IMG_WIZ_DIA_PRJ";
	public static final String IMG_WIZ_COMMON_PYTHON = "IMG_WIZ_COMMON_PYTHON";
	public static final String IMG_WIZ_EXPORT_DIA = "IMG_WIZ_EXPORT_DIA";
	public static final String IMG_WIZ_DIA_ELEMENT = "IMG_WIZ_DIA_ELEMENT";
	public static final String IMG_ETOOL_CONFIGURE = "IMG_ETOOL_CONFIGURE";
	// Variables.
	private static ImageRegistry imageRegistry;

	/**
	 * Initializes the ImageRegistry of this plug-in if it has not been
	 * initialized yet.
	 * 
	 * @return The image registry of this plug-in.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		// Synchronized so concurrent first calls build and populate only one registry.
		if (imageRegistry == null) {
			// Bound to the standard display; the registry disposes its images when that display is
			// disposed.
			imageRegistry = new ImageRegistry(DpDevBuildPlugin.getStandardDisplay());
			// Runs after the field is assigned because declareRegistryImage writes into
			// imageRegistry.
			declareImages();
		}
		return imageRegistry;
	}

	/**
	 * Returns an Image from the internal ImageRegistry associated to a specific key.
	 * 
	 * @param  key The constant representing the desired image.
	 * @return The requested image.
	 */
	public static Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * Returns an ImageDescriptor from the internal {@code ImageRegistry} associated
	 * to a specific key.
	 * 
	 * @param  key The constant representing the desired image.
	 * @return The requested image descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	/**
	 * Returns the image registry, initializes the internal one if it is {@code null}.
	 * 
	 * @return The plug-in internal image registry.
	 */
	public static synchronized ImageRegistry getImageRegistry() {
		// The check runs under the same lock as initializeImageRegistry, which repeats it under
		// the lock.
		if (imageRegistry == null)
			initializeImageRegistry();
		return imageRegistry;
	}

	/**
	 * Declares the images of this plug-in.
	 * 
	 * @see ImageRegistry
	 */
	private static void declareImages() {
		declareRegistryImage(IMG_OBJECT_FILE_PYTHON, OBJECT_FILE_PYTHON);
		declareRegistryImage(IMG_DEVICE, DEVICE_IMAGE);
		declareRegistryImage(IMG_LOGGER, LOGGER_IMAGE);
		declareRegistryImage(IMG_PRESENTATION, PRESENTATION_IMAGE);
		declareRegistryImage(IMG_QUESTION, QUESTION_IMAGE);
		declareRegistryImage(IMG_HELP, HELP_IMAGE);
		declareRegistryImage(IMG_WIZ_PY_APP_PRJ, WIZ_PY_APP_PRJ);
		declareRegistryImage(IMG_WIZ_DIA_PRJ, WIZ_DIA_PRJ);
		declareRegistryImage(IMG_WIZ_COMMON_PYTHON, WIZ_COMMON_PYTHON);
		declareRegistryImage(IMG_WIZ_EXPORT_DIA, WIZ_EXPORT_DIA);
		declareRegistryImage(IMG_WIZ_DIA_ELEMENT, WIZ_DIA_ELEMENT);
		declareRegistryImage(IMG_ETOOL_CONFIGURE, ETOOL_CONFIGURE);
	}

	/**
	 * Declares an image in the registry table.
	 * 
	 * @param key The key to use when registering the image.
	 * @param path The path where the image can be found, relative to the
	 *        root of this plug-in bundle.
	 */
	private static final void declareRegistryImage(String key, String path) {
		// The missing-image descriptor is kept if the bundle cannot be found.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		final Bundle bundle = Platform.getBundle(DpDevBuildPlugin.PLUGIN_ID);
		URL url = null;
		if (bundle != null) {
			url = FileLocator.find(bundle, new Path(path), null);
			// If the file is not in the bundle, find returns null and createFromURL returns the
			// missing-image descriptor.
			desc = ImageDescriptor.createFromURL(url);
		}
		imageRegistry.put(key, desc);
	}
}
