/*
 * Draws the base image at the origin, then one overlay at the bottom-left, chosen from the flag
 * bits. Equality covers the base image, the flags and the size. As a result, a map keyed by
 * descriptors, such as ImageDescriptorRegistry, reuses a single image for equal ones.
 */
package com.pelviza.dpdev.internal.ui.util;

import com.pelviza.dpdev.ui.DPDevUIImages;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An element image with the error or warning overlay in its bottom-left corner.
 */
public class DpDevElementImageDescriptor extends CompositeImageDescriptor {

	/** Flag for the warning overlay. */
	public static final int WARNING = 0x020;
	/** Flag for the error overlay; it wins over the warning one. */
	public static final int ERROR = 0x040;

	private final ImageDescriptor fBaseImage;
	private final int fFlags;
	private final Point fSize;

	public DpDevElementImageDescriptor(ImageDescriptor baseImage, int flags, Point size) {
		fBaseImage = baseImage;
		fFlags = flags;
		fSize = size;
	}

	@Override
	protected Point getSize() {
		return fSize;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		ImageData base = fBaseImage.getImageData();
		if (base != null)
			drawImage(base, 0, 0);
		// ERROR is tested first, so flags 0x060 (both bits set) give the error overlay.
		ImageDescriptor overlay = (fFlags & ERROR) != 0 ? DPDevUIImages.DESC_OVR_ERROR
				: (fFlags & WARNING) != 0 ? DPDevUIImages.DESC_OVR_WARNING : null;
		if (overlay != null) {
			ImageData data = overlay.getImageData();
			// For example, with a size 16 high and an overlay 7 high, the overlay is drawn at y =
			// 9, flush with the bottom edge.
			if (data != null)
				drawImage(data, 0, fSize.y - data.height);
		}
	}

	@Override
	public boolean equals(Object object) {
		// Comparing exact classes rather than using instanceof keeps a subclass instance unequal
		// to this class, so equals stays symmetric.
		if (object == null || !getClass().equals(object.getClass()))
			return false;
		DpDevElementImageDescriptor other = (DpDevElementImageDescriptor) object;
		return fBaseImage.equals(other.fBaseImage) && fFlags == other.fFlags && fSize.equals(other.fSize);
	}

	@Override
	public int hashCode() {
		// The hash uses the same three fields as equals, so equal descriptors hash alike.
		return fBaseImage.hashCode() ^ fFlags ^ fSize.hashCode();
	}
}
