package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders the elements of a category by their position in the YML file; categories and settings
 * keep the order their content provider gives.
 */
@SuppressWarnings("deprecation")
public class ElementsSorter extends ViewerSorter {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof AbstractYMlElement && e2 instanceof AbstractYMlElement)
			return ((AbstractYMlElement) e1).getPosition() - ((AbstractYMlElement) e2).getPosition();
		return 0;
	}
}
