/*
 * Supplies the icon and text for rows of a table of Dia components, ignoring the column index.
 * Device, logger, presentation and service elements use the icon file their element names when it
 * exists as a regular file, and otherwise a fixed shared image for their kind; any other element
 * gets a question-mark image. Images loaded from files are cached per path and owned by this
 * provider, so they live until dispose frees them.
 */
package com.pelviza.dpdev.build.providers;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class DiaComponentsLabelProvider implements ITableLabelProvider {
	
	/**
	 * Images created from icon files, keyed by path; only these are disposed here, while the
	 * fallback images come from DpDevBuildUIImages and are not stored.
	 */
	private final Map<String, Image> fileImages = new HashMap<String, Image>();

	private Image getFileImage(String path) {
		Image image = fileImages.get(path);
		if (image == null) {
			// Loading happens once per distinct path, so a second element with the same icon
			// reuses the same Image instead of allocating another one.
			image = new Image(DPDevPlugin.getStandardDisplay(), path);
			fileImages.put(path, image);
		}
		return image;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void dispose() {
		for (Image image : fileImages.values()) {
			image.dispose();
		}
		// Clearing after disposal stops a later getFileImage call from returning a disposed image
		// for a cached path.
		fileImages.clear();
		
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// No property change ever makes the viewer refresh a label.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {

		if (element == null)
			return null;
		
		if (element instanceof DeviceElement){
			DeviceElement device = (DeviceElement)element;	
			File file = new File(device.getIcon());
			// The existence and regular-file checks send a missing path or a directory to the
			// fallback image instead of passing it to the Image constructor.
			if (file.exists() && file.isFile()){
				return getFileImage(file.toString());
			}else{
				return DpDevBuildUIImages.getImage("IMG_DEVICE_IMAGE");
			}
		}
		
		if (element instanceof LoggerElement){
			LoggerElement logger = (LoggerElement)element;	
			File file = new File(logger.getIcon());
			if (file.exists() && file.isFile()){
				return getFileImage(file.toString());
			}else{
				return DpDevBuildUIImages.getImage("IMG_LOGGER_IMAGE");
			}
		}
		
		if (element instanceof PresentationElement){
			PresentationElement cloud = (PresentationElement)element;	
			File file = new File(cloud.getIcon());
			if (file.exists() && file.isFile()){
				return getFileImage(file.toString());
			}else{
				return DpDevBuildUIImages.getImage("IMG_PRESENTATION_IMAGE");
			}
		}

		if (element instanceof ServiceElement){
			ServiceElement service = (ServiceElement)element;	
			File file = new File(service.getIcon());
			if (file.exists() && file.isFile()){
				return getFileImage(file.toString());
			}else{
				return DpDevBuildUIImages.getImage("IMG_ETOOL_CONFIGURE");
			}
		}

		return DpDevBuildUIImages.getImage("IMG_QUESTION_IMAGE");
		
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		if (element instanceof AbstractYMlElement) {
			// The label is prefixed with two spaces, so a label "Modem" shows as "  Modem".
			return new StringBuilder("  ").append(((AbstractYMlElement)element).getLabel()).toString();
		}

		return "  Unknown element";
	}
}
