/*
 * Supplies the table cells for rows of MeshElement objects: column 0 shows only an icon, columns 1
 * to 3 show text read from the element, and any other column gets null. Listener registration,
 * disposal and property checks do nothing, so these labels never announce changes.
 */
package com.pelviza.dpdev.internal.ui;

import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.workbench.rci.model.MeshElement;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class XBeeDevicesLabelProvider implements ITableLabelProvider {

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

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return DPDevUIImages.getImage("OBJECT_XBEE_ICON");
		default:
			return null;
		}
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Columns 1 to 3 cast the row to MeshElement, so every row given to this provider must be
		// one.
		switch (columnIndex) {
		case 1:
			return ((MeshElement)element).getMac();
		case 2:
			return ((MeshElement)element).getTypeName();
		case 3:
			return ((MeshElement)element).getDeviceTypeName();
		default:
			return null;
		}
	}
}
