package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.YMLGraphicEditor;
import com.pelviza.dpdev.ui.editors.dialogs.AddYMLElement;
import com.pelviza.dpdev.ui.editors.models.ElementsTreeContextMenu;
import com.pelviza.dpdev.ui.editors.providers.ElementsContentProvider;
import com.pelviza.dpdev.ui.editors.providers.ElementsLabelProvider;
import com.pelviza.dpdev.ui.editors.providers.TreeVisibilityFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Composite of the YML graphic editor to manage the Dia elements of the project,
 * their properties and their settings.
 * 
 */
public class EditElementsComposite {
	
	/**
	 * The system-specific line separator.
	 */
	public final static String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

	public final static String PROPERTIES_LABEL = "Properties"; //$NON-NLS-1$
	
	public final static String SETTINGS_LABEL = "Settings"; //$NON-NLS-1$
	
	public final static String ELEMENTS_LABEL = "Elements"; //$NON-NLS-1$
	
	public final static String DEVICES_LABEL = "Devices"; //$NON-NLS-1$
	
	public final static String LOGGERS_LABEL = "Loggers"; //$NON-NLS-1$
	
	public final static String PRESENTATIONS_LABEL = "Presentations"; //$NON-NLS-1$
	
	public final static String SERVICES_LABEL = "Services"; //$NON-NLS-1$
	
	public final static String STATIC_ELEMENTS_LABEL = "Static Elements"; //$NON-NLS-1$
	
	public final static String PROPERTIES_DESCRIPTION = "Set the properties of the selected element."
																	+ " Required fields are denoted by \"*\"."; //$NON-NLS-1$
	
	public final static String NESTED_SETTING_PROPERTIES_DESCRIPTION = "This element setting is able to store its"
																		+ " own settings. Required fields are"
																		+ " denoted by \"*\"."; //$NON-NLS-1$
	
	public final static String CATEGORY_DESCRIPTION_START = "This category contains all the "; //$NON-NLS-1$
	
	public final static String CATEGORY_DESCRIPTION_FINISH = " configured in the YML file." + LINE_SEPARATOR + //$NON-NLS-1$
																LINE_SEPARATOR + "  - To add a new one, click on" //$NON-NLS-1$
																+ " \"Add...\" button." + LINE_SEPARATOR + //$NON-NLS-1$
																"  - To remove an existing one, click on" //$NON-NLS-1$
																+ " \"Remove\" button." + LINE_SEPARATOR + //$NON-NLS-1$
																"  - To change their order, click on \"Move Up\" and \"Move Down\" buttons." + LINE_SEPARATOR; //$NON-NLS-1$
	
	public final static String SETTINGS_DESCRIPTION = "Set the settings of the selected element. Required fields are" + //$NON-NLS-1$
													  " denoted by \"*\"."; //$NON-NLS-1$
	
	public final static String ELEMENTS_DESCRIPTION = "Define the devices, loggers and presentations for your iDigi" + //$NON-NLS-1$
															" Dia project in this section."; //$NON-NLS-1$
	
	public final static String ADD_YML_ELEMENT_TITLE = "Add New Dia Element"; //$NON-NLS-1$
	
	public final static String ADD_YML_ELEMENT_DESCRIPTION = "Choose from the list below the item you want to add."; //$NON-NLS-1$
	
	public static final String REFRESH_TEMPLATES_ACTION_TOOLTIP = "Refresh Elements Templates Data Base"; //$NON-NLS-1$
	
	public static final String AUTO_FILL_ACTION_TOOLTIP = "Automatically fills project with discovered devices found"; //$NON-NLS-1$
	
	public static final String RESET_TO_DEFAULT_ACTION_TOOLTIP = "Reset current element configuration to its default settings."; //$NON-NLS-1$
	
	public static final String IMG_HELP = "dialog_help_image"; //$NON-NLS-1$
	
	/**
	 * Delay in milliseconds between the last name edit and the name validation. It is consumed in
	 * 100 ms steps by the timer thread.
	 */
	public static final int DEFAULT_CHECK_ERROR_TIMER = 1000;
	
	public Text name;
	
	public Text version;
	
	public Text releaseDate;
	
	public Text limitDate;
	
	public TreeViewer elementsViewer;
	
	private Composite main;
	
	private Button addElement;
	
	private Button removeElement;
	
	private Button moveElementUp;

	private Button moveElementDown;
	
	private Section propertiesSection;
	
	private Section settingsSection;
	
	private Section elementsSection;

	public Hyperlink driver;
	
	private Label driverLabel;
	
	private Label nameLabel;
	
	// The YML information related composite.
	private Composite descriptionLink;
	
	private Composite informationMessageLabel;
	
	private AbstractYMlElement selectedElement;
	
	// Editor reference to enable dialogs creation.
	private YMLGraphicEditor editor;
	
	private Control settingsArea;
	
	private FormToolkit toolkit;
	
	private WidgetsManager widgetManager;
	
	private Composite propertiesComposite;
	
	private Composite left;
	
	private Composite right;
	
	private Composite parent;
	
	public ScrolledForm base;
	
	// Default timeout is 1 second.
	private int time  = DEFAULT_CHECK_ERROR_TIMER;
	
	// Timer to check for modifying name text areas.
	private Thread timer;
	
	private Action resetToDefaultsAction;
	
	private Action helpAction;
	
	private Action collapseAction;
	
	private Action expandAction;
	
	private Action goToParentAction;
	
	private Action goToRootAction;
	
	private CategoriesHandler categoriesHandler;
	
	/**
	 * Constructor for the parent composite.
	 * 
	 * @param parent: Composite where this composite is placed.
	 */
	public EditElementsComposite(FormToolkit toolkit, Composite parent, YMLGraphicEditor ed) {
		this.toolkit = toolkit;
		this.editor = ed;
		this.categoriesHandler = editor.getCategoriesHandler();
		
		base = toolkit.createScrolledForm(parent);
		this.parent = base.getBody();
		this.parent.setLayout(new GridLayout(2, false));
		base.setText("Smart Project Editor for iDigi Dia"); //$NON-NLS-1$
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		base.setImage(DPDevUIImages.getImage("IMG_YML_IMAGE")); //$NON-NLS-1$
		base.setExpandHorizontal(true);
		base.setExpandVertical(true);
		base.setMinSize(400, 200);
	
		toolkit.decorateFormHeading(base.getForm());
		
		// This is the constructor's parent argument, not the form body stored in this.parent.
		// setSettings builds its fallback manager from the form body instead.
		widgetManager = new WidgetsManager(toolkit, editor, parent);
		
		IToolBarManager manager = base.getToolBarManager();
		manager.add(createRefreshTemplatesAction());
		manager.add(createHelpAction());
		base.updateToolBar();
		
		main = new SashForm(this.parent, SWT.HORIZONTAL);
		main.setBackground(DpDevUIPlugin.getColor(0));
		main.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalIndent = 0;
		data.verticalIndent = 0;
		data.widthHint = 400;
		main.setLayoutData(data);
		
		left = toolkit.createComposite(main, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		left.setLayout(layout);
		data = new GridData(GridData.FILL_BOTH);
		left.setLayoutData(data);
		left.setBackground(DpDevUIPlugin.getColor(0));
		
		right = toolkit.createComposite(main, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		right.setLayoutData(data);
		right.setBackground(DpDevUIPlugin.getColor(0));
		right.setLayout(new GridLayout(1, false));
		
		// Order matters here. The settings section creates resetToDefaultsAction, goToParentAction
		// and goToRootAction, which the selection handlers enable and disable. The properties
		// section must exist before the settings section is placed below it.
		createElementsSection();
		createPropertiesSection();
		createSettingsSection();

		toolkit.paintBordersFor(base);
		base.setContent(main);
		main.layout();
		base.layout();
	}

	/**
	 * Creates the Dia Elements section of the editor.
	 */
	private void createElementsSection() {
		elementsSection = toolkit.createSection(left, Section.TITLE_BAR | Section.DESCRIPTION | Section.COMPACT);
		elementsSection.setText(ELEMENTS_LABEL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		elementsSection.setLayoutData(data);
		elementsSection.setDescription(ELEMENTS_DESCRIPTION);
		elementsSection.descriptionVerticalSpacing = 5;
		
		Composite elementsComposite = toolkit.createComposite(elementsSection, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		elementsComposite.setLayout(gridLayout);
		elementsComposite.setLayoutData(gridData);
		elementsComposite.setBackground(DpDevUIPlugin.getColor(0));
		
		// Panel for the table
		elementsViewer = new TreeViewer(elementsComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | 
				SWT.BORDER);
		// The tree spans 6 rows of the second column, next to the buttons and the blank label.
		// heightHint 0 lets its height follow the section rather than its contents.
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6);
		data.heightHint = 0;
		elementsViewer.getTree().setLayoutData(data);
		// Hash lookup maps tree items by the elements' equals and hashCode, which
		// findAndExpandItem also relies on through equals.
		elementsViewer.setUseHashlookup(true);
		elementsViewer.setContentProvider(new ElementsContentProvider());
		elementsViewer.setLabelProvider(new ElementsLabelProvider());
		// The first label provider is wrapped as the base of a DecoratingLabelProvider, with a
		// second ElementsLabelProvider as the decorator.
		elementsViewer.setLabelProvider(new DecoratingLabelProvider(
				(ILabelProvider) elementsViewer.getLabelProvider(),
				new ElementsLabelProvider()));
		elementsViewer.setSorter(new ElementsSorter());
		elementsViewer.addFilter(new TreeVisibilityFilter());
		elementsViewer.setInput(categoriesHandler.getCategories());
		// Newly set input opens two levels, so categories show their elements.
		elementsViewer.setAutoExpandLevel(2);

		elementsViewer.addSelectionChangedListener(
			new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {		
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					if (selection.isEmpty()) 
						resetToDefaultsAction.setEnabled(false);
					else {					
						if (selection.getFirstElement() instanceof Category) {
							selectedElement = null;
							// selectedElement is cleared so that Remove and Move act on nothing
							// while a category is selected.
							handleCategorySelected((Category) selection.getFirstElement());
						} else if (selection.getFirstElement() instanceof AbstractYMlElement) {
							selectedElement = (AbstractYMlElement) selection.getFirstElement();
							// The tree object is swapped for the handler's instance with the same
							// name. All later edits therefore act on the element held by
							// categoriesHandler. An element of an unlisted type becomes null.
							if (selectedElement instanceof DeviceElement)
								selectedElement = categoriesHandler.getDevice(selectedElement.getName());
							else if (selectedElement instanceof LoggerElement)
								selectedElement = categoriesHandler.getLogger(selectedElement.getName());
							else if (selectedElement instanceof PresentationElement)
								selectedElement = categoriesHandler.getPresentation(selectedElement.getName());
							else if (selectedElement instanceof ServiceElement)
								selectedElement = categoriesHandler.getService(selectedElement.getName());
							else if (selectedElement instanceof StaticElement)
								selectedElement = categoriesHandler.getStaticElement(selectedElement.getName());
							else
								selectedElement = null;
							handleElementSelected(selectedElement);
						} else if (selection.getFirstElement() instanceof ElementSetting) {
							handleSettingSelected((ElementSetting) selection.getFirstElement());
						}
						// Expand selected line to know its options.
						elementsViewer.getTree().getSelection()[0].setExpanded(true);
						// These steps run for every non-empty selection, whatever its type. The
						// move buttons are then disabled for anything that is not a movable
						// element.
						refreshTable();
						checkMoveButtons(selection.getFirstElement());
						validatePage();
					}
				}
			}
		);
		 
		ElementsTreeContextMenu treeMenu = new ElementsTreeContextMenu(this);
		elementsViewer.getTree().setMenu(treeMenu.getMenu());
		
		// Add Element button located at the right side of the table panel 
		addElement = new Button(elementsComposite, SWT.PUSH);
		addElement.setText("Add ..."); //$NON-NLS-1$
		addElement.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		addElement.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddPressed();
				validatePage();
			}
		});
		
		// Remove Element button located at the right side of the table panel 
		removeElement = new Button(elementsComposite, SWT.PUSH);
		removeElement.setText("Remove"); //$NON-NLS-1$
		removeElement.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		removeElement.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemovePressed();
				validatePage();
			}
		});
		
		// Blank Label below Remove Button
		Label blankLabel = new Label(elementsComposite, SWT.NONE);
		blankLabel.setText(""); //$NON-NLS-1$
		
		// Move up Element button located at the right side of the table panel 
		moveElementUp = new Button(elementsComposite, SWT.PUSH);
		moveElementUp.setText("Move Up"); //$NON-NLS-1$
		moveElementUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		moveElementUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleMoveUpPressed();
				validatePage();
			}
		});
		
		// Move down Element button located at the right side of the table panel 
		moveElementDown = new Button(elementsComposite, SWT.PUSH);
		moveElementDown.setText("Move Down"); //$NON-NLS-1$
		moveElementDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		moveElementDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleMoveDownPressed();
				validatePage();
			}
		});
		
		createElementsSectionToolbar();
		elementsSection.setClient(elementsComposite);
	}
	
	/**
	 * Creates the Dia Elements's Properties section of the editor.
	 */
	private void createPropertiesSection() {
		propertiesSection = toolkit.createSection(right, Section.TITLE_BAR | Section.DESCRIPTION | Section.COMPACT);
		propertiesSection.setText(PROPERTIES_LABEL);
		propertiesSection.setLayoutData(new	GridData(SWT.FILL, SWT.FILL, true, false));
		propertiesSection.setDescription(PROPERTIES_DESCRIPTION);
		propertiesSection.descriptionVerticalSpacing = 5;
		
		propertiesComposite = toolkit.createComposite(propertiesSection, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		propertiesComposite.setLayout(gridLayout);
		propertiesComposite.setLayoutData(gridData);
		propertiesComposite.setBackground(DpDevUIPlugin.getColor(0));
		
		// Driver label located at the left side of the Properties panel 
		driverLabel = widgetManager.createVariableLabel("Driver", //$NON-NLS-1$
				false,
				propertiesComposite,
				"Class that implements this element", //$NON-NLS-1$
				1,
				false, 2, ""); //$NON-NLS-1$
		
		// Driver text located at the right side of the Driver label
		driver = widgetManager.createDriverLabel(propertiesComposite, "", 1);
		
		// Name label located at the left side of the Properties panel 
		nameLabel = widgetManager.createVariableLabel("Name", //$NON-NLS-1$
				true,
				propertiesComposite,
				"Unique identifier name for this element", //$NON-NLS-1$
				1,
				false, 2, ""); //$NON-NLS-1$
		
		// Name text located at the right side of the Name label
		name = widgetManager.createInputText(propertiesComposite, "", 1); //$NON-NLS-1$
		name.addModifyListener(widgetManager.modifyNameListener);
		name.addKeyListener(widgetManager.nameListener);
		
		propertiesSection.setClient(propertiesComposite);
	}
	
	/**
	 * Creates the Dia Elements's Settings section of the editor.
	 */
	private void createSettingsSection() {
		settingsSection = toolkit.createSection(right, Section.TITLE_BAR | Section.DESCRIPTION | Section.COMPACT);
		settingsSection.setText(SETTINGS_LABEL);
		settingsSection.setLayoutData(new	GridData(SWT.FILL, SWT.FILL, true, true));
		settingsSection.setDescription(SETTINGS_DESCRIPTION);
		settingsSection.descriptionVerticalSpacing = 5;
		
		createSettingsSectionToolbar();
	}
	
	/**
	 * Creates the tool bar for the Elements's section.
	 */
	private void createElementsSectionToolbar() {
		final ToolBarManager toolBarManager= new ToolBarManager(SWT.FLAT);
		ToolBar toolbar = toolBarManager.createControl(elementsSection);
		// The toolbar does not own the Cursor, so the Cursor is disposed in the toolbar's dispose
		// listener.
		final Cursor handCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
		toolbar.setCursor(handCursor);
		// Cursor needs to be explicitly disposed
		toolbar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (handCursor != null && !handCursor.isDisposed())
					handCursor.dispose();
			}
		});
	    		
		toolBarManager.add(createCollapseAction());
		toolBarManager.add(createExpandAction());
	    		
		toolBarManager.update(true);
		elementsSection.setTextClient(toolbar);
	}
	
	/**
	 * Creates the tool bar for the Settings's section.
	 */
	private void createSettingsSectionToolbar() {
		final ToolBarManager toolBarManager= new ToolBarManager(SWT.FLAT);
		ToolBar toolbar = toolBarManager.createControl(settingsSection);
		final Cursor handCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
		toolbar.setCursor(handCursor);
		// Cursor needs to be explicitly disposed
		toolbar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (handCursor != null && !handCursor.isDisposed())
					handCursor.dispose();
			}
		});
		
		toolBarManager.add(createResetToDefaultsAction());
		toolBarManager.add(createGoToParentAction());
		toolBarManager.add(createGoToRootAction());
	    		
		toolBarManager.update(true);
		settingsSection.setTextClient(toolbar);
	}
	
	/**
	 * Returns the elements tree viewer.
	 * 
	 * @return The elements tree viewer. 
	 */
	public TreeViewer getElementsViewer() {
		return elementsViewer;
	}
	
	/**
	 * Returns the YMLGraphicEditor in which this composite is contained.
	 * 
	 * @return The YMLGraphicEditor in which this composite is contained.
	 */
	public YMLGraphicEditor getEditor() {
		return editor;
	}
	
	/**
	 * Handles the add button corresponding to the Elements section.
	 */
	private void handleAddPressed() {
		// Set the default selected category of the dialog depending on the selected element.
		Category defaultCategory = null;
		// Selecting a category or an element preselects its category in the dialog. A selected
		// setting, or no selection, leaves the dialog's default category empty.
		if ((((StructuredSelection) elementsViewer.getSelection()).getFirstElement() != null)
				&&(((StructuredSelection) elementsViewer.getSelection()).getFirstElement() instanceof Category))
			defaultCategory = (Category) ((StructuredSelection) elementsViewer.getSelection()).getFirstElement();
		else if ((((StructuredSelection) elementsViewer.getSelection()).getFirstElement() != null)
				&&(((StructuredSelection) elementsViewer.getSelection()).getFirstElement() instanceof AbstractYMlElement))
			defaultCategory = ((AbstractYMlElement) ((StructuredSelection) elementsViewer.getSelection()).getFirstElement()).getCategory();
		
		AddYMLElement addDialog = new AddYMLElement(getShell(),
				ADD_YML_ELEMENT_TITLE,
				ADD_YML_ELEMENT_DESCRIPTION,
				defaultCategory,
				categoriesHandler.getCategories());
		if (addDialog.open() == Window.OK)
			if (addDialog.getSelectedItem() != null)
				addNewElement((AbstractYMlElement) addDialog.getSelectedItem());
	}
	
	/**
	 * Handles the remove button corresponding to the Elements section.
	 */
	public void handleRemovePressed() {
		if (selectedElement != null)
			removeElementFromTree(selectedElement);
	}
	
	/**
	 * Handles the move up button corresponding to the Elements section.
	 */
	public void handleMoveUpPressed() {
		if (selectedElement != null) {
			categoriesHandler.moveElementUp(selectedElement);
			updateTreeSelection(selectedElement);
			editor.setDirty(true);
		}
	}
	
	/**
	 * Handles the move down button corresponding to the Elements section.
	 */
	public void handleMoveDownPressed() {
		if (selectedElement != null) {
			categoriesHandler.moveElementDown(selectedElement);
			updateTreeSelection(selectedElement);
			editor.setDirty(true);
		}
	}
	
	/**
	 * Handles the selection of a category from the elements tree.
	 */
	private void handleCategorySelected(Category category) {
		removeElement.setEnabled(false);
		// The properties section is recreated when it is missing or disposed. Each selection
		// handler checks this before writing to it.
		if (propertiesSection == null || propertiesSection.isDisposed())
			recreatePropertiesSection();
		
		// The description is picked by the category name. Any other category, including static
		// elements, gets the generic "Elements" text.
		if (category.getName().equals(DEVICES_LABEL))
			propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Devices" + CATEGORY_DESCRIPTION_FINISH);
		else if (category.getName().equals(LOGGERS_LABEL))
			propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Loggers" + CATEGORY_DESCRIPTION_FINISH);
		else if (category.getName().equals(PRESENTATIONS_LABEL))
			propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Presentations" + CATEGORY_DESCRIPTION_FINISH);
		else if (category.getName().equals(SERVICES_LABEL))
			propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Services" + CATEGORY_DESCRIPTION_FINISH);
		else
			propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Elements" + CATEGORY_DESCRIPTION_FINISH);
		propertiesSection.setText(category.getName());

		// selectedElement is null here, so this hides the name, the driver and the settings
		// section.
		setProperties(selectedElement);
		resetToDefaultsAction.setEnabled(false);
		goToParentAction.setEnabled(false);
		goToRootAction.setEnabled(false);
		refreshForm();
	}
	
	/**
	 * Handles the selection of a YML element from the elements tree.
	 */
	public void handleElementSelected(Object element) {		
		removeElement.setEnabled(true);
		if (propertiesSection == null || propertiesSection.isDisposed())
			recreatePropertiesSection();
		
		propertiesSection.setText(PROPERTIES_LABEL);
		propertiesSection.setDescription(PROPERTIES_DESCRIPTION);
		
		setProperties(selectedElement);
		setSettings(selectedElement);
		settingsArea.setData(element);
		resetToDefaultsAction.setEnabled(true);
		goToParentAction.setEnabled(false);
		goToRootAction.setEnabled(false);
		refreshForm();
	}
	
	/**
	 * Handles the selection of a YML ElementSetting from the elements tree.
	 */
	public void handleSettingSelected(ElementSetting nestedSetting) {
		removeElement.setEnabled(false);
		if (propertiesSection == null || propertiesSection.isDisposed())
			recreatePropertiesSection();
		
		propertiesSection.setText(PROPERTIES_LABEL);
		propertiesSection.setDescription(PROPERTIES_DESCRIPTION);

		setProperties(nestedSetting.getElement());
		setSettings(nestedSetting);
		settingsArea.setData(nestedSetting);
		resetToDefaultsAction.setEnabled(true);
		goToParentAction.setEnabled(true);
		goToRootAction.setEnabled(true);
		refreshForm();
	}
	
	/**
	 * Forces the update of the settings area panel of the currently selected element.
	 */
	public void redrawSettingsArea() {
		if (settingsArea == null) return;
		
		Object item = settingsArea.getData();
		if (item == null) return;
		
		// The handler matching the stored data is run again, which rebuilds the settings area from
		// the current model.
		if (item instanceof ElementSetting)
			editor.getMainComposite().handleSettingSelected((ElementSetting) item);
		else if (item instanceof AbstractYMlElement)
			editor.getMainComposite().handleElementSelected((AbstractYMlElement) item);
	}
	
	/**
	 * Creates again the properties section on the composite with its gui behavior associated 
	 * to its configuration and listeners. 
	 */
	private void recreatePropertiesSection() {
		createPropertiesSection();
		// A recreated section is created after the settings section and would appear below it, so
		// it is moved back on top.
		propertiesSection.moveAbove(settingsSection);
	}
	
	/**
	 * Refreshes the editor's form in which this composite is being displayed.
	 */
	private void refreshForm() {
		base.layout(true, true);
		base.reflow(true);
	}
	
	/**
	 * Sets the properties values of the selected element in the tree.
	 * 
	 * @param element The selected element in the tree.
	 */
	private void setProperties(Object element) {
		// A null element hides the settings section, and validatePage then skips the name and
		// settings checks.
		if (element == null) {
			settingsSection.setVisible(false);
			driverLabel.setVisible(false);
	    	nameLabel.setVisible(false);
	    	driver.setVisible(false);
	    	driver.setData(null);
	    	name.setVisible(false);
			if (descriptionLink != null) descriptionLink.dispose();
			if (informationMessageLabel != null) informationMessageLabel.dispose();
		}
		else if (element instanceof AbstractYMlElement) {
			AbstractYMlElement myElement = (AbstractYMlElement) element;
	    	name.setData(null);
	    	name.setData(element);
	    	settingsSection.setVisible(true);
			// Static elements hide the driver, and below their name is disabled, so they cannot be
			// renamed from this form.
			driverLabel.setVisible(!(element instanceof StaticElement));
	    	nameLabel.setVisible(true);
	    	driver.setVisible(!(element instanceof StaticElement));
	    	name.setVisible(true);
	    	name.setEnabled(!(element instanceof StaticElement));
	    	driver.setText(myElement.getDriver());
	    	driver.setToolTipText(myElement.getDriver());
	    	driver.setData(element);
			name.setText(myElement.getName());

			// The information link and message are disposed and rebuilt for each selection, so
			// there is never more than one of each.
			if (descriptionLink != null) descriptionLink.dispose();
			descriptionLink = widgetManager.createInformationLink(
					(AbstractYMlElement) myElement, propertiesComposite, 3);
			if (informationMessageLabel != null) informationMessageLabel.dispose();
			if (myElement.getInformationMessage() != null && myElement.getInformationMessage().length() > 0)
				informationMessageLabel = widgetManager.createInformationMessage(
						(AbstractYMlElement) myElement, propertiesComposite, 3);
		}
		else if (element instanceof ElementSetting) {
			// A setting shows its label in the disabled name field. name's data is left unchanged
			// here.
			ElementSetting mySetting = (ElementSetting) element;
			settingsSection.setVisible(true);
			driverLabel.setVisible(false);
	    	nameLabel.setVisible(true);
	    	driver.setVisible(false);
	    	driver.setData(null);
			name.setText(mySetting.getLabel());
	    	name.setVisible(true);
	    	name.setEnabled(false);

			if (descriptionLink != null) descriptionLink.dispose();
			if (informationMessageLabel != null) informationMessageLabel.dispose();
		}
	}
	
	/**
	 * Sets the settings area of the properties section for the element selected in the 
	 * elements tree.
	 * 
	 * @param element The selected element in the tree.
	 */
	private void setSettings(Object element) {
		if (widgetManager == null)
			widgetManager = new WidgetsManager(toolkit, editor, parent);
		
		// The previous settings area is disposed before the new one is built. Callers set its data
		// afterwards, and that data drives validation, reset and navigation.
		if (settingsArea != null) {
			settingsArea.dispose();
			settingsArea = null;
		}
		settingsArea = widgetManager.createSettingsArea(element, settingsSection);
		settingsSection.setClient(settingsArea);
	}
	
	/**
	 * Checks if the Move Up and Move Down buttons can be enabled or it is required 
	 * to disable them.
	 * 
	 * @param element The element selected in the elements tree.
	 */
	private void checkMoveButtons(Object element) {
		if (element instanceof StaticElement) {
			moveElementUp.setEnabled(false);
			moveElementDown.setEnabled(false);
		} else if (element instanceof AbstractYMlElement) {
			AbstractYMlElement ymlElement = (AbstractYMlElement) element;
			int position = ymlElement.getPosition();
			int size = categoriesHandler.getCategorySize(ymlElement);
			// Positions are zero-based within the category. For example, with size 3 the positions
			// are 0 to 2: position 0 disables Move Up and position 2 disables Move Down. Static
			// elements never move.
			if (position == 0)
				moveElementUp.setEnabled(false);
			else
				moveElementUp.setEnabled(true);
			if (position >= (size - 1))
				moveElementDown.setEnabled(false);
			else
				moveElementDown.setEnabled(true);
		} else {
			moveElementUp.setEnabled(false);
			moveElementDown.setEnabled(false);
		}
	}

	/**
	 * Adds the given element to the elements list.
	 * 
	 * @param element The YML element to add in the table.
	 */
	public void addNewElement(AbstractYMlElement element) {
		// Dependences are handled first, so any required element accepted by the user is added
		// before this one. Each one goes through addNewElement and so is checked for its own
		// dependences.
		if (element != null) {
			// Set the required dependences if must be added to project.
			addDependences(element);

			// Add the requested element to the XML tree.
			String name = categoriesHandler.getFirstElementFreeName(element);
			// The name and position are computed from the handler's contents after dependences
			// were added, so they do not clash with elements added just before.
			int position = categoriesHandler.getLastElementPosition(element);
			if (element instanceof DeviceElement) {
				DeviceElement device = (DeviceElement) element;
				try {
					// The template chosen in the dialog is cloned, so the added element never
					// shares state with the template. If cloning fails, the stack trace is printed
					// and nothing is added.
					DeviceElement myDevice = device.cloneDevice();
					addElementToTree(myDevice, name, position);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else if (element instanceof LoggerElement) {
				LoggerElement logger = (LoggerElement) element;
				try {
					LoggerElement myLogger = logger.cloneLogger();
					addElementToTree(myLogger, name, position);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else if (element instanceof PresentationElement) {
				PresentationElement presentation = (PresentationElement) element;
				try {
					PresentationElement myPresentation = presentation.clonePresentation();
					addElementToTree(myPresentation, name, position);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else if (element instanceof ServiceElement){
				ServiceElement service = (ServiceElement) element;
				try {
					ServiceElement myService = service.cloneService();
					addElementToTree(myService, name, position);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else if (element instanceof StaticElement){
				StaticElement staticElement = (StaticElement) element;
				try {
					StaticElement myStatic = staticElement.cloneStatic();
					addElementToTree(myStatic, name, position);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Checks if the given element needs another dependence and proposes the user to 
	 * add it or not if the required element does not exists in the current project.
	 * 
	 * @param element The new added element.
	 */
	private void addDependences(AbstractYMlElement element) {
		// Check if this element requires that another one must be add as needed.
		element.setDependencesFromSettings();
		
		if (element.hasDependences()) {
			ArrayList<String> neededDrivers = element.getRequiredDrivers();
			// A driver is offered only when no element in the project uses it yet and a template
			// exists for it. Declining the question adds nothing and does not cancel the original
			// addition.
			if (neededDrivers.size() > 0) {
				Iterator<String> it = neededDrivers.iterator();
				while (it.hasNext()) {
					String driver = it.next();
					if (!categoriesHandler.checkDriverExists(driver)) {
						AbstractYMlElement requiredElement = DpDevUIPlugin.getTemplateFromDriver(driver);
						if (requiredElement != null
								&& MessageDialog.openQuestion(
									getShell(),
									"Element Required",
									"Element " + element.getLabel()
									+ " requires the following element to work: "
									+ requiredElement.getLabel() + ". Do you want" +
									" to automatically add this new element to your project?")) {
							addNewElement(requiredElement);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds an element to the elements viewer.
	 * 
	 * @param element The new element to add.
	 */
	public void addElementToTree(Object element, String name, int position) {
		// The element must already be a clone with no name or position. Settings are computed and
		// defaulted before it joins its category.
		AbstractYMlElement ymlElement = (AbstractYMlElement) element;
		// Set the name of the new added element.
		ymlElement.setName(name);
		ymlElement.setPosition(position);
		// Initialize every with the default settings values.
		ymlElement.computeSettings();
		ymlElement.addDefaultSettings();
		// Add the new element to the project elements structure.
		categoriesHandler.addElement(ymlElement);
		// After add the elements to their categories, associate the dependences.
		ymlElement.setDependencesFromSettings();
		// Dependences are resolved only after the element is registered in its category, so they
		// can find elements that already exist in the project.
		ymlElement.associateElementDependencies(true);
		ymlElement.applyElementDependences();
		// Update the project editor to select the new added element.
		updateTreeSelection(ymlElement);
		// An information message is shown whenever it is non-null, even when it is empty.
		// setProperties shows its label only for a non-empty message.
		editor.setDirty(true);
		// Show message to the user if the element has information message attached.
		if (ymlElement.getInformationMessage() != null)
			MessageDialog.openInformation(
					getShell(),
					ymlElement.getLabel() + " Information",
					ymlElement.getInformationMessage());
	}
	
	/**
	 * Removes an element from the categories handler.
	 * 
	 * @param element The selected element in the elements viewer to remove from the project.
	 */
	private void removeElementFromTree(AbstractYMlElement element) {
		AbstractYMlElement ymlElement = element;
		// The category is captured before removal because the element is no longer in the handler
		// afterwards. organizePositions then closes the gap left in the category. Focus goes to
		// the category when it is shown as a tree root, otherwise to the first category.
		Category category = ymlElement.getCategory();
		categoriesHandler.removeYMLElement(element);
		// After element remove all positions shall be corrected.
		categoriesHandler.organizePositions(category);
		// Determine what is the element to put focus to.
		if (category.showRootElement())
			updateTreeSelection(category);
		else
			updateTreeSelection(categoriesHandler.getCategories().getCategories().get(0));
		editor.setDirty(true);
	}
	
	/**
	 * Updates the tree to select the given element. 
	 * 
	 * @param selection The element to select.
	 */
	public void updateTreeSelection(Object selection) {
		if (selection != null) {
			elementsViewer.refresh(true);
			// Redraw is suspended while the search expands and collapses items, so the
			// intermediate states are not painted. The viewer is refreshed both before the search
			// and after the new selection.
			elementsViewer.getTree().setRedraw(false);
			findAndExpandItem(elementsViewer.getTree().getItems(), selection);
			elementsViewer.getTree().setRedraw(true);
			elementsViewer.setSelection(new StructuredSelection(selection));
			elementsViewer.refresh(true);
		}
	}
	
	/**
	 * Finds and expands the given element within all the existing items of the elements tree.
	 * 
	 * @param items The items in which look for the element.
	 * @param element The element to find.
	 * @return True if the element is found, false otherwise.
	 */
	private boolean findAndExpandItem(TreeItem[] items, Object element) {
		boolean found = false;
		
		for (int i = 0; i < items.length; i++) {
			TreeItem myItem = items[i];
			boolean expanded = myItem.getExpanded();
			
			// Items are expanded temporarily so that their children exist in the SWT tree and can
			// be searched. Each item's previous expansion state is saved first.
			myItem.setExpanded(true);
			myItem.getParent().update();
			refreshTable();
			
			if (myItem.getData() != null && myItem.getData().equals(element)) {
				myItem.setExpanded(true);
				found = true;
				
				// If the found item is not a category, expand all its lines to make
				// the element totally visible.
				if (!((element instanceof Category)
						|| (element instanceof CategorySet)))
					expandAllItemChildren(myItem);
				break;
			} else if (myItem.getItems().length > 0) {
				TreeItem[] newItems = myItem.getItems();
				found = findAndExpandItem(newItems, element);
			}
			
			// If the element is not found under this item, its original expansion state is
			// restored. Only the path to the found element stays expanded.
			if (found)
				break;
			else
				myItem.setExpanded(expanded);
		}
		return found;
	}
	
	/**
	 * Expands recursively all the children of the given item.
	 * 
	 * @param item The item to expand with all its children.
	 */
	private void expandAllItemChildren(TreeItem item) {
		item.setExpanded(true);
		TreeItem[] items= item.getItems();
		for (int i= 0; i < items.length; i++)
			expandAllItemChildren(items[i]);
	}
	
	/*
	 * Initializes the left side elements tree data and selects the item
	 * stored in the parent editor's selected item path. If there is no such
	 * item, the right side of the editor is initialized.
	 */
	public void initializeEditor () {
		// Set input into the viewer.
		elementsViewer.setInput(categoriesHandler.getCategories());
		Object elementToSelect = null;
		if (editor.getParentEditor().getSelectedItemPath() != null) {
			String path = editor.getParentEditor().getSelectedItemPath();
			StringTokenizer st = new StringTokenizer(path, "@");
			// The first token is always a category name. Each later token goes one level deeper.
			// The walk stops at the first name that cannot be resolved, and in that case nothing
			// is selected.
			elementToSelect = categoriesHandler.getCategories().getCategory(st.nextToken());
			while (st.hasMoreTokens() && elementToSelect != null) {
				if (elementToSelect instanceof Category) {
					String elementName = st.nextToken();
					Category category = (Category) elementToSelect;
					elementToSelect = category.getChild(elementName);
				} else if (elementToSelect instanceof AbstractYMlElement) {
					elementToSelect = ((AbstractYMlElement) elementToSelect).getSettingFromLabel(st.nextToken());
				} else if (elementToSelect instanceof ElementSetting) {
					// Nested settings are looked up by label, with false as the second argument.
					elementToSelect = ((ElementSetting) elementToSelect).getChildfromLabel(st.nextToken(), false);
				}
			}
		}
		if (elementToSelect != null)
			updateTreeSelection(elementToSelect);
		else {
			// With no stored path or an unresolved path, the right side shows the general
			// description, and the settings and name fields stay hidden.
			elementsViewer.getTree().deselectAll();
			initializeRightSide();
			validatePage();
		}
	}
	
	/**
	 * Updates the elements viewer.
	 */
	public void refreshTable() {
		elementsViewer.refresh(true);
	}
	
	/**
	 * Resets the current selected element in the elements table to default settings.
	 */
	private void resetCurrentElement() {
		// Reset acts only on a visible, live settings area. Its data decides whether a whole
		// element or a single setting is reset.
		if (settingsArea == null || settingsArea.isDisposed() || !settingsArea.isVisible())
			return;

		if (settingsArea.getData() instanceof AbstractYMlElement) {
			if (MessageDialog.openConfirm(
					getShell(), 
					"Confirm reset to defaults",
					"Are you sure you want to reset element " + selectedElement.getName() + " to its default values?")) 
				resetYMLElementToDefaults((AbstractYMlElement) settingsArea.getData());
		}
		else if (settingsArea.getData() instanceof ElementSetting) {
			if (MessageDialog.openConfirm(
					getShell(), 
					"Confirm reset to defaults", 
					"Are you sure you want to reset selected setting to its default values?"))
				resetSettingToDefaults((ElementSetting) settingsArea.getData());
		}
		
		validatePage();
	}
	
	/**
	 * Resets the given element to its default settings.
	 * 
	 * @param element The iDigi Dia element to reset.
	 */
	private void resetYMLElementToDefaults(AbstractYMlElement element) {
		resetElementName(element);
		element.resetToDefaults();
		updateTreeSelection(element);
		editor.setDirty(true);
	}
	
	/**
	 * Resets the given setting to its default settings.
	 * 
	 * @param setting The iDigi Dia element setting to reset.
	 */
	private void resetSettingToDefaults(ElementSetting setting) {
		setting.resetToDefaults();
		updateTreeSelection(setting);
		editor.setDirty(true);
	}
	
	/**
	 * Resets the name of the given element when it is being reset to
	 * its default settings.
	 */
	private void resetElementName(AbstractYMlElement element) {
		// Reset name
		widgetManager.modifyingName = true;
		// Both setText calls run with modifyingName set, so each validatePage schedules the
		// delayed name check instead of renaming immediately. The single space is one character
		// long and so is not reported as an empty name.
		name.setText(" ");
		validatePage();
		widgetManager.modifyingName = false;
		widgetManager.modifyingName = true;
		// The free name is computed from the handler's current contents for this element's
		// category.
		name.setText(categoriesHandler.getFirstElementFreeName(element));
		validatePage();
		widgetManager.modifyingName = false;
	}
	
	/**
	 * Checks the errors inside the YML-Edit tab and initiate checking if 
	 * the modifying name boolean is enabled.
	 * 
	 * @return true, if there are no mistakes or false if it found an erroneous element 
	 * 		   then it doesnt run through the checking of the modifying name boolean.
	 */
	public boolean validatePage() {
		boolean firstErrorFound = false;
		
		// A hidden settings section means nothing is selected, or a category is selected. In that
		// case the name and settings checks are skipped and any previous error is cleared below.
		if (settingsSection.isVisible()) {
			// Check if must show error message when the name of the element is empty.
			firstErrorFound = checkNameEmpty();
			
			// Check if the name of the element is correct when the user finished writing.
			if (widgetManager.modifyingName) {
				// While the name is being typed, the duplicate check and rename are deferred until
				// the timer expires, so partial names are not rewritten on each keystroke.
				time = DEFAULT_CHECK_ERROR_TIMER;
			    declareTimerThread();
				timer.start();
			}
			else validateElementName();
			
			// Check if all the elements of the settings of the selected element are correct.
			if (settingsArea != null && settingsArea.getData() != null ) {
				if (settingsArea.getData() instanceof AbstractYMlElement) {
					AbstractYMlElement element = (AbstractYMlElement) settingsArea.getData();
					// Only the first error found is reported. An empty name found by
					// checkNameEmpty takes precedence over the element's own validation message.
					if (!firstErrorFound && !element.validateElement()) {
						firstErrorFound = true;
						editor.setError(element.getErrorMessage());
					}
				} else if (settingsArea.getData() instanceof ElementSetting) {
					ElementSetting setting = (ElementSetting) settingsArea.getData();
					if (!firstErrorFound && !setting.validateSetting()) {
						firstErrorFound = true;
						editor.setError(setting.getErrorMessage());
					}
				}
			}
		}
		
		// With no error found, the editor's error message is cleared explicitly.
		if (!firstErrorFound)
			editor.setError(null);
		
		// Markers are rebuilt for the whole project on every validation, not only for the selected
		// element.
		checkErrorMarkers();
		return !firstErrorFound;
	}
	
	/**
	 * Checks if exists errors and generates a marker if required.
	 */
	private void checkErrorMarkers() {
		// Remove all the markers related to this file.
		IProject project = editor.getProject();
		if (project != null) {
			try {
				// The markers are deleted before the elements are walked again, so errors that
				// have been corrected disappear. A failed delete is ignored and the walk still
				// runs.
				removeAllMarkers(editor.getProject(), "com.pelviza.dpdev.YMLProblemMarker");
			} catch (CoreException ex) {
				// Do nothing to avoid a system exception.
			}
			
			for (Object object: categoriesHandler.getDevices().values()) {
				AbstractYMlElement element = (AbstractYMlElement) object;
				markErrorsInElement(element);
			}
			
			for (Object object: categoriesHandler.getLoggers().values()) {
				AbstractYMlElement element = (AbstractYMlElement) object;
				markErrorsInElement(element);
			}
			
			for (Object object: categoriesHandler.getServices().values()) {
				AbstractYMlElement element = (AbstractYMlElement) object;
				markErrorsInElement(element);
			}
			
			for (Object object: categoriesHandler.getPresentations().values()) {
				AbstractYMlElement element = (AbstractYMlElement) object;
				markErrorsInElement(element);
			}
			
			for (Object object: categoriesHandler.getStaticElements().values()) {
				AbstractYMlElement element = (AbstractYMlElement) object;
				markErrorsInElement(element);
			}
		}
	}
	
	private void markErrorsInElement(AbstractYMlElement element) {
		if (element.hasSettings())
			for (ElementSetting setting: element.getSettings())
				markErrorsInSetting(element, setting);
	}
	
	private void markErrorsInSetting(AbstractYMlElement element, ElementSetting setting) {
		// Only leaf settings are validated. Settings with children are recursed into, and their
		// own values are not checked.
		if (setting.hasChildren())
			for (ElementSetting childSetting: setting.getChildren())
				markErrorsInSetting(element, childSetting);
		else if (!setting.validateSetting())
			addErrorMarker(setting.getErrorMessage(), element.getName());
	}
	
	/**
	 * Add a marker on the screen based on the error string ("error").
	 * 
	 * @param error the string error to mark
	 * @param location the location of the error
	 */
	private void addErrorMarker(String error, String location) {
	    final IFile diaFile = (IFile) editor.getParentEditor().getFile();
		// Markers are attached to the parent editor's file with line -1, and the element name is
		// used as the location.
		YMLProblemMarkerInfo markerInfo = new YMLProblemMarkerInfo(diaFile, error, IMarker.SEVERITY_ERROR, -1, location);
		addMarker(markerInfo, "com.pelviza.dpdev.YMLProblemMarker");
	}
	
	/**
	 * Checks if the name of the selected element is empty.
	 * 
	 * @return true if the name of the element is empty, false otherwise.
	 */
	private boolean checkNameEmpty() {
		refreshTable();
		
		boolean firstErrorFound = false;
		if (name != null && !name.isDisposed()) {
			// Only a zero-length name counts as empty. Whitespace such as " " passes this check.
			if (name.getText().length() == 0) {
				if (!firstErrorFound) {
					editor.setError("Element name cannot be empty. Please enter a name.");
					firstErrorFound = true;
				}
				markNameError();
			} else {
				unmarkNameError();
			}
		}
		
		return firstErrorFound;
	}
	
	/**
	 * Validates the name of a YML element.
	 */
	private void validateElementName() {
		refreshTable();

		if (name != null && !name.isDisposed()) {
			// The element comes from the name field's data, which setProperties sets only when an
			// AbstractYMlElement is shown. Static elements match none of the branches below and
			// are never renamed here.
			AbstractYMlElement element = (AbstractYMlElement) name.getData();
			String newName = name.getText();
			String correctName = "";
			boolean duplicated = false;
			if (element instanceof DeviceElement) {			
				// The element is unregistered under its old name before the duplicate check.
				// Otherwise an unchanged name would collide with the element itself and be
				// renamed. Every branch adds the element back under its final name.
				categoriesHandler.getDevicesCategory().removeChild(element.getName());
				if (categoriesHandler.getDevices().containsKey(newName)) {
					duplicated = true;
					if (newName.length() != 0) {
						// The suffix search tries newName + 0 through newName + 98 and keeps the
						// first free one. For example, if "dev" and "dev0" are taken, the result
						// is "dev1". The suffix is appended straight to the typed name, with no
						// separator.
						for (int i = 0; i < 99; i++) {
							correctName = newName + i;
							if (categoriesHandler.getDevices().containsKey(correctName))
								continue;
							else
								break;
						}
					} else
						correctName = categoriesHandler.getFirstElementFreeName(element);	

					element.setName(correctName);
					categoriesHandler.getDevicesCategory().addChild(element);
				} else {
					// The name is not a duplicate, so the typed text is taken as is, including an
					// empty string.
					element.setName(name.getText());
					categoriesHandler.getDevicesCategory().addChild(element);
				}
			} else if (element instanceof LoggerElement) {
				categoriesHandler.getLoggersCategory().removeChild(element.getName());
				if (categoriesHandler.getLoggers().containsKey(newName)) {
					duplicated = true;
					if (newName.length() != 0) {
						for (int i = 0; i < 99; i++) {
							correctName = newName + i;
							if (categoriesHandler.getLoggers().containsKey(correctName))
								continue;
							else
								break;
						}
					} else
						correctName = categoriesHandler.getFirstElementFreeName(element);

					element.setName(correctName);
					categoriesHandler.getLoggersCategory().addChild(element);
				} else {
					element.setName(name.getText());
					categoriesHandler.getLoggersCategory().addChild(element);
				}
			} else if (element instanceof PresentationElement) {
				categoriesHandler.getPresentationsCategory().removeChild(element.getName());
				if (categoriesHandler.getPresentations().containsKey(newName)) {
					duplicated = true;
					if (newName.length() != 0) {
						for (int i = 0; i < 99; i++) {
							correctName = newName + i;
							if (categoriesHandler.getPresentations().containsKey(correctName))
								continue;
							else
								break;
						}
					} else
						correctName = categoriesHandler.getFirstElementFreeName(element);

					element.setName(correctName);
					categoriesHandler.getPresentationsCategory().addChild(element);
				} else {
					element.setName(name.getText());
					categoriesHandler.getPresentationsCategory().addChild(element);
				}
			} else if (element instanceof ServiceElement) {
				categoriesHandler.getServicesCategory().removeChild(element.getName());
				if (categoriesHandler.getServices().containsKey(newName)) {
					duplicated = true;
					if (newName.length() != 0) {
						for (int i = 0; i < 99; i++) {
							correctName = newName + i;
							if (categoriesHandler.getServices().containsKey(correctName))
								continue;
							else
								break;
						}
					} else
						correctName = categoriesHandler.getFirstElementFreeName(element);

					element.setName(correctName);
					categoriesHandler.getServicesCategory().addChild(element);
				} else {
					element.setName(name.getText());
					categoriesHandler.getServicesCategory().addChild(element);
				}
			}
			// Cleared before setText so that the next validatePage runs the name check straight
			// away instead of scheduling the delayed timer again.
			widgetManager.modifyingName = false;
			if (duplicated) {
				name.setText(correctName);
				// Places the caret after the corrected name so that further typing continues at
				// the end.
				name.setSelection(correctName.length());
				editor.setWarning("Could not set name to \"" + newName + "\" because it is a "
						+ "duplicated one. Name automatically changed to \"" + correctName + "\".");
			}
			// Only a non-empty name clears the error colour. An empty name keeps the mark set by
			// checkNameEmpty.
			if (name.getText().length() > 0)
				unmarkNameError();
			refreshTable();		
		}
	}
	
	/**
	 * Initializes the right side of the editor with the general elements 
	 * description when no item is selected in the tree. 
	 */
	 private void initializeRightSide() {
		propertiesSection.setDescription(CATEGORY_DESCRIPTION_START + "Elements" + CATEGORY_DESCRIPTION_FINISH);
		removeElement.setEnabled(false);
		checkMoveButtons(null);
		setProperties(null);
	}
	
	/**
	 * Creates the timer thread that validates the element name once the user 
	 * stops modifying it.
	 */
	private void declareTimerThread() {
		// Each new timer replaces the previous one, so only the latest edit's countdown ever
		// reaches validateElementName. This debounces name validation while the user is typing.
		if (timer != null) {
			timer.interrupt();
		}
		timer = new Thread(new Runnable() {
			public void run() {
				// Only execute code if this page is currently visible.
				if (editor.getParentEditor().getActivePage() == 0) {
					// time is reset to DEFAULT_CHECK_ERROR_TIMER before every start, so with 1000
					// ms this loop sleeps 10 times for 100 ms. An interrupt ends this thread,
					// as a newer timer has replaced it.
					while (time > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// A newer timer has replaced this one.
							return;
						}
						time -= 100;
					}
	                // validateElementName touches SWT widgets, so it must run on the UI thread.
	                // syncExec blocks this worker thread until it finishes.
	                DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
			            	validateElementName();
						}
	                });
				}
			}
		});
	}
	
	/**
	 * Returns the action to refresh the templates data base.
	 */
	private Action createRefreshTemplatesAction()
	{
		Action refreshAction = new Action("refreshTemplates") {//$NON-NLS-1$
	        public void run() {
	     	   BusyIndicator.showWhile(base.getDisplay(), new Runnable() {
					public void run() {
						editor.refreshTemplateDatabase();
					}
				});
	        }
		};
		refreshAction.setToolTipText(REFRESH_TEMPLATES_ACTION_TOOLTIP);
		refreshAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_UPDATE_IMAGE")); //$NON-NLS-1$
		return refreshAction;
	}
	
	/**
	 * Returns an action to reset to default settings.
	 * 
	 * @return The reset to defaults action.
	 */
	private Action createResetToDefaultsAction() {
		resetToDefaultsAction = new Action("resetDefaults") {
			 public void run() {
				 resetCurrentElement();
		     }
		};
		resetToDefaultsAction.setToolTipText(RESET_TO_DEFAULT_ACTION_TOOLTIP);
		resetToDefaultsAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_RESET_DEFAULT")); //$NON-NLS-1$
		resetToDefaultsAction.setEnabled(false);
		return resetToDefaultsAction;
	}
	
	/**
	 * Returns an action to open the help notifications.
	 * 
	 * @return The help action.
	 */
	private Action createHelpAction() {
		helpAction = new Action("help") {
			 public void run() {
		    	BusyIndicator.showWhile(DpDevUIPlugin.getStandardDisplay(), new Runnable() {
					public void run() {
						helpPressed();
					}
				});
		     }
		};
		helpAction.setToolTipText("Open Help");
		helpAction.setImageDescriptor(JFaceResources.getImageRegistry().getDescriptor(IMG_HELP));
		return helpAction;
	}
	
	/**
	 * Returns an action to collapse all the elements tree.
	 * 
	 * @return The collapse action.
	 */
	private Action createCollapseAction() {
		collapseAction = new Action("collapse") {
			 public void run() {
		    	elementsViewer.collapseAll();
		    	elementsViewer.refresh();
		     }
		};
		collapseAction.setToolTipText("Collapse All");
		collapseAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_COLLAPSE_ALL")); //$NON-NLS-1$
		return collapseAction;
	}
	
	/**
	 * Returns an action to expand all the elements tree.
	 * 
	 * @return The expand action.
	 */
	private Action createExpandAction() {
		expandAction = new Action("expand") {
			 public void run() {
		    	elementsViewer.expandAll();
		    	elementsViewer.refresh();
		     }
		};
		expandAction.setToolTipText("Expand All");
		expandAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_EXPAND_ALL")); //$NON-NLS-1$
		return expandAction;
	}
	
	/**
	 * Returns an action to go to parent to the current element.
	 * 
	 * @return The go to parent action.
	 */
	private Action createGoToParentAction() {
		goToParentAction = new Action("go_parent") {
			 public void run() {
		    	if (settingsArea.getData() != null) {
		    		if (settingsArea.getData() instanceof ElementSetting) {
		    			ElementSetting setting = (ElementSetting) settingsArea.getData();
		    			// A nested setting goes to its parent setting. A top-level setting goes to
		    			// its owning element.
		    			if (setting.hasParent())
		    				updateTreeSelection(setting.getParent());
		    			else
		    				updateTreeSelection(setting.getElement());
		    		}
		    	}
		     }
		};
		goToParentAction.setToolTipText("Go to parent element");
		goToParentAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_GO_PARENT")); //$NON-NLS-1$
		return goToParentAction;
	}
	
	/**
	 * Returns an action to go to root to the current element.
	 * 
	 * @return The go to root action.
	 */
	private Action createGoToRootAction() {
		goToRootAction = new Action("go_root") {
			 public void run() {
		    	if (settingsArea.getData() instanceof AbstractYMlElement) {
		    		AbstractYMlElement element = (AbstractYMlElement) settingsArea.getData();
	    			updateTreeSelection(element);
		    	} else if (settingsArea.getData() instanceof ElementSetting) {
	    			ElementSetting setting = (ElementSetting) settingsArea.getData();
	    			updateTreeSelection(setting.getElement());
		    	}
		     }
		};
		goToRootAction.setToolTipText("Go to root element");
		goToRootAction.setImageDescriptor(DPDevUIImages.getImageDescriptor("IMG_ETOOL_GO_ROOT")); //$NON-NLS-1$
		return goToRootAction;
	}
	
	/**
	 * Shows the help notifications.
	 */
	private void helpPressed() {
		if (getShell() != null) {
			Control c;
			// The search starts at the control with focus and climbs the parent chain. Only the
			// first control with a Help listener is notified.
			c = getShell().getDisplay().getFocusControl();			
			while (c != null) {
				if (c.isListening(SWT.Help)) {
					c.notifyListeners(SWT.Help, new Event());
					return;
				}
				c = c.getParent();
			}
		}
	}
	
	/**
	 * Returns the Shell from the parent.
	 * 
	 * @return The Shell from the parent.
	 */
	private Shell getShell() {
		return parent.getShell();
	}
	
	/**
	 * Returns the Settings section.
	 * 
	 * @return The Settings section.
	 */
	public Section getSettingsSection() {
		return settingsSection;
	}

	/**
	 * Marks the name label with the error color to indicate there is a name error. 
	 */
	private void markNameError() {
		if (nameLabel != null && !nameLabel.isDisposed() && nameLabel.isVisible()) {
			nameLabel.setBackground(DPDevPlugin.getColor(0));
			nameLabel.setForeground(DPDevPlugin.getColor(1));
		}
	}
	
	/**
	 * Restores the name label to its normal color
	 * to indicate there is no error on the name field.
	 */
	private void unmarkNameError() {
		if (nameLabel != null && !nameLabel.isDisposed() && nameLabel.isVisible()) {
			nameLabel.setBackground(DPDevPlugin.getColor(0));
			nameLabel.setForeground(DPDevPlugin.getColor(2));
		}
	}
	
	/**
	 * Adds a marker on the screen based on the problem info that is send.
	 * 
	 * @param problemMarkerInfo
	 * @param markerType
	 */
	public void addMarker(YMLProblemMarkerInfo problemMarkerInfo, String markerType) {
		try {
			Object file = problemMarkerInfo.file;
			// Without a file, the marker goes on the project. Without either one, no marker is
			// created.
			if (file == null) 
				file = editor.getProject();
			if (file == null) 
				return;

			IMarker[] cur= ((IResource) file).findMarkers(markerType, true, IResource.DEPTH_INFINITE);
			// A new marker is skipped when any marker of this type anywhere under the resource
			// already has the same severity and message. Identical messages from different
			// elements therefore yield a single marker.
			if (cur != null && cur.length > 0) {
				for (int i= 0; i < cur.length; i++) {
					int sev = ((Integer) cur[i].getAttribute(IMarker.SEVERITY)).intValue();
					String mesg = (String) cur[i].getAttribute(IMarker.MESSAGE);
					if (sev == problemMarkerInfo.severity && mesg.equals(problemMarkerInfo.description))
						return;
				}
			}
			IMarker marker= ((IResource) file).createMarker(markerType);
			marker.setAttribute(IMarker.LOCATION, problemMarkerInfo.location);
			marker.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);
			marker.setAttribute(IMarker.SEVERITY, problemMarkerInfo.severity);
			marker.setAttribute(IMarker.LINE_NUMBER, problemMarkerInfo.line);
			marker.setAttribute(IMarker.CHAR_START, -1);
			marker.setAttribute(IMarker.CHAR_END, -1);
			marker.setAttribute(IMarker.SOURCE_ID, "com.pelviza.dpdev.ui.editors.YMLSmartEditor"); //$NON-NLS-1$
		} 
		catch (CoreException e) {
			DPDevPlugin.logError(e.getMessage(), e);
		}
	}

	/**
	 * Removes all the markers between the given project and the marker type 
	 * related to our problem marker.
	 * 
	 * @param currProject The project to search to remove all markers of the given type.
	 * @param markerType The type of markers to be removed.
	 */
	private void removeAllMarkers(IProject currProject, String markerType) throws CoreException {
		if (currProject == null) {
			return;
		}
	
		currProject.deleteMarkers(markerType, true, IResource.DEPTH_INFINITE);
	}

	/**
	 * Generates the path to the current selected item.
	 * 
	 * @return The path to the current selected item.
	 */
	public String generateSelectedItemPath() {
		StructuredSelection selection = (StructuredSelection) elementsViewer.getSelection();
		if (selection.getFirstElement() == null) return null;
		if (selection.getFirstElement() instanceof AbstractYMlElement) {
			AbstractYMlElement element = (AbstractYMlElement) selection.getFirstElement(); 
			// The path format is Category@Element followed by @Setting for each nesting level.
			// initializeEditor splits it on "@" to restore the selection.
			return element.getCategory().getName() + "@" + element.getName();
		} else if (selection.getFirstElement() instanceof Category) {
			return ((Category) selection.getFirstElement()).getName();
		} else if (selection.getFirstElement() instanceof ElementSetting) {
			ElementSetting setting = (ElementSetting) selection.getFirstElement();
			String path = "@" + setting.getLabel();
			while (setting.hasParent()) {
				setting = setting.getParent();
				path = "@" + setting.getLabel() + path;
			}
			// The loop climbs to the top-level setting, and the owning element and its category
			// are then prefixed. For example: "Devices@dev0@outer@inner".
			path = setting.getElement().getCategory().getName() + "@" + setting.getElement().getName() + path;
			return path;
		}
		return null;
	}
}
