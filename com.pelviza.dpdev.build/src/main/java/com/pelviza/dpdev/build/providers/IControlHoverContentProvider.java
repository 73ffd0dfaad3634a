package com.pelviza.dpdev.build.providers;

import org.eclipse.swt.widgets.Control;

/**
 * Supplies the hover text to show for a given control.
 */
public interface IControlHoverContentProvider {
	
	/**
	 * Returns the hover content of a control.
	 * 
	 * @param control Control for which hover content has been requested.
	 * 
	 * @return Hover content for the given control.
	 */
	String getHoverContent(Control control);

}
