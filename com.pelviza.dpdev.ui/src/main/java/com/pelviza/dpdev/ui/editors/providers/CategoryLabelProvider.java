/*
 * Supplies the icon and text for table rows whose elements are plain category name strings. A
 * fixed set of names maps to images and any other name gets the question-mark image. The text is
 * the name with two leading spaces. Listener registration is ignored, and isLabelProperty returns
 * false, so no property change triggers relabelling.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.ui.DPDevUIImages;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class CategoryLabelProvider implements ITableLabelProvider{

	@Override
	public void addListener(ILabelProviderListener listener) {}

	@Override
	public void dispose() {}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {}

	@Override
	public Image getColumnImage(Object element, int colIndex) {
		// The element must be a String, and the comparison is case-sensitive; colIndex is ignored,
		// so every column gets the same image.
		if(((String)element).equals("Devices"))
			return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
		else if(((String)element).equals("Loggers"))
			return DPDevUIImages.getImage("IMG_LOGGER_IMAGE");
		else if(((String)element).equals("Presentations"))
			return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
		else if(((String)element).equals("Services"))
			return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
		else if(((String)element).equals("Static Elements"))
			return DPDevUIImages.getImage("IMG_STATIC_ELEMENTS");
		
		return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
	}

	@Override
	public String getColumnText(Object element, int colIndex) {
		// For example, "Devices" becomes "  Devices".
		String text = new StringBuilder("  ").append((String)element).toString();
		return text;
	}

}
