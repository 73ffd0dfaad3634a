/*
 * Supplies icons and text for a table of ElementSetting rows. Column 0 shows only an icon, picked
 * by setting type. Column 1 shows a label, and column 2 shows a value, with placeholders when a
 * table element's value is empty. The tree-view methods getImage and getText return null. Listener
 * registration is ignored, and isLabelProperty always returns false.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.ui.DPDevUIImages;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class SettingListLabelProvider implements ILabelProvider, ITableLabelProvider {

	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	// PROVIDER FOR A TABLE VIEW !!!
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0: // Name column.
			ElementSetting es = (ElementSetting)element;
			switch (es.getType()) {
			case ElementSetting.TEXT_TYPE_SETTING: // String
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_STRING");
			case ElementSetting.BOOLEAN_TYPE_SETTING: // Boolean
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_BOOLEAN");
			case ElementSetting.FLOAT_TYPE_SETTING: // Number
			case ElementSetting.INTEGER_TYPE_SETTING:
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_NUMBER");
			case ElementSetting.CONTAINER_TYPE_SETTING: // Object
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_OBJECT");
			case ElementSetting.LIST_TYPE_SETTING: // List
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_LIST");
			case ElementSetting.COMBO_TYPE_SETTING: // Combo
				return DPDevUIImages.getImage("IMG_OBJECT_TYPE_COMBO");
			case ElementSetting.MAC_TYPE_SETTING: // XBee
				return DPDevUIImages.getImage("OBJECT_XBEE_ICON");
			case ElementSetting.TABLE_TYPE_SETTING: // Nested table
				return DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
			default:
				// Types not listed get the nested-setting icon, the same one used for table
				// settings.
				return DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
			}
		default:
			return null;
		}
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		ElementSetting tempSet = (ElementSetting)element;
		switch (columnIndex) {
		case 1:
			// Label column.
			if (tempSet.isListElement()) {
				// For a list element, the value is shown, or the label when the value is empty;
				// for example, value "" with label "Port" shows "Port".
				if (tempSet.getValue().equals(""))
					return tempSet.getLabel();
				else
					return tempSet.getValue();
			}else {
				// Rows that are neither list nor table elements fall through to the final return
				// and get no text in this column.
				if (tempSet.isTableElement())
					return tempSet.getLabel();
			}
			break;
		case 2:
			// Value Column.
			if (tempSet.isTableElement()) {
				// A table element with an empty value shows its type in brackets instead, for
				// example "(List)" for a list setting, and "(Unknown)" for any other type.
				if ((tempSet != null) && (!tempSet.getValue().equals("")))
					return tempSet.getValue();
				else { 
					if (tempSet.getType() == ElementSetting.LIST_TYPE_SETTING)
						return "(List)";
					if (tempSet.getType() == ElementSetting.TABLE_TYPE_SETTING)
						return "(Table)";
					if (tempSet.getType() == ElementSetting.CONTAINER_TYPE_SETTING)
						return "(Object)";
					return "(Unknown)";
				}
			}else {
				return tempSet.getValue();
			}
		}
		// Column 0 and any index other than 1 or 2 get no text, so column 0 shows the icon alone.
		return null;
	}

	// PROVIDER FOR A TREE VIEW !!!
	
	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object element) {
		return null;
	}
}
