/* Stand-in for the workbench framework's remote configuration UIImages, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the remote configurations, drawn in code (16x16, a coloured square with a dark
 * border on a transparent background). The images live as long as the display.
 */
public final class UIImages {

	/** Device connected: a green square. */
	public static final String IMG_DEVICE_CONNECTED = "IMG_DEVICE_CONNECTED";
	/** Device not connected: a grey square. */
	public static final String IMG_DEVICE_DISCONNECTED = "IMG_DEVICE_DISCONNECTED";

	private static final Map<String, Image> images = new HashMap<String, Image>();
	private static boolean disposalRegistered;

	private UIImages() {
	}

	/**
	 * Returns the shared image of the key, or null for an unknown key. Do not dispose it.
	 */
	public static synchronized Image getImage(String key) {
		Image image = images.get(key);
		if (image != null && !image.isDisposed())
			return image;
		ImageDescriptor descriptor = getImageDescriptor(key);
		if (descriptor == null)
			return null;
		final Display display = RemoteConfigurationPlugin.getStandardDisplay();
		image = descriptor.createImage(display);
		images.put(key, image);
		if (!disposalRegistered) {
			disposalRegistered = true;
			// disposeExec must be called in the display's thread.
			display.asyncExec(() -> display.disposeExec(UIImages::disposeImages));
		}
		return image;
	}

	/** Returns the descriptor of the key, or null for an unknown key. */
	public static ImageDescriptor getImageDescriptor(String key) {
		final RGB colour;
		if (IMG_DEVICE_CONNECTED.equals(key))
			colour = new RGB(40, 170, 40);
		else if (IMG_DEVICE_DISCONNECTED.equals(key))
			colour = new RGB(160, 160, 160);
		else
			return null;
		// Drawn for 100% zoom only; SWT scales it for other zooms.
		return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? square(colour) : null);
	}

	private static synchronized void disposeImages() {
		for (Image image : images.values())
			image.dispose();
		images.clear();
	}

	private static ImageData square(RGB fill) {
		RGB border = new RGB(fill.red / 2, fill.green / 2, fill.blue / 2);
		ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		byte[] alpha = new byte[16 * 16];
		int fillPixel = data.palette.getPixel(fill);
		int borderPixel = data.palette.getPixel(border);
		for (int y = 3; y <= 12; y++) {
			for (int x = 3; x <= 12; x++) {
				boolean edge = x == 3 || x == 12 || y == 3 || y == 12;
				data.setPixel(x, y, edge ? borderPixel : fillPixel);
				alpha[y * 16 + x] = (byte) 255;
			}
		}
		data.alphaData = alpha;
		return data;
	}
}
