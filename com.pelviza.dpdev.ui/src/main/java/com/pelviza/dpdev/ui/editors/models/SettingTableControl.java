/*
 * Shows the child settings of one setting as an editable two-column table in the settings editor.
 * It builds on AbstractSettingListControl, which holds the shared setting, elementsTable and
 * selectedElement fields. createTable builds the viewer and wires its content and decorated label
 * providers. It also keeps selectedElement in step with the viewer selection, so checkButtonStatus
 * can update the buttons. Adding a row clones the first template setting, attaches it to the
 * parent setting and refreshes the table, while editing (also reached by double-click) moves the
 * tree viewer selection to the chosen row.
 */
package com.pelviza.dpdev.ui.editors.models;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.TableElementSetting;
import com.pelviza.dpdev.ui.editors.providers.SettingEditingSupport;
import com.pelviza.dpdev.ui.editors.providers.SettingListContentProvider;
import com.pelviza.dpdev.ui.editors.providers.SettingListLabelProvider;
import com.pelviza.dpdev.ui.editors.providers.SettingsLabelDecorator;
import com.pelviza.dpdev.ui.editors.providers.TableDecoratingLabelProvider;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sub class of {@link AbstractSettingListControl} which is able to render
 * a {@link TableViewer} in the settings editor.
 */
public class SettingTableControl extends AbstractSettingListControl {
	
	/**
	 * Constructs a {@code TableViewer} containing {@code TableElementSetting} objects.
	 * 
	 * @param parent Custom group container that contains the table.
	 * @param style The style of the control to construct.
	 * @param setting The setting to get the table children from.
	 * @param cols The number of grid columns the table should span.
	 */
	public SettingTableControl(Composite parent, int style, ElementSetting setting, int cols) {
		super(parent, style, setting, cols);
	}
	
	@Override
	protected void createTable(Composite parent) {
		// SWT.SINGLE allows at most one selected row, which matches selectedElement holding a
		// single setting, and FULL_SELECTION highlights the whole row.
		elementsTable = new TableViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		// Fills and grabs spare space in both directions and spans 3 grid columns and 4 grid rows
		// of the parent layout.
		elementsTable.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 4));
		elementsTable.getTable().setHeaderVisible(true);
		elementsTable.getTable().setLinesVisible(false);
		// Stores this control on the SWT table, so code that holds only the Table widget can reach
		// back to it.
		elementsTable.getTable().setData(this);
		
		// A narrow 25-pixel leading column with no header text and no editing support, so it
		// cannot be edited in place.
		TableColumn c0 = new TableColumn(elementsTable.getTable(), SWT.CENTER);
		c0.setWidth(25);
		
		TableViewerColumn col1 = new TableViewerColumn(elementsTable, SWT.LEFT);
		col1.getColumn().setText("Identifier");
		col1.getColumn().setWidth(200);
		// The editing-support index counts only the editable columns: Identifier is table column 1
		// but passes 0, and Value is column 2 but passes 1.
		col1.setEditingSupport(new SettingEditingSupport(elementsTable, 0));
		
		TableViewerColumn col2 = new TableViewerColumn(elementsTable, SWT.LEFT);
		col2.getColumn().setText("Value");
		col2.getColumn().setWidth(200);
		col2.setEditingSupport(new SettingEditingSupport(elementsTable, 1));
		
		elementsTable.setContentProvider(new SettingListContentProvider());
		elementsTable.setLabelProvider(new TableDecoratingLabelProvider(new SettingListLabelProvider(), new SettingsLabelDecorator()));
		// The viewer input is the setting's child list, so a child added later shows up only after
		// the table is refreshed.
		elementsTable.setInput(setting.getChildren());
		
		elementsTable.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				// An empty selection yields a null first element, which clears selectedElement so
				// that the edit action does nothing.
				if (selection.getFirstElement() != null)
					selectedElement = (ElementSetting)selection.getFirstElement();
				else
					selectedElement = null;
				
				// Runs on every selection change, including when the selection is cleared, so
				// button states always follow the current row.
				checkButtonStatus();
			}
		});
		
		elementsTable.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e){
				// A double-click anywhere on the table, even on empty space, goes through the same
				// path as the edit action.
				handleEditPressed();
			}
		});
		
		// A disabled setting gets a disabled table and no context menu.
		elementsTable.getTable().setEnabled(setting.isEnabled());
		if(setting.isEnabled())
			createMenu();
	}
	
	@Override
	public String getButtonsElementName() {
		// Defaults to "setting"; only when there is exactly one template is that template's label
		// used, so one template labelled "Port" gives "Port", while two templates keep "setting".
		String elementName = "setting";
		if(setting.hasTemplateSettings()){
			if(setting.getTemplateSettings().size()==1)
				elementName = setting.getTemplateSettings().get(0).getLabel();
		}
		return elementName;
	}
	
	@Override
	protected void handleAddPressed() {
		TableElementSetting mySetting = null;
		if(setting.hasTemplateSettings()){
			try {
				// Only the first template is cloned, for the setting's owning element, and the
				// cast requires that template to be a TableElementSetting.
				mySetting = (TableElementSetting) setting.getTemplateSettings().get(0).clone(setting.getElement());
				// Default child settings are added before the value and label are reset to their
				// defaults.
				mySetting.addDefaultSettings();
				mySetting.setValue(mySetting.getDefaultValue());
				mySetting.setLabel(mySetting.getDefaultLabel());
				// For container settings, the new label is copied into a child named "name" when
				// one exists, so the two start out equal.
				if(mySetting.getType()==ElementSetting.CONTAINER_TYPE_SETTING)
					if(mySetting.getChild("name")!=null)
						mySetting.getChild("name").setValue(mySetting.getLabel());
			} catch (CloneNotSupportedException e1) {
				// A failed clone is only printed and mySetting stays null, so nothing is added
				// below.
				e1.printStackTrace();
			}
		}else
			showInputValueDialog("Add new element", "Enter the new element value:", "", mySetting, createValidator(mySetting));
		
		if(mySetting!=null){
			// The new setting is marked as a table element and linked to its element and parent
			// before its dependencies are associated and applied, and only then added to the
			// parent's children.
			mySetting.setAsTableElement();
			mySetting.setElement(setting.getElement());
			mySetting.setParent(setting);
			mySetting.associateDependence();
			mySetting.applySettingDependence();
			setting.addChild(mySetting);
			
			// Refreshes the table so the new child appears; list and container settings then also
			// get selected in the tree viewer so their nested content can be edited.
			refreshControl();
			if(mySetting.getType()==ElementSetting.LIST_TYPE_SETTING ||
					mySetting.getType()==ElementSetting.CONTAINER_TYPE_SETTING)
				changeTreeViewerSelection(mySetting);
		}
	}
	
	@Override
	protected void handleEditPressed() {
		// Does nothing when no row is selected.
		if (selectedElement != null)
			changeTreeViewerSelection(selectedElement);
	}

}
