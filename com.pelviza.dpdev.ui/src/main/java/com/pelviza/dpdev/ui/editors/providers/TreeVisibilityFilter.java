/*
 * Decides which tree rows are shown. AbstractYMlElement rows and objects that are not settings
 * always pass. An ElementSetting row is hidden when its type is 10 or 11 or when isVisible returns
 * false.
 */
package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.ElementSetting;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class TreeVisibilityFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof AbstractYMlElement) {
			return true;
		}else if (element instanceof ElementSetting) {
			// Setting types 10 and 11 are never shown in the tree.
			if (((ElementSetting) element).getType() == 10 || ((ElementSetting) element).getType() == 11 || 
				!((ElementSetting) element).isVisible()) {
				return false;
			}
		}
		return true;
	}

}
