package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diautils.XMLParser;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.editors.internal.CategoriesHandler;
import com.pelviza.dpdev.ui.editors.internal.EditElementsComposite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/***********************************************************************************
 * This class defines the context menu for the elements tree in the DiaDev tool.
 * Besides the common items it adds Move up and Move down items for the selected element.
 */
public class ElementsTreeContextMenu extends AbstractElementsContextMenu
{
	/**
	 * The Move Up menu item
	 */
	private MenuItem moveUpItem;
	/**
	 * The Move Down menu item
	 */
	private MenuItem moveDownItem;
	
	/**
	 * The reference to the edit elements composite
	 */
	private EditElementsComposite editComposite;
	
	/**
	 * The base constructor
	 * Initializes the control
	 * @param eComposite - the edit elements composite whose tree gets the menu.
	 */
	public ElementsTreeContextMenu(EditElementsComposite eComposite)
	{
		// The popup is attached to the tree viewer's control of the edit composite.
		super(eComposite.getElementsViewer().getControl());
	    editComposite = eComposite;
	}
	
    /***********************************************************************************
     * Create the menu item "MoveUp" 
     */
    private void createMoveUpItem() 
    {
        moveUpItem = new MenuItem(popup, SWT.PUSH);
        moveUpItem.setText("Move up");
        moveUpItem.setImage(DPDevUIImages.getImage("IMG_UP_ARROW"));
        moveUpItem.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent e) 
            {
                handleMoveUpPressed();
            }
        });
    }

    /***********************************************************************************
     * Create the menu item "MoveDown" 
     */
	private void createMoveDownItem()
	{
		moveDownItem = new MenuItem(popup, SWT.PUSH);
		moveDownItem.setText("Move down");
		moveDownItem.setImage(DPDevUIImages.getImage("IMG_DOWN_ARROW"));
		moveDownItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handleMoveDownPressed();
			}
		});
	}
	
	/***********************************************************************************
	 * Adds elements to the new item menu.
	 */
	protected void fillNewItemMenu(Object selectedObject)
	{
		// The submenu is rebuilt on every showing, so stale entries from an earlier selection are
		// disposed first.
		newMenu.dispose();
		newMenu = new Menu(popup);
		newItem.setMenu(newMenu);
		
		// For a selected setting there is a single entry, "Element" or the first template's label.
		// Its data is the setting itself, so handleNewPressed receives an ElementSetting.
		if(selectedObject instanceof ElementSetting)
		{
			ElementSetting setting = (ElementSetting)selectedObject;
			MenuItem item = new MenuItem(newMenu, SWT.PUSH);
			String label = "Element";
			if(setting.hasTemplateSettings())
			{ // get the name factored in the templates settings
				label = ((ElementSetting)setting.getTemplateSettings().get(0)).getLabel();
			}
			item.setText(label);
			item.setImage(getElementImage(setting));
			item.setData(setting);
			item.addSelectionListener(newItemListener);
			return;
		}
		
		// The category name comes from the element's category, or from the category itself. Any
		// other selection leaves the submenu empty.
		HashMap<String, ?> templates = new HashMap<String, Object>();
		String categoryName = null;
		if(selectedObject instanceof AbstractYMlElement)
		{
			AbstractYMlElement element = (AbstractYMlElement) selectedObject;
			categoryName = element.getCategory().getName();
		}
		else if(selectedObject instanceof Category)
		{
			categoryName = ((Category)selectedObject).getName();
		}
		 
		if(categoryName == null)
		{
			return;
		}
		
		// Only these four category names have template sets. Any other name keeps the empty map,
		// and no entries are added.
		if(categoryName.equals("Devices"))
		{
			templates = XMLParser.getDevicesTemplates();
		}
		else if(categoryName.equals("Loggers"))
		{
			templates = XMLParser.getLoggersTemplates();
		}
		else if(categoryName.equals("Services"))
		{
			templates = XMLParser.getServicesTemplates();
		}
		else if(categoryName.equals("Presentations"))
		{
			templates = XMLParser.getPresentationsTemplates();
		}
		List<Object> elements = new ArrayList<Object>(templates.values());
		// Map order is not defined, so entries are sorted by label ignoring case. For example,
		// "alpha", "Beta", "gamma" keep that order whatever their case.
		Collections.sort(elements, new Comparator<Object>()
		{
			public int compare(Object arg0,
							   Object arg1)
			{
				AbstractYMlElement elem1 = (AbstractYMlElement) arg0;
				AbstractYMlElement elem2 = (AbstractYMlElement) arg1;
				return elem1.getLabel().toLowerCase().compareTo(elem2.getLabel().toLowerCase());
			}
		});
		
		Iterator<Object> iter = elements.iterator();
		while(iter.hasNext())
		{
			AbstractYMlElement element = (AbstractYMlElement)iter.next();
			MenuItem item = new MenuItem(newMenu, SWT.PUSH);
			item.setText(element.getLabel());
			item.setImage(getElementImage(element));
			// The template element travels as item data and is the argument handed to
			// handleNewPressed.
			item.setData(element);
			item.addSelectionListener(newItemListener);
		}
	}
	
	/***********************************************************************************
	 * Creates a new tree element from the given element, or adds a new setting
	 * through the list control shown in the settings section.
	 * @param element - the Object representing the element to copy.
	 */
	protected void handleNewPressed(Object element)
	{
		if(element instanceof AbstractYMlElement)
		{
			editComposite.addNewElement((AbstractYMlElement)element);
		}
		else if(element instanceof ElementSetting)
		{
		    // For a setting, the search goes two levels into the settings section and delegates to
		    // the first AbstractSettingListControl it finds. If there is none, nothing happens.
		    // The passed setting is not used in this branch.
		    Control[] controls = editComposite.getSettingsSection().getChildren();
		    for(int i = 0; i < controls.length; i++)
		    {
		        if(controls[i] instanceof Composite)
		        {
			        Control[] controls2 = ((Composite)controls[i]).getChildren();
			        for(int j = 0; j < controls2.length; j++)
			        {
			            if(controls2[j] instanceof AbstractSettingListControl)
			            {//found the list, add setting to it
			                AbstractSettingListControl listComposite = (AbstractSettingListControl)controls2[j];
			                listComposite.handleAddPressed();
							return;
			            }
			        }
		        }
		    }
		}
	}
	
	/***********************************************************************************
	 * Pastes the copied element in the tree at the selected index.  
	 */
	protected void handlePastePressed()
	{
		Object element = getSelectedElement();
		
		try
		{
			if(element instanceof ElementSetting)
			{
				ElementSetting copiedSetting = (ElementSetting)copiedElement;
				ElementSetting containerSetting = (ElementSetting)element;
				// Same paste rule as the list menu: into the selected setting if it is the copied
				// setting's parent by label, into its parent if both parents share a label,
				// otherwise nothing.
				if(!copiedSetting.getParent().getLabel().equals(containerSetting.getLabel())) //trying to paste into a different child
				{
					if(containerSetting.hasParent() &&
							copiedSetting.getParent().getLabel().equals(containerSetting.getParent().getLabel())) //child of the same list
					{
						containerSetting = containerSetting.getParent(); //add to the parent list
					}
					else
					{
						return; //incompatible
					}
				}

				ElementSetting setting = (ElementSetting)copiedSetting.clone(copiedSetting.getElement());
				setting.setElement(copiedSetting.getElement());
				setting.setParent(containerSetting);
				if(!setting.isTableElement())
				{
					if(containerSetting.hasTemplateSettings())
					{ //find first free name
						setting.setLabel(containerSetting.getFirstFreeName(((ElementSetting)containerSetting.getTemplateSettings().get(0)).getLabel()));
						//also update the name setting value
						if(setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING && setting.getChild("name") != null)
						{
							setting.getChild("name").setValue(setting.getLabel());
						}
					}
					else
					{
						setting.setLabel(containerSetting.getFirstFreeName(containerSetting.getLabel()));
					}
				}
				setting.associateDependence();
				setting.applySettingDependence();
				containerSetting.addChild(setting);
				// Selection stays on the selected element when that element is type 9, or when the
				// pasted setting is not type 3, 4 or 9. Otherwise it moves to the pasted setting.
				if(((ElementSetting)element).getType() == ElementSetting.TABLE_TYPE_SETTING ||
						(setting.getType() != ElementSetting.CONTAINER_TYPE_SETTING &&
								setting.getType() != ElementSetting.LIST_TYPE_SETTING &&
								setting.getType() != ElementSetting.TABLE_TYPE_SETTING))
				{ //keep the selected element unless a nested setting was pasted outside a type 9 element
					editComposite.updateTreeSelection(element);
				}
				else
				{
					editComposite.updateTreeSelection(setting);
				}
				// The editor is marked dirty only on a completed paste; an incompatible target
				// returns before this.
				editComposite.getEditor().setDirty(true); // update the model dirty state
			}
			else
			{
				// With a Category selected, the handler comes from the copied element's category;
				// with an element selected, from that element's category. Any other selection
				// leaves it null, and nothing is pasted.
				CategoriesHandler categoriesHandler = null;
				if(element instanceof Category)
				{
					Category category = (Category)((AbstractYMlElement)copiedElement).getCategory();
					categoriesHandler = (CategoriesHandler)category.getCategoriesHandler();
				}
				else if(element instanceof AbstractYMlElement)
				{
					AbstractYMlElement ymlElement = (AbstractYMlElement)element;
					Category category = ymlElement.getCategory();
					categoriesHandler = (CategoriesHandler)category.getCategoriesHandler();
				}
				AbstractYMlElement ymlElement = null;
				// Only these four element kinds are cloned. Any other copied object leaves
				// ymlElement null, and the paste does nothing.
				if(copiedElement instanceof DeviceElement)
				{
					DeviceElement deviceElement = (DeviceElement)copiedElement;
					ymlElement = deviceElement.cloneDevice();
				}
				else if(copiedElement instanceof LoggerElement)
				{
					LoggerElement loggerElement = (LoggerElement)copiedElement;
					ymlElement = loggerElement.cloneLogger();
				}
				else if(copiedElement instanceof ServiceElement)
				{
					ServiceElement serviceElement = (ServiceElement)copiedElement;
					ymlElement = serviceElement.cloneService();
				}
				else if (copiedElement instanceof PresentationElement)
				{
				    PresentationElement presentationElement = (PresentationElement)copiedElement;
				    ymlElement = presentationElement.clonePresentation();
				}
				if(ymlElement != null && categoriesHandler != null)
				{
					// The name and position are assigned before the element is added to the
					// handler. Its dependences are set, associated and applied only afterwards.
					ymlElement.setName(categoriesHandler.getFirstElementFreeName(ymlElement));
					ymlElement.setPosition(categoriesHandler.getLastElementPosition(ymlElement));
					categoriesHandler.addElement(ymlElement);
					ymlElement.setDependencesFromSettings();
					ymlElement.associateElementDependencies(true);
					ymlElement.applyElementDependences();
					editComposite.updateTreeSelection(ymlElement);
					editComposite.getEditor().setDirty(true); // update the model dirty state
				}
			}
		}
		catch (CloneNotSupportedException exception)
		{
		}
	}
	
    /***********************************************************************************
     * Handler called when Move Up pressed from tree context menu  
     */
    private void handleMoveUpPressed()
    {
        editComposite.handleMoveUpPressed();
    }
    
    /***********************************************************************************
     * Handler called when Move Down pressed from tree context menu  
     */
	private void handleMoveDownPressed()
	{
	    editComposite.handleMoveDownPressed();
	}
	
	/***********************************************************************************
	 * Handler called when the Remove item from the tree popup menu has been chosen.
	 */
	protected void handleRemovePressed()
	{
		Object element = getSelectedElement();
		// The clipboard reference is dropped when it is the object being removed.
		if(copiedElement != null && copiedElement.equals(element))
		{ //this we're about to delete
			copiedElement = null;
		}
		if(element instanceof AbstractYMlElement)
		{
			editComposite.handleRemovePressed();
		}
		else if(element instanceof ElementSetting)
		{
			ElementSetting setting = (ElementSetting)element;
			// A setting without a parent is never removed here.
			if(!setting.hasParent())
			{
				return;
			}
			// After removal the table is refreshed and the selection moves to the former parent.
			setting.getParent().removeChild(setting);
			editComposite.refreshTable();
			editComposite.updateTreeSelection(setting.getParent());
			editComposite.getEditor().setDirty(true);
		}
	}

	/***********************************************************************************
	 * Determines if we can move up the selected element in the tree.
	 * @param selectedObject - the selected object in the tree (element or setting).
	 * @return - true if we can move up the selected element, false otherwise.
	 */
	private boolean canMoveUp(Object selectedObject) 
	{
		// Only tree elements move; settings and categories never do.
		if(!(selectedObject instanceof AbstractYMlElement))
		{
			return false;
		}
		AbstractYMlElement element = (AbstractYMlElement)selectedObject;
		int position = element.getPosition();
		// Position 0 is the first place, so it cannot move higher.
		if(position == 0)
		{
			return false;
		}
		return true;
	}

	/***********************************************************************************
	 * Determines if we can move down the selected element in the tree.
	 * @param selectedObject - the selected object in the tree (element or setting).
	 * @return - true if we can move down the selected element, false otherwise.
	 */
	private boolean canMoveDown(Object selectedObject) 
	{
		if(!(selectedObject instanceof AbstractYMlElement))
		{
			return false;
		}
		AbstractYMlElement element = (AbstractYMlElement)selectedObject;
		int position = element.getPosition();
		int size = element.getCategory().getCategoriesHandler().getCategorySize(element);
		// The last valid position is size - 1. For example, with 3 elements in the category,
		// position 2 cannot move down.
		if(position >= size - 1)
		{
			return false;
		}
		return true;
  }

	/***********************************************************************************
	 * Determines if we can show the context menu.
	 * @param selectedObject - the selected object.
	 * @return - true if we can show the menu, false otherwise.
	 */
	protected boolean canShowMenu(Object selectedObject)
	{
		// No menu appears for an empty selection or for a CategorySet.
		if(selectedObject == null ||
		   selectedObject instanceof CategorySet )
		{
			return false;
		}
		return true;
	}
	
	/***********************************************************************************
	 * Handles custom elements check for showing the popup menu.
	 */
	protected void checkCustomItems(Object selectedObject)
	{
		moveUpItem.setEnabled(canMoveUp(selectedObject));
		moveDownItem.setEnabled(canMoveDown(selectedObject));
	}
	
	/***********************************************************************************
	 * Creates the custom items for the popup menu.
	 */
	protected void createCustomItems()
	{
		@SuppressWarnings("unused")
		MenuItem separator = new MenuItem(popup, SWT.SEPARATOR);
		createMoveUpItem();
		createMoveDownItem();
	}
	
	/***********************************************************************************
	 * Retrieves the selected element, if any.
	 * @return - the selected element or null.
	 */
	protected Object getSelectedElement()
	{
		// This is the first element of the viewer's selection, or null when nothing is selected.
		return ((IStructuredSelection)editComposite.getElementsViewer().getSelection()).getFirstElement();
	}
	
}
