package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.YMLGraphicEditor;
import com.pelviza.dpdev.ui.editors.dialogs.BooleanSelectDialog;
import com.pelviza.dpdev.ui.editors.dialogs.ComboSelectDialog;
import com.pelviza.dpdev.ui.editors.dialogs.MacSelectDialog;
import com.pelviza.dpdev.ui.editors.internal.YMLTextHover;
import com.pelviza.dpdev.ui.editors.providers.IControlHoverContentProvider;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A labelled table of a setting's children with Add, Remove and Edit buttons, laid out in a
 * four-column grid. Subclasses create the table and the add and edit behaviour.
 */
public abstract class AbstractSettingListControl extends Composite implements IControlHoverContentProvider {
	protected TableViewer elementsTable;
	protected Button addButton;
	protected Button removeButton;
	protected Button editButton;
	protected ElementSetting setting;
	protected ElementSetting selectedElement;
	private int horizontalSpan;
	protected IInformationControl fIC;
	protected Object data;

	public AbstractSettingListControl(Composite parent, int style, ElementSetting setting, int horizontalSpan) {
		super(parent, style);
		this.setting = setting;
		this.horizontalSpan = horizontalSpan;
		// data starts as the owning setting, so getData has a value before setData is ever called.
		this.data = setting;
		// The hover control must exist before createContents, because createListLabel hands fIC to
		// YMLTextHover.
		createTextHover(parent);
		createContents(parent);
	}

	private void createContents(Composite parent) {
		// The first row holds a one-column icon label and a three-column text label. The table and
		// the three buttons follow.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		// The layout data assumes the parent uses a GridLayout. horizontalSpan is counted in the
		// parent's columns.
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, horizontalSpan, 1));
		
		// Create list label.
		createListLabel(this);
		
		// Create property table.
		createTable(this);

		// Create buttons.
		createButtons(this);
		
		layout();
	}

	/**
	 * Creates the label of the list.
	 * 
	 * @param parent The parent composite.
	 */
	private void createListLabel(Composite parent) {
		// Create the image label for unknown settings
		Label iconLabel = new Label(parent, SWT.NONE);
		// The icon label is created even without an image so the text label stays in the second
		// column.
		if (setting.isUnknown()) {
			iconLabel.setImage(DPDevUIImages.getImage("IMG_QUESTION_IMAGE"));
		}
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		// Create the label.
		Label label = new Label(parent, SWT.NONE);
		// The text is built as label, "*" if required, then ": ". For example, a required "Port"
		// shows as "Port*: ".
		label.setText(setting.getLabel());
		// The tooltip is kept as label data; getHoverContent reads it back from there.
		label.setData(setting.getTooltip());
		if (setting.isRequired())
			label.setText(label.getText() + "*");
		label.setText(label.getText() + ": ");
		label.setBackground(DpDevUIPlugin.getColor(0));
		label.setForeground(DpDevUIPlugin.getColor(2));
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		
		// Every control needs the text hover listener connecting in order to be able to display the tool tip when hovering over the label
		YMLTextHover.addHoverListenerToControl(fIC, label, this);
		// The setting keeps a reference to this label.
		setting.setUILabel(label);
	}
	
	/**
	 * Creates the table used by the widget.
	 * 
	 * @param parent The parent composite.
	 */
	protected abstract void createTable(Composite parent);
	
	/**
	 * Creates the buttons used to manage the list.
	 * 
	 * @param parent The parent composite.
	 */
	protected void createButtons(Composite parent) {
		String elementName = getButtonsElementName();
		
		// Create add button.
		createAddButton(parent, elementName);
		
		// Create remove button.
		createRemoveButton(parent, elementName);
		
		// Create edit button.
		createEditButton(parent, elementName);
	}

	/**
	 * Creates the context menu.
	 */
	protected void createMenu() {
		// This is not called from the constructor. A subclass must call it after elementsTable
		// exists.
		ElementsListContextMenu menu = new ElementsListContextMenu(this);
		elementsTable.getTable().setMenu(menu.getMenu());
	}

	/**
	 * Creates the add button.
	 * 
	 * @param parent The parent composite.
	 * @param elementName The name of the element to display in the button text.
	 */
	protected void createAddButton(Composite parent, String elementName) {
		addButton = new Button(parent, SWT.PUSH);
		addButton.setText("Add " + elementName + "...");
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		// All three buttons share a width hint of 100.
		data.widthHint = 100;
		addButton.setLayoutData(data);
		addButton.setEnabled(setting.isEnabled());
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddPressed();
			}
		});
	}
	
	/**
	 * Creates the remove button.
	 * 
	 * @param parent The parent composite.
	 * @param elementName The name of the element to display in the button text.
	 */
	protected void createRemoveButton(Composite parent, String elementName) {
		removeButton = new Button(parent, SWT.PUSH);
		removeButton.setText("Remove " + elementName);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.widthHint = 100;
		removeButton.setLayoutData(data);
		// Remove and Edit start disabled; checkButtonStatus enables them once there is a
		// selection.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemovePressed();
			}
		});
	}
	
	/**
	 * Creates the edit button.
	 * 
	 * @param parent The parent composite.
	 * @param elementName The name of the element to display in the button text.
	 */
	protected void createEditButton(Composite parent, String elementName) {
		editButton = new Button(parent, SWT.PUSH);
		editButton.setText("Edit " + elementName);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.widthHint = 100;
		editButton.setLayoutData(data);
		editButton.setEnabled(false);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditPressed();
			}
		});
	}

	/**
	 * Handles the situation where the add button is pressed.
	 */
	protected abstract void handleAddPressed();

	/**
	 * Handles the situation where the remove button is pressed.
	 */
	protected void handleRemovePressed() {
		if (selectedElement != null) {
			// The selection is cleared before refreshControl, so checkButtonStatus disables Remove
			// and Edit again.
			setting.removeChild(selectedElement);
			// Clean selection.
			selectedElement = null;

			refreshControl();
		}
	}
	
	/**
	 * Handles the situation where the edit button is pressed.
	 */
	protected abstract void handleEditPressed();
	
	/**
	 * Checks the enablement status of the buttons.
	 * <p>The add button is enabled if the setting is enabled; the remove
	 * and edit buttons are enabled only if the setting is enabled and 
	 * there is a selected element.</p>
	 */
	protected void checkButtonStatus() {
		// Check the add button.
		if (addButton != null) {
			addButton.setEnabled(setting.isEnabled());
		}
		// Check the remove button.
		if (removeButton != null) {
			// Buttons left null are skipped. Remove and Edit need both a selection and an enabled
			// setting.
			removeButton.setEnabled(selectedElement != null && setting.isEnabled());
		}
		// Check the edit button.
		if(editButton != null) {
			editButton.setEnabled(selectedElement != null && setting.isEnabled());
		}
	}
	
	/**
	 * Creates the tooltip to show the information.
	 * 
	 * @param control The control whose shell hosts the tooltip.
	 */
	protected void createTextHover(Control control) {
		// The hover is created on the parent's shell. Its size is limited to 300 by 600.
		fIC = YMLTextHover.getInformationControlCreator().createInformationControl(control.getShell());
		fIC.setSizeConstraints(300, 600);
	}
	
	/**
	 * @see com.pelviza.dpdev.ui.editors.providers.IControlHoverContentProvider#getHoverContent(org.eclipse.swt.widgets.Control)
	 */
	@Override
	public String getHoverContent(Control control) {
		// Only labels carrying data get hover text. The data is cast to String, which matches what
		// createListLabel stores. Other controls get null.
		if (control instanceof Label && ((Label)control).getData() != null) {
			String text = (String)((Label)control).getData();
			// Carriage returns are dropped, newlines become "<br>", and each tab becomes four
			// non-breaking spaces. For example, "a\r\n\tb" becomes
			// "a<br><pre>&nbsp;&nbsp;&nbsp;&nbsp;</pre>b".
			text = text.replace("\r", "").replace("\n", "<br>").replace("\t", "<pre>&nbsp;&nbsp;&nbsp;&nbsp;</pre>");
			return text;
		}
		else {
			return null;
		}
	}

	/**
	 * @see com.pelviza.dpdev.ui.editors.providers.IControlHoverContentProvider#setData(java.lang.Object)
	 */
	@Override
	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * @see com.pelviza.dpdev.ui.editors.providers.IControlHoverContentProvider#getData()
	 */
	@Override
	public Object getData() {
		return data;
	}
	
	public abstract String getButtonsElementName();
	
	/**
	 * These helpers cast the editor to YMLGraphicEditor. They require the owning setting's element
	 * to have a category with a handler.
	 */
	private void refreshTreeViewer() {
		((YMLGraphicEditor)setting.getElement().getCategory().getCategoriesHandler().getEditor()).refreshTreeLabels();
	}
	
	protected void changeTreeViewerSelection(Object selection) {
		((YMLGraphicEditor)setting.getElement().getCategory().getCategoriesHandler().getEditor()).getMainComposite().updateTreeSelection(selection);
	}

	public void setEditorDirty() {
		((YMLGraphicEditor)setting.getElement().getCategory().getCategoriesHandler().getEditor()).setDirty(true);
	}

	protected void validatePage() {
		((YMLGraphicEditor)setting.getElement().getCategory().getCategoriesHandler().getEditor()).validatePage();
	}
	
	/**
	 * Opens a dialog asking for the value to edit.
	 * 
	 * @param title The title of the dialog.
	 * @param description The description to show.
	 * @param initialValue The initial value to show.
	 * @param setting The associated setting. If this is null, a new setting
	 *                is created to hold the entered value.
	 * @param validator The validator to use for the input, may be null.
	 */
	protected void showInputValueDialog(String title, String description, String initialValue, ElementSetting setting, IInputValidator validator) {

		// The parameter setting shadows the field. this.setting is the owning list and supplies
		// the element and the free name.
		InputDialog dialog = new InputDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), title, description, initialValue, validator);
		// On cancel nothing is created or changed.
		if (dialog.open() != Window.OK)
			return;
		
		// Get the value of the setting.
		String elementValue = dialog.getValue();

		// Check if there is no associated setting.
		boolean isNew = setting == null;
		if(setting == null){
			// Create it.
			setting = new ElementSetting(this.setting.getElement(), this.setting.getFirstFreeName(this.setting.getLabel()));
			// The new entry gets a free name derived from the list's label. It is marked unknown
			// and required, with type 0.
			setting.setUnknown(true);
			setting.setRequired(true);
			setting.setTooltip("The following setting is a fixed value of a list.");
			setting.setType(ElementSetting.TEXT_TYPE_SETTING);
			// It joins the list or table as the entries added from a template do.
			if (this.setting.getType() == ElementSetting.TABLE_TYPE_SETTING)
				setting.setAsTableElement();
			else
				setting.setAsListElement();
			setting.setParent(this.setting);
			this.setting.addChild(setting);
		}
		// Set the value.
		setting.setValue(elementValue);
		if (isNew)
			refreshControl();
	}
	
	/**
	 * Opens a dialog to edit an available fixed list of values.
	 * <p>Returns {@code true} if accepted, {@code false} otherwise.</p>
	 * 
	 * @param title The title of the dialog.
	 * @param description The description to show.
	 * @param initialValue The initial value to show.
	 * @param setting The associated setting. If this is null, a new setting
	 *                is created to hold the selected value.
	 */
	protected boolean showComboValueDialog(String title, String description, String initialValue, ElementSetting setting) {
		boolean isNew = setting == null;
		// If there is no associated setting, create it.
		if(setting == null){
			// Create it.
			setting = new ElementSetting(this.setting.getElement(), this.setting.getFirstFreeName(this.setting.getLabel()));
			setting.setUnknown(true);
			setting.setRequired(true);
			setting.setTooltip("The following setting is a fixed value of a list.");
			setting.setType(ElementSetting.COMBO_TYPE_SETTING);
		}
		// For a null setting, the new setting is built before the dialog because the choices come
		// from its possible values.
		String[] strArray = new String[setting.getPossibleValues().size()];
		setting.getPossibleValues().toArray(strArray);
		ComboSelectDialog dialog = new ComboSelectDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), title, description, initialValue, strArray);
		
		// Open dialog and act upon the response
		if (dialog.open() != Window.OK)
			return false;

		// Reached only on OK. A cancel returns false and leaves the value untouched.
		setting.setValue(dialog.getValue());
		if (isNew)
			this.setting.addChild(setting);
		return true;
	}
	
	/**
	 * Opens a dialog asking for the value to edit.
	 * <p>Returns {@code true} if accepted, {@code false} otherwise.</p>
	 * 
	 * @param title The title of the dialog.
	 * @param description The description to show.
	 * @param initialValue The initial value to show.
	 * @param setting The associated setting. If this is null, a new setting
	 *                is created to hold the selected value.
	 */
	protected boolean showBooleanValueDialog(String title, String description, boolean initialValue, ElementSetting setting) {

		// Unlike the combo and MAC dialogs, the setting is created only after OK.
		BooleanSelectDialog dialog = new BooleanSelectDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), title, description, initialValue);
		// Open dialog and act upon the response
		if (dialog.open() != Window.OK)
			return false;
		// If there is no associated setting, create it.
		if(setting == null){
			// Create it.
			setting = new ElementSetting(this.setting.getElement(), this.setting.getFirstFreeName(this.setting.getLabel()));
			// The value is stored in its string form, for example "true".
			setting.setUnknown(true);
			setting.setRequired(true);
			setting.setTooltip("The following setting is a fixed value of a list.");
			setting.setType(ElementSetting.BOOLEAN_TYPE_SETTING);
			this.setting.addChild(setting);
		}
		// Get the value of the setting.
		String elementValue = String.valueOf(dialog.getValue());
		// Set the value.
		setting.setValue(elementValue);
		
		return true;
	}
	
	/**
	 * Opens a dialog asking for the value to edit.
	 * <p>Returns {@code true} if accepted, {@code false} otherwise.</p>
	 * 
	 * @param title The title of the dialog.
	 * @param description The description to show.
	 * @param initialValue The initial value to show.
	 * @param setting The associated setting. If this is null, a new setting
	 *                is created to hold the entered value.
	 * @param validator The validator to use for the input.
	 */
	protected boolean showMacValueDialog(String title, String description, String initialValue, ElementSetting setting, IInputValidator validator) {
		boolean isNew = setting == null;
		// If there is no associated setting, create it.
		if(setting == null){
			// Create it.
			setting = new ElementSetting(this.setting.getElement(), this.setting.getFirstFreeName(this.setting.getLabel()));
			// The setting is created first because the dialog needs the device from the editor
			// reached through its element.
			setting.setUnknown(true);
			setting.setRequired(true);
			setting.setTooltip("The following setting is a fixed value of a list.");
			setting.setType(ElementSetting.MAC_TYPE_SETTING);
		}
		// Create the dialog.
		MacSelectDialog dialog = new MacSelectDialog(DpDevUIPlugin.getStandardDisplay().getActiveShell(), title, description, initialValue, ((YMLGraphicEditor)setting.getElement().getCategory().getCategoriesHandler().getEditor()).getDevice(), validator);
		// Open dialog and act upon the response
		if (dialog.open() != Window.OK)
			return false;
		// Set the value and of the setting properly.
		setting.setValue(dialog.getValue());
		if (isNew)
			this.setting.addChild(setting);
		
		return true;
	}
	
	/**
	 * Creates a validator for input values of the specified setting.
	 * @param settingValidator The setting to validate the values against, may be {@code null}.
	 * @return A validator for the specified setting, or a default validator if {@code null} is entered.
	 */
	protected IInputValidator createValidator(ElementSetting settingValidator) {
		// A null setting gives the default validator, which only rejects blank input.
		if(settingValidator != null){
			return new SettingValidator(settingValidator);
		} else {
			return new DefaultValidator();
		}
	}
	
	/**
	 * Default validator for input values.
	 */
	private class DefaultValidator implements IInputValidator {
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
		 */
		public String isValid(String newText) {
			// Whitespace-only text such as "  " counts as blank and is rejected.
			if(newText != null && newText.trim().length() >= 1)
				return null;

			return "Value cannot be blank.";
		}
	}
	
	/**
	 * Validator for settings.
	 */
	private class SettingValidator implements IInputValidator {
		// Private variables.
		private ElementSetting setting;

		/**
		 * The validator works on the setting object itself, so validation briefly changes that
		 * setting's value.
		 */
		public SettingValidator(ElementSetting settingValidator) {
			setting = settingValidator;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
		 */
		public String isValid(String newText) {
			// Temporarily set the value so we can validate the setting
			String originalValue = setting.getValue();
			// The value is written for validateSetting and restored on both paths below.
			setting.setValue(newText);
			
			// Validate
			if(!setting.validateSetting()){
				// Restore the original value
				setting.setValue(originalValue);
				// A null return means valid. A non-null return is shown as the error, here with
				// "\n " appended.
				return setting.getErrorMessage() + "\n ";
			}else{
				// Restore the original value
				setting.setValue(originalValue);
				return null;
			}
		}
	}
	
	/**
	 * Refresh the status of the widget.
	 */
	public void refreshControl() {
		// The editor is marked dirty and the tree labels refreshed before the table is reloaded.
		setEditorDirty();
		refreshTreeViewer();
		// The input is reset to the current children, so removed entries disappear and new ones
		// appear.
		elementsTable.setInput(setting.getChildren());
		elementsTable.refresh(true);
		checkButtonStatus();
		validatePage();
	}
	
	/**
	 * Checks if the provided element setting is null, and if it isn't then if the setting 
	 * is a list or a container.
	 *  
	 * @param setting The element setting to check.
	 *  
	 * @return {@code true} if the setting is a list or a container, {@code false} otherwise.
	 */
	protected boolean isListOrContainer (ElementSetting setting) {
		if (setting == null)
			return false;
		
		// Types 4, 3 and 9 count here, which is wider than canHandleSettings in the context menu.
		if (setting.getType() == ElementSetting.LIST_TYPE_SETTING || 
				setting.getType() == ElementSetting.CONTAINER_TYPE_SETTING
				|| setting.getType() == ElementSetting.TABLE_TYPE_SETTING)
			return true;
		
		return false;
	}
	
	/**
	 * Returns the selected element in the table.
	 * 
	 * @return The selected element in the table. {@code null} if not found.
	 */
	public Object getSelectedElement() {
		return selectedElement;
	}
	
	/**
	 * Returns the control of this widget.
	 * 
	 * @return The control of this widget.
	 */
	public Control getControl() {
		return elementsTable.getControl();
	}

	/**
	 * Returns the setting associated with this widget.
	 * 
	 * @return The setting associated with this widget.
	 */
	public ElementSetting getSetting() {
		return setting;
	}
}
