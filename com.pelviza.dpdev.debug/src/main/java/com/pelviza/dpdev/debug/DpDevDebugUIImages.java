package com.pelviza.dpdev.debug;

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
public class DpDevDebugUIImages {
	/** The root path for the images of the plug-in. */
	private static final String pathPreffix = "icons/";
	private static final String OBJ = "obj16/";
	// Custom images paths.
	public static final String OBJ_PYTHON_ICON = pathPreffix + OBJ + "python_app_launch.png";
	public static final String OBJ_DIA_ICON = pathPreffix + OBJ + "dia_launch.png";
	public static final String OBJ_LOCAL_DIA_ICON = pathPreffix + OBJ + "local_dia_launch.png";
	
	// Custom image keys.
	public static final String IMG_OBJ_PYTHON_ICON = "IMG_OBJ_PYTHON_ICON";
	public static final String IMG_OBJ_DIA_ICON = "IMG_OBJ_DIA_ICON";
	public static final String IMG_OBJ_LOCAL_DIA_ICON = "IMG_OBJ_LOCAL_DIA_ICON";
	// Variables.
	private static ImageRegistry imageRegistry;

	/**
	 * Initializes the ImageRegistry of this plug-in if it has not been
	 * initialized yet.
	 * 
	 * @return The image registry of this plug-in.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		if (imageRegistry == null) {
			// Bound to the standard display; the registry disposes its images when that display is
			// disposed.
			imageRegistry = new ImageRegistry(DpDevDebugPlugin.getStandardDisplay());
			declareImages();
		}
		return imageRegistry;
	}

	/**
	 * Returns an Image from the internal ImageRegistry associated to a specific key.
	 * 
	 * @param  key The constant representing the desired image.
	 * @return The requested image, or {@code null} for an unknown key.
	 */
	public static Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * Returns the image registry, initializes the internal one if it is {@code null}.
	 * 
	 * @return The plug-in internal image registry.
	 */
	public static ImageRegistry getImageRegistry() {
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
		declareRegistryImage(IMG_OBJ_PYTHON_ICON, OBJ_PYTHON_ICON);
		declareRegistryImage(IMG_OBJ_DIA_ICON, OBJ_DIA_ICON);
		declareRegistryImage(IMG_OBJ_LOCAL_DIA_ICON, OBJ_LOCAL_DIA_ICON);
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
		final Bundle bundle = Platform.getBundle(DpDevDebugPlugin.PLUGIN_ID);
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
