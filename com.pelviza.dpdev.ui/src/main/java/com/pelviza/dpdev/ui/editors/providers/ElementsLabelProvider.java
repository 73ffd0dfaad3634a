/*
 * Gives tree labels and images for category nodes, model elements and their settings. It also acts
 * as an ILabelDecorator that overlays an error marker on images of elements or settings that fail
 * validation. getImage picks the base icon, and decorateImage wraps it in an error overlay
 * obtained from a lazily created image descriptor registry. decorateText returns the text
 * unchanged.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diaelements.StaticElement;
import com.pelviza.dpdev.internal.ui.util.DpDevElementImageDescriptor;
import com.pelviza.dpdev.internal.ui.util.ImageDescriptorRegistry;
import com.pelviza.dpdev.internal.ui.util.ImageImageDescriptor;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Label provider which provides the label and image for every
 * element within the model.
 * 
 * @see Category
 * @see DeviceElement
 * @see LoggerElement
 * @see PresentationElement
 * @see ServiceElement
 * @see StaticElement
 * @see ElementSetting
 */
public class ElementsLabelProvider extends LabelProvider implements ILabelDecorator {
	
	/**
	 * Created on first use by getRegistry and reused afterwards.
	 */
	private ImageDescriptorRegistry fRegistry;
	/**
	 * When false, the plugin-wide registry is used instead of a private one; nothing shown here
	 * changes it.
	 */
	private boolean fUseNewRegistry= false;
	
	@Override
	public Image getImage(Object element) {
		// Category names are matched exactly, and any other name gets the question-mark image.
		if (element instanceof Category){
			Category category = (Category)element;
			if(category.getName().equals("Devices"))
				return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
			else if(category.getName().equals("Loggers"))
				return DPDevUIImages.getImage("IMG_LOGGER_IMAGE");
			else if(category.getName().equals("Presentations"))
				return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
			else if(category.getName().equals("Services"))
				return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
			return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
		} else if(element instanceof AbstractYMlElement){
			AbstractYMlElement myElement = (AbstractYMlElement)element;
			// A custom icon file takes priority over the type icons, and only if it exists and is
			// a regular file.
			File imageFile = new File(myElement.getIcon());
			if(imageFile.exists() && imageFile.isFile()){
				return DpDevUIPlugin.getElementImage(imageFile.toString());
			}else{
				// Unknown elements get the question mark even when their concrete type is known.
				if(myElement.isUnknown()){
					return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
				}else{
					if (element instanceof DeviceElement){
						return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
					}else if(element instanceof LoggerElement){
						return DPDevUIImages.getImage("IMG_LOGGER_IMAGE");
					}else if(element instanceof PresentationElement){
						return DPDevUIImages.getImage("IMG_PRESENTATION_IMAGE");
					}else if(element instanceof ServiceElement){
						return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
					}else if(element instanceof StaticElement){
						return DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE");
					}
				}
				// Reached by an AbstractYMlElement that is none of the five handled subclasses.
				return DPDevUIImages.getImage("IMG_QUESTION_IMAGE");
			}
		} else if(element instanceof ElementSetting){
			ElementSetting setting = (ElementSetting)element;
			// Float and integer settings share the number icon, and any type without a case, such
			// as code settings, gets the nested-setting icon like tables do.
			switch(setting.getType()){
				case ElementSetting.TEXT_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_STRING");
				case ElementSetting.FLOAT_TYPE_SETTING:
				case ElementSetting.INTEGER_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_NUMBER");
				case ElementSetting.BOOLEAN_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_BOOLEAN");
				case ElementSetting.COMBO_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_COMBO");
				case ElementSetting.LIST_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_LIST");
				case ElementSetting.TABLE_TYPE_SETTING:
					return DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
				case ElementSetting.CONTAINER_TYPE_SETTING:
					return DPDevUIImages.getImage("IMG_OBJECT_TYPE_OBJECT");
				case ElementSetting.MAC_TYPE_SETTING:
					return DPDevUIImages.getImage("OBJECT_XBEE_ICON");
				default:
					return DPDevUIImages.getImage("OBJECT_NESTED_SETTING_ICON");
			}
		}
		// Objects of any other kind get no image.
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof Category){
			Category category = (Category)element;
			return category.getName(); 
		} else if (element instanceof DeviceElement){
			DeviceElement myElement = (DeviceElement)element;
			// Same scheme as the dependence labels but with " ... " before the name: "Sensor ...
			// [s1]" or "Sensor ... [s1] [AA:BB]".
			if(myElement.getMacAddress().equals(""))
				return new StringBuilder(String.valueOf(myElement.getLabel())).append(" ... [").append(myElement.getName()).append("]").toString();
			else
				return new StringBuilder(String.valueOf(myElement.getLabel())).append(" ... [").append(myElement.getName()).append("] [").append(myElement.getMacAddress()).append("]").toString();
		}else if(element instanceof LoggerElement || element instanceof PresentationElement || element instanceof ServiceElement){
			AbstractYMlElement myElement = (AbstractYMlElement)element;
			return new StringBuilder(String.valueOf(myElement.getLabel())).append(" ... [").append(myElement.getName()).append("]").toString();
		}else if(element instanceof StaticElement){
			StaticElement myElement = (StaticElement)element;
			return myElement.getLabel();
		}else if(element instanceof ElementSetting){
			ElementSetting setting = (ElementSetting)element;
			
			// Required settings are prefixed with "*".
			String required = "";
			if(setting.isRequired())
				required = "*";
			
			// The composite-type suffixes are checked first, so they win over the list- and
			// table-element forms; a required list labelled "Ports" gives "*Ports (List)".
			if(setting.getType()==ElementSetting.TABLE_TYPE_SETTING)
				return new StringBuilder(required).append(setting.getLabel()).append(" (Table)").toString();
			if(setting.getType()==ElementSetting.LIST_TYPE_SETTING)
				return new StringBuilder(required).append(setting.getLabel()).append(" (List)").toString();
			if(setting.getType()==ElementSetting.CODE_TYPE_SETTING)
				return new StringBuilder(required).append(setting.getLabel()).append(" (Code)").toString();
			if(setting.getType()==ElementSetting.CONTAINER_TYPE_SETTING)
				return new StringBuilder(required).append(setting.getLabel()).append(" (Object)").toString();
			// A list element shows only its value, a table element shows "Host : localhost", and
			// any other setting shows "Host ... [localhost]".
			if(setting.isListElement())
				return new StringBuilder(required).append(setting.getValue()).toString();
			else if(setting.isTableElement())
				return new StringBuilder(required).append(setting.getLabel()).append(" : ").append(setting.getValue()).toString();
			else
				return new StringBuilder(required).append(setting.getLabel()).append(" ... [").append(setting.getValue()).append("]").toString();
		}
		return null;
	}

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
	public Image decorateImage(Image image, Object element) {
		// A null element gets a null image rather than the image passed in.
		if (element != null){
			// Elements and settings are each checked with their own validation method; a valid one
			// keeps the image it was given.
			if((element instanceof AbstractYMlElement && !((AbstractYMlElement)element).validateElement()))
				return getImageWithError(image);
			if((element instanceof ElementSetting && !((ElementSetting)element).validateSetting()))
				return getImageWithError(image);
		} else
			return null;
		return image;
	}

	@Override
	public String decorateText(String text, Object element) {
		return text;
	}
	
	private ImageDescriptorRegistry getRegistry() {
		// The registry is chosen on the first call and cached in fRegistry.
		if (fRegistry == null)
			fRegistry = fUseNewRegistry ? new ImageDescriptorRegistry() : DpDevUIPlugin.getImageDescriptorRegistry();
		return fRegistry;
	}
	
	private Image getImageWithError(Image image){
		// The existing image is wrapped as the base of a composite descriptor sized to the base
		// image's bounds, so the decorated image keeps the original size.
		ImageDescriptor baseImage = new ImageImageDescriptor(image);
		Rectangle bounds = image.getBounds();
		// 64 is the error overlay flag
		return getRegistry().get(new DpDevElementImageDescriptor(baseImage, 64, new Point(bounds.width, bounds.height)));
	}

}
