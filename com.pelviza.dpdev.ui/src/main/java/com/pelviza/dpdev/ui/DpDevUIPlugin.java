package com.pelviza.dpdev.ui;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.diautils.XMLParser;
import com.pelviza.dpdev.internal.ui.util.ImageDescriptorRegistry;
import com.pelviza.dpdev.internal.ui.util.ProblemMarkerManager;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * 
 */
public class DpDevUIPlugin extends AbstractUIPlugin {

	// CONSTANTS
	/** The plug-in ID. */	
	public static final String PLUGIN_ID = "com.pelviza.dpdev.ui"; //$NON-NLS-1$
	
	/**
	 * Wizard category ID. Its value lies in the build plug-in's namespace, not under PLUGIN_ID.
	 */
	public static final String PYWIZARD_CATEGORY_ID = "com.pelviza.dpdev.build.wizards.category.DpDevCategory"; //$NON-NLS-1$	
	/**
	 * Subfolder names created under the plug-in state location by getTempDirectory and
	 * getChannelsWorkingDirectory.
	 */
	public static final String TEMP_DIR_NAME = "temp"; //$NON-NLS-1$
	public static final String CHANNELS_DIR_NAME = "channelsViewer"; //$NON-NLS-1$

	// VARIABLES
	// The plug-in instance.
	private static DpDevUIPlugin plugin;

	// The resource delta change listener.
	private IResourceChangeListener changeListener;

	// The problem marker manager.
	private ProblemMarkerManager fProblemMarkerManager;
	
	/* The image descriptor registry. */
	private ImageDescriptorRegistry fImageDescriptorRegistry;
	
	/**
	 * Cursor kinds double as indexes into cursors, so they must stay contiguous from 0 and below
	 * its length of 6.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final int CENTER = 4;
	public static final int INVALID = 5;
	private static final Cursor[] cursors = new Cursor[6];
	
	/**
	 * Color kinds index into colors, which has length 7. getColor reads the array before any
	 * check, so a kind outside 0..6 throws ArrayIndexOutOfBoundsException.
	 */
	public static final int COLOR_WHITE = 0;
	public static final int COLOR_RED = 1;
	public static final int COLOR_TITLE_BACKGROUND = 2;
	public static final int COLOR_DARK_BLUE = 3;
	public static final int COLOR_DARK_MAGENTA = 4;
	public static final int COLOR_BLACK = 5;
	public static final int COLOR_LIGHT_BLUE = 6;
	private static final Color[] colors = new Color[7];
	
	public static HashMap<String, Image> elementImages = new HashMap<String, Image>();

	/** The image of an element's icon file, loaded once for its path and kept in elementImages. */
	public static Image getElementImage(String path) {
		return elementImages.computeIfAbsent(path, file -> new Image(getStandardDisplay(), file));
	}

	/**
	 * Constructor.
	 */
	public DpDevUIPlugin() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The instance is published only after the superclass has started, so getDefault() stays
		// null until then.
		super.start(context);
		// Set as the plug-in instance.
		plugin = this;
		// Initialize and add resource change listener.
		initializeResourceListener();
		// Registered for POST_CHANGE only, so the listener sees the tree after the change is
		// applied. The type test inside is a second guard.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(changeListener, IResourceChangeEvent.POST_CHANGE);
	}
	
	/**
	 * Initializes the resource change listener.
	 */
	private void initializeResourceListener() {
		// Follows the entry-point Python file of an application project, or the main YML file of a
		// DIA project, when it is deleted, moved or renamed. It then updates the project
		// information and the launch configurations.
		changeListener = new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				// Ignore events of types different than POST_CHANGE.
				if (event.getType() != IResourceChangeEvent.POST_CHANGE)
					return;
				
				// Get the resource delta.
				final IResourceDelta delta = event.getDelta();
				
				// Children of the workspace root delta are projects, hence the cast below.
				for (int i = 0; i < delta.getAffectedChildren(IResourceDelta.REMOVED|IResourceDelta.CHANGED|IResourceDelta.MOVED_TO).length; i++) {
					final IResourceDelta deltaProject = delta.getAffectedChildren(IResourceDelta.REMOVED|IResourceDelta.CHANGED)[i];
					final IProject project = (IProject)deltaProject.getResource();					
					// A removed or closed project gets no update.
					if (project == null || !project.exists() || !project.isOpen())
						// Do not do anything if the project is null or it does not exist or is closed.
						continue;
					
					try {
						// The application nature is tested first. The DIA nature is tested only
						// when the application nature is absent.
						if (project.hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature())) {
							// The main module of Digi Python Application projects can be set to empty when the corresponding
							// main Python file is moved or renamed.
							final IFile mainModule = DpDevBuildPlugin.getEntryPointResource(project);
							if (mainModule != null) {
								// findMember returns null when this change does not touch the main
								// file, and the project is then skipped.
								final IResourceDelta deltaFile = deltaProject.findMember(mainModule.getProjectRelativePath());
								
								// A move shows up as a REMOVED delta carrying MOVED_TO, so the
								// inner test tells a move from a plain delete. Content edits match
								// neither test and are ignored.
								if (deltaFile != null && (deltaFile.getKind() == IResourceDelta.REMOVED || 
										(deltaFile.getFlags() & IResourceDelta.MOVED_TO) != 0)) {
									// The python main file has been removed, renamed or moved.
									if ((deltaFile.getFlags() & IResourceDelta.MOVED_TO) != 0) {
										// The Python file has been renamed or moved.										
										DPDevPlugin.getStandardDisplay().asyncExec(new Runnable() {
											// Dialogs need the UI thread. asyncExec queues the
											// work there without holding up the resource
											// notification.
											@Override
											public void run() {
												// The same file name means only the folder changed,
												// so the dialog shows full paths. Otherwise it shows
												// the old and new names.
												boolean confirm;
												// The moved-to path is workspace-relative and starts
												// with the project name. For example,
												// /proj/src/main.py becomes src/main.py once the
												// first segment is removed.
												String oldFileName = mainModule.getName();
												// Get the new file reference.
												IFile newFile = project.getFile(deltaFile.getMovedToPath().removeFirstSegments(1).makeRelative().toOSString());
												String newFileName = newFile.getName();
												// Verify if only the folder was changed or the file was renamed. 
												if (oldFileName.equals(newFileName))
													confirm = MessageDialog.openQuestion(DPDevPlugin.getStandardDisplay().getActiveShell(), 
															"Rename/move main module", "The file '" + mainModule.getProjectRelativePath().makeRelative().toOSString() 
															+ "' is the main module of the project '" + project.getName() + 
															"' and has been moved to '" +  
															deltaFile.getMovedToPath().makeRelative().toOSString() + 
															"'.\n\nDo you want to update main module project information?");
												else
													confirm = MessageDialog.openQuestion(DPDevPlugin.getStandardDisplay().getActiveShell(), 
															"Rename/move main module", "The file '" + mainModule.getName() + 
															"' is the main module of the project '" + project.getName() + 
															"' and has been renamed to '" + newFileName + 
															"'.\n\nDo you want to update main module project information?");
												if (confirm) {
													// Update the project information with the new entry point file.
													// If the Python file stays in the same project, set its project relative path,
													// otherwise clear the entry point value.
													String newEntryPoint = newFile.getProjectRelativePath().toOSString();
													// The first segment of the moved-to path is the
													// target project's name. /other/main.py gives
													// "other", which differs from this project's name,
													// so the entry point is cleared instead of pointing
													// into another project.
													if (!project.getName().equals(deltaFile.getMovedToPath().uptoSegment(1).toFile().getName())) 												
														newEntryPoint = "";												
													
													PythonAppPrjDescriptor descriptor = new PythonAppPrjDescriptor(project);
													// An empty string stands for no entry point.
													descriptor.setProjectValue("entry_point", newEntryPoint);

													// The three arrays run in parallel: launch
													// configuration type IDs, attribute names, values.
													// Here the one value replaces ATTR_MAIN_MODULE.
													DpDevBuildPlugin.refreshLaunchConfigurations(project, new String[]{"com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration"}, 
															new String[]{"com.pelviza.dpdev.debug.ATTR_MAIN_MODULE"}, new String[]{newEntryPoint});
												}										
											}
										});																		
									} else {
										// The Python file has been deleted.										
										DpDevBuildPlugin.getStandardDisplay().asyncExec(new Runnable() {
											// A delete needs no confirmation, and the entry point
											// is cleared unconditionally.
											@Override
											public void run() {
												// Clear the entry point in the project information.
												PythonAppPrjDescriptor descriptor = new PythonAppPrjDescriptor(project);
												descriptor.setProjectValue("entry_point", "");
												
												DpDevBuildPlugin.refreshLaunchConfigurations(project, new String[]{"com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration"}, 
														new String[]{"com.pelviza.dpdev.debug.ATTR_MAIN_MODULE"}, new String[]{""});												
											}
										});														
									}
								}
							}
						} else if (project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())) {
							// The configuration file of Digi Python DIA projects can be set to empty when the corresponding
							// YML file is moved or renamed.
							final IFile mainYml = DpDevBuildPlugin.getYmlFileResource(project);
							if (mainYml != null) {
								// Same handling as the main module above, applied to the
								// configuration_file value.
								final IResourceDelta deltaFile = deltaProject.findMember(mainYml.getProjectRelativePath());
							
								if (deltaFile != null && (deltaFile.getKind() == IResourceDelta.REMOVED || 
										(deltaFile.getFlags() & IResourceDelta.MOVED_TO) != 0)) {
									// The YML main file has been removed, renamed or moved.
									if ((deltaFile.getFlags() & IResourceDelta.MOVED_TO) != 0) {
										// The YML file has been renamed or moved.										
										DPDevPlugin.getStandardDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												boolean confirm;
												// Same path handling as the main module:
												// /proj/conf/main.yml resolves to conf/main.yml.
												String oldFileName = mainYml.getName();
												// Get the new file reference.
												IFile newFile = project.getFile(deltaFile.getMovedToPath().removeFirstSegments(1).makeRelative().toOSString());
												String newFileName = newFile.getName();
												// Verify if only the folder was changed or the file was renamed. 
												if (oldFileName.equals(newFileName))
													confirm = MessageDialog.openQuestion(DPDevPlugin.getStandardDisplay().getActiveShell(), 
															"Rename/move main YML", "The file '" + mainYml.getProjectRelativePath().makeRelative().toOSString() 
															+ "' is the main YML file of the project '" + project.getName() + 
															"' and has been moved to '" +  
															deltaFile.getMovedToPath().makeRelative().toOSString() + 
															"'.\n\nDo you want to update YML project information?");
												else
													confirm = MessageDialog.openQuestion(DPDevPlugin.getStandardDisplay().getActiveShell(), 
															"Rename/move main YML", "The file '" + mainYml.getName() + 
															"' is the main YML file of the project '" + project.getName() + 
															"' and has been renamed to '" + newFileName + 
															"'.\n\nDo you want to update YML project information?");
												if (confirm) {
													// If the YML file stays in the same project, set its project relative path,
													// otherwise clear the configuration file value.
													String newYmlPath = newFile.getProjectRelativePath().toOSString();
													// A move into another project, such as
													// /other/main.yml, clears the configuration file.
													if (!project.getName().equals(deltaFile.getMovedToPath().uptoSegment(1).toFile().getName())) 												
														newYmlPath = "";												
													
													// Update the project information with the new YML file.
													DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
													descriptor.setProjectValue("configuration_file", newYmlPath);
													
													// Both DIA launch configuration types get
													// ATTR_YML_FILE set to the same value.
													DpDevBuildPlugin.refreshLaunchConfigurations(project, 
															new String[]{"com.pelviza.dpdev.debug.DigiDIALaunchConfiguration", 
															"com.pelviza.dpdev.debug.LocalDIALaunchConfiguration"}, 
															new String[]{"com.pelviza.dpdev.debug.ATTR_YML_FILE"}, new String[]{newYmlPath});												
												}										
											}
										});										
									} else {
										// The YML file has been deleted.										
										DpDevBuildPlugin.getStandardDisplay().asyncExec(new Runnable() {
											// A delete clears configuration_file without asking.
											@Override
											public void run() {
												// Update the project information with empty YML configuration file.
												DIAPrjDescriptor descriptor = new DIAPrjDescriptor(project);
												descriptor.setProjectValue("configuration_file", "");
												
												DpDevBuildPlugin.refreshLaunchConfigurations(project, 
														new String[]{"com.pelviza.dpdev.debug.DigiDIALaunchConfiguration",
														"com.pelviza.dpdev.debug.LocalDIALaunchConfiguration"}, 
														new String[]{"com.pelviza.dpdev.debug.ATTR_YML_FILE"}, new String[]{""});												
											}
										});										
									}
								}								
							}
						}
					} catch (CoreException e) {
						// Logs and goes on with the next project, so one failing nature lookup
						// does not stop the rest.
						logError("Error retrieving nature from project " + project, e);
						continue;
					}
				}
			}
		};	
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Disposed before the instance is cleared. Nulling the field lets a later lazy call build
		// a new registry.
		if (fImageDescriptorRegistry != null) {
			fImageDescriptorRegistry.dispose();
			fImageDescriptorRegistry = null;
		}
		// Remove resource change listener.
		if (changeListener != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(changeListener);
		// The instance is cleared before super.stop. From here on getDefault() is null, and so are
		// the instance lookups in logError and getImageDescriptorRegistry.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the image descriptor for the given image path. Returns 
	 * <code>null</code> if there is no such image.
	 * 
	 * @param path The path to the image.
	 * @return The <code>ImageDescriptor</code>
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Null when the path names no image in this bundle.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns the shared instance.
	 * 
	 * @return The instance of the activator class (<code>DpDevUIPlugin</code>).
	 */
	public static DpDevUIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the standard display to be used. The method first checks, if the
	 * thread calling this method has an associated disaply. If so, this display
	 * is returned. Otherwise the method returns the default display.
	 * 
	 * @return The Display instance.
	 */
	public static Display getStandardDisplay() {
		Display display;
		// Display.getCurrent returns null off the UI thread. Display.getDefault then supplies the
		// default display.
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}
	
	/**
	 * Synchronously opens an error dialog in the standard display with the given 
	 * title and message.
	 * 
	 * @param title The title of the error dialog window.
	 * @param errorMessage The error message to write in the dialog.
	 */
	public static void openSyncErrorDialog(final String title, final String errorMessage) {
		// syncExec blocks the caller until the dialog is closed. On the UI thread it runs
		// directly.
		getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getStandardDisplay().getActiveShell(), title, errorMessage);
			}
		});		
	}	
	
	/**
	 * Returns the problem marker manager.
	 * 
	 * @return The problem marker manager.
	 */
	public ProblemMarkerManager getProblemMarkerManager() {
		// Created on first request rather than in start.
		if (fProblemMarkerManager == null)
			fProblemMarkerManager = new ProblemMarkerManager();
		return fProblemMarkerManager;
	}	
	
	/**
	 * Returns the image descriptor registry.
	 * 
	 * @return The image descriptor registry.
	 */
	public static ImageDescriptorRegistry getImageDescriptorRegistry() {
		// Requires a started plug-in, because getDefault() is null before start and after stop.
		return DpDevUIPlugin.getDefault().internalGetImageDescriptorRegistry();
	}
	
	/**
	 * Returns the image descriptor registry.
	 * 
	 * @return The image descriptor registry.
	 */
	private ImageDescriptorRegistry internalGetImageDescriptorRegistry() {
		if (fImageDescriptorRegistry == null)
			fImageDescriptorRegistry = new ImageDescriptorRegistry();
		return fImageDescriptorRegistry;
	}	
	
	/**
	 * Returns the directory path used by the channels explorer.
	 * 
	 * @return The channels explorer directory path.
	 */
	public String getChannelsWorkingDirectory() {
		// IPath.toString uses '/' separators, which is the form completeDirPath checks.
		String dirPath = getStateLocation().toString();
		// Add a slash at the end of the directory path if it does not have it yet.
		dirPath = completeDirPath(dirPath);
		
		// A state location of /ws/.metadata/.plugins/com.pelviza.dpdev.ui gives
		// /ws/.metadata/.plugins/com.pelviza.dpdev.ui/channelsViewer.
		File flasherDir = new File(dirPath + CHANNELS_DIR_NAME);
		
		// If the folder does not exist, create it.
		if (!flasherDir.exists()) flasherDir.mkdirs();
		
		// Returned with a trailing slash so callers can append a file name directly.
		return completeDirPath(flasherDir.toString());
	}	
	
	/**
	 * Logs the given message and exception.
	 * 
	 * @param errorMsg The error message.
	 * @param t The exception to log.
	 */
	public static void logError(String errorMsg, Throwable t) {
		IStatus status;
		
		// The message is prefixed with the plug-in ID, and the status code reuses IStatus.ERROR.
		status = new Status(IStatus.ERROR, DpDevUIPlugin.PLUGIN_ID,
				IStatus.ERROR, "Error occurred in the " + //$NON-NLS-1$
						DpDevUIPlugin.PLUGIN_ID + " plug-in. \n" + //$NON-NLS-1$
						errorMsg, t);
		// Needs a started plug-in, because getDefault() is null otherwise.
		DpDevUIPlugin.getDefault().getLog().log(status);
	}
	
	/**
	 * Refreshes the XML elements found on the given folder.
	 * 
	 * @param elementsFolder The folder where to find for the XML elements definition (can be <code>null</code>). If it is null or does not exist, the elements from the default folder of the DpDevPlugin
	 *                       will be refreshed instead.
	 * @param reload Indicates whether the element templates are loaded again or they are set as ready to be loaded again when requested.
	 */
	public static void refreshXMLElementTemplatesFromFolder(File elementsFolder, boolean reload) {
		// A null or missing folder falls back to xml_elements under the DIA directory of
		// DPDevPlugin.
		if (elementsFolder == null || !elementsFolder.exists()) {
			XMLParser.parseResourcesFolder(new File(DPDevPlugin.getDefault().getDigiDIADir(), 
					"xml_elements"), true, reload);
			return;
		}
			
		XMLParser.parseResourcesFolder(elementsFolder, true, reload);
	}
	
	/**
	 * Refreshes the XML elements found on the given project.
	 * 
	 * @param project The project to refresh XML elements from.
	 * @param reload Indicates whether the element templates are loaded again or they are set as ready to be loaded again when requested.
	 */
	public static void refreshXMLElementTemplatesFromProject(IProject project, boolean reload) {
		String diaPath = DpDevBuildPlugin.getDiaDir(project);
		// A project without a DIA directory uses the default templates.
		if (diaPath == null) {
			refreshXMLElementTemplatesFromFolder(null, reload);
			return;
		}
		
		File dia = new File(diaPath);
		if (!dia.exists()) {
			// Load element templates from DPDev plugin.
			refreshXMLElementTemplatesFromFolder(null, reload);
		}
		
		// First search for XML elements on the project folder.
		if (project.getFolder("xml_elements").exists()) {
			// Load element templates from the project first, 
			// then from the project dia folder without resetting the templates.
			File projectFolder = new File(project.getFolder("xml_elements").getLocation().toOSString());
			// Order matters. The project folder is parsed first with reload forced to true. The
			// DIA folder follows with reload false, so it adds to the templates already loaded
			// instead of resetting them.
			refreshXMLElementTemplatesFromFolder(projectFolder, true);
			refreshXMLElementTemplatesFromFolder(new File(dia, "xml_elements"), false);
		} else 
			// Load element templates from the project dia folder.
			refreshXMLElementTemplatesFromFolder(new File(dia, "xml_elements"), true);
	}
	
	/**
	 * Returns the temporal directory.
	 * 
	 * @return The temporal directory.
	 */
	public String getTempDirectory() {
		String dirPath = getStateLocation().toString();
		// Add a slash at the end of the directory path if it does not have it yet.
		dirPath = completeDirPath(dirPath);
		
		// Same layout as the channels directory, for example .../com.pelviza.dpdev.ui/temp.
		File tempDir = new File(dirPath + TEMP_DIR_NAME);
		
		// If the folder does not exist, create it.
		if (!tempDir.exists()) tempDir.mkdirs();
		
		return completeDirPath(tempDir.toString());
	}
	
	/*
	 * Adds a slash at the end of the given directory path if it does not have it yet.
	 */
	private String completeDirPath(String dirPath) {
		// Only '/' is checked, so a path ending in a backslash still gets a '/' appended.
		if (!dirPath.endsWith("/")) //$NON-NLS-1$
			dirPath += "/"; //$NON-NLS-1$
		return dirPath;
	}
	
	public static HashMap<String, DeviceElement> getDeviceTemplates() {
		return XMLParser.getDevicesTemplates();
	}
	
	public static HashMap<String, LoggerElement> getLoggerTemplates() {
		return XMLParser.getLoggersTemplates();
	}
	
	public static HashMap<String, PresentationElement> getPresentationTemplates() {
		return XMLParser.getPresentationsTemplates();
	}
	
	public static HashMap<String, ServiceElement> getServiceTemplates() {
		return XMLParser.getServicesTemplates();
	}
	
	public static HashMap<String, StaticElement> getStaticTemplates() {
		return XMLParser.getStaticTemplates();
	}
	
	/**
	 * Lookup order is device, logger, presentation, service, then static. The first map containing
	 * drv wins, and null is returned when none does.
	 */
	public static AbstractYMlElement getTemplateFromDriver(String drv) {
		
		HashMap<String, DeviceElement> deviceTemplates = getDeviceTemplates();
		if (deviceTemplates.containsKey(drv))
			return deviceTemplates.get(drv);
		HashMap<String, LoggerElement> loggerTemplates = getLoggerTemplates();
		if (loggerTemplates.containsKey(drv))
			return loggerTemplates.get(drv);		
		HashMap<String, PresentationElement> presentationTemplates = getPresentationTemplates();
		if (presentationTemplates.containsKey(drv))
			return presentationTemplates.get(drv);
		HashMap<String, ServiceElement> serviceTemplates = getServiceTemplates();
		if (serviceTemplates.containsKey(drv))
			return serviceTemplates.get(drv);
		HashMap<String, StaticElement> staticTemplates = getStaticTemplates();
		if (staticTemplates.containsKey(drv))
			return staticTemplates.get(drv);
		
		return null;		
	}
	
	/**
	 * Each cursor kind is created once and cached. type must be 0..5, or the array access throws.
	 */
	public static Cursor getCursor(int type) {
		Display display = getStandardDisplay();
		
		if (cursors[type] == null) {
			// These two values are passed to SWT as the hotspot x and y, so the hotspot sits at
			// (16, 16) of the image.
			final int sourceSydeLen = 16;
			final int maskSideLen = 16;
			
			ImageDescriptor srcDesc = null;
			ImageDescriptor maskDesc = null;
			
			switch (type) {
			case LEFT:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_LEFT_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_LEFT_MASK");
				cursors[LEFT] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(), 
						sourceSydeLen, maskSideLen);
				break;
			case RIGHT:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_RIGHT_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_RIGHT_MASK");
				cursors[RIGHT] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(),
						sourceSydeLen, maskSideLen);
				break;
			case TOP:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_TOP_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_TOP_MASK");
				cursors[TOP] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(),
						sourceSydeLen, maskSideLen);
				break;
			case BOTTOM:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_BOTTOM_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_BOTTOM_MASK");
				cursors[BOTTOM] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(),
						sourceSydeLen, maskSideLen);
				break;
			case CENTER:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_STACK_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_STACK_MASK");
				cursors[CENTER] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(),
						sourceSydeLen, maskSideLen);
				break;
			case INVALID:
			default:
				srcDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_INVALID_SOURCE");
				maskDesc = DPDevUIImages.getImageDescriptor("IMG_POINTER_INVALID_MASK");
				cursors[INVALID] = new Cursor(display, srcDesc.getImageData(), maskDesc.getImageData(),
						sourceSydeLen, maskSideLen);
				break;
			}
		}
		return cursors[type];
	}
	
	public static Color getColor(int type) {
		
		Display display = getStandardDisplay();		
		
		// System colors belong to the display, so cached entries are never disposed here.
		if (colors[type] == null) {
			switch (type) {
				case COLOR_WHITE:
					colors[COLOR_WHITE] = display.getSystemColor(SWT.COLOR_WHITE);
					break;
				case COLOR_RED:
					colors[COLOR_RED] = display.getSystemColor(SWT.COLOR_RED);
					break;
				case COLOR_TITLE_BACKGROUND:
					colors[COLOR_TITLE_BACKGROUND] = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
					break;
				case COLOR_DARK_BLUE:
					colors[COLOR_DARK_BLUE] = display.getSystemColor(SWT.COLOR_DARK_BLUE);
					break;
				case COLOR_DARK_MAGENTA:
					colors[COLOR_DARK_MAGENTA] = display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
					break;
				case COLOR_BLACK:
					colors[COLOR_BLACK] = display.getSystemColor(SWT.COLOR_BLACK);
					break;
				case COLOR_LIGHT_BLUE:
					// COLOR_LIGHT_BLUE is served by SWT.COLOR_BLUE.
					colors[COLOR_LIGHT_BLUE] = display.getSystemColor(SWT.COLOR_BLUE);
					break;
				default:
					break;
			}
		}	
		return colors[type];
	}
}
