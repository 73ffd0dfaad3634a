package com.pelviza.dpdev.projects.sample;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Holds image descriptors keyed by the IMG_* names. The registry is built on first use from icon
 * paths relative to the plug-in bundle root.
 */
public class DpDevSampleUIImages {
    private static final String pathPreffix = "icons/";

    private static final String OBJ = "obj16/";
    private static final String WIZ = "wizban/";

    /**
     * For example, this resolves to "icons/obj16/fldr_obj.gif" inside the bundle.
     */
    public static final String OBJ_CATEGORY = pathPreffix + OBJ
            + "fldr_obj.gif";
    public static final String OBJ_PYTHON_SAMPLE = pathPreffix + OBJ + "digi_python_icon.png";
    public static final String OBJ_DIA_SAMPLE = pathPreffix + OBJ + "digi_dia_icon.png";
    public static final String WIZ_PYTHON_SAMPLE = pathPreffix + WIZ + "python_app_wiz.png";
    public static final String WIZ_DIA_SAMPLE = pathPreffix + WIZ + "digi_dia_wiz.png";

    public static final String IMG_OBJ_CATEGORY = "IMG_OBJ_CATEGORY";
    public static final String IMG_OBJ_PYTHON_SAMPLE = "IMG_OBJ_PYTHON_SAMPLE";
    public static final String IMG_OBJ_DIA_SAMPLE = "IMG_OBJ_DIA_SAMPLE";
    public static final String IMG_WIZ_PYTHON_SAMPLE = "IMG_WIZ_PYTHON_SAMPLE";
    public static final String IMG_WIZ_DIA_SAMPLE = "IMG_WIZ_DIA_SAMPLE";

    private static ImageRegistry imageRegistry;

    private static volatile boolean imagesDeclared;

    /**
     * Initialize the image registry by declaring all of the required graphics.
     * This involves creating JFace image descriptors describing the location of
     * the image file.
     * 
     * @return The initialized image registry.
     * 
     * @see ImageRegistry
     */
    public static synchronized ImageRegistry initializeImageRegistry() {
        // Because the method is synchronized, two threads calling it together still build only one
        // registry.
        if (imageRegistry == null) {
            imageRegistry = new ImageRegistry(
                    DpDevPrjSamplesPlugin.getStandardDisplay());
            declareImages();
            imagesDeclared = true;
        }
        return imageRegistry;
    }

    /**
     * Returns the image for the specified key. The image must have been
     * declared during the initialization of the image registry.
     * 
     * @param key
     *            The key to identify the image.
     * @return The image identified by the key.
     */
    public static Image getImage(String key) {
        // Returns null for a key that declareImages does not register.
        return getImageRegistry().get(key);
    }

    /**
     * Returns the image descriptor for the specified key. The image descriptor
     * must have been declared during the initialization of the image registry.
     * 
     * @param key
     *            The key to identify the image descriptor.
     * @return The image descriptor identified by the key.
     */
    public static ImageDescriptor getImageDescriptor(String key) {
        return getImageRegistry().getDescriptor(key);
    }

    /**
     * Returns the image registry containing all of the defined images.
     * 
     * @return The initialized image registry.
     */
    public static ImageRegistry getImageRegistry() {
        // This check is not synchronized; a racing caller still ends in the synchronized
        // initializer, which checks again.
        if (!imagesDeclared) {
            initializeImageRegistry();
        }
        return imageRegistry;
    }

    /**
     * Declare all of the required graphics using the JFace pattern for
     * accessing plug-in images. This involves creating JFace image descriptors
     * describing the location of the image file.
     */
    private static void declareImages() {
        declareRegistryImage(IMG_OBJ_CATEGORY, OBJ_CATEGORY);
        declareRegistryImage(IMG_OBJ_PYTHON_SAMPLE, OBJ_PYTHON_SAMPLE);
        declareRegistryImage(IMG_OBJ_DIA_SAMPLE, OBJ_DIA_SAMPLE);
        declareRegistryImage(IMG_WIZ_PYTHON_SAMPLE, WIZ_PYTHON_SAMPLE);
        declareRegistryImage(IMG_WIZ_DIA_SAMPLE, WIZ_DIA_SAMPLE);
    }

    private final static void declareRegistryImage(String key, String path) {
        // The missing-image placeholder stays in place when the bundle cannot be found, so every
        // key still gets a descriptor.
        ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
        Bundle bundle = Platform.getBundle(DpDevPrjSamplesPlugin.PLUGIN_ID);
        URL url = null;
        if (bundle != null) {

            url = FileLocator.find(bundle, new Path(path),
                    null);
            desc = ImageDescriptor.createFromURL(url);
        }
        // imageRegistry must already be assigned at this point. initializeImageRegistry creates it
        // before calling declareImages.
        imageRegistry.put(key, desc);
    }
}
