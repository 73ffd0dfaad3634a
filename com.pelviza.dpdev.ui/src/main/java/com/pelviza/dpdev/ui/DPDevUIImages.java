/*
 * Maps symbolic keys to the plug-in's icon files and serves them through one lazily built JFace
 * ImageRegistry. Path constants join the icons/full/ root, a category folder and a file name; key
 * constants name the registry slots; declareImages pairs each key with its path through
 * declareRegistryImage, which resolves the path inside the bundle with FileLocator. The registry
 * is built on the first call to getImage, getImageDescriptor or getImageRegistry, under the class
 * lock. Separately, class loading resolves a base icon URL in a static block and then builds the
 * two overlay descriptors from it, so that block must stay above those fields.
 */
package com.pelviza.dpdev.ui;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Contains the set of images for the DP Dev UI plug-in.
 */
public class DPDevUIImages {

	/** The base URL for all images. */
	private static URL fgIconBaseURL;
	
	/** The image registry (contains all the images of the plug-in). */
	private static ImageRegistry imageRegistry;
	
	/**
	 * Root folder for every icon, relative to the bundle root. Its trailing slash matters because
	 * the static block also uses it as a relative URL spec: without the slash the base would end
	 * in .../icons/full, and resolving ovr16/x.gif against it would replace the last segment and
	 * give .../icons/ovr16/x.gif.
	 */
	private static final String pathPreffix = "icons/full/"; //$NON-NLS-1$
	
	/**
	 * Category subfolders, each ending in a slash so that root + folder + file name forms a valid
	 * relative path; OVR is used only by the two overlay descriptors, the other folders only by
	 * the path constants below.
	 */
	private static final String ETOOL = "etool16/"; //$NON-NLS-1$
	
	private static final String WIZBAN = "wizban/"; //$NON-NLS-1$
	
	private static final String OVR = "ovr16/"; //$NON-NLS-1$
	
	private static final String OBJ = "obj16/"; //$NON-NLS-1$
	
	private static final String POINTER = "pointer/"; //$NON-NLS-1$
	
	/**
	 * Bundle-relative paths handed to declareRegistryImage; for example BUILD_IMAGE evaluates to
	 * icons/full/etool16/build_co.gif.
	 */
	public static final String BUILD_IMAGE = pathPreffix + ETOOL + "build_co.gif"; //$NON-NLS-1$
	public static final String REBUILD_IMAGE = pathPreffix + ETOOL + "rebuild_co.gif"; //$NON-NLS-1$
	public static final String ETOOL_START = pathPreffix + ETOOL + "start_co.gif"; //$NON-NLS-1$
	public static final String ETOOL_STOP = pathPreffix + ETOOL + "stop_co.gif"; //$NON-NLS-1$
	public static final String ETOOL_SAVE = pathPreffix + ETOOL + "export_log.gif"; //$NON-NLS-1$
	public static final String ETOOL_LOAD = pathPreffix + ETOOL + "load.gif"; //$NON-NLS-1$
	public static final String ETOOL_CLEAR_DATA = pathPreffix + ETOOL + "clear_data.gif"; //$NON-NLS-1$
	public static final String ETOOL_LOCK_SCROLL = pathPreffix + ETOOL + "lock_scroll.gif"; //$NON-NLS-1$
	public static final String ETOOL_SHOW_LEGEND = pathPreffix + ETOOL + "show_legend.png"; //$NON-NLS-1$
	public static final String ETOOL_CONFIGURE_MONITORING = pathPreffix + ETOOL + "configure_monitoring.png"; //$NON-NLS-1$
	public static final String ETOOL_DOWNLOAD = pathPreffix + ETOOL + "download.gif"; //$NON-NLS-1$
	public static final String ETOOL_UPLOAD = pathPreffix + ETOOL + "upload.gif"; //$NON-NLS-1$
	public static final String ETOOL_CONFIGURE = pathPreffix + ETOOL + "configure.gif"; //$NON-NLS-1$
	public static final String ETOOL_NEW_FOLDER = pathPreffix + ETOOL + "new_folder.gif"; //$NON-NLS-1$
	public static final String ETOOL_SELECT_ALL = pathPreffix + ETOOL + "select_all.gif"; //$NON-NLS-1$
	public static final String ETOOL_DESELECT_ALL = pathPreffix + ETOOL + "deselect_all.gif"; //$NON-NLS-1$
	public static final String ETOOL_EXPAND_ALL = pathPreffix + ETOOL + "expandall.gif"; //$NON-NLS-1$
	public static final String ETOOL_COLLAPSE_ALL = pathPreffix + ETOOL + "collapseall.gif"; //$NON-NLS-1$
	public static final String ETOOL_GO_PARENT = pathPreffix + ETOOL + "go_parent.gif"; //$NON-NLS-1$
	public static final String ETOOL_GO_ROOT = pathPreffix + ETOOL + "go_root.gif"; //$NON-NLS-1$
	
	public static final String WARNING_IMAGE = pathPreffix + OBJ + "warning_icon.png"; //$NON-NLS-1$
	public static final String DEVICE_IMAGE = pathPreffix + OBJ + "icon_chip.png"; //$NON-NLS-1$
	public static final String LOGGER_IMAGE = pathPreffix + OBJ + "icon_log.gif"; //$NON-NLS-1$
	public static final String PRESENTATION_IMAGE = pathPreffix + OBJ + "icon_eye.jpg"; //$NON-NLS-1$
	public static final String QUESTION_IMAGE = pathPreffix + OBJ + "question_icon.png"; //$NON-NLS-1$
	public static final String BOOK_IMAGE = pathPreffix + OBJ + "toc_link_obj.gif"; //$NON-NLS-1$
	public static final String UPDATE_IMAGE = pathPreffix + OBJ + "update.gif"; //$NON-NLS-1$
	public static final String YML_IMAGE = pathPreffix + OBJ + "yml_editor.gif"; //$NON-NLS-1$
	public static final String RESET_DEFAULT = pathPreffix + OBJ + "reset_default.gif"; //$NON-NLS-1$
	public static final String OBJECT_FOLDER = pathPreffix + OBJ + "fldr_obj.gif"; //$NON-NLS-1$
	public static final String OBJECT_FILE_DEFAULT = pathPreffix + OBJ + "file_obj.gif"; //$NON-NLS-1$
	public static final String OBJECT_FILE_ZIP = pathPreffix + OBJ + "zip_obj.jpg"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_STRING = pathPreffix + OBJ + "string.png"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_NUMBER = pathPreffix + OBJ + "number.png"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_BOOLEAN = pathPreffix + OBJ + "boolean.png"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_COMBO = pathPreffix + OBJ + "type_combo.gif"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_MAC = pathPreffix + OBJ + "type_mac.gif"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_LIST = pathPreffix + OBJ + "type_list.gif"; //$NON-NLS-1$
	public static final String OBJECT_TYPE_OBJECT = pathPreffix + OBJ + "type_container.gif"; //$NON-NLS-1$
	public static final String OBJECT_XBEE_ICON = pathPreffix + OBJ + "xbee_icon.png"; //$NON-NLS-1$
	public static final String OBJECT_NESTED_SETTING_ICON = pathPreffix + OBJ + "nested_setting.gif"; //$NON-NLS-1$
	public static final String OBJECT_UP_ARROW = pathPreffix + OBJ + "up_arrow.gif"; //$NON-NLS-1$
	public static final String OBJECT_DOWN_ARROW = pathPreffix + OBJ + "down_arrow.gif"; //$NON-NLS-1$
	public static final String OBJECT_STATIC_ELEMENTS = pathPreffix + OBJ + "static_elements.png"; //$NON-NLS-1$
	
	public static final String REBOOT_WIZARD = pathPreffix + WIZBAN + "reboot_wiz.gif"; //$NON-NLS-1$
	
	/**
	 * Each pointer direction has a SOURCE and a MASK bitmap; each file is registered under its own
	 * key as an independent image.
	 */
	public static final String POINTER_TOP_SOURCE = pathPreffix + POINTER + "top_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_TOP_MASK = pathPreffix + POINTER + "top_mask.bmp"; //$NON-NLS-1$
	public static final String POINTER_BOTTOM_SOURCE = pathPreffix + POINTER + "bottom_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_BOTTOM_MASK = pathPreffix + POINTER + "bottom_mask.bmp"; //$NON-NLS-1$
	public static final String POINTER_LEFT_SOURCE = pathPreffix + POINTER + "left_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_LEFT_MASK = pathPreffix + POINTER + "left_mask.bmp"; //$NON-NLS-1$
	public static final String POINTER_RIGHT_SOURCE = pathPreffix + POINTER + "right_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_RIGHT_MASK = pathPreffix + POINTER + "right_mask.bmp"; //$NON-NLS-1$
	public static final String POINTER_STACK_SOURCE = pathPreffix + POINTER + "stack_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_STACK_MASK = pathPreffix + POINTER + "stack_mask.bmp"; //$NON-NLS-1$
	public static final String POINTER_INVALID_SOURCE = pathPreffix + POINTER + "invalid_source.bmp"; //$NON-NLS-1$
	public static final String POINTER_INVALID_MASK = pathPreffix + POINTER + "invalid_mask.bmp"; //$NON-NLS-1$
	
	//----------------------------------------------------------------------
	// Keys of the images declared in the image registry. 
	//----------------------------------------------------------------------
	public static final String IMG_BUILD = "IMG_BUILD";
	/**
	 * Key values only need to differ from one another, because ImageRegistry.put rejects a key
	 * already in use; the strings never reach the file system, so callers should pass these
	 * constants rather than literals.
	 */
	public static final String IMG_REBUILD = "IMG_REBUILD";
	public static final String IMG_ETOOL_START = "IMG_ETOOL_START";
	public static final String IMG_ETOOL_STOP = "IMG_ETOOL_STOP";
	public static final String IMG_ETOOL_SAVE = "IMG_ETOOL_SAVE";
	public static final String IMG_ETOOL_LOAD = "IMG_ETOOL_LOAD";
	public static final String IMG_ETOOL_CLEAR_DATA = "IMG_ETOOL_CLEAR_DATA";
	public static final String IMG_ETOOL_LOCK_SCROLL = "IMG_ETOOL_LOCK_SCROLL";
	public static final String IMG_ETOOL_SHOW_LEGEND = "IMG_ETOOL_SHOW_LEGEND";
	public static final String IMG_ETOOL_CONFIGURE_MONITORING = "IMG_ETOOL_CONFIGURE_MONITORING";
	public static final String IMG_ETOOL_DOWNLOAD = "IMG_ETOOL_DOWNLOAD";
	public static final String IMG_ETOOL_UPLOAD = "IMG_ETOOL_UPLOAD";
	public static final String IMG_ETOOL_CONFIGURE = "IMG_ETOOL_CONFIGURE";
	public static final String IMG_ETOOL_NEW_FOLDER = "IMG_ETOOL_NEW_FOLDER";
	public static final String IMG_ETOOL_SELECT_ALL = "IMG_ETOOL_SELECT_ALL";
	public static final String IMG_ETOOL_DESELECT_ALL = "IMG_ETOOL_DESELECT_ALL";
	public static final String IMG_ETOOL_EXPAND_ALL = "IMG_ETOOL_EXPAND_ALL";
	public static final String IMG_ETOOL_COLLAPSE_ALL = "IMG_ETOOL_COLLAPSE_ALL";
	public static final String IMG_ETOOL_GO_PARENT = "IMG_ETOOL_GO_PARENT";
	public static final String IMG_ETOOL_GO_ROOT = "IMG_ETOOL_GO_ROOT";
	
	public static final String IMG_WARNING = "IMG_WARNING_IMAGE";
	public static final String IMG_DEVICE = "IMG_DEVICE_IMAGE";
	public static final String IMG_LOGGER = "IMG_LOGGER_IMAGE";
	public static final String IMG_PRESENTATION = "IMG_PRESENTATION_IMAGE";
	public static final String IMG_QUESTION = "IMG_QUESTION_IMAGE";
	public static final String IMG_BOOK = "IMG_BOOK_IMAGE";
	public static final String IMG_UPDATE = "IMG_UPDATE_IMAGE";
	public static final String IMG_YML = "IMG_YML_IMAGE";
	public static final String IMG_RESET_DEFAULT = "IMG_RESET_DEFAULT";
	public static final String IMG_OBJECT_FOLDER = "IMG_OBJECT_FOLDER";
	public static final String IMG_OBJECT_FILE_DEFAULT = "IMG_OBJECT_FILE_DEFAULT";
	public static final String IMG_OBJECT_FILE_ZIP = "IMG_OBJECT_FILE_ZIP";
	public static final String IMG_OBJECT_TYPE_STRING = "IMG_OBJECT_TYPE_STRING";
	public static final String IMG_OBJECT_TYPE_NUMBER = "IMG_OBJECT_TYPE_NUMBER";
	public static final String IMG_OBJECT_TYPE_BOOLEAN = "IMG_OBJECT_TYPE_BOOLEAN";
	public static final String IMG_OBJECT_TYPE_COMBO = "IMG_OBJECT_TYPE_COMBO";
	public static final String IMG_OBJECT_TYPE_MAC = "IMG_OBJECT_TYPE_MAC";
	public static final String IMG_OBJECT_TYPE_LIST = "IMG_OBJECT_TYPE_LIST";
	public static final String IMG_OBJECT_TYPE_OBJECT = "IMG_OBJECT_TYPE_OBJECT";
	/**
	 * These two values lack the IMG_ prefix that the constant names carry, so a literal written
	 * from the constant name would not match the registered key.
	 */
	public static final String IMG_OBJECT_XBEE_ICON = "OBJECT_XBEE_ICON";
	public static final String IMG_NESTED_SETTING_ICON = "OBJECT_NESTED_SETTING_ICON";
	public static final String IMG_UP_ARROW = "IMG_UP_ARROW";
	public static final String IMG_DOWN_ARROW = "IMG_DOWN_ARROW";
	public static final String IMG_STATIC_ELEMENTS = "IMG_STATIC_ELEMENTS";
	
	public static final String IMG_REBOOT_WIZARD = "IMG_REBOOT_WIZARD";
	
	public static final String IMG_POINTER_TOP_SOURCE = "IMG_POINTER_TOP_SOURCE";
	public static final String IMG_POINTER_TOP_MASK = "IMG_POINTER_TOP_MASK";
	public static final String IMG_POINTER_BOTTOM_SOURCE = "IMG_POINTER_BOTTOM_SOURCE";
	public static final String IMG_POINTER_BOTTOM_MASK = "IMG_POINTER_BOTTOM_MASK";
	public static final String IMG_POINTER_LEFT_SOURCE = "IMG_POINTER_LEFT_SOURCE";
	public static final String IMG_POINTER_LEFT_MASK = "IMG_POINTER_LEFT_MASK";
	public static final String IMG_POINTER_RIGHT_SOURCE = "IMG_POINTER_RIGHT_SOURCE";
	public static final String IMG_POINTER_RIGHT_MASK = "IMG_POINTER_RIGHT_MASK";
	public static final String IMG_POINTER_STACK_SOURCE = "IMG_POINTER_STACK_SOURCE";
	public static final String IMG_POINTER_STACK_MASK = "IMG_POINTER_STACK_MASK";
	public static final String IMG_POINTER_INVALID_SOURCE = "IMG_POINTER_INVALID_SOURCE";
	public static final String IMG_POINTER_INVALID_MASK = "IMG_POINTER_INVALID_MASK";
	
	static {
		// Java runs static initializers in textual order, so this block runs before the DESC_OVR
		// fields below are built; makeIconFileURL reads fgIconBaseURL, and moving this block after
		// them would leave it null while they are created.
		try {
			// getEntry("/") gives the bundle root URL, and resolving icons/full/ against it yields
			// the icon base; if getDefault() returned null the chained call would throw and the
			// class would fail to initialize.
			fgIconBaseURL = new URL(DpDevUIPlugin.getDefault().getBundle().getEntry("/"), pathPreffix);
		} catch (MalformedURLException e) {
			// On failure fgIconBaseURL stays null and the class still loads; makeIconFileURL then
			// fails for each overlay, logs again and returns null.
			DpDevUIPlugin.logError("", e); //$NON-NLS-1$
		}
	}

	/** Overlay warning image descriptor. */
	public static final ImageDescriptor DESC_OVR_WARNING = create(OVR, "warning_co.gif"); //$NON-NLS-1$
	
	/** Overlay error image descriptor. */
	public static final ImageDescriptor DESC_OVR_ERROR = create(OVR, "error_co.gif"); //$NON-NLS-1$
	
	/**
	 * Initializes the image registry of this tool.
	 * 
	 * @return initialized image registry.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		// The null test keeps one registry per class: later calls return the same instance and
		// skip declareImages, since declaring the same keys twice would make put throw.
		if (imageRegistry == null) {
			// The field is assigned before declareImages runs because declareRegistryImage writes
			// into imageRegistry directly; the registry is bound to the display returned by
			// getStandardDisplay.
			imageRegistry = new ImageRegistry(DpDevUIPlugin.getStandardDisplay());
			declareImages();
		}
		return imageRegistry;
	}
	
	/**
	 * Returns the image in the registry corresponding to the given key.
	 * 
	 * @param key Image key
	 * @return Image corresponding to the given key.
	 */
	public static Image getImage(String key) {
		// Goes through getImageRegistry so the first lookup builds the registry; JFace creates the
		// Image from its descriptor on the first get and returns null for a key never declared.
		// The registry owns the returned Image, so callers must not dispose it.
		return getImageRegistry().get(key);
	}
	
	/**
	 * Returns the image descriptor in the registry corresponding to the given key.
	 * 
	 * @param key Image key.
	 * @return Image descriptor corresponding to the given key.
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		// Returns the descriptor rather than a shared Image, for callers that create and dispose
		// their own images; null for an undeclared key.
		return getImageRegistry().getDescriptor(key);
	}
	
	/**
	 * Returns the image registry. If it has not been initialized yet, it
	 * initializes and returns it.
	 * 
	 * @return the image registry.
	 */
	public static synchronized ImageRegistry getImageRegistry() {
		if (imageRegistry == null) {
			// This null check is made under the class lock, so no caller sees a registry that
			// another thread is still filling, and concurrent first calls build a single registry.
			initializeImageRegistry();
		}
		return imageRegistry;
	}
	
	/**
	 * Declares the images used by this plugin.
	 */
	private static void declareImages() {
		// Each key must appear once here: a repeated key makes put throw partway through, and
		// because imageRegistry is already assigned by then, later calls return the half-filled
		// registry without retrying. Adding an image needs a path constant, a key constant and a
		// line here.
		declareRegistryImage(IMG_BUILD, BUILD_IMAGE);
		declareRegistryImage(IMG_REBUILD, REBUILD_IMAGE);
		declareRegistryImage(IMG_ETOOL_START, ETOOL_START);
		declareRegistryImage(IMG_ETOOL_STOP, ETOOL_STOP);
		declareRegistryImage(IMG_ETOOL_SAVE, ETOOL_SAVE);
		declareRegistryImage(IMG_ETOOL_LOAD, ETOOL_LOAD);
		declareRegistryImage(IMG_ETOOL_CLEAR_DATA, ETOOL_CLEAR_DATA);
		declareRegistryImage(IMG_ETOOL_LOCK_SCROLL, ETOOL_LOCK_SCROLL);
		declareRegistryImage(IMG_ETOOL_SHOW_LEGEND, ETOOL_SHOW_LEGEND);
		declareRegistryImage(IMG_ETOOL_CONFIGURE_MONITORING, ETOOL_CONFIGURE_MONITORING);
		declareRegistryImage(IMG_ETOOL_DOWNLOAD, ETOOL_DOWNLOAD);
		declareRegistryImage(IMG_ETOOL_UPLOAD, ETOOL_UPLOAD);
		declareRegistryImage(IMG_ETOOL_CONFIGURE, ETOOL_CONFIGURE);
		declareRegistryImage(IMG_ETOOL_NEW_FOLDER, ETOOL_NEW_FOLDER);
		declareRegistryImage(IMG_ETOOL_SELECT_ALL, ETOOL_SELECT_ALL);
		declareRegistryImage(IMG_ETOOL_DESELECT_ALL, ETOOL_DESELECT_ALL);
		declareRegistryImage(IMG_ETOOL_EXPAND_ALL, ETOOL_EXPAND_ALL);
		declareRegistryImage(IMG_ETOOL_COLLAPSE_ALL, ETOOL_COLLAPSE_ALL);
		declareRegistryImage(IMG_ETOOL_GO_PARENT, ETOOL_GO_PARENT);
		declareRegistryImage(IMG_ETOOL_GO_ROOT, ETOOL_GO_ROOT);	
		
		declareRegistryImage(IMG_WARNING, WARNING_IMAGE);
		declareRegistryImage(IMG_DEVICE, DEVICE_IMAGE);	
		declareRegistryImage(IMG_LOGGER, LOGGER_IMAGE);
		declareRegistryImage(IMG_PRESENTATION, PRESENTATION_IMAGE);
		declareRegistryImage(IMG_QUESTION, QUESTION_IMAGE);
		declareRegistryImage(IMG_BOOK, BOOK_IMAGE);
		declareRegistryImage(IMG_UPDATE, UPDATE_IMAGE);
		declareRegistryImage(IMG_YML, YML_IMAGE);
		declareRegistryImage(IMG_RESET_DEFAULT, RESET_DEFAULT);
		declareRegistryImage(IMG_OBJECT_FOLDER, OBJECT_FOLDER);
		declareRegistryImage(IMG_OBJECT_FILE_DEFAULT, OBJECT_FILE_DEFAULT);
		declareRegistryImage(IMG_OBJECT_FILE_ZIP, OBJECT_FILE_ZIP);
		declareRegistryImage(IMG_OBJECT_TYPE_STRING, OBJECT_TYPE_STRING);
		declareRegistryImage(IMG_OBJECT_TYPE_NUMBER, OBJECT_TYPE_NUMBER);
		declareRegistryImage(IMG_OBJECT_TYPE_BOOLEAN, OBJECT_TYPE_BOOLEAN);
		declareRegistryImage(IMG_OBJECT_TYPE_COMBO, OBJECT_TYPE_COMBO);
		declareRegistryImage(IMG_OBJECT_TYPE_MAC, OBJECT_TYPE_MAC);
		declareRegistryImage(IMG_OBJECT_TYPE_LIST, OBJECT_TYPE_LIST);
		declareRegistryImage(IMG_OBJECT_TYPE_OBJECT, OBJECT_TYPE_OBJECT);
		declareRegistryImage(IMG_OBJECT_XBEE_ICON, OBJECT_XBEE_ICON);
		declareRegistryImage(IMG_NESTED_SETTING_ICON, OBJECT_NESTED_SETTING_ICON);
		declareRegistryImage(IMG_UP_ARROW, OBJECT_UP_ARROW);
		declareRegistryImage(IMG_DOWN_ARROW, OBJECT_DOWN_ARROW);
		declareRegistryImage(IMG_STATIC_ELEMENTS, OBJECT_STATIC_ELEMENTS);
		
		declareRegistryImage(IMG_REBOOT_WIZARD, REBOOT_WIZARD);
		
		// Source and mask bitmaps are registered as separate plain images; nothing in this class
		// combines them.
		declareRegistryImage(IMG_POINTER_TOP_SOURCE, POINTER_TOP_SOURCE);
		declareRegistryImage(IMG_POINTER_TOP_MASK, POINTER_TOP_MASK);
		declareRegistryImage(IMG_POINTER_BOTTOM_SOURCE, POINTER_BOTTOM_SOURCE);
		declareRegistryImage(IMG_POINTER_BOTTOM_MASK, POINTER_BOTTOM_MASK);
		declareRegistryImage(IMG_POINTER_LEFT_SOURCE, POINTER_LEFT_SOURCE);
		declareRegistryImage(IMG_POINTER_LEFT_MASK, POINTER_LEFT_MASK);
		declareRegistryImage(IMG_POINTER_RIGHT_SOURCE, POINTER_RIGHT_SOURCE);
		declareRegistryImage(IMG_POINTER_RIGHT_MASK, POINTER_RIGHT_MASK);
		declareRegistryImage(IMG_POINTER_STACK_SOURCE, POINTER_STACK_SOURCE);
		declareRegistryImage(IMG_POINTER_STACK_MASK, POINTER_STACK_MASK);
		declareRegistryImage(IMG_POINTER_INVALID_SOURCE, POINTER_INVALID_SOURCE);
		declareRegistryImage(IMG_POINTER_INVALID_MASK, POINTER_INVALID_MASK);
	}
	
	/**
	 * Adds the image in the given plug-in resources path to the image registry with the given key.
	 * 
	 * @param key Image key.
	 * @param path Plug-in images path relative to the plug-in root directory.
	 */
	private static final void declareRegistryImage(String key, String path) {
		// Starts as the missing-image descriptor so that, when the bundle lookup below yields
		// null, the key is still registered and getImage returns the placeholder instead of null.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		// Looks the bundle up by symbolic name on every call instead of using fgIconBaseURL, so
		// the path argument must already include the icons/full/ root, as the path constants do.
		Bundle bundle = Platform.getBundle("com.pelviza.dpdev.ui"); //$NON-NLS-1$
		URL url = null;
		if (bundle != null) {
			// FileLocator.find searches the bundle and its fragments for the path, e.g.
			// icons/full/etool16/build_co.gif, and returns null when nothing matches; the null map
			// supplies no overrides for path variables.
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		// Writes straight into the field, so this may only run from declareImages after
		// initializeImageRegistry has assigned imageRegistry; called earlier it would throw
		// NullPointerException.
		imageRegistry.put(key, desc);
	}
	
	/**
	 * Returns an image descriptor for the image file at the given  plug-in
	 * relative path.
	 *
	 * @param prefix The icon path prefix.
	 * @param name	The icon path name.
	 * @return The image descriptor.
	 */
	private static ImageDescriptor create(String prefix, String name) {
		// Unlike declareRegistryImage, this route skips FileLocator and builds a URL under
		// fgIconBaseURL, so prefix and name are relative to icons/full/ rather than to the bundle
		// root.
		return ImageDescriptor.createFromURL(makeIconFileURL(prefix, name));
	}

	/**
	 * Returns an URL pointing to the image file.
	 *
	 * @param prefix The icon path prefix.
	 * @param name  The icon path name.
	 * @return The image file URL.
	 */
	private static URL makeIconFileURL(String prefix,  String name) {
		// Joins prefix and name, e.g. ovr16/ + warning_co.gif, and resolves the result against the
		// base to give .../icons/full/ovr16/warning_co.gif.
		StringBuffer buffer = new StringBuffer(prefix);
		buffer.append(name);
		try {
			return new URL(fgIconBaseURL, buffer.toString());
		} catch (MalformedURLException e) {
			// With a null fgIconBaseURL the relative spec has no protocol, so the constructor
			// throws and ends up here; the error is logged with an empty message and null is
			// returned.
			DpDevUIPlugin.logError("", e); //$NON-NLS-1$
		}
		return null;
	}
}
