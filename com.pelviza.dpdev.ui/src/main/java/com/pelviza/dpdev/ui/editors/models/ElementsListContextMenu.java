package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.diaelements.ElementSetting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/***********************************************************************************
 * This class defines the context menu for the elements lists in the DiaDev tool.
 * Besides the common items it adds an Edit item for the selected list element.
 */
public class ElementsListContextMenu extends AbstractElementsContextMenu
{
	/**
	 * The reference to the list viewer component
	 */
	private AbstractSettingListControl listViewer;
	
	/**
	 * Edit menu item
	 */
	private MenuItem editItem;
	
	/**
	 * The base constructor
	 * Initializes the control
	 * @param lComposite - the list control to create the menu for.
	 */
	public ElementsListContextMenu(AbstractSettingListControl lComposite)
	{
		// The popup is attached to the list's SWT control; the list control itself is kept to
		// handle every action.
		super(lComposite.getControl());
	    listViewer = lComposite;
	}
	
	/***********************************************************************************
	 * Adds elements to the new item menu.
	 */
	protected void fillNewItemMenu(Object selectedObject)
	{
		// The submenu is rebuilt on every showing: the old one is disposed and a fresh one is
		// attached to newItem, so entries from earlier showings never pile up.
		newMenu.dispose();
		newMenu = new Menu(popup);
		newItem.setMenu(newMenu);
			
		// Exactly one entry, named after the list's element. No data is set on it, which is why
		// handleNewPressed ignores its argument.
		MenuItem mi = new MenuItem(newMenu, SWT.PUSH);
		String label = listViewer.getButtonsElementName();
		mi.setText(label);
		mi.setImage(getElementImage(listViewer.getSetting()));
		mi.addSelectionListener(newItemListener);
	}
	
	/***********************************************************************************
	 * Creates a new list child from given element (in this case a SettingElement).
	 * @param element - the setting element to copy.
	 */
	protected void handleNewPressed(Object element)
	{
		// The argument is not used; the list control builds the new child itself.
		listViewer.handleAddPressed();
	}
	
	/***********************************************************************************
	 * Pastes the copied SettingElement as a child of the selected node.  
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
				// A paste is accepted only when the copied setting's parent has the selected
				// setting's label (paste into it), or when both have parents with the same label
				// (paste beside it, into that parent). For example, a child copied from "ports"
				// goes into "ports" when "ports" or one of its children is selected. Anything else
				// returns without change.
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

				// The clone is re-pointed at the target container, so it belongs to the list it is
				// pasted into and not to the list it was copied from.
				ElementSetting setting = (ElementSetting)copiedSetting.clone(copiedSetting.getElement());
				setting.setElement(copiedSetting.getElement());
				setting.setParent(containerSetting);
				// Table elements keep their copied label. Others get the container's first free
				// name, based on the first template's label when there is one, otherwise on the
				// container's own label.
				if(!setting.isTableElement())
				{
					if(containerSetting.hasTemplateSettings())
					{ //find first free name
						setting.setLabel(containerSetting.getFirstFreeName(((ElementSetting)containerSetting.getTemplateSettings().get(0)).getLabel()));
						//also update the name setting value
						if(setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING && setting.getChild("name") != null)
						{
							// For type 3 settings with a "name" child, that child's value is kept
							// equal to the new label.
							setting.getChild("name").setValue(setting.getLabel());
						}
					}
					else
					{
						setting.setLabel(containerSetting.getFirstFreeName(containerSetting.getLabel()));
					}
				}
				// Dependences are associated and applied before the copy joins the container. The
				// list is then refreshed to show it.
				setting.associateDependence();
				setting.applySettingDependence();
				containerSetting.addChild(setting);
				listViewer.refreshControl();
			}
		}
		catch (CloneNotSupportedException exception)
		{
		}
	}
	
	/***********************************************************************************
	 * Adds the edit item to the menu.
	 */
	private void createEditItem()
	{
		editItem = new MenuItem(popup, SWT.PUSH);
		editItem.setText("Edit");
		editItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEF_VIEW));
		editItem.addSelectionListener(new SelectionAdapter()
		{
		   public void widgetSelected(SelectionEvent e)
		   {
		       handleEditPressed();
		   }
		});
	}

	/***********************************************************************************
	 * Handler called when pressing the Edit menu item.
	 */
	private void handleEditPressed()
	{
		listViewer.handleEditPressed();
	}
	
	/***********************************************************************************
	 * Handler called when pressing the Remove menu item.
	 */
	protected void handleRemovePressed()
	{
		listViewer.handleRemovePressed();
	}
	
	/***********************************************************************************
	 * Creates the custom items for the popup menu.
	 */
	protected void createCustomItems()
	{
		// The separator goes in before Edit, so it divides the items already in the popup from the
		// Edit item.
		@SuppressWarnings("unused")
		MenuItem separator = new MenuItem(popup, SWT.SEPARATOR);
		createEditItem();
	}
	
	/***********************************************************************************
	 * Handles custom elements check for showing the popup menu.
	 */
	protected void checkCustomItems(Object selectedObject)
	{
		// Edit is enabled only when something is selected.
		editItem.setEnabled(canEdit(selectedObject));
	}
	
	/***********************************************************************************
	 * Retrieves the selected element, if any.
	 * @return - the selected element or null.
	 */
	protected Object getSelectedElement()
	{
		return listViewer.getSelectedElement();
	}
	
	/***********************************************************************************
  * Determines if we can add a new child to the common list.
  * @param selectedObject - the selected object.
  * @return - if we can add a new child to the selected section.
  */
	protected boolean canAddNew(Object selectedObject) 
	{
		// Within a list, New is always offered; only Edit depends on the selection.
		return true;
	}
	
	/***********************************************************************************
	 * Determines if we can edit in Edit menu the current element. 
	 * @param selectedObject - the selected object
	 * @return - true if we can edit the selected object, false otherwise.
	 */
	private boolean canEdit(Object selectedObject)
	{
		if(selectedObject == null) 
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
		return true;
	}
	
}
