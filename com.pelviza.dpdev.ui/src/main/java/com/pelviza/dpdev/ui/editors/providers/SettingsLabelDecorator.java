package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.internal.ui.util.DpDevElementImageDescriptor;
import com.pelviza.dpdev.internal.ui.util.ImageImageDescriptor;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Puts the error overlay on the image of a list or table row whose setting is not valid.
 */
public class SettingsLabelDecorator extends LabelProvider implements ILabelDecorator {

	@Override
	public Image decorateImage(Image image, Object element) {
		if (image != null && element instanceof ElementSetting && !((ElementSetting) element).validateSetting()) {
			Rectangle bounds = image.getBounds();
			// 64 is the error overlay flag
			return DpDevUIPlugin.getImageDescriptorRegistry().get(new DpDevElementImageDescriptor(
					new ImageImageDescriptor(image), 64, new Point(bounds.width, bounds.height)));
		}
		return image;
	}

	@Override
	public String decorateText(String text, Object element) {
		return text;
	}
}
