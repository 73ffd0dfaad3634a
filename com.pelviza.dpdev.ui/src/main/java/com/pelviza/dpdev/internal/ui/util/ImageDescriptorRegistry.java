package com.pelviza.dpdev.internal.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Creates one image per image descriptor and keeps it until {@link #dispose()}.
 */
public class ImageDescriptorRegistry {

	private final Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	/**
	 * @return the image of the descriptor, created on first use; null for a null descriptor
	 */
	public synchronized Image get(ImageDescriptor descriptor) {
		if (descriptor == null)
			return null;
		Image image = images.get(descriptor);
		if (image == null) {
			image = descriptor.createImage();
			images.put(descriptor, image);
		}
		return image;
	}

	/**
	 * Disposes all the images created.
	 */
	public synchronized void dispose() {
		for (Image image : images.values())
			if (image != null)
				image.dispose();
		images.clear();
	}
}
