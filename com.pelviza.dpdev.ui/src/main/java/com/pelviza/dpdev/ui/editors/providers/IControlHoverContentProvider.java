package com.pelviza.dpdev.ui.editors.providers;

import org.eclipse.swt.widgets.Control;

/**
 * Control hover content provider interface.
 * <p>
 * Implementing this interface allows to return the content that should
 * appear on a control hover event.
 * </p>
 */
public interface IControlHoverContentProvider extends com.pelviza.dpdev.build.providers.IControlHoverContentProvider {
	
	/**
	 * Returns the content to display in the tooltip on a hover event.
	 * 
	 * @param control The control that will display the tooltip.
	 * @return The content to display in the tooltip on a hover event.
	 */
	String getHoverContent(Control control);

}
