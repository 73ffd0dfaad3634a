/*
 * Wraps an existing SWT image as an ImageDescriptor whose data is read back from that image.
 * Equality and hash code delegate to the wrapped image, so two descriptors of the same image
 * compare equal.
 */
package com.pelviza.dpdev.internal.ui.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class ImageImageDescriptor extends ImageDescriptor {
    private Image fImage;

    public ImageImageDescriptor(Image image) {
        fImage= image;
    }
    
    public ImageData getImageData() {
        return fImage.getImageData();
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass()))
            return false;
        
        return fImage.equals(((ImageImageDescriptor) obj).fImage);
    }
    
    public int hashCode() {
        return fImage.hashCode();
    }	

}
