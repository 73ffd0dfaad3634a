package com.pelviza.dpdev.ui.editors.models;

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

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Base for the element tree's context menu. Subclasses supply the selection, the custom items and
 * the add, paste and remove behaviour. The copy, enablement and icon rules are shared here.
 */
public abstract class AbstractElementsContextMenu {

	protected Menu popup;
	protected Menu newMenu;
	protected MenuItem newItem;
	protected MenuItem copyItem;
	protected MenuItem removeItem;
	protected MenuItem pasteItem;

	/* Copied element. */
	protected Object copiedElement;

	/**
	 * createMenu runs from this constructor, so subclass overrides such as createCustomItems run
	 * before the subclass's own field initializers. Those overrides must not depend on subclass
	 * fields.
	 */
	public AbstractElementsContextMenu(final Control control) {
		createMenu(control);
	}

	/**
	 * Creates the context menu.
	 *
	 * @param control The parent control necessary for proper context menu handling.
	 */
	protected void createMenu(final Control control) {
		// Menu.
		popup = new Menu(control);
		
		// New menu.
		createNewMenu();

		// Add any custom items if necessary by the extending classes.
		createCustomItems();
		
		// Item order is fixed by the calls above: "Add new", then any custom items, this
		// separator, Copy, Paste and Delete.
		new MenuItem(popup, SWT.SEPARATOR);

		// Copy.
		createCopyItem();

		// Paste.
		createPasteItem();

		// Remove.
		createRemoveItem();

		// Listeners.
		popup.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Enablement is recomputed on every show, so items always reflect the selection at
				// the moment the menu opens.
				menuGoingToShow();
			}
		});
	}
	
	/**
	 * Creates the custom menu items if necessary.
	 * <p>If new items are created they will be placed next to the new item.</p>
	 */
	protected abstract void createCustomItems();
	
	/**
	 * Returns the menu for this context menu.
	 * 
	 * @return The menu for this context menu. 
	 */
	public Menu getMenu() {
		return popup;
	}

	/**
	 * Creates the new sub-menu.
	 */
	protected void createNewMenu() {
		// Sub-menu.
		newMenu = new Menu(popup);

		// New.
		newItem = new MenuItem(popup, SWT.CASCADE);
		newItem.setText("Add new");
		newItem.setMenu(newMenu);
	}

	/**
	 * Creates the copy menu item.
	 */
	protected void createCopyItem() {
		copyItem = new MenuItem(popup, SWT.PUSH);
		copyItem.setText("Copy");
		copyItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_COPY));
		copyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleCopyPressed();
			}
		});
	}

	/**
	 * Creates the paste item.
	 */
	protected void createPasteItem() {
		pasteItem = new MenuItem(popup, SWT.PUSH);
		pasteItem.setText("Paste");
		pasteItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_PASTE));
		pasteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handlePastePressed();
			}
		});
	}

	/**
	 * Creates the remove item.
	 */
	protected void createRemoveItem() {
		removeItem = new MenuItem(popup, SWT.PUSH);
		removeItem.setText("Delete");
		removeItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_CLEAR_DATA"));
		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemovePressed();
			}
		});
	}

	/**
	 * Listener triggered when the context menu is going to be shown.
	 */
	protected void menuGoingToShow() {
		// Obtain the selected element.
		Object element = getSelectedElement();

		// Check if we can show the menu for this selected element.
		if (!canShowMenu(element)) {
			// Hide the menu.
			popup.setVisible(false);
			
			// Hiding returns before any item's enabled state is touched.
			return;
		}
		
		// Check if new elements can be added to the selected element.
		if (canAddNew(element)) {
			// Set the Add new item status.
			newItem.setEnabled(true);
			
			// Fill the enabled new item
			fillNewItemMenu(element);
		}
		else
			newItem.setEnabled(false);

		// Check the custom menu items.
		checkCustomItems(element);

		// Set the status of the copy item (if there is a selection).
		copyItem.setEnabled(canCopy(element));

		// Set the status of the paste item (if there is a copied element).
		pasteItem.setEnabled(canPaste(element));
		
		// Set the status of the remove item (if there is a selection).
		removeItem.setEnabled(canRemove(element));
	}

	/**
	 * Returns the selected element.
	 * 
	 * @return The selected element.
	 */
	protected abstract Object getSelectedElement();
	
	/**
	 * Checks the custom items.
	 * 
	 * @param selectedElement The selected element.
	 */
	protected abstract void checkCustomItems(Object selectedElement);
	
	/**
	 * Fills the the new item menu.
	 * 
	 * @param selectedElement The selected element.
	 */
	protected abstract void fillNewItemMenu(Object selectedElement);

	/**
	 * Items that register this listener must store their target with setData, because only
	 * e.widget.getData() reaches handleNewPressed.
	 */
	SelectionAdapter newItemListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			handleNewPressed(e.widget.getData());
		}
	};

	/**
	 * Protected method to be overridden by children with real behavior.
	 */
	protected abstract void handleNewPressed(Object target);

	/**
	 * Handles the situation where the remove menu item is selected.
	 */
	protected abstract void handleRemovePressed();

	/**
	 * Handles the situation where the copy item is selected.
	 */
	protected void handleCopyPressed() {
		// Stores a reference to the selected object, not a copy. A later paste sees the element's
		// state at paste time.
		copiedElement = getSelectedElement();
	}

	/**
	 * Handles the situation where the paste item is selected.
	 */
	protected abstract void handlePastePressed();
	
	/**
	 * Gets the image associated with the provided element.
	 * 
	 * @param target The element to get the image from.
	 * 
	 * @return The image associated with the element, {@code null} if it is not found.
	 */
	@SuppressWarnings("unchecked")
	protected Image getElementImage(Object target) {
		// Returns null when the target is neither an AbstractYMlElement nor an ElementSetting.
		Image image = null;
		File imageFile = null;
		if (target instanceof AbstractYMlElement) {
			// Obtain the image file.
			imageFile = new File(((AbstractYMlElement)target).getIcon());
			// A missing path or a directory falls through to the per-kind default icon. getIcon()
			// must not return null, because new File(null) throws.
			if (imageFile.exists() && imageFile.isFile()) {
				// Do not create a new image instance everytime we create a new element with the same image. 
				// Images are cached by path string, so every element sharing an icon file gets the
				// same Image instance. They are created once and not disposed here.
				image = DpDevUIPlugin.getElementImage(imageFile.toString());
			}
			else {
				// Each default is chosen by the element's own class. Any other subclass gets the
				// question-mark image.
				if (target instanceof DeviceElement)
					image = DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
				else if (target instanceof LoggerElement)
					image = DPDevUIImages.getImage("IMG_LOGGER_IMAGE");
				else if (target instanceof PresentationElement)
					image = DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
				else if (target instanceof ServiceElement)
					image = DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
				else
					image = DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
			}
		} else if (target instanceof ElementSetting) {
			ElementSetting mySetting = (ElementSetting)target;
			if(mySetting.hasTemplateSettings()){
				// The icon follows the type of the first template setting, not the setting's own
				// type.
				ElementSetting template = (ElementSetting) mySetting.getTemplateSettings().get(0);
				// Types 2 and 7 share the number icon. Type 9, 5 and any unlisted value fall to
				// the nested-setting icon.
				switch (template.getType()) {
				case ElementSetting.TEXT_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_STRING");
					break;
				case ElementSetting.BOOLEAN_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_BOOLEAN");
					break;
				case ElementSetting.FLOAT_TYPE_SETTING:
				case ElementSetting.INTEGER_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_NUMBER");
					break;
				case ElementSetting.CONTAINER_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_OBJECT");
					break;
				case ElementSetting.LIST_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_LIST");
					break;
				case ElementSetting.COMBO_TYPE_SETTING:
					image = DPDevUIImages.getImage("IMG_OBJECT_TYPE_COMBO");
					break;
				case ElementSetting.MAC_TYPE_SETTING:
					image = DPDevUIImages.getImage("OBJECT_XBEE_ICON");
					break;
				case ElementSetting.TABLE_TYPE_SETTING:
				default:
					image = DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
					break;
				}
			}else{
				// A setting without template settings always gets the nested-setting icon.
				image = DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
			}
		}

		return image;
	}
	
	/**
	 * Checks if the provided element setting is able to manage other settings or not.
	 * <p>An element setting is able to manage other settings if it has template settings or its type is a list.</p>
	 * 
	 * @param setting The element setting to check.
	 * 
	 * @return {@code true} if the element setting is able to manage other settings, {@code false} otherwise.
	 */
	protected boolean canHandleSettings(ElementSetting setting) {
		// This is true for settings with template settings or of type 4; every other type is
		// false.
		if (setting.hasTemplateSettings()) {
			return true;
		}
		else if (setting.getType() == ElementSetting.LIST_TYPE_SETTING)
			return true;
		
		return false;
	}

	/**
	 * Checks if the paste menu item must be enabled or not.
	 * <p>The paste item must be enabled when:</p><br>
	 * <ul>
	 * 	<li>An element has been copied, and the target element belongs to the category of the copied element.</li>
	 * 	<li>An element setting has been copied, and the selected element is a setting.
	 * 		<ul>
	 * 			<li>The element drivers must match.</li>
	 * 			<li>The setting labels must match.</li>
	 * 		</ul>
	 * 	</li>
	 * </ul>
	 * 
	 * @param target The target element that may be pasted into
	 * 
	 * @return {@code true} if the paste menu item must be enabled, {@code false} otherwise.
	 */
	protected boolean canPaste(Object target) {
		// Null checks.
		if (target == null || (target instanceof CategorySet) || copiedElement == null)
			return false;

		// A copied AbstractYMlElement is refused on a setting. A copied ElementSetting must pass
		// the driver and label checks below. For any other copied object this branch returns true.
		if (target instanceof ElementSetting) {
			// Cannot paste an element into a setting.
			if (copiedElement instanceof AbstractYMlElement)
				return false;
			if (copiedElement instanceof ElementSetting) {
				// Check that parent and labels match of the two settings.
				ElementSetting targetSetting = (ElementSetting) target;
				ElementSetting copiedSetting = (ElementSetting) copiedElement;
				// Paste is refused if the drivers differ. It is also refused if the target's label
				// differs from the copied setting's parent label and the target has no parent or a
				// parent with a different label. So only the copied setting's parent, or a setting
				// under a parent of that label, accepts it.
				if (!targetSetting.getElement().getDriver().equals(copiedSetting.getElement().getDriver()) || 
						(!targetSetting.getLabel().equals(copiedSetting.getParent().getLabel()) && 
								(!targetSetting.hasParent() || 
										(targetSetting.hasParent() && 
												!targetSetting.getParent().getLabel().equals(copiedSetting.getParent().getLabel())))))
					return false;
			}
		} else {
			// Cannot paste a setting into an element.
			if (copiedElement instanceof ElementSetting)
				return false;
			
			// Check that target and element category match.
			String targetCategory = null;
			// Only elements and categories yield a category name. Any other target is refused just
			// below.
			if (target instanceof AbstractYMlElement)
				targetCategory = ((AbstractYMlElement) target).getCategory().getName();
			else if (target instanceof Category) {
				Category category = (Category) target;
				targetCategory = category.getName();
			}
			
			// The names are compared exactly and are case sensitive. A copied AbstractYMlElement
			// outside these four subclasses passes any category.
			if (targetCategory == null)
				return false;
			
			else if (copiedElement instanceof DeviceElement && !targetCategory.equals("Devices"))
				return false;
			else if (copiedElement instanceof LoggerElement && !targetCategory.equals("Loggers"))
				return false;
			else if (copiedElement instanceof ServiceElement && !targetCategory.equals("Services"))
				return false;
			else if (copiedElement instanceof PresentationElement && !targetCategory.equals("Presentations"))
				return false;
		}
		
		return true;
	}

	/**
	 * Checks if the remove menu item must be enabled or not.
	 * 
	 * <p>The remove item must be enabled when:
	 * <ul>
	 * 	<li>The selected element is not null.</li>
	 * 	<li>The selected element is not a category.</li>
	 * 	<li>The selected element is not a set of categories.</li>
	 * 	<li>If the selected element is an element setting, it is a list element or a table element.</li>
	 * </ul>
	 * 
	 * @param selectedElement The selected element to check.
	 * 
	 * @return {@code true} if the remove menu item must be enabled, {@code false} otherwise.
	 */
	protected boolean canRemove(Object selectedElement) {
		// Remove uses the same rules as canCopy except that static elements may be removed.
		if (selectedElement == null || selectedElement instanceof Category || selectedElement instanceof CategorySet)
			return false;
		
		if (selectedElement instanceof ElementSetting){
			ElementSetting mySetting = (ElementSetting) selectedElement;
			// Only list or table entries among settings can be removed; plain settings cannot.
			if(!mySetting.isListElement() && !mySetting.isTableElement())
				return false;
		}

		return true;
	}
	
	/**
	 * Checks if the selected element can be copied or not.
	 * 
	 * <p>The selected element can be copied when:
	 * <ul>
	 * 	<li>The selected element is not null.</li>
	 * 	<li>The selected element is not a category.</li>
	 * 	<li>The selected element is not a set of categories.</li>
	 * 	<li>The selected element if not a static element.</li>
	 * 	<li>If the selected element is an element setting, it is a list element or a table element.</li>
	 * </ul>
	 * 
	 * @param selectedElement The selected element to check.
	 * 
	 * @return {@code true} if the selected element can be copied, {@code false} otherwise.
	 */
	protected boolean canCopy(Object selectedElement) {
		// Static elements cannot be copied, although canRemove still allows removing them.
		if (selectedElement == null || selectedElement instanceof Category || selectedElement instanceof CategorySet || selectedElement instanceof StaticElement)
			return false;
		
		if (selectedElement instanceof ElementSetting){
			ElementSetting mySetting = (ElementSetting) selectedElement;
			if(!mySetting.isListElement() && !mySetting.isTableElement())
				return false;
		}

		return true;
	}
	
	/**
	 * Checks if new elements can be added to the selected element or not.
	 * 
	 * <p>New elements can be added when the selected element is not null and:
	 * <ul>
	 * 	<li>The selected element is a category, or</li>
	 * 	<li>The selected element is an element/service/logger/presentation and it is not a static element, or</li>
	 * 	<li>The selected element is an element setting and it can handle other settings.</li>
	 * </ul>
	 * 
	 * @param selectedElement The selected element to check.
	 * 
	 * @return {@code true} if new elements can be added, {@code false} otherwise.
	 */
	protected boolean canAddNew(Object selectedElement) {
		// Add is allowed for a category, a non-static AbstractYMlElement, or a setting that passes
		// canHandleSettings. Everything else is refused.
		if (selectedElement == null)
			return false;
		else if (!(selectedElement instanceof Category) 
				&& ((!(selectedElement instanceof AbstractYMlElement)) || selectedElement instanceof StaticElement) && 
				(!(selectedElement instanceof ElementSetting) || !canHandleSettings((ElementSetting) selectedElement)))
			return false;
		
		return true;
	}
	
	/**
	 * Checks if the menu can be shown or not.
	 * <p>This method centralizes when the menu should not be shown. 
	 * The method receives the current selected object, and depending 
	 * on this object the child classes can directly return false 
	 * if the menu should not be shown.</p>
	 * 
	 * @param selectedElement The currently selected element.
	 * 
	 * @return {@code true} if the menu can be shown, {@code false} otherwise.
	 */
	protected abstract boolean canShowMenu(Object selectedElement);

}
