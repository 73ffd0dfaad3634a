package com.pelviza.dpdev;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Hands out shared images by key. Every icon is declared once, when the registry is first built,
 * and is read from the "com.pelviza.dpdev" bundle.
 */
public class DPDevUIImages {

    private static ImageRegistry imageRegistry;
    
    /**
     * Paths are relative to the bundle root. For example, VIEW_GENERAL_TAB resolves to
     * "icons/view16/general_tab.gif".
     */
    private static final String pathPreffix  = "icons/";  //$NON-NLS-1$
    private static final String VIEW  = "view16/";  //$NON-NLS-1$
    private static final String OBJ   = "obj16/";   //$NON-NLS-1$
    private static final String ETOOL = "etool16/"; //$NON-NLS-1$
    private static final String WIZBAN = "wizban/"; //$NON-NLS-1$
    private static final String OTHER = "other/"; //$NON-NLS-1$

	public static final String VIEW_GENERAL_TAB  = pathPreffix + VIEW + "general_tab.gif"; //$NON-NLS-1$
	public static final String VIEW_LAN_TAB  	 = pathPreffix + VIEW + "lan_tab.gif";	   //$NON-NLS-1$
	public static final String VIEW_CONNECTWARE_TAB  	 = pathPreffix + VIEW + "idigi_tab.png";	   //$NON-NLS-1$

	public static final String OBJ_DIGI_DEVICE   = pathPreffix + OBJ + "digi_device.png"; //$NON-NLS-1$
	public static final String OBJ_SERIAL_PORT   = pathPreffix + OBJ + "serial_port.gif"; //$NON-NLS-1$
	public static final String OBJ_USB_PORT      = pathPreffix + OBJ + "usb_port.gif"; 	  //$NON-NLS-1$
	
	public static final String ETOOL_ADDP  		= pathPreffix + ETOOL + "addp2.gif"; 	  //$NON-NLS-1$
	public static final String ETOOL_INFO  		= pathPreffix + ETOOL + "info.png"; 	  //$NON-NLS-1$
	public static final String ETOOL_WARNING  	= pathPreffix + ETOOL + "warning.gif"; 	  //$NON-NLS-1$
	
	public static final String UPDATE_FIRMWARE_WIZBAN = pathPreffix + WIZBAN + "update_firmware_wiz.gif"; //$NON-NLS-1$
	public static final String BITS_VALIDATOR_ICON = pathPreffix + OTHER + "bits_validator.png"; //$NON-NLS-1$
	
	/**
	 * Callers pass these keys to getImage and getImageDescriptor. Some values differ from the
	 * constant names (IMG_OBJ_DIGI_DEVICE is "OBJ_DIGI_DEVICE"), so refer to the constants rather
	 * than literal strings.
	 */
	public static final String IMG_VIEW_GENERAL_TAB  = "IMG_VIEW_GENERAL_TAB"; //$NON-NLS-1$
	public static final String IMG_VIEW_LAN_TAB  	 = "IMG_VIEW_LAN_TAB";	   //$NON-NLS-1$
	public static final String IMG_VIEW_CONNECTWARE_TAB  	 = "IMG_VIEW_CONNECTWARE_TAB";	   //$NON-NLS-1$

	public static final String IMG_OBJ_DIGI_DEVICE   = "OBJ_DIGI_DEVICE"; //$NON-NLS-1$
	public static final String IMG_OBJ_SERIAL_PORT   = "IMG_OBJ_SERIAL_PORT"; //$NON-NLS-1$
	public static final String IMG_OBJ_USB_PORT      = "IMG_OBJ_USB_PORT"; 	  //$NON-NLS-1$

	public static final String IMG_ETOOL_ADDP  		= "ETOOL_ADDP"; 	  //$NON-NLS-1$
	public static final String IMG_ETOOL_INFO  		= "ETOOL_INFO"; 	  //$NON-NLS-1$
	public static final String IMG_ETOOL_WARNING  	= "ETOOL_WARNING"; 	  //$NON-NLS-1$
	
	public static final String IMG_UPDATE_FIRMWARE_WIZBAN	= "IMG_UPDATE_FIRMWARE_WIZBAN"; //$NON-NLS-1$
	
	public static final String IMG_BITS_VALIDATOR_ICON = "IMG_BITS_VALIDATOR_ICON"; 	  //$NON-NLS-1$

    /**
     * Synchronized so that only one registry is created and declareImages runs once.
     * ImageRegistry.put rejects a key that is already registered.
     */
    public static synchronized ImageRegistry initializeImageRegistry() {
        if (imageRegistry == null) {
            imageRegistry = new ImageRegistry(DPDevPlugin.getStandardDisplay());
 
            // Initialize the ImageRegistry
            declareImages();
        }
        return imageRegistry;
    }

    /**
     * Get the image registered under the given key.
     * 
     * @param key the image registry key
     * @return the image, or null if none is registered
     */
    public static Image getImage(String key) {
        return getImageRegistry().get(key);
    }
    
    /**
     * Get the image descriptor registered under the given key.
     * @param key the image registry key
     * @return the image descriptor, or null if none is registered
     */
    public static ImageDescriptor getImageDescriptor(String key) {
        return getImageRegistry().getDescriptor(key);
    }
    
    /**
     * Creates the registry on first use. Later calls return the same instance.
     */
    public static ImageRegistry getImageRegistry() {
        if (imageRegistry == null) {
        	initializeImageRegistry();
        }
        return imageRegistry;
    }

    private static void declareImages() {
        declareRegistryImage(IMG_VIEW_GENERAL_TAB, VIEW_GENERAL_TAB);
        declareRegistryImage(IMG_VIEW_LAN_TAB, VIEW_LAN_TAB);
        declareRegistryImage(IMG_VIEW_CONNECTWARE_TAB, VIEW_CONNECTWARE_TAB);
        declareRegistryImage(IMG_OBJ_DIGI_DEVICE, OBJ_DIGI_DEVICE);
        declareRegistryImage(IMG_OBJ_SERIAL_PORT, OBJ_SERIAL_PORT);
        declareRegistryImage(IMG_OBJ_USB_PORT, OBJ_USB_PORT);
        declareRegistryImage(IMG_ETOOL_ADDP, ETOOL_ADDP);
        declareRegistryImage(IMG_ETOOL_INFO, ETOOL_INFO);
        declareRegistryImage(IMG_ETOOL_WARNING, ETOOL_WARNING);
        declareRegistryImage(IMG_UPDATE_FIRMWARE_WIZBAN, UPDATE_FIRMWARE_WIZBAN);
        declareRegistryImage(IMG_BITS_VALIDATOR_ICON, BITS_VALIDATOR_ICON);
    }

    private final static void declareRegistryImage(String key, String path) {
            // Defaults to the missing-image descriptor, so the key is still registered when the
            // bundle cannot be found.
            ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
            Bundle bundle = Platform.getBundle("com.pelviza.dpdev");
            URL url = null;
            if (bundle != null) {
                Path entry = new Path(path);
                url = FileLocator.find(bundle, entry, null);
                desc = ImageDescriptor.createFromURL(url);
            } 
            // Every key in declareImages must be distinct, because ImageRegistry.put throws on a
            // duplicate key.
            imageRegistry.put(key, desc);
     }
}
