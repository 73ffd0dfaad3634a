package com.pelviza.dpdev.ui.editors;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.internal.CategoriesHandler;
import com.pelviza.dpdev.ui.editors.internal.EditElementsComposite;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;

/**
 * YAML Editor. Eclipse form that provides the graphic
 * representation of the YML structure.
 * <p>
 * Differs from source editor (plain text YML editor) in 
 * that provides with a set of controls to perform modifications
 * over the structure defined in the YML.
 */
public class YMLGraphicEditor extends EditorPart {
   
   // Categorization elements.
   private Category devices = new Category("Devices");
   
   private Category loggers = new Category("Loggers");
   private Category presentations = new Category("Presentations");
   private Category services = new Category("Services");
   private Category staticElements = new Category("Static Elements");
   
   private CategorySet categories;
   
   private CategoriesHandler categoriesHandler;
   
   
   /** The tool kit configured for this page */
   private FormToolkit toolkit;
   
   /** The main container composite */
   private EditElementsComposite mainComp;
   
   /** Form is dirty */
   private boolean dirty = false;
   
   /** The project path */
   public String projectPath;
   
   /** True if page is modified since the last saving */
   public boolean modified = false;
   
   /**
    * The YML file that this editor represents.
    */
   private File ymlFile;
   
   /**
    * Parent editor in which this editor is embedded.
    */
   private YMLSmartEditor parentEditor;

   public static final String PAGE_ID = "graphic";


   /**
    * Constructor.
    * 
    * @param smartEditor The parent editor in which this
    * editor is embedded. Should be a YMLSmartEditor.
    */
   public YMLGraphicEditor(YMLSmartEditor smartEditor) {
      super();

      this.parentEditor = smartEditor;
      
      // The set and handler built below hold these instances, so the loaders and assignCategories
      // work on the same category objects the handler sees.
      devices = new Category("Devices");
      loggers = new Category("Loggers");
      presentations = new Category("Presentations");
      services = new Category("Services");
      staticElements = new Category("Static Elements");
      staticElements.setShowRootElement(false);
      
      // Categories enter the set in this order.
      ArrayList<Category> categoryList = new ArrayList<Category>();
      categoryList.add(devices);
      categoryList.add(loggers);
      categoryList.add(presentations);
      categoryList.add(services);
      categoryList.add(staticElements);
      
      categories = new CategorySet("iDigi Dia Categories", categoryList);
      
      // The handler is created only after the set holds all five categories.
      categoriesHandler = new CategoriesHandler(categories, this);
      
   }

   @Override 
   public void createPartControl(Composite parent) {

      // close() relies on toolkit being non-null as the sign that this method has run.
      toolkit = new FormToolkit(parent.getDisplay());
      
      parent.setLayout(new GridLayout(1, false));

      GridData gData = new GridData(GridData.FILL_BOTH);

      parent.setLayoutData(gData);
      
      parent.setBackground(DpDevUIPlugin.getColor(0));
      
      mainComp = new EditElementsComposite(toolkit, parent, this);
      
      this.addHelpContext(parent);
      
   }
   
   protected void addHelpContext(Composite parent) {
       DpDevUIPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(
               parent, "com.pelviza.dpdev.ui.yml_editor");    }

   /**
    * Clears the dirty state and validates the page.
    */
   public void doSave(IProgressMonitor monitor) {
      
      // Set the dirty state of the editor to false.
      this.setDirty(false);
      
      // Validate page.
      if (mainComp != null)
         mainComp.validatePage();
      
   }

   /**
    * "Save As" is not allowed in multi-page editors.
    */
   public void doSaveAs() {

   }
   
   public void init(IEditorSite site, IEditorInput input) {
      // The template refresh reads the parent editor's file, not this part's own input, so it can
      // run before setSite and setInput.
      this.refreshTemplateDatabase();
      setSite(site);
      setInput(input);
   }
   
   public void refreshTemplateDatabase() {
      // A null or non-IFile file fails the instanceof test, so templates are refreshed from a null
      // folder instead of a project.
      if (this.getParentEditor().getFile() instanceof IFile) {
         IProject project = (((IFile) this.getParentEditor().getFile()).getProject());
         DpDevUIPlugin.refreshXMLElementTemplatesFromProject(project, true);
      } else {
         DpDevUIPlugin.refreshXMLElementTemplatesFromFolder(null, true);
      }
   }
   
   /**
    * Without a workspace project, the plugin's default DIA directory is used.
    */
   public String getDiaPath() {
      if (this.getProject() != null)
         return DpDevBuildPlugin.getDiaDir(this.getProject());
      else
         return DPDevPlugin.getDefault().getDefaultDigiDIADir();
   }
   
   /**
    * Returns null when the parent editor's file is not an IFile or has no project.
    */
   public IProject getProject() {
      
      if (this.getParentEditor().getFile() instanceof IFile) {
         IProject project = (((IFile) this.getParentEditor().getFile()).getProject());
         if (project != null)
            return project;
         else
            return null;
      } else
         return null;
   }
   
   /**
    * Returns null when there is no project.
    */
   public IDevice getDevice() {
      IProject project = this.getProject();
      if (project == null)
         return null;
      else
         return DpDevBuildPlugin.getProjectDevice(project);
   }

   /**
    * "Save As" is not allowed in multi-page editors.
    */
   public boolean isSaveAsAllowed() {

      return false;
   }

   public void setFocus() {

      // mainComp is not null-checked, so this assumes createPartControl has already run.
      mainComp.base.setFocus();
   }
   
   @Override
   public void dispose() {
      // Dispose the form
      if (toolkit != null)
         toolkit.dispose();
      super.dispose();
   }   
   
   /**
    * Load the YML file and assign the needed content.
    * The content of the file can be anywhere and in any order 
    * in the structure.
    */
   public void loadContent() {
      // The editor input must be an IFileEditorInput, or the cast throws ClassCastException.
      ymlFile = null;
      ymlFile = new File(((IFileEditorInput)this.getEditorInput()).getFile().getLocation().toString());
      
      String prPath = ymlFile.toString();
      // projectPath is the folder holding the YML file, for example "/ws/proj/dia.yml" gives
      // "/ws/proj".
      projectPath = prPath.substring(0, prPath.lastIndexOf(File.separator));
      
      // The parser fills each category's children map in place.
      YMLParser.parseYMLFile(ymlFile, devices.getChildren(), 
            loggers.getChildren(), 
            presentations.getChildren(), 
            services.getChildren(),
            staticElements.getChildren());
      
      this.assignCategories();
   }
   
   /**
    * Load the YML content from the given stream and assign
    * the needed content.
    * The content of the stream can be anywhere and in any order 
    * in the structure.
    * 
    * @param content The stream containing the YML content
    * 
    * @return True if loaded the structure, or false if failed.
    */
   public boolean loadContent(InputStream content) {
      // Categories are only assigned when parsing reports success. On false, nothing is assigned
      // here.
      if (YMLParser.parseYMLStream(content, devices.getChildren(), 
            loggers.getChildren(), 
            presentations.getChildren(), 
            services.getChildren(), 
            staticElements.getChildren())) {
         
         this.assignCategories();
         return true;
      } else return false;
   }
   
   /**
    * @return the dirty
    */
   public boolean isDirty() {
      return dirty;
   }

   /**
    * @param dirty the dirty to set
    */
   public void setDirty( boolean dirty ) {
      this.dirty = dirty;
      // PROP_DIRTY is fired even when the value is unchanged, so the workbench always re-reads
      // isDirty.
      super.firePropertyChange(EditorPart.PROP_DIRTY);
   }
   
   /**
    * Initialize values of tree elements.
    */
   public void initValues() {
      // Does nothing until the part control has been created.
      if (mainComp != null)
         mainComp.initializeEditor();
   }
   
   
   /**
    * @return the categoriesHandler
    */
   public CategoriesHandler getCategoriesHandler() {
      return categoriesHandler;
   }

   
   /**
    * Every element in all five categories gets its category before any element's dependencies are
    * associated. Each child must be an instance of its category's element type, or the cast throws
    * ClassCastException. Null maps are skipped.
    */
   private void assignCategories() {
      if (devices.getChildren() != null) {
         Set<String> keys = devices.getChildren().keySet();
         for (Iterator<String> it = keys.iterator(); it.hasNext();)
            ((DeviceElement)devices.getChild(it.next())).setCategory(devices);
      }
      if (loggers.getChildren() !=  null) {
         Set<String> keys = loggers.getChildren().keySet();
         for (Iterator<String> it = keys.iterator(); it.hasNext();)
            ((LoggerElement)loggers.getChild(it.next())).setCategory(loggers);
      }
      if (presentations.getChildren() !=  null) {
         Set<String> keys = presentations.getChildren().keySet();
         for (Iterator<String> it = keys.iterator(); it.hasNext();)
            ((PresentationElement)presentations.getChild(it.next())).setCategory(presentations);
      }
      if (services.getChildren() != null) {
         Set<String> keys = services.getChildren().keySet();
         for (Iterator<String> it = keys.iterator(); it.hasNext();)
            ((ServiceElement)services.getChild(it.next())).setCategory(services);
      }
      if (staticElements.getChildren() != null) {
         Set<String> keys = staticElements.getChildren().keySet();
         for (Iterator<String> it = keys.iterator(); it.hasNext();)
            ((StaticElement)staticElements.getChild(it.next())).setCategory(staticElements);
      }
      
      // Second pass: dependencies are associated and then applied one element at a time.
      // Categories are visited in the fixed order devices, loggers, presentations, services,
      // static elements. Empty maps are skipped.
      if (devices.getChildren() != null && devices.getChildren().size() > 0) {
         for (Object element: devices.getChildren().values()) {
            ((AbstractYMlElement)element).associateElementDependencies(true);
            ((AbstractYMlElement)element).applyElementDependences();
         }
      }
      if (loggers.getChildren() != null && loggers.getChildren().size() > 0) {
         for (Object element: loggers.getChildren().values()) {
            ((AbstractYMlElement)element).associateElementDependencies(true);
            ((AbstractYMlElement)element).applyElementDependences();
         }
      }
      if (presentations.getChildren() != null && presentations.getChildren().size() > 0) {
         for (Object element: presentations.getChildren().values()) {
            ((AbstractYMlElement)element).associateElementDependencies(true);
            ((AbstractYMlElement)element).applyElementDependences();
         }
      }
      if (services.getChildren() != null && services.getChildren().size() > 0) {
         for (Object element: services.getChildren().values()) {
            ((AbstractYMlElement)element).associateElementDependencies(true);
            ((AbstractYMlElement)element).applyElementDependences();
         }
      }
      if (staticElements.getChildren() != null && staticElements.getChildren().size() > 0) {
         for (Object element: staticElements.getChildren().values()) {
            ((AbstractYMlElement)element).associateElementDependencies(true);
            ((AbstractYMlElement)element).applyElementDependences();
         }
      }
   }
   
   public void refreshTreeLabels() {
      // Labels are refreshed only once the tree viewer exists.
      if (mainComp != null && mainComp.elementsViewer != null)
         mainComp.elementsViewer.refresh(true);
   }
   
   
   /**
    * @return the parentEditor
    */
   public YMLSmartEditor getParentEditor() {
      return parentEditor;
   }
   
   /**
    * The page counts as valid until the part control exists.
    */
   public boolean validatePage() {
      if (mainComp != null)
         return mainComp.validatePage();
      else
         return true;
   }
   
   public void setError(String anError) {
      // Any exception is swallowed, including the NullPointerException thrown before
      // createPartControl has built mainComp. A null error clears the form message.
      try {
         if (anError != null)
            mainComp.base.getForm().setMessage(anError, IMessageProvider.ERROR);
         else
            mainComp.base.getForm().setMessage("", IMessageProvider.NONE);
      } catch (Exception exc) {
      }
   }
   
   /**
    * Only an ERROR message is returned. A warning or an empty message yields null.
    */
   public String getError() {
      if (mainComp.base.getForm().getMessageType() == IMessageProvider.ERROR)
         return mainComp.base.getForm().getMessage();
      else
         return null;
   }
   
   /**
    * There is no guard here, unlike setError. The form holds one message, so a warning replaces
    * any current error, and a null message clears it.
    */
   public void setWarning(String aMessage) {
      if (aMessage != null)
         mainComp.base.getForm().setMessage(aMessage, IMessageProvider.WARNING);
      else
         mainComp.base.getForm().setMessage("", IMessageProvider.NONE);
   }
   
   public EditElementsComposite getMainComposite() {
      return mainComp;
   }
   
   public void close() {
      Display display = getSite().getShell().getDisplay();
      // Closing is deferred to the UI thread's queue. When it runs, a null toolkit means the part
      // control was never created, and the close is skipped.
      display.asyncExec(new Runnable() {
         @Override
         public void run() {
            // Passing false closes the editor without saving or prompting. The page knows only
            // the multi-page editor this page is nested in.
            if (toolkit != null)
               getSite().getPage().closeEditor(parentEditor, false);
         }
      });
   }

   /**
    * Returns null until the part control has been created.
    */
   public String getSelectedItemPath() {
      if (mainComp != null)
         return mainComp.generateSelectedItemPath();
      return null;
   }
}
