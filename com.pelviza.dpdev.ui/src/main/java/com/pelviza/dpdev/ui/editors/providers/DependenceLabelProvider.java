/*
 * Labels device, logger, presentation and service elements in a list. For the image, it uses the
 * element's own icon file when that file exists on disk; otherwise it falls back to a built-in
 * type icon, or a question mark for unknown elements. The text is the element's label with its
 * name in brackets, plus the MAC address for devices that have one. Any other object gets the
 * question-mark image and null text.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import java.io.File;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class DependenceLabelProvider implements ILabelProvider {
	
	@Override
	public void addListener(ILabelProviderListener listener) {}

	@Override
	public void dispose() {}

	@Override
	public Image getImage(Object element) {
		if(element instanceof DeviceElement){
			DeviceElement myElement = (DeviceElement)element;
			// The icon string is treated as a file path, and it must both exist and be a regular
			// file, so a missing path or a directory falls back to the built-in icons.
			File imageFile = new File(myElement.getIcon());
			if(imageFile.exists() && imageFile.isFile()){
				// The custom icon is loaded through the plugin by its path string.
				return DpDevUIPlugin.getElementImage(imageFile.toString());
			}else {
				if(myElement.isUnknown())
					return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
				else
					return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
			}
		}else if(element instanceof LoggerElement){
			LoggerElement myElement = (LoggerElement)element;
			File imageFile = new File(myElement.getIcon());
			if(imageFile.exists() && imageFile.isFile()){
				return DpDevUIPlugin.getElementImage(imageFile.toString());
			}else {
				if(myElement.isUnknown())
					return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
				else
					return DPDevUIImages.getImage("IMG_LOGGER_IMAGE");
			}
		}else if(element instanceof PresentationElement){
			PresentationElement myElement = (PresentationElement)element;
			File imageFile = new File(myElement.getIcon());
			if(imageFile.exists() && imageFile.isFile()){
				return DpDevUIPlugin.getElementImage(imageFile.toString());
			}else {
				if(myElement.isUnknown())
					return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
				else
					return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
			}
		}else if(element instanceof ServiceElement){
			ServiceElement myElement = (ServiceElement)element;
			File imageFile = new File(myElement.getIcon());
			if(imageFile.exists() && imageFile.isFile()){
				return DpDevUIPlugin.getElementImage(imageFile.toString());
			}else {
				if(myElement.isUnknown())
					return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
				else
					return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
			}
		}
		
		// Reached for anything that is not one of the four element types, including null.
		return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
	}

	@Override
	public String getText(Object element) {
		if (element instanceof DeviceElement){
			DeviceElement myElement = (DeviceElement)element;
			// An empty MAC address gives "Sensor [s1]"; a MAC of "AA:BB" gives "Sensor [s1]
			// [AA:BB]". String.valueOf turns a null label into "null".
			if(myElement.getMacAddress().equals(""))
				return new StringBuilder(String.valueOf(myElement.getLabel())).append(" [").append(myElement.getName()).append("]").toString();
			else
				return new StringBuilder(String.valueOf(myElement.getLabel())).append(" [").append(myElement.getName()).append("] [").append(myElement.getMacAddress()).append("]").toString();
		}else if(element instanceof LoggerElement || element instanceof PresentationElement || element instanceof ServiceElement){
			// Loggers, presentations and services share one format, so they are handled through
			// their common base type.
			AbstractYMlElement myElement = (AbstractYMlElement)element;
			return new StringBuilder(String.valueOf(myElement.getLabel())).append(" [").append(myElement.getName()).append("]").toString();
		}
		
		// Unrecognised elements get no text.
		return null;
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means no property change ever forces a label update.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {}

}
