/*
 * Builds a four-page wizard (sample selection, remote device, firmware, review) that creates
 * sample projects of one project type. The type string comes from the constructor or from
 * setInitializationData, and it picks the window title, page image, help contexts and a Dia-only
 * device check. On finish, the sample page saves its platform settings and creates the projects.
 * The perspective is then updated from the stored config element. The first created project is
 * selected in every open part that accepts a selection, and it is expanded in the explorer views
 * when exactly one project was made. Interpreter and grammar queries go to the firmware page.
 */
package com.pelviza.dpdev.projects.sample.ui.wizard;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.build.ui.wizards.AbstractDpDevProjectWizard;
import com.pelviza.dpdev.build.ui.wizards.pages.FirmwarePage;
import com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage;
import com.pelviza.dpdev.projects.sample.DpDevSampleUIImages;
import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.ui.wizard.ISampleWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.python.pydev.navigator.ui.PydevPackageExplorer;

/**
 * Wizard to create DPDEV sample projects. 
 */
@SuppressWarnings("restriction")
public class DPDEVSamplesWizard extends AbstractDpDevProjectWizard implements IExecutableExtension, ISampleWizard {
	/**
	 * View ids that setSelectedProject looks up to expand the new project one level.
	 */
	public static final String PYTHON_PACKAGER_VIEW_ID = "org.python.pydev.navigator.view";
	public static final String NAVIGATIOR_VIEW_ID = "org.eclipse.ui.views.ResourceNavigator";
	public static final String PROJECT_EXPLORER_VIEW_ID = "org.eclipse.ui.navigator.ProjectExplorer";
	
	/**
	 * Set only by setInitializationData and read by performFinish to switch perspective; it stays
	 * null when the wizard is built directly through a constructor.
	 */
	protected IConfigurationElement fConfigElement;

	private DPDEVSamplesPage samplePage;
	private RemoteConfigPage remoteConfigPage;
	private DPDEVReviewPage reviewPage;
	private FirmwarePage firmwarePage;
	
	/**
	 * Default project type; the constructor and setInitializationData both replace it.
	 */
	private String type = "com.pelviza.dpdev.project.python";

	/**
	 * Creates a sample project wizard for the given project type.
	 */
	public DPDEVSamplesWizard(String type)  {
		super();
		
		this.type = type;
		
		setNeedsProgressMonitor(true);
		setWindowTitle((WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getTypeName(type) +
				" Sample Project Wizard"));
		
		// Only the Dia and Python types get a page image here; any other type leaves the default
		// image unset, and unlike setInitializationData this constructor keeps an unknown type as
		// given.
		if (type.equals("com.pelviza.dpdev.project.dia"))
			setDefaultPageImageDescriptor(DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_DIA_SAMPLE"));
		else if (type.equals("com.pelviza.dpdev.project.python"))
			setDefaultPageImageDescriptor(DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_PYTHON_SAMPLE"));
	}

	/**
	 * No-argument form used when the wizard is created as an extension; setInitializationData may
	 * then replace the type.
	 */
	public DPDEVSamplesWizard() {
		this("com.pelviza.dpdev.project.python");
	}

	/**
	 * Adds the pages to this wizard.
	 */
	public void addPages() {
		samplePage = new DPDEVSamplesPage(true, this, type);
		
		// Both help context ids stay empty strings for a type that is neither Python nor Dia.
		String helpContext = "";
		String deviceInfocontextId = "";
		if (type.equals("com.pelviza.dpdev.project.python")) {
			helpContext = "com.pelviza.dpdev.projects.sample.python_sample_device";
			deviceInfocontextId = "com.pelviza.dpdev.projects.sample.python_sample_interpreter";
		} else if (type.equals("com.pelviza.dpdev.project.dia")){
			helpContext = "com.pelviza.dpdev.projects.sample.dia_sample_device";
			deviceInfocontextId = "com.pelviza.dpdev.projects.sample.dia_sample_interpreter";
		}
		
		// Anonymous page that can veto leaving itself: for a Dia project, a move to the review
		// page is blocked when the selected device type is a USB UART name and the Dia version
		// starts with 1.1 or 1.2. For example, version "1.2.5" with such a device shows the error
		// and sets event.doit to false, so the wizard stays on this page.
		remoteConfigPage = new RemoteConfigPage("Remote Device", null, null, helpContext) {
			@Override
			public void handlePageChanging(PageChangingEvent event) {
				if (event.getCurrentPage().equals(this) && getWizard() instanceof DPDEVSamplesWizard) {
					if (event.getTargetPage() instanceof DPDEVReviewPage && ((DPDEVSamplesWizard)getWizard()).
							getType().equals("com.pelviza.dpdev.project.dia") ) {
						String diaVersion = DPDevPlugin.getDiaVersion(DPDevPlugin.getDefault().getDigiDIADir());
						String deviceType = "";
						String selectedConfig = getSelectedRemoteConfigName();
						// If the configuration cannot be read, the CoreException is dropped and
						// deviceType stays "", which is also the default handed to getAttribute.
						try {
							deviceType = RemoteConfigurationHandler.getRemoteConfiguration(selectedConfig)
									.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE",deviceType);
						} catch (CoreException e) {
							// Nothing
						}
						if (DPDevPlugin.isUsbUartDeviceName(deviceType) && 
								(diaVersion.startsWith("1.2")|| diaVersion.startsWith("1.1"))) {
							MessageDialog.openError(this.getShell(), "Configuration incompatibility" , 
									"Selected platform is not supported by iDigi Dia "+diaVersion+" version.");
							event.doit = false;
						}
					}
				}
			};
		};
		
		firmwarePage = new FirmwarePage("Firmware page", null, null, deviceInfocontextId);
		reviewPage = new DPDEVReviewPage(this, type);
		
		// The order of these addPage calls is the order the pages are shown in, so the remote
		// page's veto applies to the step into the review page.
		addPage(samplePage);
		addPage(remoteConfigPage);
		addPage(firmwarePage);
		addPage(reviewPage);
	}

	@Override
	public String getGrammarVersion() {
		// Delegates to the firmware page, so it is only usable after addPages has run.
		return firmwarePage.getGrammarVersion();
	}

	@Override
	public String getInterpreter() {
		return firmwarePage.getInterpreter();
	}
	
	protected boolean getUseCurrentRemoteConfig() {
		return remoteConfigPage.getUseCurrentRemoteConfig();
	}

	protected String getSelectedRemoteConfigName() {
		return remoteConfigPage.getSelectedRemoteConfigName();
	}

	/**
	 * Finishes the wizard.
	 */
	public boolean performFinish() {

		// Platform settings are saved before the projects are created.
		samplePage.savePlatformSettings();
		boolean created = samplePage.createProjects();

		BasicNewProjectResourceWizard.updatePerspective(fConfigElement);

		// Select the created projects
		IProject[] projects = samplePage.getCreatedProjects();
		// The loop takes the first non-null entry of the array, and a null projects[0] is skipped.
		// The count, not the array length, decides whether to expand.
		int numProjects = samplePage.getNumberOfCreatedProjects();
		if (projects != null && numProjects > 0) {
			IProject forSelection = null;

			// Find the first available project to select and expand
			for (int i = 0; i < projects.length && forSelection == null; i++)
				forSelection = projects[i];

			if (forSelection != null)
				setSelectedProject(forSelection, numProjects == 1);
		}
		
		// The result reflects only project creation; selection is best-effort and does not affect
		// it.
		return created;
	}
	
	/**
	 * Selects the project in every open part that accepts a selection, then, if expand is set,
	 * opens it one level in the Project Explorer, the PyDev explorer and the Resource Navigator
	 * when each is open.
	 */
	public static void setSelectedProject(IProject selectedProject, boolean expand) {
		if (selectedProject == null)
			return;

		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		selectAndReveal(selectedProject, workbenchWindow);

		if (expand) {
			IWorkbenchPage page = workbenchWindow.getActivePage();
			IViewPart view = page.findView(DPDEVSamplesWizard.PROJECT_EXPLORER_VIEW_ID);
			if (view != null) {
			    // The cast relies on the view registered under this id being a CommonNavigator.
			    CommonNavigator packageExplorer = ((CommonNavigator)view);				
			    TreeViewer treeView = packageExplorer.getCommonViewer();
			    treeView.expandToLevel(selectedProject, 1);
			}
			
			view = page.findView(DPDEVSamplesWizard.PYTHON_PACKAGER_VIEW_ID);
			if (view != null) {
		        PydevPackageExplorer packageExplorer = ((PydevPackageExplorer)view);				
				TreeViewer treeView = packageExplorer.getCommonViewer();
				treeView.expandToLevel(selectedProject, 1);
			}
			view = page.findView(DPDEVSamplesWizard.NAVIGATIOR_VIEW_ID);
			// The navigator is expanded only when its selection provider is a TreeViewer;
			// otherwise it just keeps the selection made above.
			if (view != null && view.getSite().getSelectionProvider() instanceof TreeViewer) {
				TreeViewer treeView = (TreeViewer)view.getSite().getSelectionProvider();
				treeView.expandToLevel(selectedProject, 1);
			}
		}
	}

	/**
	 * Does nothing without a window, resource or active page. Gathers the view and editor parts
	 * that already exist, then asks each one that implements or adapts to ISetSelectionTarget to
	 * select and reveal the resource.
	 */
	public static void selectAndReveal(IResource newResource, final IWorkbenchWindow window) {
	    // validate the input
	    if (window == null || newResource == null)
	        return;

	    IWorkbenchPage page = window.getActivePage();
	    if (page == null)
	        return;

	    final List<IWorkbenchPart> parts = new ArrayList<IWorkbenchPart>();

	    // getPart(false) returns null for parts not yet created, so those are skipped rather than
	    // instantiated.
	    IViewReference[] viewReferences = page.getViewReferences();
	    for (int i = 0; i < viewReferences.length; i++) {
	        IWorkbenchPart part = viewReferences[i]
	                .getPart(false);
	        if (part != null)
	            parts.add(part);
	    }

	    IEditorReference[] editorReferences = page.getEditorReferences();
	    for (int i = 0; i < editorReferences.length; i++) {
	        if (editorReferences[i].getPart(false) != null)
	            parts.add(editorReferences[i].getPart(false));
	    }

	    final ISelection selection = new StructuredSelection(newResource);
	    for (Iterator<IWorkbenchPart> itr = parts.iterator(); itr.hasNext();) {
	        IWorkbenchPart part = itr.next();

	        // get the part's ISetSelectionTarget implementation
	        ISetSelectionTarget target = null;
	        if (part instanceof ISetSelectionTarget)
	            target = (ISetSelectionTarget) part;
	        else
	            target = (ISetSelectionTarget) part.getAdapter(ISetSelectionTarget.class);

	        if (target != null) {
	            // select and reveal resource
	            final ISetSelectionTarget finalTarget = target;
	            // The select is posted with asyncExec, so it runs later on the UI thread, after
	            // this method and the wizard finish return; view parts get focus first.
	            window.getShell().getDisplay().asyncExec(new Runnable() {
	                public void run() {
	                	if (finalTarget instanceof IViewPart) {
	                		((IViewPart)finalTarget).setFocus();
	                	}
	                    finalTarget.selectReveal(selection);
	                }
	            });
	        }
	    }
	}

	@Override
	public List<IWorkbenchSample> getSelectedSamples() {
		return samplePage.getSelectedSamples(); 
	}

	/**
	 * Initializes this creation wizard using the passed workbench and
	 * object selection.
	 * This method is called after the no argument constructor and
	 * before other methods are called.
	 *
	 * @param workbench the current workbench
	 * @param currentSelection the current object selection
	 * @see IWorkbenchWizard#init
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) { 
		// nothing
	}

	/**
	 * Stores the configuration element for the wizard.  The config element will be used
	 * in <code>performFinish</code> to set the result perspective.
	 */
	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data)	throws CoreException {
		// The extension data is read as the project type string. Any value other than the Python
		// or Dia id falls back to Python, so the title and image always match a known type.
		fConfigElement = cfig;
		type = (String)data;
		
		if (!type.equals("com.pelviza.dpdev.project.python") &&
				!type.equals("com.pelviza.dpdev.project.dia"))
			type = "com.pelviza.dpdev.project.python";
		
		setWindowTitle((WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getTypeName(type) +
				" Sample Project Wizard"));
		if (type.equals("com.pelviza.dpdev.project.dia"))
			setDefaultPageImageDescriptor(DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_DIA_SAMPLE"));
		else
			setDefaultPageImageDescriptor(DpDevSampleUIImages.getImageDescriptor("IMG_WIZ_PYTHON_SAMPLE"));
	}

	public String getType(){
		return type;
	}

	/**
	 * These base-wizard hooks return null or false because the projects are created by
	 * samplePage.createProjects in performFinish.
	 */
	@Override
	protected String getFileContent(IProject newProjectHandle) {
		return null;
	}

	@Override
	protected IFile performAdditionalOperations(IProject newProjectHandle) {
		return null;
	}

	@Override
	public String getProjectLocation() {
		return null;
	}

	@Override
	public String getProjectName() {
		return null;
	}

	@Override
	public String getProjectTypeId() {
		return null;
	}

	@Override
	public boolean useDefaultLocation() {
		return false;
	}

}
