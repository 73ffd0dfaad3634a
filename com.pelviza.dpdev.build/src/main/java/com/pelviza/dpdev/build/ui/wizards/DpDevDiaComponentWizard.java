/*
 * A new-resource wizard that creates an iDigi Dia element in a project from templates in the
 * "com.pelviza.dpdev.build" bundle: a Python source, an XML descriptor and an icon. init takes the
 * project from the selection, parses the project's xml_elements folder into four shared maps and
 * reads the project's line delimiter. addPages then hands that project to the name page. On
 * finish, performFinish reads the template for the chosen element type and replaces its tags with
 * values from the two pages. It writes the results and copies the icon, then opens the selected
 * elements' sources and the new file in editors.
 */
package com.pelviza.dpdev.build.ui.wizards;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.internal.DiaComponentMessages;
import com.pelviza.dpdev.build.internal.DpDevMessages;
import com.pelviza.dpdev.build.ui.wizards.pages.DiaComponentNameWizardPage;
import com.pelviza.dpdev.build.ui.wizards.pages.DiaComponentSettingsWizardPage;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diautils.XMLParser;
import com.pelviza.dpdev.internal.FileUtils;
import com.pelviza.workbench.WorkbenchPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.python.pydev.navigator.elements.PythonFile;
import org.python.pydev.navigator.elements.PythonFolder;
import org.python.pydev.navigator.elements.PythonSourceFolder;

/**
 * iDigi Dia Element wizard.
 */
public class DpDevDiaComponentWizard extends Wizard implements INewWizard {
	
	// Constants.

	public static final String WIZARD_ID = "com.pelviza.dpdev.build.wizards.DiaElement"; //$NON-NLS-1$
	/**
	 * Shown as the dialog title by the constructor.
	 */
	public static final String WIZARD_NAME = "iDigi Dia Element Wizard"; //$NON-NLS-1$
	
	/**
	 * Bundle-relative Python templates, one per element type; generateFileContents resolves them
	 * through getAbsoluteFile and picks one by the type label from the name page.
	 */
	public static final String TEMPLATE_DEVICE = "/templates/python/device_template.py"; //$NON-NLS-1$
	public static final String TEMPLATE_LOGGER = "/templates/python/logger_template.py"; //$NON-NLS-1$
	public static final String TEMPLATE_PRESENTATION = "/templates/python/presentation_template.py"; //$NON-NLS-1$
	public static final String TEMPLATE_SERVICE = "/templates/python/service_template.py"; //$NON-NLS-1$
	
	/**
	 * Bundle-relative XML descriptor templates, chosen by generateXMLFileContents with the same
	 * four type labels as the Python templates.
	 */
	public static final String TEMPLATE_XML_DEVICE = "/templates/xml/xml_device_template.xml"; //$NON-NLS-1$
	public static final String TEMPLATE_XML_LOGGER = "/templates/xml/xml_logger_template.xml"; //$NON-NLS-1$
	public static final String TEMPLATE_XML_PRESENTATION = "/templates/xml/xml_presentation_template.xml"; //$NON-NLS-1$
	public static final String TEMPLATE_XML_SERVICE = "/templates/xml/xml_service_template.xml"; //$NON-NLS-1$

	/**
	 * Bundle-relative icons; copyElementIcon copies the one matching the type into
	 * XML_ICONS_FOLDER, renamed after the element file name.
	 */
	public static final String ICON_DEVICE = "/templates/icons/device.png"; //$NON-NLS-1$
	public static final String ICON_LOGGER = "/templates/icons/logger.png"; //$NON-NLS-1$
	public static final String ICON_PRESENTATION = "/templates/icons/presentation.png"; //$NON-NLS-1$
	public static final String ICON_SERVICE = "/templates/icons/service.png"; //$NON-NLS-1$
	
	/**
	 * Project-relative folders that receive the generated XML descriptor, selected by
	 * getXMLDestinePath from the element type.
	 */
	public static final String XML_DEVICES_FOLDER = "xml_elements/Devices"; //$NON-NLS-1$
	public static final String XML_PRESENTATIONS = "xml_elements/presentations"; //$NON-NLS-1$
	public static final String XML_LOGGERS_FOLDER = "xml_elements/loggers"; //$NON-NLS-1$
	public static final String XML_SERVICES_FOLDER = "xml_elements/services"; //$NON-NLS-1$

	/**
	 * Project-relative folder for the copied icon, shared by all four element types.
	 */
	public static final String XML_ICONS_FOLDER = "xml_elements/icons"; //$NON-NLS-1$

	/**
	 * Ends every template line read by getFileContents and every header line; init replaces this
	 * default with the project's preference, so generated files follow the project's line endings.
	 */
	protected String lineDelimiter = "\r\n"; //$NON-NLS-1$
	

	// Variables.

	// Pages.
	private DiaComponentNameWizardPage diaComponentNamePage;
	/**
	 * The settings page supplies the thread, XBee, sleep and sample-rate flags that drive the tag
	 * substitutions, and the list of elements opened after finishing.
	 */
	private DiaComponentSettingsWizardPage diaComponentSettingsPage;
	
	// Current project.
	private IProject project;
	
	/**
	 * These four maps start empty and are replaced in init by the maps XMLParser returns after
	 * parsing the project's xml_elements folder. The getters below expose them.
	 */
	private HashMap<String, DeviceElement> devices = new HashMap<String, DeviceElement>();
	private HashMap<String, PresentationElement> presentations = new HashMap<String, PresentationElement>();
	private HashMap<String, LoggerElement> loggers = new HashMap<String, LoggerElement>();
	private HashMap<String, ServiceElement> services = new HashMap<String, ServiceElement>();
	
	/**
	 * The Dia directory of the project, set in init; stays empty when the selection has no
	 * resource. performFinish uses it to locate the src folder of the selected elements.
	 */
	private String diaFolder = ""; //$NON-NLS-1$
	
	/**
	 * Creates a new {@code DpDevDiaComponentWizard} object.
	 */
	public DpDevDiaComponentWizard() {
		super();

		// Configure the default dialog background image.
		initializeDefaultPageImageDescriptor();

		// Enables the wizard dialog's progress area; the title comes from WIZARD_NAME.
		setNeedsProgressMonitor(true);
		setWindowTitle(WIZARD_NAME);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// Both contents are generated before any file is touched, so a failure to read a template
		// leaves the project unchanged.
		String fileContents = null;
		String xmlFileContents = null;
		// Example: type "iDigi Dia Device" with file name "my_dev" gives custom_devices, a
		// separator, then my_dev.py, relative to the project location.
		String relativePath = getDestinePath(diaComponentNamePage.getElementType()) + File.separator + 
				diaComponentNamePage.getElementFileName() + "." + "py"; //$NON-NLS-1$ //$NON-NLS-2$
		// Same file name under the type's XML folder, e.g. xml_elements/Devices followed by
		// my_dev.xml for a device.
		String xmlRelativePath = getXMLDestinePath(diaComponentNamePage.getElementType()) + File.separator + 
				diaComponentNamePage.getElementFileName() + ".xml"; //$NON-NLS-1$
		// The icon is named after the element file name, e.g. my_dev.png, regardless of type.
		String iconRelativePath = XML_ICONS_FOLDER + File.separator + 
				diaComponentNamePage.getElementFileName() + ".png"; //$NON-NLS-1$
		
		try {
			fileContents = generateFileContents();
			xmlFileContents = generateXMLFileContents();
		} catch (IOException e) {
			// Returning false keeps the wizard open so the user can change the input.
			showError("Could not generate the selected element.\n\n" + e.getMessage()); //$NON-NLS-1$
			return false;
		}
		
		// The contents are null only when the type matches none of the four labels. In that case
		// nothing is written and the wizard still closes with true.
		if (fileContents != null) {
			// Absolute file-system paths under the project location; the files are written with
			// java.io, not through the workspace API.
			String filePath = project.getLocation().toOSString()+ File.separator + relativePath; 
			String xmlFilePath = project.getLocation().toOSString()+ File.separator + xmlRelativePath;
			String iconFilePath = project.getLocation().toOSString()+ File.separator + iconRelativePath;
			File elementFile = new File(filePath);
			File xmlElementFile = new File(xmlFilePath);
			File iconElementFile = new File(iconFilePath);
			FileWriter elementFileWriter = null;
			
			// The user is asked only when the Python file already exists; answering no returns
			// false and keeps the wizard open.
			if (elementFile.isFile() && !MessageDialog.openQuestion(getShell(),
							"File already exists", //$NON-NLS-1$
							"Your project already contains a '" + relativePath +  //$NON-NLS-1$
							"' iDigi Dia element.\n\nDo you want to replace it?")) //$NON-NLS-1$
				return false;
			// Both questions are asked before any write, so declining the XML overwrite leaves the
			// existing Python file untouched as well.
			if (xmlElementFile.isFile() && !MessageDialog.openQuestion(getShell(),
					"File already exists", //$NON-NLS-1$
					"Your project already contains a '" + xmlRelativePath +  //$NON-NLS-1$
					"' file.\n\nDo you want to replace it?")) //$NON-NLS-1$
				return false;
			
			// Files are written in order: Python source, then the XML folder and file, then the
			// icon folder and icon. A failure part way leaves the earlier files in place.
			try {
				elementFileWriter = new FileWriter(elementFile);
				elementFileWriter.write(fileContents);
				elementFileWriter.close();
				// Only the XML and icon parent folders are created here; the Python file's folder
				// must already exist or the FileWriter throws.
				xmlElementFile.getParentFile().mkdirs();
				elementFileWriter = new FileWriter(xmlElementFile);
				elementFileWriter.write(xmlFileContents);
				elementFileWriter.close();
				iconElementFile.getParentFile().mkdirs();
				copyElementIcon(diaComponentNamePage.getElementType(), iconElementFile);
			} catch (IOException e) {
				showError("Could not generate the selected element.\n\n" + e.getMessage()); //$NON-NLS-1$
				return false;
			} finally {
				// Closes whichever writer was open when an exception hit; on the normal path it
				// was already closed, and closing a closed FileWriter has no effect.
				if (elementFileWriter != null) {
					try {
						elementFileWriter.close();
					} catch (IOException e) {
					}
				}
			}

			
			// Each element chosen on the settings page is opened from the Dia folder's src
			// directory through openExternalFile. A missing file shows an error dialog, but the
			// loop goes on with the remaining elements.
			ArrayList<AbstractYMlElement> elements = diaComponentSettingsPage.getSelectedElements();
			
			for(AbstractYMlElement e : elements){
				this.openExternalFile(new File(this.diaFolder + File.separator + "src" + File.separator + e.getPythonFileName())); //$NON-NLS-1$
			}
			
			// The new Python file is opened last through the workspace, so its editor ends up
			// active.
			openCreatedFile(project, project.getFile(relativePath), getShell());
			return true;
		}
		return true;
	}
	
	protected void initializeDefaultPageImageDescriptor() {
		DpDevBuildPlugin.getDefault();
		// Looks up the wizard banner image by key; the constructor calls this method.
		ImageDescriptor desc = DpDevBuildUIImages.getImageDescriptor(
				"IMG_WIZ_DIA_ELEMENT"); //$NON-NLS-1$
		setDefaultPageImageDescriptor(desc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		// The name page receives the project found by init, which is null when the selection held
		// no resource. init therefore has to run before addPages.
		diaComponentNamePage = new DiaComponentNameWizardPage(project);
		diaComponentSettingsPage = new DiaComponentSettingsWizardPage();
		// Page order follows the addPage calls: the name page first, then the settings page.
		addPage(diaComponentNamePage);
		addPage(diaComponentSettingsPage);
	}
	
	/**
	 * Opens the newly created file in an editor for editing.
	 */
	public static boolean openCreatedFile(IProject project, final IFile file,
			final Shell shell) {
		// With no project or file there is nothing to open, and the caller gets false.
		if ((project == null) || (file == null))
			return false;

		try {
			// The files were written outside the workspace API, so a full refresh makes the
			// workspace aware of them before they are selected and opened.
			project.refreshLocal(IResource.DEPTH_INFINITE,
					new NullProgressMonitor());
			BasicNewResourceWizard.selectAndReveal(file, DpDevBuildPlugin
					.getDefault().getWorkbench().getActiveWorkbenchWindow());

			IWorkbenchWindow dw = DpDevBuildPlugin.getDefault()
					.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = null;
			// Without an active window or page, no editor opens and the method still returns true.
			if (dw != null) {
				page = dw.getActivePage();
				if (page != null) {
					IDE.openEditor(page, file, true);
					IEditorPart part = dw.getActivePage().findEditor(
							new FileEditorInput(file));
					// The caret is placed only in text editors; other editor kinds are left as
					// opened.
					if (part instanceof ITextEditor) {
						((ITextEditor) part).selectAndReveal(999, 0);
					}
				}
			}
		} catch (CoreException e) {
			// Any CoreException from the refresh or from opening the editor is reported in a
			// dialog, and the method returns false.
			ErrorDialog.openError(shell, "Open file problems", null, e.getStatus()); //$NON-NLS-1$
			return false;
		}

		return true;
	}
	
	/**
	 * Opens a file external with the default editor for the file type.
	 */
	private void openExternalFile(File file){
		// Opens through a local file store instead of a workspace IFile, so the file need not
		// belong to the workspace.
		if(file.exists() && file.isFile()){
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            try {
            	// A failure to open the editor is ignored silently, unlike a missing file, which
            	// shows an error dialog.
            	IDE.openEditorOnFileStore(page, fileStore);
            } catch ( PartInitException e ) {
            }
		}
		else
			showError("Could not open file '" + file.getAbsolutePath() + "'. File does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Returns the destiny path in the project for the element depending on the
	 * element type.
	 * 
	 * @param elementType
	 *            the type of the element.
	 * @return the destiny path.
	 */
	public static String getDestinePath(String elementType) {
		// The labels must match exactly and case-sensitively; any other type gives null.
		// performFinish and getElementClass both derive paths from this result.
		if (elementType.equals("iDigi Dia Device")) //$NON-NLS-1$
			return "custom_devices"; //$NON-NLS-1$
		else if (elementType.equals("iDigi Dia Logger")) //$NON-NLS-1$
			return "custom_loggers"; //$NON-NLS-1$
		else if (elementType.equals("iDigi Dia Presentation")) //$NON-NLS-1$
			return "custom_presentations"; //$NON-NLS-1$
		else if (elementType.equals("iDigi Dia Service")) //$NON-NLS-1$
			return "custom_services"; //$NON-NLS-1$
		else
			return null;
	}
	
	/**
	 * Returns the XML destiny path in the project for the element depending on the
	 * element type.
	 * 
	 * @param elementType
	 *            the type of the element.
	 * @return the XML destiny path.
	 */
	private String getXMLDestinePath(String elementType) {
		// Uses the same four labels as getDestinePath and returns the matching XML folder
		// constant, or null for any other label.
		if (elementType.equals("iDigi Dia Device")) //$NON-NLS-1$
			return XML_DEVICES_FOLDER;
		else if (elementType.equals("iDigi Dia Logger")) //$NON-NLS-1$
			return XML_LOGGERS_FOLDER;
		else if (elementType.equals("iDigi Dia Presentation")) //$NON-NLS-1$
			return XML_PRESENTATIONS;
		else if (elementType.equals("iDigi Dia Service")) //$NON-NLS-1$
			return XML_SERVICES_FOLDER;
		else
			return null;
	}
	
	/**
	 * Returns the contents of the file that must be generated depending on the
	 * type of the element to be created.
	 * 
	 * @return the contents of the file that must be generated.
	 * @throws IOException
	 */
	private String generateFileContents() throws IOException {
		// Stays null when the type matches no label, and the method then returns null without
		// substituting anything.
		StringBuffer fileContents = null;
		
		if (diaComponentNamePage.getElementType().equals("iDigi Dia Device")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_DEVICE)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Logger")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_LOGGER)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Presentation")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_PRESENTATION)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Service")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_SERVICE)); //$NON-NLS-1$
		
		if (fileContents == null)
			return null;
		
		String fileContentsString = fileContents.toString();
		// String.replace substitutes every literal occurrence, with no regular expressions. The
		// header goes in first, then the thread snippets, then the device-only XBee snippets. The
		// name and description are filled last, so a name tag inside an inserted snippet would be
		// filled too.
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_HEADER,
				generateHeader(diaComponentNamePage.getElementName()));
		fileContentsString = configureThread(fileContentsString);
		// Only device templates get the XBee and sleep/sample substitutions; logger, presentation
		// and service templates skip both.
		if (diaComponentNamePage.getElementType().equals("iDigi Dia Device")) { //$NON-NLS-1$
			fileContentsString = configureXBee(fileContentsString);
			fileContentsString = configureXBeeSleepSample(fileContentsString);
		}
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_NAME,
				diaComponentNamePage.getElementName());
		// The Python description is indented four spaces and ended with the delimiter. For
		// example, "Reads sensor" becomes four spaces, Reads sensor, then CRLF under the default
		// delimiter. The XML version below inserts the description as is.
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_DESCRIPTION,
				"    " + diaComponentNamePage.getElementDescription() + lineDelimiter); //$NON-NLS-1$
		
		return fileContentsString;
	}
	
	/**
	 * Returns the contents of the XML file that must be generated depending on the
	 * type of the element to be created.
	 * 
	 * @return the contents of the file that must be generated.
	 * @throws IOException
	 */
	private String generateXMLFileContents() throws IOException {
		// Mirrors generateFileContents: the contents stay null for an unknown type, and the method
		// then returns null.
		StringBuffer fileContents = null;
		
		if (diaComponentNamePage.getElementType().equals("iDigi Dia Device")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_XML_DEVICE)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Logger")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_XML_LOGGER)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Presentation")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_XML_PRESENTATION)); //$NON-NLS-1$
		else if (diaComponentNamePage.getElementType().equals("iDigi Dia Service")) //$NON-NLS-1$
			fileContents = getFileContents(getAbsoluteFile("com.pelviza.dpdev.build", TEMPLATE_XML_SERVICE)); //$NON-NLS-1$
		
		if (fileContents == null)
			return null;
		
		String fileContentsString = fileContents.toString();

		// Boolean flags are written as the literal text true or false.
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_IS_THREAD, 
				Boolean.toString(diaComponentSettingsPage.isThreadBased()));
		if (diaComponentNamePage.getElementType().equals("iDigi Dia Device")) { //$NON-NLS-1$
			// A generated device is always marked non-virtual.
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_IS_VIRTUAL,
					Boolean.toString(false));
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_IS_XBEE,
					Boolean.toString(diaComponentSettingsPage.isXBeeBased()));
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_IS_SLEEP,
					Boolean.toString(diaComponentSettingsPage.isXBeeSleep()));
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_IS_SAMPLE,
					Boolean.toString(diaComponentSettingsPage.isXBeeSampleRate()));
			// The XBee settings snippet is inserted only for XBee-based devices; otherwise the tag
			// is removed.
			if (diaComponentSettingsPage.isXBeeBased())
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_XBEE_SETTINGS,
						DiaComponentMessages.XML_XBEE_SETTINGS);
			else
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_XBEE_SETTINGS,
						""); //$NON-NLS-1$
			// Four cases: both sleep and sample rate give the combined snippet, one flag alone
			// gives its own snippet, and neither removes the tag.
			if (diaComponentSettingsPage.isXBeeSleep() && diaComponentSettingsPage.isXBeeSampleRate())
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_SLEEP_SAMPLE_SETTINGS,
						DiaComponentMessages.XML_SLEEP_SAMPLE_SETTINGS);
			else if (diaComponentSettingsPage.isXBeeSleep())
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_SLEEP_SAMPLE_SETTINGS,
						DiaComponentMessages.XML_SLEEP_SETTINGS);
			else if (diaComponentSettingsPage.isXBeeSampleRate())
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_SLEEP_SAMPLE_SETTINGS,
						DiaComponentMessages.XML_SAMPLE_SETTINGS);
			else
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XML_SLEEP_SAMPLE_SETTINGS,
						""); //$NON-NLS-1$
		}
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_NAME,
				diaComponentNamePage.getElementName());
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_DESCRIPTION,
				diaComponentNamePage.getElementDescription());
		// The generic-name tag takes the file name, not the element name.
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_GENERIC_NAME,
				diaComponentNamePage.getElementFileName());
		// The driver reference from getElementClass ties the descriptor to the generated Python
		// module and class.
		fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_DRIVER,
				getElementClass());
		
		return fileContentsString;
	}
	
	/**
	 * Copy an icon for the element in the XML icons folder.
	 */
	private void copyElementIcon(String elementType, File destFile) throws IOException {
		// Stays null for an unknown type, and then no icon is copied.
		File srcFile = null;

		if (elementType.equals("iDigi Dia Device")) { //$NON-NLS-1$
			srcFile = getAbsoluteFile("com.pelviza.dpdev.build", ICON_DEVICE); //$NON-NLS-1$
		} else if (elementType.equals("iDigi Dia Logger")) { //$NON-NLS-1$
			srcFile = getAbsoluteFile("com.pelviza.dpdev.build", ICON_LOGGER); //$NON-NLS-1$
		} else if (elementType.equals("iDigi Dia Presentation")) { //$NON-NLS-1$
			srcFile = getAbsoluteFile("com.pelviza.dpdev.build", ICON_PRESENTATION); //$NON-NLS-1$
		} else if (elementType.equals("iDigi Dia Service")) { //$NON-NLS-1$
			srcFile = getAbsoluteFile("com.pelviza.dpdev.build", ICON_SERVICE); //$NON-NLS-1$
		}
		if (srcFile != null) {
			// The destination folder was created by performFinish before this call.
			FileUtils.makeSingleCopy(srcFile, destFile, new NullProgressMonitor());
		}
	}
	
	/**
	 * Returns the driver reference of the element.
	 * 
	 * @return the driver as "folder.fileName:elementName".
	 */
	private String getElementClass() {
		// Example: a device with file name "my_dev" and element name "MyDevice" gives
		// custom_devices.my_dev:MyDevice.
		String driver = getDestinePath(diaComponentNamePage.getElementType());
		driver += "." + diaComponentNamePage.getElementFileName() + ":" + diaComponentNamePage.getElementName(); //$NON-NLS-1$ //$NON-NLS-2$
		return driver;
	}
	
	/**
	 * Returns the header for the given element.
	 * 
	 * @param elementType
	 *            not used.
	 * @return the element header.
	 */
	private String generateHeader(String elementType) {
		// Builds six lines, each ended by lineDelimiter: a comment border, the generated-file
		// notice, the date from getDate, the author from the user.name system property, and a
		// closing border. The parameter is never read; the caller passes the element name.
		String header = DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter
				+ DpDevMessages.AUTOMATICALLY_GENERATED_STRING + lineDelimiter
				+ NLS.bind(DpDevMessages.DATE_TAG, getDate()) + lineDelimiter
				+ NLS.bind(DpDevMessages.AUTHOR_TAG, System.getProperty("user.name")) //$NON-NLS-1$
				+ lineDelimiter
				+ DpDevMessages.FILE_COMMENT_HEADER + lineDelimiter;
		return header;
	}
	
	/**
	 * The six thread tags are handled together: all get their snippet when the element is thread
	 * based, and all are removed otherwise.
	 */
	private String configureThread(String fileContentsString) {
		if (diaComponentSettingsPage.isThreadBased()) {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_IMPORT,
					DiaComponentMessages.THREAD_IMPORT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_INHERIT,
					DiaComponentMessages.THREAD_INHERIT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_DECLARATION,
					DiaComponentMessages.THREAD_DECLARATION);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_START,
					DiaComponentMessages.THREAD_START);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_STOP,
					DiaComponentMessages.THREAD_STOP);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_RUN,
					DiaComponentMessages.THREAD_RUN);
		} else {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_IMPORT,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_INHERIT,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_DECLARATION,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_START,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_STOP,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_THREAD_RUN,
					""); //$NON-NLS-1$
		}
		return fileContentsString;
	}
	
	/**
	 * For a non-XBee device, the base class tag and the base declaration tag get the plain
	 * device-base snippets instead of being emptied. The other nine XBee tags are removed.
	 */
	private String configureXBee(String fileContentsString) {
		if (diaComponentSettingsPage.isXBeeBased()) {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_BASE,
					DiaComponentMessages.ELEMENT_XBEE_BASE);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_BASE_DECLARATION,
					DiaComponentMessages.ELEMENT_XBEE_BASE_DECLARATION);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_IMPORT,
					DiaComponentMessages.XBEE_IMPORT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DECLARATIONS,
					DiaComponentMessages.XBEE_DECLARATIONS);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_SETTINGS,
					DiaComponentMessages.XBEE_SETTINGS);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_XBEE_BASE,
					DiaComponentMessages.XBEE_XBEE_BASE);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_PROBE_METHOD,
					DiaComponentMessages.XBEE_PROBE_METHOD);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_CONFIGURATION,
					DiaComponentMessages.XBEE_CONFIGURATION);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_CONFIGURATION_FINISHED,
					DiaComponentMessages.XBEE_CONFIGURATION_FINISHED);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_RUNNING,
					DiaComponentMessages.XBEE_RUNNING);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_SAMPLE,
					DiaComponentMessages.XBEE_SAMPLE);
		} else {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_BASE,
					DiaComponentMessages.ELEMENT_DEVICE_BASE);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_ELEMENT_BASE_DECLARATION,
					DiaComponentMessages.ELEMENT_DEVICE_BASE_DECLARATION);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_IMPORT,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DECLARATIONS,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_SETTINGS,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_XBEE_BASE,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_PROBE_METHOD,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_CONFIGURATION,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_CONFIGURATION_FINISHED,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_RUNNING,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_SAMPLE,
					""); //$NON-NLS-1$
		}
		return fileContentsString;
	}
	
	/**
	 * The DDO configuration-finished tag gets its snippet when exactly one of sleep or sample rate
	 * is set, or when neither is set but the device is XBee based. It is removed when both are set
	 * or when the device is neither.
	 */
	private String configureXBeeSleepSample(String fileContentsString) {
		if (diaComponentSettingsPage.isXBeeSleep() && diaComponentSettingsPage.isXBeeSampleRate()) {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_IMPORT,
					DiaComponentMessages.SLEEP_SAMPLE_IMPORT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS_DESC,
					DiaComponentMessages.SLEEP_SAMPLE_SETTINGS_DESC);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS,
					DiaComponentMessages.SLEEP_SAMPLE_SETTINGS);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DDO_CONFIGURATION_FINISHED,
					""); //$NON-NLS-1$
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_CONFIGURATION,
					DiaComponentMessages.SLEEP_SAMPLE_CONFIGURATION);
		} else if (diaComponentSettingsPage.isXBeeSleep()) {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_IMPORT,
					DiaComponentMessages.SLEEP_IMPORT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS_DESC,
					DiaComponentMessages.SLEEP_SETTINGS_DESC);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS,
					DiaComponentMessages.SLEEP_SETTINGS);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DDO_CONFIGURATION_FINISHED,
					DiaComponentMessages.XBEE_DDO_CONFIGURATION_FINISHED);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_CONFIGURATION,
					DiaComponentMessages.SLEEP_CONFIGURATION);
		} else if (diaComponentSettingsPage.isXBeeSampleRate()) {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_IMPORT,
					DiaComponentMessages.SAMPLE_RATE_IMPORT);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS_DESC,
					DiaComponentMessages.SAMPLE_RATE_SETTINGS_DESC);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS,
					DiaComponentMessages.SAMPLE_RATE_SETTINGS);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DDO_CONFIGURATION_FINISHED,
					DiaComponentMessages.XBEE_DDO_CONFIGURATION_FINISHED);
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_CONFIGURATION,
					DiaComponentMessages.SAMPLE_RATE_CONFIGURATION);
		} else {
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_IMPORT,
					"");
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS_DESC,
					"");
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_SETTINGS,
					"");
			if (diaComponentSettingsPage.isXBeeBased())
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DDO_CONFIGURATION_FINISHED,
						DiaComponentMessages.XBEE_DDO_CONFIGURATION_FINISHED);
			else
				fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_XBEE_DDO_CONFIGURATION_FINISHED,
						"");
			fileContentsString = fileContentsString.replace(DiaComponentMessages.TAG_SLEEP_SAMPLE_CONFIGURATION,
					"");
		}
		return fileContentsString;
	}
	
	/**
	 * Get the absolute file from the bundle with the given pluginID and relative file path.
	 */
	private File getAbsoluteFile(String pluginID, String file) throws IOException {
		// Turns the bundle-relative path into a file-system path through
		// WorkbenchPlugin.getFileDirPath, so the templates are read as plain files.
		String path = WorkbenchPlugin.getFileDirPath(Platform.getBundle(pluginID), file);
		return new File(path);
	}
	
	/**
	 * Returns the contents of the given file, each line ended with the
	 * configured line delimiter.
	 * 
	 * @param file
	 *            the file to read.
	 * @return the contents of the file.
	 * @throws IOException
	 */
	private StringBuffer getFileContents(File file) throws IOException {
		// readLine drops the original line endings, and each line is re-ended with lineDelimiter.
		// For example, "a\nb" becomes a, CRLF, b, CRLF under the default delimiter, so even the
		// last line ends with a delimiter.
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;	
		// The reader is opened before the try block, so a missing file throws before the finally
		// block and there is nothing to close.
		br = new BufferedReader(new FileReader(file));
		try {
			String line = br.readLine();
			while (line != null) {
				sb.append(line + lineDelimiter);
				line = br.readLine();
			}
		} finally {
			br.close();
		}
		return sb;
	}
	
	private void showError(final String message) {
		// syncExec runs the dialog on the UI thread and blocks the caller until the user dismisses
		// it.
		DpDevBuildPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getShell(), "Error", message); //$NON-NLS-1$
			}
		});
	}
	
	/**
	 * Returns the current date.
	 * 
	 * @return The actual date.
	 */
	public static String getDate() {
		Calendar cal = new GregorianCalendar();
		// Calendar.MONTH counts from zero, so one is added before the lookup; in March, cal.get
		// returns 2 and getMonthName receives 3. The result is day, month name and year separated
		// by spaces, with the day not zero-padded.
		String date = cal.get(Calendar.DAY_OF_MONTH) + " " + DpDevBuildPlugin.getMonthName(cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.YEAR); //$NON-NLS-1$ //$NON-NLS-2$
		return date;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// An empty selection yields null here, which takes the else branch and leaves the project
		// null.
		Object obj = selection.getFirstElement();
		
		// PyDev navigator wrappers are unwrapped to the underlying object so the IResource check
		// below can succeed.
		if(obj instanceof PythonSourceFolder)
			obj = ((PythonSourceFolder) obj).getActualObject();
		else if(obj instanceof PythonFolder)
			obj = ((PythonFolder) obj).getActualObject();
		else if(obj instanceof PythonFile)
			obj = ((PythonFile) obj).getActualObject();
		
		if (obj instanceof IResource) {
			this.project = ((IResource) obj).getProject();
			this.diaFolder = DpDevBuildPlugin.getDiaDir(project);
			
			/* Parse XML resource elements. */
			XMLParser.parseResourcesFolder(new File(this.diaFolder + File.separator + "xml_elements"), true, true); //$NON-NLS-1$
			this.devices = XMLParser.getDevicesTemplates();
			this.presentations = XMLParser.getPresentationsTemplates();
			this.loggers = XMLParser.getLoggersTemplates();
			this.services = XMLParser.getServicesTemplates();
			
			// The project's preference replaces the CRLF default before any template is read in
			// performFinish.
			this.lineDelimiter = DpDevBuildPlugin.getLineDelimiterPreference(project);
			
		} else {
			// The maps keep their empty defaults, and diaFolder stays empty.
			this.project = null;
		}
	}
	
	/**
	 * Each getter returns the field itself, so callers share the map stored by init.
	 */
	public HashMap<String, DeviceElement> getDevices() {
		return this.devices;
	}
	
	public HashMap<String, PresentationElement> getPresentations() {
		return this.presentations;
	}
	
	public HashMap<String, LoggerElement> getLoggers() {
		return this.loggers;
	}
	
	public HashMap<String, ServiceElement> getServices() {
		return this.services;
	}
	
}
