package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.Device;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the channels tree: device names, and channel names with their units.
 */
public class ChannelsLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof Device)
			return ((Device) element).getName();
		if (element instanceof Channel) {
			Channel channel = (Channel) element;
			String units = channel.getUnits();
			if (units == null || units.length() == 0)
				return channel.getName();
			return channel.getName() + " (" + units + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return String.valueOf(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof Device)
			return DPDevUIImages.getImage(DPDevUIImages.IMG_DEVICE);
		if (element instanceof Channel) {
			Channel channel = (Channel) element;
			if (channel.isNumeric())
				return DPDevUIImages.getImage(DPDevUIImages.IMG_OBJECT_TYPE_NUMBER);
			if (channel.isBoolean())
				return DPDevUIImages.getImage(DPDevUIImages.IMG_OBJECT_TYPE_BOOLEAN);
			return DPDevUIImages.getImage(DPDevUIImages.IMG_OBJECT_TYPE_STRING);
		}
		return DPDevUIImages.getImage(DPDevUIImages.IMG_WARNING);
	}
}
