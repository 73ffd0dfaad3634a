/*
 * Shows the child settings of one setting as a single-selection table and adds or edits those
 * children through value dialogs chosen by setting type. createTable feeds the viewer from the
 * setting's children and keeps selectedElement in step with the table selection; handleEditPressed
 * and checkButtonStatus read that field, and a double-click leads to handleEditPressed.
 * handleAddPressed clones the first template setting, gives it a free name, asks for a value, then
 * links it to this setting and refreshes. List and container children get no value dialog; they
 * are edited by selecting them in the tree.
 */
package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.ui.editors.providers.SettingListContentProvider;
import com.pelviza.dpdev.ui.editors.providers.SettingListLabelProvider;
import com.pelviza.dpdev.ui.editors.providers.SettingsLabelDecorator;
import com.pelviza.dpdev.ui.editors.providers.TableDecoratingLabelProvider;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/***********************************************************************************
 * This class defines a list view of the child settings of a setting, used in
 * the DiaDev tool.
 */
public class SettingListControl extends AbstractSettingListControl
{

	/**
	 * The base constructor Initializes the control
	 * 
	 * @param parent - the parent composite
	 * @param style - the style of the setting section
	 * @param setting - the setting node associated with this control
	 * @param wSpan - the horizontal span
	 */
	public SettingListControl(Composite parent,
							int style,
							ElementSetting setting,
							int wSpan)
	{
		super(parent, style, setting, wSpan);
	}
	
	/***********************************************************************************
	 * Creates the table for the Setting List Viewer.
	 * @param parent - the parent composite of the table
	 */
	protected void createTable(Composite parent)
	{
		elementsTable = new TableViewer(parent, 
				 										SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
		// Spans 3 columns and 4 rows of the parent grid and grabs spare space both ways, so the
		// table grows with the section.
		elementsTable.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 4));
		elementsTable.getTable().setHeaderVisible(false);
		elementsTable.getTable().setLinesVisible(false);
		
		// Two columns: a 25-pixel centred one for the icon and a 200-pixel one for the value text;
		// the "Value" title is not seen because the header is hidden.
		TableColumn iconColumn = new TableColumn(elementsTable.getTable(), SWT.CENTER);
		iconColumn.setWidth(25);
		TableColumn labelColumn = new TableColumn(elementsTable.getTable(), SWT.LEFT);
		labelColumn.setText("Value");
		labelColumn.setWidth(200);
		
		elementsTable.setContentProvider(new SettingListContentProvider());
		elementsTable.setLabelProvider(new TableDecoratingLabelProvider(new SettingListLabelProvider(), 
																																		new SettingsLabelDecorator()));
		elementsTable.setInput(setting.getChildren());

		elementsTable.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				StructuredSelection selection = (StructuredSelection)event.getSelection();
				// An empty selection sets selectedElement to null so later edits cannot act on a
				// row that is no longer selected; checkButtonStatus runs afterwards so the buttons
				// match the new state.
				if(selection.getFirstElement() != null)
				{
					selectedElement = (ElementSetting)selection.getFirstElement();
				}
				else
				{
					selectedElement = null;
				}
				checkButtonStatus();
			}
		});
		elementsTable.getTable().addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				handleEditPressed();
			}
		});
		// For a disabled setting the table is greyed out and no context menu is built.
		elementsTable.getTable().setEnabled(setting.isEnabled());
		if(setting.isEnabled())
		{
			createMenu();
		}
	}
	
	public String getButtonsElementName()
	{
		String elementName = "element";
		// The template label is used only when there is exactly one template; with none, or with
		// two or more, the name stays "element".
		if(setting.hasTemplateSettings() && setting.getTemplateSettings().size() == 1)
		{ //get the element name from template settings
			elementName = ((ElementSetting)setting.getTemplateSettings().get(0)).getLabel();
		}
		return elementName;
	}
	
	/**
	 * Handler called when adding a new item to the list using the Add button
	 */
	protected void handleAddPressed()
	{
		ElementSetting mySetting = null;
		if(setting.hasTemplateSettings())
		{
			try
			{
				// The clone is bound to the owning element; its label becomes the first free name
				// based on the template label, while templateLabel keeps the template label for
				// the dialog texts.
				mySetting = (ElementSetting)((ElementSetting)setting.getTemplateSettings().get(0)).clone(setting.getElement());
				String templateLabel = mySetting.getLabel();
				mySetting.setLabel(setting.getFirstFreeName(mySetting.getLabel()));
				mySetting.addDefaultSettings();
				if(!isListOrContainer(mySetting))
				{
					switch(mySetting.getType())
					{
					case ElementSetting.BOOLEAN_TYPE_SETTING:
						boolean initialValue = false;
						// The current value counts as true when its trimmed text is "true", "yes"
						// or "on" in any case, so " Yes " starts the dialog checked.
						if(mySetting.getValue().trim().equalsIgnoreCase("true") ||
								mySetting.getValue().trim().equalsIgnoreCase("yes") ||
								mySetting.getValue().trim().equalsIgnoreCase("on")) 
						{
							initialValue = true;
						}
						// A cancelled boolean, combo or MAC dialog sets mySetting to null so
						// nothing is added. The default branch ignores the dialog result and
						// relies on the blank-value check further down instead.
						if(!showBooleanValueDialog("Add new " + templateLabel + " element", "Select the new " + templateLabel + " element value:", 
								initialValue, mySetting))
						{
							mySetting = null;
						}
						break;
					case ElementSetting.COMBO_TYPE_SETTING:
						if(!showComboValueDialog("Add new " + templateLabel + " element", "Select the new " + templateLabel + " element value:", 
								mySetting.getDefaultValue(), mySetting))
						{
							mySetting = null;
						}
						break;
					case ElementSetting.MAC_TYPE_SETTING:
						if(!showMacValueDialog("Add new " + templateLabel + " element", "Select the new " + templateLabel + " element value:", 
								"", mySetting, createValidator(mySetting)))
						{
							mySetting = null;
						}
						break;
					default:
						showInputValueDialog("Add new " + templateLabel + " element", "Enter the new " + templateLabel + " element value:", 
								mySetting.getDefaultValue(), mySetting, createValidator(mySetting));
						break;
					}
				}
				else
				{ //also update the name setting value
					// A container's "name" child is kept equal to the new label, so the tree and
					// the name setting show the same name.
					if(mySetting.getType() == ElementSetting.CONTAINER_TYPE_SETTING && mySetting.getChild("name") != null)
					{
						mySetting.getChild("name").setValue(mySetting.getLabel());
					}
				}
			}
			catch (CloneNotSupportedException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			showInputValueDialog("Add new element", "Enter the new element value:", 
					"", mySetting, createValidator(mySetting));
		}

		// Lists and containers are added even with no value; any other kind needs a value that is
		// not blank after trimming, so "  " adds nothing.
		if(mySetting != null && (isListOrContainer(mySetting) ||
				(mySetting.getValue() != null &&
				mySetting.getValue().trim().length() > 0)))
		{
			// The element and the parent are set before the dependence calls so those calls see
			// the final place of the setting; it joins the parent's children only after that, and
			// the table is then refreshed.
			mySetting.setAsListElement();
			mySetting.setElement(setting.getElement());
			mySetting.setParent(setting);
			mySetting.associateDependence();
			mySetting.applySettingDependence();
			setting.addChild(mySetting);
			refreshControl();
			// Only container and list children move the tree selection, since those are edited
			// there rather than in this list.
			if(mySetting.getType() == ElementSetting.CONTAINER_TYPE_SETTING ||
			   mySetting.getType() == ElementSetting.LIST_TYPE_SETTING) //select the new setting in the tree
			{
				changeTreeViewerSelection(mySetting);
			}
		}
	}
	
	/**
	 * Handler called when editing an existing (selected) item from the list 
	 * using the Edit button
	 */
	protected void handleEditPressed()
	{
		if(selectedElement != null)
		{
			// List and container children open in the tree instead of a dialog, and that path does
			// not refresh this table.
			if(isListOrContainer(selectedElement))
			{
				changeTreeViewerSelection(selectedElement); //lists and setting containers only allowed to be edited from the tree
			}
			else
			{
				String elementLabel = "element"; 
				if(setting.hasTemplateSettings())
				{
					// With a template, the template label is put before "element" in the dialog
					// texts.
					elementLabel = ((ElementSetting)setting.getTemplateSettings().get(0)).getLabel() + " " + elementLabel;
				}
				switch(selectedElement.getType())
				{
				case ElementSetting.BOOLEAN_TYPE_SETTING:
					boolean initialValue = false;
					if(selectedElement.getValue().trim().equalsIgnoreCase("true") ||
							selectedElement.getValue().trim().equalsIgnoreCase("yes") ||
							selectedElement.getValue().trim().equalsIgnoreCase("on")) 
					{
						initialValue = true;
					}
					showBooleanValueDialog("Edit " + elementLabel + " element", "Select the new " + elementLabel + " element value:", 
							initialValue, selectedElement);
					break;
				case ElementSetting.COMBO_TYPE_SETTING:
					// The combo and MAC dialogs start from the current value, where adding used
					// the default value or an empty string.
					showComboValueDialog("Edit " + elementLabel + " element", "Select the new " + elementLabel + " element value:", 
							selectedElement.getValue(), selectedElement);
					break;
				case ElementSetting.MAC_TYPE_SETTING:
					showMacValueDialog("Edit " + elementLabel + " element", "Select the new " + elementLabel + " element value:", 
							selectedElement.getValue(), selectedElement, createValidator(selectedElement));
					break;
				default:
					showInputValueDialog("Edit " + elementLabel, "Enter the new value for the " + elementLabel, 
							selectedElement.getValue(), selectedElement, createValidator(selectedElement));
					break;
				}
				
				//refresh in any case
				refreshControl();
			}
		}
	}
}
