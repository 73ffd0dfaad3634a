/*
 * Renders template rows as an icon and the element's label, whatever the column index. For device,
 * logger, presentation, service and static elements, the icon is loaded from the element's icon
 * path when that path names an existing regular file. Otherwise a fixed built-in image for that
 * kind is used. Any other object gets IMG_QUESTION_IMAGE. Listener calls are ignored.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import java.io.File;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class TemplatesLabelProvider implements ITableLabelProvider {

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
		// The instanceof checks run in this order, so an object matching several of these types
		// takes the first matching branch.
		if (element instanceof DeviceElement) {
			DeviceElement temp = (DeviceElement)element;
			File file = new File(temp.getIcon());
			// isFile rejects directories, so an icon path that points to a folder or to nothing
			// falls back to the built-in image.
			if (file.exists() && file.isFile())
				return DpDevUIPlugin.getElementImage(file.toString());
			return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
		}else if (element instanceof LoggerElement) {
			LoggerElement temp = (LoggerElement)element;
			File file = new File(temp.getIcon());
			if (file.exists() && file.isFile())
				return DpDevUIPlugin.getElementImage(file.toString());
			return DPDevUIImages.getImage("IMG_LOGGER_IMAGE");					
		}else if (element instanceof PresentationElement) {
			PresentationElement temp = (PresentationElement)element;
			File file = new File(temp.getIcon());
			if (file.exists() && file.isFile())
				return DpDevUIPlugin.getElementImage(file.toString());
			return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");					
		}else if (element instanceof ServiceElement) {
			ServiceElement temp = (ServiceElement)element;
			File file = new File(temp.getIcon());
			if (file.exists() && file.isFile())
				return DpDevUIPlugin.getElementImage(file.toString());
			// Service and static elements share the same fallback image.
			return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
		}else if (element instanceof StaticElement) {
			StaticElement temp = (StaticElement)element;
			File file = new File(temp.getIcon());
			if (file.exists() && file.isFile())
				return DpDevUIPlugin.getElementImage(file.toString());
			return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
		}else {
			return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
		}
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if(element instanceof AbstractYMlElement) {
			// The text is prefixed with two spaces; for example, a label of "Logger" is shown as "
			// Logger".
			return "  " + ((AbstractYMlElement)element).getLabel();
		}
		// Objects that are not AbstractYMlElement instances get the same prefix before "Unknown
		// element".
		return "  " + "Unknown element";
	}

}
