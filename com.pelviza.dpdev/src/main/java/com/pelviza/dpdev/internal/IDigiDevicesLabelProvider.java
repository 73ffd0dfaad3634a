/*
 * Fills table cells for device rows. Column 0 shows only a connected or disconnected icon, and
 * columns 1 through 5 show IP, MAC address, description, product and ID text. Each element is cast
 * to IDigiDevice, so the viewer's input must hold only such objects.
 */
package com.pelviza.dpdev.internal;

import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.remoteConfiguration.UIImages;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the IDigi devices table.
 */
public class IDigiDevicesLabelProvider implements ITableLabelProvider {

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		switch (columnIndex){
		case 0:
			if (((IDigiDevice)element).isConnected())
				return UIImages.getImage("IMG_DEVICE_CONNECTED");
			else
				return UIImages.getImage("IMG_DEVICE_DISCONNECTED");
		}
		// Every column other than 0 gets no image.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		switch (columnIndex){
		case 1:
			return ((IDigiDevice)element).getIP();
		case 2:
			return ((IDigiDevice)element).getMacAddress();
		case 3:
			return ((IDigiDevice)element).getDescription();
		case 4:
			return ((IDigiDevice)element).getProduct();
		case 5:
			return ((IDigiDevice)element).getID();
		}
		// Column 0 and any index past 5 return null text, so the icon column has no label.
		return null;
	}

	public void addListener(ILabelProviderListener listener) {}

	public void dispose() {}

	/**
	 * Returning false means no property change makes the viewer relabel an element.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {}
}
