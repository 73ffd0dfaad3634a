/*
 * Provides in-place editing for one column of a table whose rows are TableElementSetting objects:
 * column 0 edits the setting's label and column 1 edits its value. For each cell, the viewer calls
 * getCellEditor to get a text or combo editor, chosen by the label type or the setting type. It
 * calls getValue to turn the stored string into what that editor holds, either a string or a list
 * index. It calls setValue to turn the edited result back into a string on the setting. After each
 * write, the row is redrawn and the AbstractSettingListControl kept as the table's data is
 * refreshed.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.TableElementSetting;
import com.pelviza.dpdev.ui.editors.models.AbstractSettingListControl;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Table;

/**
 * Sets up the setting editing for the table widget in the SettingListControl Class.
 */
public class SettingEditingSupport extends EditingSupport {
	
	// Attributes.
	private int column;
	private ColumnViewer viewer;
	/**
	 * Holds the editor built by the last getCellEditor call; it is returned unchanged when no
	 * branch assigns it, which happens when the column is neither 0 nor 1 or the element is not an
	 * ElementSetting.
	 */
	private CellEditor editor;
	
	/**
	 * Order matters: getValue maps a true-like string to index 0 and anything else to index 1, and
	 * setValue writes back the string at that index.
	 */
	private String[] boolValues = {"True", "False"};

	/**
	 * Class Constructor.
	 * @param viewer Viewer used for editing values.
	 * @param column Integer referencing the column to edit.
	 */
	public SettingEditingSupport(ColumnViewer viewer, int column) {
		super(viewer);
		this.column = column;
		this.viewer = viewer;
	}
	
	/**
	 * Overrides EditingSupport.canEdit(Object element)
	 */
	@Override
	protected boolean canEdit(Object element) {
		// Every row is editable here; a null editor from getCellEditor is what keeps other label
		// or setting types from being edited.
		return true;
	}

	/**
	 * Overrides EditingSupport.getCellEditor(Object element)
	 */
	@Override
	protected CellEditor getCellEditor(Object element) {		
		if(element instanceof ElementSetting) {
			// The cast assumes every ElementSetting row in this table is a TableElementSetting.
			TableElementSetting tempSetting = (TableElementSetting)element;
			switch (column) {
			case 0:
				switch(tempSetting.getLabelType()) {
				case 0: // String
				case 2: // Number
				case 7: // Number
				case 8:
					editor = new TextCellEditor(((TableViewer)viewer).getTable());
					break;
				case 1: // Boolean
					editor = new ComboBoxCellEditor(((TableViewer)viewer).getTable(), boolValues);
					break;
				case 6: // Combo
					// The combo items are the label's possible values in list order, and that
					// order is the index space getValue and setValue use.
					String[] vPos = new String[tempSetting.getLabelPossibleValues().size()];
					vPos = (String[])tempSetting.getLabelPossibleValues().toArray(vPos);  
					editor = new ComboBoxCellEditor(((TableViewer)viewer).getTable(), vPos);
					break;
				default:
					editor = null;
				}
				break;
			case 1:
				switch(tempSetting.getType()) {
				case ElementSetting.TEXT_TYPE_SETTING: // String
				case ElementSetting.FLOAT_TYPE_SETTING: // Number
				case ElementSetting.INTEGER_TYPE_SETTING: // Number
				case ElementSetting.MAC_TYPE_SETTING:
					editor = new TextCellEditor(((TableViewer)viewer).getTable());
					break;
				case ElementSetting.BOOLEAN_TYPE_SETTING: // Boolean
					editor = new ComboBoxCellEditor(((TableViewer)viewer).getTable(), boolValues);
					break;
				case ElementSetting.COMBO_TYPE_SETTING: // Combo
					String[] vPos = new String[tempSetting.getPossibleValues().size()];
					vPos = (String[])tempSetting.getPossibleValues().toArray(vPos);  
					editor = new ComboBoxCellEditor(((TableViewer)viewer).getTable(), vPos);
					break;
				default:
					editor = null;
				}
				break;
			default:
				break;
			}
		}
		return editor;
	}
	
	/**
	 * Overrides EditingSupport.getValue(Object element)
	 */
	@Override
	protected Object getValue(Object element) {
		TableElementSetting tempSetting = (TableElementSetting)element;
		switch (column) {
		case 0:
			switch(tempSetting.getLabelType()) {
			case 1: // Boolean
				// The match ignores case, so a label of "ON" gives index 0 and the combo shows
				// "True"; saving then rewrites the label as "True".
				if(tempSetting.getLabel().equalsIgnoreCase("true")||
				   tempSetting.getLabel().equalsIgnoreCase("yes")||
				   tempSetting.getLabel().equalsIgnoreCase("on")) {
					return 0;
				}else {
					return 1;
				}
			case 6: // Combo
				String[] vPos = new String[tempSetting.getLabelPossibleValues().size()];
				vPos = (String[])tempSetting.getLabelPossibleValues().toArray(vPos);
				for (int i=0; i<vPos.length; i++) {
					if(tempSetting.getLabel().equalsIgnoreCase(vPos[i])) {
						return i;
					}
				}
				// When the label matches no possible value, the combo starts on its first entry.
				return 0;
			default:
				return tempSetting.getLabel().toString();
			}
		case 1:
			switch(tempSetting.getType()) {
			case ElementSetting.BOOLEAN_TYPE_SETTING: // Boolean
				if(tempSetting.getValue().equalsIgnoreCase("true")||
				   tempSetting.getValue().equalsIgnoreCase("yes")||
				   tempSetting.getValue().equalsIgnoreCase("on")) {
					return 0;
				}else {
					return 1;
				}
			case ElementSetting.COMBO_TYPE_SETTING: // Combo
				String[] vPos = new String[tempSetting.getPossibleValues().size()];
				vPos = (String[])tempSetting.getPossibleValues().toArray(vPos);
				for (int i=0; i<vPos.length; i++) {
					if(tempSetting.getValue().equalsIgnoreCase(vPos[i])) {
						return i;
					}
				}
				return 0;
			default:
				return tempSetting.getValue().toString();
			}
		default:
			return null;
		}
	}
	
	/**
	 * Overrides EditingSupport.setValue(Object element, Object value)
	 */
	@Override
	protected void setValue(Object element, Object value) {
		TableElementSetting tempSetting = (TableElementSetting)element;		
		switch (column) {
		case 0:
			switch(tempSetting.getLabelType()) {
			case 1: // Boolean
				// A negative index means no combo entry was chosen, so the label is left as it
				// was.
				if((Integer)value < 0) break;
				tempSetting.setLabel(boolValues[(Integer)value]);
				break;
			case 6: // Combo
				String[] vPos = new String[tempSetting.getLabelPossibleValues().size()];
				vPos = (String[])tempSetting.getLabelPossibleValues().toArray(vPos);
				if((Integer)value < 0) break;
				tempSetting.setLabel(vPos[(Integer)value]);
				break;
			default: 
				// Text editors return a string, and String.valueOf stores it unchanged.
				tempSetting.setLabel(String.valueOf(value));
				break;
			}
			break;
		case 1:
			switch(tempSetting.getType()) {
			case ElementSetting.BOOLEAN_TYPE_SETTING: // Boolean
				if((Integer)value < 0) break;
				tempSetting.setValue(boolValues[(Integer)value]);
				break;
			case ElementSetting.COMBO_TYPE_SETTING: // Combo
				String[] vPos = new String[tempSetting.getPossibleValues().size()];
				vPos = (String[])tempSetting.getPossibleValues().toArray(vPos);
				if((Integer)value < 0) break;
				tempSetting.setValue(vPos[(Integer)value]);
				break;
			default:
				tempSetting.setValue(String.valueOf(value));
				break;
			}
		}
		// The row is redrawn first, then the owning control is refreshed; this requires the
		// table's data to hold that AbstractSettingListControl.
		getViewer().update(element, null);
		AbstractSettingListControl slc = (AbstractSettingListControl)((Table)viewer.getControl()).getData();
		slc.refreshControl();
	}
	
}
