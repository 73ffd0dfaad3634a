package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.TableElementSetting;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.dialogs.XBeeDevicesDialog;
import com.pelviza.dpdev.ui.editors.YMLGraphicEditor;
import com.pelviza.dpdev.ui.editors.dialogs.ElementDescriptionDialog;
import com.pelviza.dpdev.ui.editors.models.SettingListControl;
import com.pelviza.dpdev.ui.editors.models.SettingTableControl;
import com.pelviza.dpdev.ui.editors.providers.IControlHoverContentProvider;
import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dadacoalition.yedit.editor.YEditSourceViewerConfiguration;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.browser.WebBrowserPreference;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * This manager provides methods to create the setting widgets and to add listeners to them.
 * The listeners keep the settings of the graphical editor synchronized with the edited elements.
 */
public class WidgetsManager implements IControlHoverContentProvider{
	
	// CONSTANTS.
	public static final String TRUE_LABEL = "True";
	public static final String FALSE_LABEL = "False";
	
	public static final String ON_LABEL = "On";
	public static final String OFF_LABEL = "Off";
	
	public static final String YES_LABEL = "Yes";
	public static final String NO_LABEL = "No";
	
	public static final String DRIVER_LABEL = "Driver";
	public static final String NAME_LABEL = "Name";
	
	public static final String DRIVER_TOOLTIP = "Class that implements this element";
	public static final String NAME_TOOLTIP = "Unique identifier name for this element";
	
	public static final String UNKNOWN_SETTINGS = "Settings";
	
	/**
	 * Height hint of the code viewer, in pixels.
	 */
	public static final int DEFAULT_CODE_BOX_HEIGHT = 150;
	
	public static final int DEFAULT_CHECK_ERROR_TIMER = 4;
	
	public static final String DEFAULT_EDITOR_CONTEXT_MENU_ID = "#EditorContext";
	/**
	 * DIA_DOC_PLUGIN_ID holds the same value and is used for element help links.
	 */
	public static final String DPDEV_MAIN_DOC_PLUGIN_ID = "com.pelviza.dpdev.doc";
	public static final String DIA_API_DOC_PLUGIN_ID = "com.pelviza.dpdev.dia.doc";
	private static final String DIA_DOC_PLUGIN_ID = "com.pelviza.dpdev.dia.doc";
	// VARIABLES.
	
	/** The toolkit provided by the editor to create widgets and manage them **/
	private FormToolkit toolkit;
							
	/** Reference to the graphical editor **/
	private YMLGraphicEditor editor;
	
	/** Boolean used to know if the focus is inside the name field **/
	public boolean modifyingName = false;
	
	/** Information control to display documentation hovers **/
	private IInformationControl fIC;

	/**
	 * The global actions to be connected with menu or tool bar
	 */
	private HashMap<SourceViewer, HashMap<String, IAction>> globalActions = new HashMap<SourceViewer, HashMap<String, IAction>>();
	
	/**
	 * The action ID's that are dependent on text selection.
	 */
	private HashMap<SourceViewer, ArrayList<String>> selectedActions = new HashMap<SourceViewer, ArrayList<String>>();

	/**
	 * Map used to store a automatically generated menu related to every source viewer.
	 */
	private HashMap<MenuManager, SourceViewer> menus = new HashMap<MenuManager, SourceViewer>();
	
	/**
	 * Constructor
	 * 
	 * @param toolkit {@link FormToolkit} to manage the widgets.
	 */
	public WidgetsManager(FormToolkit toolkit, YMLGraphicEditor editor, Composite parent){
		this.toolkit = toolkit;
		this.editor = editor;
		createTextHover(parent);
		DpDevUIPlugin.getDefault();
	}
	
	/**
	 * Creates the settings area.
	 * 
	 * @param element Element to fill the settings area.
	 * 
	 * @return Panel containing the settings area.
	 */
	public Control createSettingsArea(Object element, Composite parent){
		
		// Create the composite.
		Composite panel = toolkit.createComposite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true ,true));
		// Every row in this grid has to fill exactly 4 cells, or later widgets shift into the
		// wrong columns. The pattern is an icon cell (1) plus a label (1) plus an input (2), or an
		// icon plus a label of span 3 followed by a full-width viewer (4). A MAC row is 1 + 1 +
		// text 1 + button 1. Descriptions and spacer labels span all 4.
		GridLayout layout = new GridLayout();
		
		// Initialize widget composite.
		layout.numColumns = 4;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		panel.setLayout(layout);
		
		if (element instanceof AbstractYMlElement) {
			AbstractYMlElement myElement = ((AbstractYMlElement)element);
			createSettingsContents(myElement, panel);
		}
		else if (element instanceof ElementSetting) {
			ElementSetting mySetting = ((ElementSetting)element);
			createSettingsContents(mySetting, panel);
		}
		
		return panel;
	}
	
	protected void createTextHover(Control control) {
		// A single hover control, created on the parent's shell, is shared by every label this
		// manager creates.
		fIC= YMLTextHover.getInformationControlCreator().createInformationControl(control.getShell());
		fIC.setSizeConstraints(300, 600);
	}
		
	private Control createSettingsContents(AbstractYMlElement element, Composite parent) {
		
		// Extra space.
		this.createLabel("", parent, 4);
		
		// If the XML file document is opened, show its settings first.
		ArrayList<ElementSetting> settings = element.getSettings();
		Iterator<ElementSetting> it = settings.iterator();
		// When the element reports its settings as a list, none of them get a row here.
		if (!element.areSettingsAsList()) {
			
			// For each setting of the current XML file.
			while(it.hasNext()) {
				ElementSetting nextSetting = (ElementSetting)it.next();
				this.createSetting(nextSetting, parent);
			}
		}
		
		// Section for unknown settings.
		if (element.hasUnknownSettings()) {
			
			// Unknown settings.
			createUnknownSettings(element, parent);
		}
		
		// The notice is added after any unknown-settings area, so both can appear together.
		if(!element.hasSettings()){
			this.createLabel("This element has not any setting.", parent, 4);
		}
		
		return parent;
	}
	
	private Control createSettingsContents(ElementSetting setting, Composite parent) {
		
		// Extra space.
		this.createLabel("", parent, 4);
		
		// SETTING PATH AND NAME.
		createSettingPath(setting, parent);
		
		// Types 4, 9 and 3 are tested before isListElement and isTableElement, so a list or table
		// entry of those types is rendered as the container control.
		if(setting.getType() == ElementSetting.LIST_TYPE_SETTING){
			
			// SETTING DESCRIPTION.
			createDescription(setting.getTooltip(), parent);
			new SettingListControl(parent, SWT.NONE, setting, 4);
			
		} else if(setting.getType() == ElementSetting.TABLE_TYPE_SETTING){
			
			// SETTING DESCRIPTION.
			createDescription(setting.getTooltip(), parent);
			new SettingTableControl(parent, SWT.NONE, setting, 4);
			
		} else if(setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING){
			// SETTING DESCRIPTION.
			createGroupSettingWithDescription(setting, parent);
		} else if(setting.isListElement()){
			createListValueSetting(setting, parent);
		} else if(setting.isTableElement()) {
			// isTableElement() implies the setting is a TableElementSetting, which this cast
			// relies on.
			createTableValueSetting((TableElementSetting)setting, parent);
		}else {
			// SETTING DESCRIPTION AND BUTTONS.
			createSettingWithDescription(setting, parent);
		}

		return parent;
	}
	
	private void createSettingWithDescription(ElementSetting setting, Composite parent){
		
		// Create text description of the setting.
		createDescription(setting.getTooltip(), parent);
		
		// Create specific components depending on setting type.
		createSetting(setting, parent);
	}
	
	/**
	 * Creates an specific button depending on the menu item flag.
	 * 
	 * @param setting Setting that contains the information to create the button.
	 * @param parent Reference to the parent composite.
	 */
	private void createSetting(ElementSetting setting, Composite parent){
		
		// Invisible settings get no widgets at all, including their label row. For a group, this
		// also hides every nested setting.
		if (!setting.isVisible())
			return;
		
		// Input text box.
		if((setting.getType() == ElementSetting.TEXT_TYPE_SETTING) || (setting.getType() == ElementSetting.FLOAT_TYPE_SETTING)
				|| (setting.getType() == ElementSetting.INTEGER_TYPE_SETTING)){
			
			createInputTextSetting(setting, parent);
			// Check box or radio button.
		} else if(setting.getType() == ElementSetting.BOOLEAN_TYPE_SETTING){
			createBooleanSetting(setting, parent);
		} else if (setting.getType() == ElementSetting.CODE_TYPE_SETTING){
			createCodeSetting(setting, parent);
		} else if(setting.getType() == ElementSetting.COMBO_TYPE_SETTING){
			createComboSetting(setting, parent);
		} else if (setting.getType() == ElementSetting.MAC_TYPE_SETTING) {
			createMacSetting(setting, parent);
		} else if(setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING){
			createGroupSetting(setting, parent, false);
		} else if (setting.getType() == ElementSetting.LIST_TYPE_SETTING){
			new SettingListControl(parent, SWT.NONE, setting, 4);
		} else if(setting.getType() == ElementSetting.TABLE_TYPE_SETTING){
			new SettingTableControl(parent, SWT.NONE, setting, 4);
		} else if(setting.getType() == 10){
			createLabelSetting(setting, parent);
		} else if(setting.getType() == 11){
			createDescriptionSetting(setting, parent);
		}
	}
	
	/**
	 * Creates a setting group with main description and description.
	 * 
	 * @param setting Setting that contains the information about the group settings.
	 * @param parent Reference to the parent composite.
	 */
	private void createGroupSettingWithDescription(ElementSetting setting, Composite parent) {
		createGroupSetting(setting, parent, true);
	}
	
	/**
	 * Creates a setting group.
	 * 
	 * @param setting Setting that contains the information about the group settings.
	 * @param parent Reference to the parent composite.
	 * @param addDescription Whether to add the group description or not.
	 */
	private void createGroupSetting(ElementSetting setting, Composite parent,
			boolean addDescription) {
		// Group for all nested settings.
		Group group = new Group(parent, SWT.NULL);
		group.setLayout(new GridLayout(4, false));
		group.setText(setting.getLabel());
		// The group spans the full width and uses its own 4-column grid, so nested rows follow the
		// same cell counts as the main panel.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		group.setBackground(DpDevUIPlugin.getColor(0));
		
		// Add first description.
		if (addDescription)
			createDescription(setting.getTooltip(), group);
		
		// Get the settings.
		ArrayList<ElementSetting> settings = setting.getChildren();
		Iterator<ElementSetting> it = settings.iterator();
		while(it.hasNext()){
			createSetting(it.next(), group);
		}
	}
	
	/**
	 * Creates the unknown settings.
	 * 
	 * @param element Element to create the settings from.
	 * @param parent Reference to the parent monitor.
	 */
	private void createUnknownSettings(AbstractYMlElement element, Composite parent) {
		String tooltip = "";
		if (element.isUnknown()) {
			tooltip = "The following settings were not recognized into the element template and have been set as unknown.";
		} else {
			tooltip = "Follow the device's description pattern to fill the settings.";
		}
		// Create the label of the unknown settings.
		this.createVariableLabel(WidgetsManager.UNKNOWN_SETTINGS, true, parent, tooltip, 3,element.isUnknown(),2,"");
		// Add a source viewer with the unknown settings.
		createSourceViewer(element, parent, element.getUnknownSettings(), 4, true, 1);
	}
	
	/**
	 * Creates a setting of boolean type.
	 * 
	 * @param setting Setting that contains the information to create the boolean setting.
	 * @param parent Reference to the parent composite.
	 */
	private void createBooleanSetting(ElementSetting setting, Composite parent){
		
		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 1,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the boolean radio buttons.
		this.createBooleanButtons(setting, parent);
	}
	
	private void createBooleanButtons(ElementSetting setting, Composite parent){
				
		// Radio button container.
		Composite buttons = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		buttons.setLayout(layout);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// Create the radio button depending on its value.
		if(setting.getValue().toLowerCase().equals(TRUE_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, TRUE_LABEL, true, 1);
			this.createRadioButton(setting, buttons, FALSE_LABEL, false, 1);
		} else if(setting.getValue().toLowerCase().equals(FALSE_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, TRUE_LABEL, false, 1);
			this.createRadioButton(setting, buttons, FALSE_LABEL, true, 1);
		} else if(setting.getValue().toLowerCase().equals(ON_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, ON_LABEL, true, 1);
			this.createRadioButton(setting, buttons, OFF_LABEL, false, 1);
		} else if(setting.getValue().toLowerCase().equals(OFF_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, ON_LABEL, false, 1);
			this.createRadioButton(setting, buttons, OFF_LABEL, true, 1);
		} else if(setting.getValue().toLowerCase().equals(YES_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, YES_LABEL, true, 1);
			this.createRadioButton(setting, buttons, NO_LABEL, false, 1);
		} else if(setting.getValue().toLowerCase().equals(NO_LABEL.toLowerCase())){
			this.createRadioButton(setting, buttons, YES_LABEL, false, 1);
			this.createRadioButton(setting, buttons, NO_LABEL, true, 1);
		}
	}
	
	
	/**
	 * Creates a list of string not identified if they are boolean, combo, or text input.
	 * 
	 * @param setting Setting that contains the information to create the list.
	 * @param parent Reference to the parent composite.
	 * 
	 */
	private void createListValueSetting(ElementSetting setting, Composite parent) {
		
		// SETTING DESCRIPTION.
		createDescription(setting.getTooltip(), parent);
				
		// Create the label for child elements.
		Label uiLabel = createVariableLabel("Value", setting.isRequired(), parent, setting.getTooltip(), 1,setting.getParent().isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		switch(setting.getType()){
		case ElementSetting.TEXT_TYPE_SETTING:
		case ElementSetting.FLOAT_TYPE_SETTING:
		case ElementSetting.INTEGER_TYPE_SETTING:
			this.createInputText(setting, parent, setting.getValue(), 2, false, false, 0);
			break;
		case ElementSetting.BOOLEAN_TYPE_SETTING:
			// Radio button container.
			this.createBooleanButtons(setting, parent);
			break;
		case ElementSetting.COMBO_TYPE_SETTING:
			// Combo box.
			this.createComboBox(setting, parent, 2);
			break;
		case ElementSetting.MAC_TYPE_SETTING:
			// Mac address setting.
			this.createInputText(setting, parent, setting.getValue(), 1, false, false, 0);
			this.createSelectButton(setting, parent, "Select", 1);
			break;
		default:
			// Input text box.
			this.createInputText(setting, parent, setting.getValue(), 2, false, false, 0);
		}
	}
	
	/**
	 * Creates a table setting editable cell. Change values in the backend when the setting change.
	 * 
	 * @param setting Setting that contains the cell's information.
	 * @param parent Reference to the parent composite.
	 */
	private void createTableValueSetting(TableElementSetting setting, Composite parent){
		
		// SETTING DESCRIPTION.
		createDescription("This is a table entry of the " + setting.getParent().getLabel() + " setting, please fill entry identifier and entry value.", parent);
		
		// IDENTIFIER
		
		// Create the label for child elements.
		Label idLabel = createVariableLabel("Identifier", setting.isRequired(), parent, setting.getLabelTooltip(), 1,setting.getParent().isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setIdentifierLabel(idLabel);
		
		// A label of type 1 gets a plain text field here, not radio buttons.
		switch(setting.getLabelType()){
		case 0:
		case 1:
		case 2:
		case 7:
			this.createIdentifierInputText(setting, parent, setting.getLabel(), 2);
			break;
		case 6:
			// Combo box
			this.createIdentifierCombo(setting, parent, 2);
			break;
		case 8:
			// Mac address setting.
			this.createIdentifierInputText(setting, parent, setting.getLabel(), 1);
			this.createIdentifierSelectButton(setting, parent, "Select", 1);
			break;
		default:
			// Input text box.
			this.createIdentifierInputText(setting, parent, setting.getLabel(), 2);
		}
		
		// VALUE
		
		// Create the label for child elements.
		Label uiLabel = createVariableLabel("Value", setting.isRequired(), parent, setting.getTooltip(), 1,setting.getParent().isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		switch(setting.getType()){
		case ElementSetting.TEXT_TYPE_SETTING:
		case ElementSetting.FLOAT_TYPE_SETTING:
		case ElementSetting.INTEGER_TYPE_SETTING:
			this.createInputText(setting, parent, setting.getValue(), 2, false, false, 0);
			break;
		case ElementSetting.BOOLEAN_TYPE_SETTING:
			// Radio button container.
			this.createBooleanButtons(setting, parent);
			break;
		case ElementSetting.COMBO_TYPE_SETTING:
			// Combo box.
			this.createComboBox(setting, parent, 2);
			break;
		case ElementSetting.MAC_TYPE_SETTING:
			// Mac address setting.
			this.createInputText(setting, parent, setting.getValue(), 1, false, false, 0);
			this.createSelectButton(setting, parent, "Select", 1);
			break;
		default:
			// Input text box.
			this.createInputText(setting, parent, setting.getValue(), 2, false, false, 0);
		}
	}
	
	/**
	 * Creates a combo setting.
	 * 
	 * @param setting Setting that contains the information to create the combo box.
	 * @param parent Reference to the parent composite.
	 */
	private void createComboSetting(ElementSetting setting, Composite parent){

		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 1,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the combo box.
		this.createComboBox(setting, parent, 2);
	}
	
	/**
	 * Creates a combo box.
	 * 
	 * @param setting Setting that contains the information of the combo box.
	 * @param parent Reference to the parent composite.
	 * @param span Length of the combo box.
	 */
	public Combo createComboBox(ElementSetting setting, Composite parent, int span){
		// Get the information of the setting.
		String defaultValue = setting.getDefaultValue();
		String[] possibleValues = new String[setting.getPossibleValues().size()];
		String[] values = setting.getPossibleValues().toArray(possibleValues);
		
		Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN); 
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));
		combo.setItems(values);
		combo.setData(setting);
		combo.setEnabled(setting.isEnabled());
		boolean filled = false;
		
		// Reset the selection.
		combo.select(-1);
		// Set initial combo item if repeated.
		if(setting.getValue().length() > 0){
			for(int i = 0; i < combo.getItemCount(); i++) {
				if(combo.getItem(i).equals(setting.getValue())){
					combo.select(i);
					filled = true;
					break;
				}
			}
		}
		
		// Up to 8 items are shown before the drop-down scrolls.
		combo.setVisibleItemCount(8);
		
		// Set default value if nothing is filled.
		if(!filled){
			if((defaultValue != null) && (defaultValue.length() > 0)) {
				for(int i = 0; i < combo.getItemCount(); i++) {
					if(combo.getItem(i).equals(defaultValue)){
						combo.select(i);
						// The default is written into the setting before comboListener is attached
						// at 614. The model therefore takes the default silently, without the
						// editor being marked dirty. For example, with items [A, B], value "" and
						// default "B", B is selected and the setting value becomes "B". If neither
						// the value nor the default is an item, nothing is selected and the value
						// is kept as it is.
						setting.setValue(defaultValue);
						filled = true;
						break;
					}
				}
			}
		}
		
		combo.addSelectionListener(comboListener);
		
		return combo;
	}
	
	/**
	 * Creates a setting with text box.
	 * 
	 * @param setting Setting that contains the information to create the input text.
	 * @param parent Reference to the parent composite.
	 */
	private void createInputTextSetting(ElementSetting setting, Composite parent){

		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 1,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the input text.
		this.createInputText(setting, parent, setting.getValue(), 2, false, false, 0); 
	}
	
	private void createMacSetting(ElementSetting setting, Composite parent){
		
		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 1,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the input text.
		this.createInputText(setting, parent, setting.getValue(), 1, false, false, 0);
		this.createSelectButton(setting, parent, "Select", 1);
	}
	
	/**
	 * Creates a code setting with text box.
	 * 
	 * @param setting Setting that contains the information to create the code box.
	 * @param parent Reference to the parent composite.
	 */
	private void createCodeSetting(ElementSetting setting, Composite parent){

		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 3,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the input text.
		createSourceViewer(setting, parent, setting.getValue(), 4, true, DEFAULT_CODE_BOX_HEIGHT); 
	}
	
	private void createLabelSetting(ElementSetting setting, Composite parent){

		// Create the label.
		Label uiLabel = createVariableLabel(setting.getLabel(), setting.isRequired(), parent, setting.getTooltip(), 1,setting.isUnknown(),setting.getLabelLinkType(),setting.getLabelLink());
		
		// Assign the label into the setting so it can be validated.
		setting.setUILabel(uiLabel);
		
		// Create the value label.
		this.createLabel(setting, parent, 2); 
	}
	
	private void createDescriptionSetting(ElementSetting setting, Composite parent){
		Label description = this.toolkit.createLabel(parent, setting.getValue(), SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1);
		// A zero width hint stops the wrapped label from requesting its full unwrapped width, so
		// it wraps to the column instead of widening the panel.
		data.widthHint = 0;
		data.horizontalIndent = 5;
		description.setLayoutData(data);
		description.setBackground(DpDevUIPlugin.getColor(0));
		description.setForeground(DpDevUIPlugin.getColor(5));
		
		// Add a blank label for spacing.
		this.createLabel("", parent, 4);
	}
	
	
	/**
	 * Creates the setting description.
	 * 
	 * @param text Description to set in the label.
	 * @param parent Reference to the parent monitor.
	 */
	private void createDescription(String text, Composite parent){
		// Add the description label.
		Label description = this.toolkit.createLabel(parent, text, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false, 4, 1);
		// As at 683, a zero width hint keeps the description wrapping to the panel width.
		data.widthHint = 0;
		description.setLayoutData(data);
		description.setBackground(DpDevUIPlugin.getColor(0));
		description.setForeground(DpDevUIPlugin.getColor(3));
		
		// Add a blank label for spacing.
		this.createLabel("", parent, 4);
	}

	private void createSettingPath(ElementSetting setting, Composite parent){
		
		// Add the description label.
		FormText text = this.toolkit.createFormText(parent, true);
		// Tags are parsed, so the markup becomes links, but plain URLs are not turned into links.
		text.setText(createLinkText(text, setting), true, false);
		HyperlinkSettings settings = new HyperlinkSettings(DpDevUIPlugin.getStandardDisplay());
		text.setHyperlinkSettings(settings);
		
		text.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// The data key is the link label, which matches the href because both are built
				// from the same string in createLinkText.
				editor.getMainComposite().updateTreeSelection(e.widget.getData(e.getLabel()));
			}
		});
		
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false, 4, 1);
		data.widthHint = 0;
		text.setLayoutData(data);
		
		// Add a blank label for spacing.
		this.createLabel("", parent, 4);
	}
	
	/**
	 * Return the setting's path in a HTML format to use it in a FormText widget.
	 *  
	 * @param text FormText to add link data.
	 * @param setting Setting to create the path from.
	 * @return string with the path to use in a FormText widget.
	 */
	private String createLinkText(FormText text, ElementSetting setting){
		// Add the element as a link
		text.setData(setting.getElement().getName(), setting.getElement());
		// The last element of the string.
		String currentElement = "";
		if(setting.isTableElement()){
			currentElement = "Entry";
		} else {
			currentElement = setting.getLabel();
		}
		// This link, contains the path from the element to the parent element.
		String parentText = "";
		// Check if this setting has a parent.
		if(setting.hasParent()){
			parentText = createParentLinkText(text, setting.getParent());
		}
		
		// Builds FormText markup such as "<form><p><a href="dev1">dev1</a>><a
		// href="Ports">Ports</a>>Speed</p></form>", which is shown as dev1>Ports>Speed with the
		// first two parts as links. Names and labels are inserted as they are, so they must not
		// contain markup characters.
		return "<form><p>" + "<a href=\"" + setting.getElement().getName() + "\">" + setting.getElement().getName() + "</a>" + ">"
				+ parentText + currentElement + "</p></form>";
	}
	
	
	/**
	 * Return the path from the parent setting.
	 *  
	 * @param text FormText to add link data.
	 * @param setting Setting to create the path from.
	 * @return string with the path to use in a FormText widget.
	 */
	private String createParentLinkText(FormText text, ElementSetting setting){
		// Add the element as a link
		text.setData(setting.getLabel(), setting);
		
		if(setting.hasParent()){
			return createParentLinkText(text, setting.getParent()) + "<a href=\"" + setting.getLabel() + "\">" + setting.getLabel() + "</a>" + ">";
		} else{
			return "<a href=\"" + setting.getLabel() + "\">" + setting.getLabel() + "</a>" + ">";
		}
	}
	
	/**
	 * Shortcut method to create a label component.
	 * 
	 * @param text Text to display in the component.
	 * @param parent Reference to the parent composite.
	 * @param span Length of the label.
	 * 
	 * @return The created label.
	 */
	public Label createLabel(String text, Composite parent, int span){
		// Create the label.
		Label label = this.toolkit.createLabel(parent, text, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, span, 1));
		return label;
	}
	
	/**
	 * Creates a label showing the value of the setting.
	 * @param setting Setting whose value is displayed.
	 * @param parent Reference to the parent composite.
	 * @param span Length of the label.
	 * @return The created label.
	 */
	public Label createLabel(ElementSetting setting, Composite parent, int span){
		// Create the label and set the setting value as its text.
		Label label = this.toolkit.createLabel(parent, "TEST", SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, span, 1));
		label.setText(setting.getValue());
		return label;
	}
	
	/**
	 * Creates a variable label. This labels have a predefined format and add a '*' next to their
	 * text if they are required.
	 * 
	 * @param text Name of the label.
	 * @param required Whether the target is required or not.
	 * @param parent Reference to the parent composite.
	 * @param tooltip Tooltip associated to he label.
	 * @param span Length of the label.
	 * 
	 * @return The created label.
	 */
	public Label createVariableLabel(String text, boolean required, Composite parent, String tooltip, int span,boolean isUnknown,int linkType,String linkPath){
		
		// Icon label, only showing an image for unknown settings.
		Label iconLabel = new Label(parent,SWT.NONE);
		if(isUnknown){
			iconLabel.setImage(DPDevUIImages.getImage("IMG_QUESTION_IMAGE"));
		}
		// The icon cell is always created, even without an image, so each variable label takes 1 +
		// span columns. Callers size span with that extra cell in mind.
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		// Create the label.
		Label label = new Label(parent,SWT.NONE);
		label.setText(text);
		// The tooltip is kept as the label's plain data and read back by getHoverContent, which
		// casts it to String. Any other object stored there would fail on hover.
		label.setData(tooltip);
		if (required) {
			label.setText(label.getText() + "*");
		}
		label.setText(label.getText() + ": ");
		label.setBackground(DpDevUIPlugin.getColor(0));
		label.setForeground(DpDevUIPlugin.getColor(2));
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, span, 1));
		
		YMLTextHover.addHoverListenerToControl(fIC, label, this);

		// linkPath must not be null. Callers pass "" for labels that have no documentation link.
		if (!linkPath.equals("")) {

			// change label format
			Font font = label.getFont();
			FontData fontData = font.getFontData()[0];
			final Font linkFont = new Font(DpDevUIPlugin.getStandardDisplay(), fontData);
			label.setFont(linkFont);
			label.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					linkFont.dispose();
				}
			});
			
			// create documentation path
			String finalURL = linkPath.trim();
			
			switch(linkType){
			// API link
			case 0:
				String urlPrefix = "/"+DIA_API_DOC_PLUGIN_ID+"/html/";
				String currentXBeeAPIVersion = getProjectDiaVersion();
				// Example: linkPath "a/b.html" gives "/com.pelviza.dpdev.dia.doc/html/<DIA
				// version>/a/b.html", where the version comes from the project's Dia_path.
				finalURL = urlPrefix + currentXBeeAPIVersion + "/" + linkPath;
				break;
			// DpDev extension link
			case 1:
				urlPrefix = "/"+DPDEV_MAIN_DOC_PLUGIN_ID+"/html/";
				// Example: linkPath "a/b.html" gives "/com.pelviza.dpdev.doc/html/a/b.html". Link
				// types other than 0 and 1 keep the trimmed path unchanged, which is how type 2
				// web URLs reach the browser.
				finalURL = urlPrefix + linkPath;
				break;
			}
			
			// Add the link data to set afterwards when the link is clicked
			label.setData("type",linkType);
			label.setData("path",finalURL);
			label.setForeground(DpDevUIPlugin.getColor(3));
			
			label.addMouseTrackListener(new MouseTrackListener() {
				
				@Override
				public void mouseHover(MouseEvent e) {
					((Label)e.widget).setCursor(DpDevUIPlugin.getStandardDisplay().getSystemCursor(SWT.CURSOR_HAND));
				}
				
				@Override
				public void mouseExit(MouseEvent e) {
					((Label)e.widget).setCursor(DpDevUIPlugin.getStandardDisplay().getSystemCursor(SWT.CURSOR_ARROW));
					((Label)e.widget).setForeground((Color) ((Label)e.widget).getData("oldColor"));
				}
				
				@Override
				public void mouseEnter(MouseEvent e) {
					((Label)e.widget).setCursor(DpDevUIPlugin.getStandardDisplay().getSystemCursor(SWT.CURSOR_HAND));
					Color oldColor = ((Label)e.widget).getForeground();
					((Label)e.widget).setData("oldColor",oldColor);
					((Label)e.widget).setForeground(DpDevUIPlugin.getColor(6));
				}
			});
			label.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
				}
				
				@Override
				public void mouseDown(MouseEvent e) {
					// Type 2 opens an absolute URL in a web browser. Every other type is handed to
					// the help system as a help resource path.
					int type = (Integer) ((Label)e.widget).getData("type");
					String linkPath = (String) ((Label)e.widget).getData("path");
					
					// Web links are opened in a browser, the rest in the help system.
					if (type == 2) {
						IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
						try {
							URL idigiURL = new URL(linkPath);
							int style = IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR;
							// Use the internal browser
							if (WebBrowserPreference.getBrowserChoice() == 0){
								// When the editor area is hidden, the internal browser is opened
								// as a view so that it stays visible.
								if (!DpDevUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().isEditorAreaVisible())
									style |= IWorkbenchBrowserSupport.AS_VIEW;
								IWebBrowser browser = support.createBrowser(style, "org.eclipse.ui.browser", null, null);
								browser.openURL(idigiURL);
								// Use external browser
							} else {
								style |= IWorkbenchBrowserSupport.AS_EXTERNAL;
								IWebBrowser browser = support.createBrowser(style, "org.eclipse.ui.browser", null, null);
								browser.openURL(idigiURL);
								}
						} catch (PartInitException er) {
							WorkbenchPlugin.logError(er.getMessage(), er);
						} catch (MalformedURLException er){
							WorkbenchPlugin.logError(er.getMessage(), er);
						}
					} else {
						PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(linkPath);
					}
				}
				
				@Override
				public void mouseDoubleClick(MouseEvent e) {
				}
			});
		}
		
		return label;
	}
	
	/**
	 * Creates an input text box.
	 * 
	 * @param setting Setting that contains the information to create the input text.
	 * @param parent Reference to the parent composite.
	 * @param value Initial value of the element.
	 * @param span Length of the input text.
	 * 
	 * @return The created text box.
	 */
	private Text createInputText(Object setting, Composite parent, String value, int span, boolean multiline, boolean fillVertical, int height){
		Text input;
		if (multiline) {
			input = this.toolkit.createText(parent, value, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			input.addKeyListener(tabListener);
		} else {
			input = this.toolkit.createText(parent, value, SWT.SINGLE | SWT.BORDER);
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		if(multiline)
			data.heightHint = height;
		if (fillVertical) {
			data.grabExcessVerticalSpace = true;
		}
		input.setLayoutData(data);
		
		if ((value == null || value.length() < 1) && !(setting instanceof ElementSetting)  && setting != null && setting instanceof ElementSetting) {
			input.setText(((ElementSetting)setting).getDefaultValue());
		}
		
		if(setting != null){
			// The modify listener is attached after the toolkit has filled the widget with the
			// initial value, so creating the widget does not mark the editor dirty.
			input.addModifyListener(inputTextListener);
			input.setData(setting);
			if (setting instanceof ElementSetting) {
				input.setEnabled(((ElementSetting)setting).isEnabled());
				// Restrict the typed characters of float and integer settings.
				if(((ElementSetting)setting).getType() == ElementSetting.FLOAT_TYPE_SETTING)
					input.addKeyListener(floatListener);
				else if(((ElementSetting)setting).getType() == ElementSetting.INTEGER_TYPE_SETTING)
					input.addKeyListener(integerListener);
			}
		}
		// Change the font to set tabs
		if (setting != null && (setting instanceof AbstractYMlElement || ((ElementSetting)setting).getType() == ElementSetting.CODE_TYPE_SETTING)) {
			input.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
		}
		
		return input;
	}
	
	/**
	 * Creates an input text box. TABLE ELEMENTS.
	 * 
	 * @param setting Setting that contains the information to create the input text.
	 * @param parent Reference to the parent composite.
	 * @param label Initial label of the element.
	 * @param span Length of the input text.
	 * 
	 * @return The created text box.
	 */
	private Text createIdentifierInputText(TableElementSetting setting, Composite parent, String label, int span){
		Text input = this.toolkit.createText(parent, label, SWT.SINGLE | SWT.BORDER);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		input.setLayoutData(data);
		
		// If ID label is not set, set the default value.
		if (label == null) {
			// This runs before the modify listener is attached, so the default label is only shown
			// in the widget and is not written into the setting.
			input.setText(setting.getDefaultLabel());
		}
		
		if(setting != null){
			input.addModifyListener(identifierTextListener);
			input.setData(setting);
			input.setEnabled(setting.isEnabled());
			// Restrict the typed characters of float and integer identifiers.
			if(setting.getLabelType() == 2)
				input.addKeyListener(floatListener);
			else if(setting.getLabelType() == 7)
				input.addKeyListener(integerListener);
		}
		return input;
	}
	
	
	/**
	 * Creates a combo box. TABLE ELEMENTS.
	 * 
	 * @param setting Setting that contains the information of the combo box.
	 * @param parent Reference to the parent composite.
	 * @param span Length of the combo box.
	 */
	private Combo createIdentifierCombo(TableElementSetting setting, Composite parent, int span){
		// Get the information of the setting.
		String defaultValue = setting.getDefaultLabel();
		String[] possibleValues = new String[setting.getLabelPossibleValues().size()];
		String[] values = setting.getLabelPossibleValues().toArray(possibleValues);
		
		Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN); 
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));
		combo.setItems(values);
		combo.setData(setting);
		combo.setEnabled(setting.isEnabled());
		boolean filled = false;
		
		// Reset the selection.
		combo.select(-1);
		// Set initial combo label if repeated.
		if(setting.getLabel().length() > 0){
			for(int i = 0; i < combo.getItemCount(); i++) {
				if(combo.getItem(i).equals(setting.getLabel())){
					combo.select(i);
					filled = true;
					break;
				}
			}
		}		
		combo.setVisibleItemCount(8);
		
		// Set default value if nothing is filled.
		if(!filled){
			if((defaultValue != null) && (defaultValue.length() > 0)) {
				for(int i = 0; i < combo.getItemCount(); i++) {
					if(combo.getItem(i).equals(defaultValue)){
						combo.select(i);
						// As at 606, the default identifier is written before
						// identifierComboListener is attached, so it does not mark the editor
						// dirty.
						setting.setLabel(defaultValue);
						filled = true;
						break;
					}
				}
			}
		}
		combo.addSelectionListener(identifierComboListener);
		return combo;
	}
	
	/**
	 * Creates a source viewer.
	 * 
	 * @param setting Setting that contains the information to create the input text.
	 * @param parent Reference to the parent composite.
	 * @param value Initial value of the element.
	 * @param span Length of the input text.
	 * 
	 * @return The created source viewer.
	 */
	private SourceViewer createSourceViewer(Object setting, Composite parent, String value, int span, boolean fillVertical, int height){
		// No vertical ruler is used and no overview ruler is shown.
		SourceViewer viewer = new SourceViewer(parent, null, null, false, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// The YEdit configuration supplies YAML editing behaviour.
		SourceViewerConfiguration configuration = new YEditSourceViewerConfiguration();
		viewer.configure(configuration);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		data.heightHint = height;
		if (fillVertical) {
			data.grabExcessVerticalSpace = true;
		}
		viewer.getControl().setLayoutData(data);
		// Change the font to set tabs
		viewer.getControl().setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
		viewer.setEditable(true);
		
		// Add undo manager
		TextViewerUndoManager undoManager = new TextViewerUndoManager(99);
		undoManager.connect(viewer);
		viewer.setUndoManager(undoManager);
		
		String id = "#ContextMenu";
		MenuManager fMenuManager = new MenuManager(id, id);
		fMenuManager.setRemoveAllWhenShown(true);
		fMenuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager m) {
				contextMenuAboutToShow(m);
			}
		});
		Menu menu= fMenuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		
		// Each viewer gets its own menu manager. Because the manager removes all items when shown,
		// contextMenuAboutToShow rebuilds the entries every time the menu opens.
		if (menus.containsKey(fMenuManager)) {
			menus.remove(fMenuManager);
		}
		menus.put(fMenuManager, viewer);

		// create actions
		HashMap<String, IAction> fGlobalActions= new HashMap<String, IAction>();
		ArrayList<String> fSelectionActions = new ArrayList<String>();
		createActions(viewer, fGlobalActions, fSelectionActions);
		if (globalActions.containsKey(viewer)) {
			globalActions.remove(viewer);
		}
		if (selectedActions.containsKey(viewer)) {
			selectedActions.remove(viewer);
		}
		globalActions.put(viewer, fGlobalActions);
		selectedActions.put(viewer, fSelectionActions);
		viewer.getSelectionProvider().addSelectionChangedListener(new
				ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelectionDependentActions((SourceViewer)event.getSource());
			}
		});
		viewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				globalActions.remove(viewer);
				selectedActions.remove(viewer);
				for (Iterator<MenuManager> it = menus.keySet().iterator(); it.hasNext();) {
					MenuManager key = it.next();
					SourceViewer menuViewer = menus.get(key);
					// The dispose listener finds the menu manager whose viewer owns the disposed
					// control, then removes and disposes it. The loop breaks right after
					// menus.remove, so the keySet iterator is never advanced after the map changed
					// and cannot throw ConcurrentModificationException. Keep the break if this
					// loop is edited.
					if (menuViewer.getControl().equals(e.widget)) {
						menus.remove(key);
						key.dispose();
						break;
					}
				}
			}
		});

		
		IDocument document = viewer.getDocument();
		// A null value is shown as an empty document.
		if (value == null) value = "";
		if (document != null) {
			document.set(value);
		} else {
			document = new Document(value);
			viewer.setDocument(document);
		}
		
		if ((value == null || value.length() < 1) && !(setting instanceof ElementSetting)  && setting != null && setting instanceof ElementSetting) {
			document.set(((ElementSetting)setting).getDefaultValue());
		}
		
		if(setting != null){
			viewer.getControl().setData(setting);
			// The text listener is attached only after the initial document text is set, so
			// loading the value neither marks the editor dirty nor writes the value back into the
			// setting. Moving this line above the document setup would make every freshly opened
			// panel dirty.
			viewer.addTextListener(new DigiTextListener(viewer));
		}
		return viewer;
	}
	
	/**
	 * Shortcut method to create a basic input text box.
	 * 
	 * @param parent Reference to the parent composite.
	 * @param value Initial value of the input text.
	 * @param span Length of the input text.
	 * 
	 * @return The created input text box.
	 */
	public Text createInputText(Composite parent, String value, int span){
		return createInputText(null, parent, value, span, false, false, 0);
	}
	
	/**
	 * Shortcut method to create a basic input text box.
	 * 
	 * @param parent Reference to the parent composite.
	 * @param value Initial value of the multiline input text.
	 * @param span Length of the input text.
	 * 
	 * @return The created multiline input text box.
	 */
	public Text createMultilineText(Composite parent, String value, int span, boolean fillVertical, int height){
		return createInputText(null, parent, value, span, true, fillVertical, height);
	}
	
	/**
	 * Creates a radio button.
	 *  
	 * @param setting Setting that contains the information to create the radio button.
	 * @param parent Reference to the parent composite.
	 * @param text Text to be displayed in the radio button.
	 * @param checked Whether the button is checked or not.
	 * @param span Length of the radio button.
	 * 
	 * @return The created radio button.
	 */
	public Button createRadioButton(ElementSetting setting, Composite parent, String text, boolean checked, int span){
		Button radio = this.toolkit.createButton(parent, text, SWT.RADIO);
		radio.setSelection(checked);
		radio.setData(setting);
		radio.setEnabled(setting.isEnabled());
		radio.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));
		radio.addSelectionListener(buttonListener);
		return radio;
	}
	
	/**
	 * Creates a select button.
	 * 
	 * @param setting Setting that contains the information to create the select button.
	 * @param parent Reference to the parent composite.
	 * @param text Text to be displayed in the button.
	 * @param span Length of the button.
	 * 
	 * @return the created button.
	 */
	public Button createSelectButton(ElementSetting setting, Composite parent, String text, int span){
		
		Button selectButton = this.toolkit.createButton(parent, text, SWT.PUSH);
		selectButton.setData(setting);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, span, 1);
		// Fixed button width, so the text field beside the button takes the spare space.
		data.widthHint = 50;
		
		selectButton.setLayoutData(data);
		selectButton.addSelectionListener(buttonListener);
		selectButton.setEnabled(setting.isEnabled());
		
		return selectButton;
	}
	
	/**
	 * Creates a select button for a table entry identifier.
	 * 
	 * @param setting Setting that contains the information to create the select button.
	 * @param parent Reference to the parent composite.
	 * @param text Text to be displayed in the button.
	 * @param span Length of the button.
	 * 
	 * @return the created button.
	 */
	public Button createIdentifierSelectButton(ElementSetting setting, Composite parent, String text, int span){
		
		Button selectButton = this.toolkit.createButton(parent, text, SWT.PUSH);
		selectButton.setData(setting);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, span, 1);
		data.widthHint = 50;
		
		selectButton.setLayoutData(data);
		selectButton.setEnabled(setting.isEnabled());
		
		selectButton.addSelectionListener(identifierButtonListener);
		
		return selectButton;
	}
	
	/**
	 * Method that creates a Hyperlink for the driver.
	 * @param parent Composite to create the hyperlink.
	 * @param text Text to create the hyperlink.
	 * @param span Length of the hyperlink in the parent.
	 * @return Hyperlink created.
	 */
	public Hyperlink createDriverLabel(Composite parent, String text, int span) {
		// Add the driver link
		Hyperlink driver = this.toolkit.createHyperlink(parent, text, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false, span, 1);
		// As at 683, a zero width hint keeps the hyperlink wrapping inside its span.
		data.widthHint = 0;
		driver.setLayoutData(data);
		
		// Add the listener
		driver.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				AbstractYMlElement element = (AbstractYMlElement)e.widget.getData();
				// The hyperlink's data must be an AbstractYMlElement. createDriverLabel does not
				// set it, so the caller has to call setData on the returned link before it can be
				// clicked.
				File projectFile = DpDevBuildPlugin.getDiaPythonDriverFile(element.getPythonFileName(),editor.getProject());
				if (projectFile != null)
					openExternalFile(projectFile);
			}
		});
		return driver;
	}
	
	private void openExternalFile(File file) {
		// Since the file is not in the Workspace, we must convert it
		// to a FileStore and then open it
		if (file.exists() && file.isFile()) {
			// A file outside the workspace has no IFile, so it is opened through an EFS file store
			// instead.
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				WorkbenchPlugin.logError(e.getMessage(), e);
				DpDevUIPlugin.openSyncErrorDialog("Error", "Could not open file '" + file.getName() + "'.");
			}
		} else {
			DpDevUIPlugin.openSyncErrorDialog("Error", "Could not open file '" + file.getName() + "'. File does not exist.");
		}
	}
	
	/**
	 * Creates the link to the element's documentation.
	 * @param element Element to create the link.
	 * @param parent Parent to create the link (composite).
	 * @param span HorizontalIndent to use to place the link.
	 */
	public Composite createInformationLink(AbstractYMlElement element, Composite parent, int span) {
		Composite linkComp = this.toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		linkComp.setLayout(layout);
		linkComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, span, 1));
		
		Image icon = DPDevUIImages.getImage("IMG_BOOK_IMAGE");
		String text;
		// Check element to display the text
		if(element instanceof DeviceElement) {
			text = "Show device help";
		} else if(element instanceof LoggerElement) {
			text = "Show logger help";
		} else if(element instanceof PresentationElement) {
			text = "Show presentation help";
		} else if(element instanceof ServiceElement) {
			text = "Show service help";
		}else{
			text = "Show element help";
		}
		
		// Image
		Label image = this.toolkit.createLabel(linkComp, "");
		image.setImage(icon);
		// Link
		Hyperlink hyperlink = this.toolkit.createHyperlink(linkComp, text, SWT.NONE);
		hyperlink.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		hyperlink.setData(element);
		hyperlink.addHyperlinkListener(linkListener);
		return linkComp;
	}
	
	/**
	 * Creates a label with the informative message of the element.
	 * @param element Element whose message is displayed.
	 * @param parent Reference to the parent composite.
	 * @param span Length of the message area.
	 * @return The created composite, or null if the element has no message.
	 */
	public Composite createInformationMessage(AbstractYMlElement element, Composite parent, int span) {
		String infoMessage = element.getInformationMessage();
		// Returns null when there is no message, so callers must check the result before using it.
		if (infoMessage == null || infoMessage.length() == 0) {
			return null;
		}
		Composite inforComp = this.toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2,false);
		layout.marginBottom = 20;
		inforComp.setLayout(layout);
		// The message area spans 2 grid rows.
		inforComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, span, 2));
		
		// Image for the label
		Label imageLabel = this.toolkit.createLabel(inforComp, "", SWT.WRAP);
		imageLabel.setImage(DPDevUIImages.getImage("IMG_WARNING_IMAGE"));
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		imageLabel.setToolTipText(infoMessage);
		
		// Information message
		Label infoLabel = this.toolkit.createLabel(inforComp, infoMessage, SWT.WRAP);
		infoLabel.setToolTipText(infoMessage);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, true);
		data.widthHint = 0;
		infoLabel.setLayoutData(data);
		
		return inforComp;
	}
	
	@Override
	public String getHoverContent(Control control) {
		if (control instanceof Label && ((Label)control).getData() != null) {
			// Converts the tooltip to hover HTML. For example, "a\r\nb\tc" becomes
			// "a<br>b<pre>&nbsp;&nbsp;&nbsp;&nbsp;</pre>c".
			return ((String)((Label)control).getData()).replace("\r", "").replace("\n", "<br>").replace("\t", "<pre>&nbsp;&nbsp;&nbsp;&nbsp;</pre>");
		}
		return null;
	}
	
	
	/***********************************/
	/**         LISTENERS             **/
	/***********************************/
	
	/**
	 * Checks if any setting depends on the setting that has been changed.
	 * @param setting
	 */
	private void checkDependencyListeners(ElementSetting setting) {
		// Dependants are reapplied and the whole settings area is redrawn only when the changed
		// setting has dependants. Otherwise the panel is left as it is.
		if(setting.hasDependantSettings()) {
			for (Iterator<ElementSetting> iter = setting.getDependantSettings().iterator(); iter.hasNext();) {
				ElementSetting dependantSetting = (ElementSetting) iter.next();
				if (dependantSetting != null) {
					dependantSetting.applySettingDependence();
				}
			}
			this.editor.getMainComposite().redrawSettingsArea();
			// Validate page.
			this.editor.validatePage();
		}
	}
	
	/**
	 * Keyboard listener to force to the user writing only float numbers.
	 */
	public KeyListener floatListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// Any key whose character is outside '0'..'9' is cancelled unless it is backspace,
			// delete, left or right arrow, '.' or '-'. Keys that produce no character, such as
			// Home or Tab, also fall under this rule. Filtering is per keystroke only, so text
			// like "1.-2" can still be typed.
			if (((e.character > '9')||(e.character < '0')) && e.keyCode != SWT.BS && e.keyCode != SWT.DEL &&
					e.keyCode != SWT.ARROW_RIGHT && e.keyCode != SWT.ARROW_LEFT && e.character != '.' && e.character != '-') {
				e.doit = false;
			}
		}
	};
	
	/**
	 * Keyboard listener to force to the user writing only integer numbers.
	 */
	public KeyListener integerListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// This uses the same per-keystroke rule as floatListener, but '.' is also refused.
			if (((e.character > '9')||(e.character < '0')) && e.keyCode != SWT.BS && e.keyCode != SWT.DEL &&
					e.keyCode != SWT.ARROW_RIGHT && e.keyCode != SWT.ARROW_LEFT && e.character != '-') {
				e.doit = false;
			}
		}
	};
	
	/**
	 * Keyboard listener that identifies for the name label that text is being introduced
	 */
	public KeyListener nameListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if(e.widget.getData() != null)
				modifyingName = true;
		}
	};
	
	/**
	 * Listener that indent the text on TAB press 
	 */
	public KeyListener tabListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// For the text editor box
			if(e.widget.getData() != null){
				// Check if TAB is pressed
				if (e.character == '\t'){
					// Prevent default behavior
					e.doit = false;
					// Modify the text of the viewer
					Text textBox = (Text)e.widget;
					int caretPoss = textBox.getCaretPosition();
					String oldText = textBox.getText();
					// Inserts four spaces at the caret instead of moving focus, then places the
					// caret after them. For example, "ab|c" with the caret at 2 becomes "ab    c"
					// with the caret at 6. Any selected text is kept, not replaced. setText fires
					// the modify listeners once for the whole change.
					textBox.setText(oldText.substring(0,caretPoss) + "    " + oldText.substring(caretPoss));
					textBox.setSelection(caretPoss + 4);
				}
			}
		}
	};
	
	/**
	 * Listener for the text box located inside the setting panel.
	 */
	public ModifyListener inputTextListener = new ModifyListener(){
		
		/** 
		 * This method is call when a modify is made on the input text. Here the setting of the current
		 * element is modifies to store the value.
		 */
		@Override
		public void modifyText(ModifyEvent e) {
			if(e.widget.getData() != null){
				// Widget belongs to a setting
				if (e.widget.getData() instanceof ElementSetting) {
					editor.setDirty(true);
					ElementSetting setting = (ElementSetting)e.widget.getData();
					// Update value.
					setting.setValue(((Text)e.widget).getText());
					checkDependencyListeners(setting);
					
					// If its the mac address, set the XBee address in the device
					if (setting.getType() == ElementSetting.MAC_TYPE_SETTING && setting.getElement() instanceof DeviceElement) {
						DeviceElement element = (DeviceElement)setting.getElement();
						element.setMacAddress(((Text)e.widget).getText());
						editor.refreshTreeLabels();
					}
					
					// Update the model tree when the name of a group setting is edited.
					if(setting.getYmlField().equalsIgnoreCase("name")){
						if(setting.hasParent() && setting.getParent().getType() == ElementSetting.CONTAINER_TYPE_SETTING){
							setting.getParent().setLabel(setting.getValue());
							editor.refreshTreeLabels();
						}
					}
					
					// Update page.
					editor.validatePage();
					
				} else if (e.widget.getData() instanceof AbstractYMlElement) {
					editor.setDirty(true);
					AbstractYMlElement element = (AbstractYMlElement)e.widget.getData();
					// The whole text replaces the unknown settings on every modification.
					element.setUnknownSettings(((Text)e.widget).getText());
					
					// Update page.
					editor.validatePage();
					
					// Update labels.
					editor.refreshTreeLabels();
				}
			}
		}
	};
	
	/**
	 * Listener for the text box from the table identifier inside the setting panel. This listener
	 * is only applied to input text.
	 */
	public ModifyListener identifierTextListener = new ModifyListener(){
		
		/** 
		 * This method is call when a modify is made on the input text. Here the setting of the current
		 * element is modified to store the value.
		 */
		@Override
		public void modifyText(ModifyEvent e) {
			if(e.widget.getData() != null){
				// Widget belongs to a setting
				if (e.widget.getData() instanceof TableElementSetting) {
					editor.setDirty(true);
					TableElementSetting setting = (TableElementSetting)e.widget.getData();
					// Update value.
					setting.setLabel(((Text)e.widget).getText());
					checkDependencyListeners(setting);
					
					// Update labels.
					editor.refreshTreeLabels();
					
					// Update page.
					editor.validatePage();
				}
			}
		}
	};
	
	private class DigiTextListener implements ITextListener{
		private SourceViewer viewer;
		
		public DigiTextListener(SourceViewer viewer) {
			this.viewer = viewer;
		}
		
		@Override
		public void textChanged(TextEvent event) {
			
			// A TextEvent carries no document event when only the viewer's presentation changed.
			// Such events are ignored so the setting is only written for real edits.
			if(event.getDocumentEvent() != null){
				Object obj = viewer.getControl().getData();
				if(obj == null)
					return;
				// Widget belongs to a setting
				if (obj instanceof ElementSetting) {
					editor.setDirty(true);
					ElementSetting setting = (ElementSetting)obj;
					// Update value.
					
					setting.setValue(event.getDocumentEvent().getDocument().get());
					
					checkDependencyListeners(setting);
					
					// Update page.
					editor.validatePage();
					// Update the tree labels
					editor.refreshTreeLabels();
					
				} else if (obj instanceof AbstractYMlElement) {
					editor.setDirty(true);
					AbstractYMlElement element = (AbstractYMlElement)obj;
					element.setUnknownSettings(event.getDocumentEvent().getDocument().get());
					
					// Update page.
					editor.validatePage();
					
					// Update labels.
					editor.refreshTreeLabels();
				}

			}
		}
	}
	
	/**
	 * Listener for the input text box inside the settings panel. Only for the name field 
	 */
	public ModifyListener modifyNameListener = new ModifyListener(){
		@Override
		public void modifyText(ModifyEvent e) {
			// Changes count only after nameListener has seen a key press, so text set by code
			// before the user types does not mark the editor dirty. This class only ever sets
			// modifyingName to true.
			if (e.widget.getData() instanceof AbstractYMlElement && modifyingName) {
				editor.setDirty(true);
				
				editor.validatePage();
				editor.refreshTreeLabels();
			}
		}
	};
	
	/**
	 * Listener for the radio buttons and the select buttons of the settings.
	 */
	public SelectionListener buttonListener = new SelectionListener() {
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Update Page.
			editor.validatePage();
			
			if(e.widget.getData() != null){
				
				editor.setDirty(true);
				
				Button button = (Button)e.widget;
				ElementSetting setting = (ElementSetting)e.widget.getData();
			
				// If the widget is a radio button.
				if((e.widget.getStyle() & SWT.RADIO) != 0){
					// Set the value to the setting in the proper format.
					if(button.getText().toLowerCase().equals(TRUE_LABEL.toLowerCase())){
						// Whatever case the stored value had, a click writes the capitalized
						// constant. For example, "TRUE" in the file becomes "True".
						setting.setValue(TRUE_LABEL);
					} else if(button.getText().toLowerCase().equals(FALSE_LABEL.toLowerCase())){
						setting.setValue(FALSE_LABEL);
					} else if(button.getText().toLowerCase().equals(ON_LABEL.toLowerCase())){
						setting.setValue(ON_LABEL);
					} else if(button.getText().toLowerCase().equals(OFF_LABEL.toLowerCase())){
						setting.setValue(OFF_LABEL);
					} else if(button.getText().toLowerCase().equals(YES_LABEL.toLowerCase())){
						setting.setValue(YES_LABEL);
					} else if(button.getText().toLowerCase().equals(NO_LABEL.toLowerCase())){
						setting.setValue(NO_LABEL);
					}
					
					checkDependencyListeners(setting);
					
				// If the widget is a push (select) button.
				} else if((e.widget.getStyle() & SWT.PUSH) != 0)  {
					// MAC address settings select an XBee device.
					if (setting.getType() == ElementSetting.MAC_TYPE_SETTING) {
						XBeeDevicesDialog xbeeDialog = new XBeeDevicesDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(),editor.getDevice());
						xbeeDialog.open();
						String mac = xbeeDialog.getSelectedDeviceMAC();
						if (mac != null) {
							Control[] children = button.getParent().getChildren();
							for (int i = 0; i < children.length; i++) {
								// Every Text sibling must carry non-null data, because getData()
								// is dereferenced here. Writing the MAC through the Text runs
								// inputTextListener, so the setting value and the device MAC are
								// updated on the same path as typing.
								if (children[i] instanceof Text && children[i].getData().equals(setting)) {
									((Text)children[i]).setText(mac);
									break;
								}
							}
							checkDependencyListeners(setting);
						}
					}
				}
				
				editor.setDirty(true);
				editor.validatePage();
				editor.refreshTreeLabels();
			}
		}
	};
	
	public SelectionListener identifierButtonListener = new SelectionListener() {
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Update Page.
			editor.validatePage();
			
			if(e.widget.getData() != null){
				
				editor.setDirty(true);
				
				Button button = (Button)e.widget;
				TableElementSetting setting = (TableElementSetting)e.widget.getData();
			
				// If the widget is a radio button.
				if((e.widget.getStyle() & SWT.RADIO) != 0){
					// Set the value to the setting in the proper format.
					if(button.getText().toLowerCase().equals(TRUE_LABEL.toLowerCase())){
						setting.setLabel(TRUE_LABEL);
					} else if(button.getText().toLowerCase().equals(FALSE_LABEL.toLowerCase())){
						setting.setLabel(FALSE_LABEL);
					} else if(button.getText().toLowerCase().equals(ON_LABEL.toLowerCase())){
						setting.setLabel(ON_LABEL);
					} else if(button.getText().toLowerCase().equals(OFF_LABEL.toLowerCase())){
						setting.setLabel(OFF_LABEL);
					} else if(button.getText().toLowerCase().equals(YES_LABEL.toLowerCase())){
						setting.setLabel(YES_LABEL);
					} else if(button.getText().toLowerCase().equals(NO_LABEL.toLowerCase())){
						setting.setLabel(NO_LABEL);
					}
					
					checkDependencyListeners(setting);
					
				// If the widget is a push (select) button.
				} else if((e.widget.getStyle() & SWT.PUSH) != 0)  {
					// MAC address identifiers select an XBee device.
					if (setting.getLabelType() == 8) {
						XBeeDevicesDialog xbeeDialog = new XBeeDevicesDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(),editor.getDevice());
						xbeeDialog.open();
						String mac = xbeeDialog.getSelectedDeviceMAC();
						if (mac != null) {
							Control[] children = button.getParent().getChildren();
							for (int i = 0; i < children.length; i++) {
								// The table entry's identifier Text is created before its value
								// Text in createTableValueSetting, and both carry the same setting
								// as data. The first match here is therefore the identifier field.
								// Setting its text runs identifierTextListener, which stores the
								// label.
								if (children[i] instanceof Text && children[i].getData().equals(setting)) {
									((Text)children[i]).setText(mac);
									break;
								}
							}
							checkDependencyListeners(setting);
						}
					}
				}
			}
		}
	};
	
	
	/**
	 * Listener for the combo box inside the settings panel.
	 */
	public SelectionListener comboListener = new SelectionListener() {
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Update the Page.
			editor.validatePage();
			
			if(e.widget.getData() == null || !(e.widget.getData() instanceof ElementSetting))
				return;
			
			// Begin.
			editor.setDirty(true);
			
			Combo combo = ((Combo)e.widget);
			ElementSetting setting = (ElementSetting)e.widget.getData();
			
			// Check if the combo is null.
			if(combo.getSelectionIndex() == -1){
				// An empty selection is stored as an empty value rather than left stale.
				setting.setValue("");
			} else{
				setting.setValue(combo.getText());
			}
			
			checkDependencyListeners(setting);
			
			editor.refreshTreeLabels();
		}
	};
	
	/**
	 * Listener for the identifier combo box of the table entries.
	 */
	public SelectionListener identifierComboListener = new SelectionListener() {
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Update the Page.
			editor.validatePage();
			
			// Begin.
			editor.setDirty(true);
			
			Combo combo = ((Combo)e.widget);
			// This listener is only attached by createIdentifierCombo, so the data is always a
			// TableElementSetting.
			TableElementSetting setting = (TableElementSetting)e.widget.getData();
			
			// Check if the combo is null.
			if(combo.getSelectionIndex() == -1){
				setting.setLabel("");
			} else{
				setting.setLabel(combo.getText());
			}
			
			checkDependencyListeners(setting);
			
			editor.refreshTreeLabels();
		}
	};
	
	/**
	 * Listener for the links of the description hyperlinks. These links redirect to the DIA help.
	 */
	public IHyperlinkListener linkListener = new IHyperlinkListener() {
		
		@Override
		public void linkExited(HyperlinkEvent e) {}
		
		@Override
		public void linkEntered(HyperlinkEvent e) {
			// Check if the widget of the event and the element are valid.
			if(! (e.widget.getData() instanceof AbstractYMlElement))
				return;
			
			// Change the view of the link.
			Hyperlink link = (Hyperlink)e.widget;
			link.setBackground(DpDevUIPlugin.getColor(0));
			link.setForeground(DpDevUIPlugin.getColor(3));
			link.getParent().layout();
		}
		
		@Override
		public void linkActivated(HyperlinkEvent e) {
			// Check if the widget of the event and the element are valid.
			if(e.widget.getData() == null || !(e.widget.getData() instanceof AbstractYMlElement))
				return;
			AbstractYMlElement element = (AbstractYMlElement)e.widget.getData();
			// Check if the element has help url
			String urlSufix = element.getHelpURL();
			// An element without a help URL shows its description dialog instead of the help
			// system.
			if (urlSufix == null) {
				showElementDescriptionDialog(element);
				return;
			}
			
			// Build the documentation path for the DIA version in use.
			String urlPrefix = "/"+DIA_DOC_PLUGIN_ID+"/html/";
			String finalURL;
			IProject project = editor.getProject();
			
			// Without a project, the DIA version of the plugin's default DIA directory is used.
			if(project != null)
				urlPrefix += DPDevPlugin.getDiaVersion(DpDevBuildPlugin.getDiaDir(project));
			else
				urlPrefix += DPDevPlugin.getDiaVersion(DPDevPlugin.getDefault().getDigiDIADir());
			
			finalURL = urlPrefix + "/" + urlSufix;
			// Open the dia documentation
			PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(finalURL);
		}
	};
	
	/**
	 * Displays a dialog with the information of an element.
	 * @param element Element to display the information.
	 */
	private void showElementDescriptionDialog(AbstractYMlElement element) {
		ElementDescriptionDialog diag = null;
		
		if (element instanceof DeviceElement) {
			DeviceElement device = (DeviceElement)element;
			// When a template is registered for the driver, the dialog shows the template, not the
			// edited element. Element kinds not listed here get no dialog.
			if (DpDevUIPlugin.getDeviceTemplates() != null && DpDevUIPlugin.getDeviceTemplates().containsKey(device.getDriver())) {
				// The dialog is parented to the active shell.
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), device.getLabel(), (AbstractYMlElement)DpDevUIPlugin.getDeviceTemplates().get(device.getDriver()));
			} else {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), device.getLabel(), device);
			}
		} else if (element instanceof LoggerElement) {
			LoggerElement logger = (LoggerElement)element;
			if (DpDevUIPlugin.getLoggerTemplates() != null && DpDevUIPlugin.getLoggerTemplates().containsKey(logger.getDriver())) {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), logger.getLabel(), (AbstractYMlElement)DpDevUIPlugin.getLoggerTemplates().get(logger.getDriver()));
			} else {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), logger.getLabel(), logger);
			}
		} else if (element instanceof PresentationElement) {
			PresentationElement presentation = (PresentationElement)element;
			if (DpDevUIPlugin.getPresentationTemplates() != null && DpDevUIPlugin.getPresentationTemplates().containsKey(presentation.getDriver())) {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), presentation.getLabel(), (AbstractYMlElement)DpDevUIPlugin.getPresentationTemplates().get(presentation.getDriver()));
			} else {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), presentation.getLabel(), presentation);
			}
		} else if (element instanceof ServiceElement) {
			ServiceElement service = (ServiceElement)element;
			if (DpDevUIPlugin.getServiceTemplates() != null && DpDevUIPlugin.getServiceTemplates().containsKey(service.getDriver())) {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), service.getLabel(), (AbstractYMlElement)DpDevUIPlugin.getServiceTemplates().get(service.getDriver()));
			} else {
				diag = new ElementDescriptionDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), service.getLabel(), service);
			}
		}
		
		if (diag != null)
			diag.open();
	}

	protected void contextMenuAboutToShow(IMenuManager menuManager) {
		if(menuManager == null)
			return;

		menuManager.removeAll();
		
		// The menu manager passed in is the one created in createSourceViewer. It is registered in
		// menus before the context menu can open, so a miss means the viewer has already been
		// disposed.
		SourceViewer viewer = menus.get(menuManager);
		if(viewer == null)
			return;
		
		HashMap<String, IAction> fGlobalActions = globalActions.get(viewer);
		if(fGlobalActions == null)
			return;
		
		// createActions, including any override, must register UNDO, CUT, COPY, PASTE, DELETE and
		// SELECT_ALL. A missing id gives a null action here and when the menu entries are added.
		IAction action = fGlobalActions.get(ActionFactory.UNDO.getId());
		// Undo is enabled only when the viewer supports it and its undo manager holds something to
		// undo.
		action.setEnabled(viewer.canDoOperation(ITextOperationTarget.UNDO) && viewer.getUndoManager().undoable());
		menuManager.add(action);
		
		menuManager.add(new Separator());
		
		menuManager.add(fGlobalActions.get(ActionFactory.CUT.getId()));
		menuManager.add(fGlobalActions.get(ActionFactory.COPY.getId()));
		menuManager.add(fGlobalActions.get(ActionFactory.PASTE.getId()));
		menuManager.add(fGlobalActions.get(ActionFactory.DELETE.getId()));
		
		menuManager.add(new Separator());
		
		menuManager.add(fGlobalActions.get(ActionFactory.SELECT_ALL.getId()));
	}
	
	/**
	 * Creates actions and registers them to the given global action handler.
	 * Override to change and add more actions.
	 * @param viewer
	 * @param fGlobalActions
	 * @param fSelectionActions
	 */
	protected void createActions(SourceViewer viewer, HashMap<String, IAction> fGlobalActions, ArrayList<String> fSelectionActions) {
		TextViewerAction action;
		action= new TextViewerAction(viewer, ITextOperationTarget.UNDO);
		action.setText(WorkbenchMessages.Workbench_undo);
		action.setToolTipText(WorkbenchMessages.Workbench_undoToolTip);

		fGlobalActions.put(ActionFactory.UNDO.getId(),action);

		action= new TextViewerAction(viewer, ITextOperationTarget.SELECT_ALL);
		action.setText(WorkbenchMessages.Workbench_selectAll);
		action.setToolTipText(WorkbenchMessages.Workbench_selectAllToolTip);

		fGlobalActions.put(ActionFactory.SELECT_ALL.getId(),action);

		action= new TextViewerAction(viewer, ITextOperationTarget.CUT);
		action.setText(WorkbenchMessages.Workbench_cut);
		action.setToolTipText(WorkbenchMessages.Workbench_cutToolTip);
		fGlobalActions.put(ActionFactory.CUT.getId(),action);

		action= new TextViewerAction(viewer, ITextOperationTarget.COPY);
		action.setText(WorkbenchMessages.Workbench_copy);
		action.setToolTipText(WorkbenchMessages.Workbench_copyToolTip);

		fGlobalActions.put(ActionFactory.COPY.getId(),action);

		action= new TextViewerAction(viewer, ITextOperationTarget.PASTE);
		action.setText(WorkbenchMessages.Workbench_paste);
		action.setToolTipText(WorkbenchMessages.Workbench_pasteToolTip);
		fGlobalActions.put(ActionFactory.PASTE.getId(),action);

		action= new TextViewerAction(viewer, ITextOperationTarget.DELETE);
		action.setText(WorkbenchMessages.Workbench_delete);
		action.setToolTipText(WorkbenchMessages.Workbench_deleteToolTip);
		fGlobalActions.put(ActionFactory.DELETE.getId(),action);

		fSelectionActions.add(ActionFactory.CUT.getId());
		fSelectionActions.add(ActionFactory.COPY.getId());
		fSelectionActions.add(ActionFactory.PASTE.getId());
		fSelectionActions.add(ActionFactory.DELETE.getId());

		// Undo is listed as a selection-dependent action so that its enablement is also refreshed
		// when the selection changes.
		fSelectionActions.add(ActionFactory.UNDO.getId());
	}
	
	/**
	 * Update all selection-dependent actions.
	 */
	protected void updateSelectionDependentActions(SourceViewer viewer) {
		// The viewer must still be registered, because the list comes from a map that the dispose
		// listener clears.
		ArrayList<String> fSelectionActions = selectedActions.get(viewer);
		Iterator<String> iterator= fSelectionActions.iterator();
		while (iterator.hasNext())
			updateAction(iterator.next(), viewer);
	}
	
	/**
	 * Updates a specific text operation actions.
	 * @param actionId the action id
	 */
	protected void updateAction(String actionId, SourceViewer viewer) {
		HashMap<String, IAction> fGlobalActions = globalActions.get(viewer);
		IAction action = fGlobalActions.get(actionId);
		// Actions that do not implement IUpdate keep their current state.
		if (action instanceof IUpdate)
			((IUpdate) action).update();
	}
	
	/**
	 * Get current selected dia project version name.
	 * @return String with the dia version
	 */
	private String getProjectDiaVersion(){
		IProject project = editor.getProject();
		DIAPrjDescriptor prjDescriptor = new DIAPrjDescriptor(project);
		// The project descriptor must have a Dia_path value, because new File(null) throws.
		String diaPath = prjDescriptor.getProjectValue("Dia_path");
		
		return DPDevPlugin.getDiaVersion(new File(diaPath));
	}
	
}
