package com.pelviza.dpdev.ui.editors.providers;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.ElementSetting;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the YML editor: the categories of a {@link CategorySet}, their elements and the
 * elements' settings. The children of a category that does not show itself as a root (static
 * elements) are shown at root level.
 */
public class ElementsContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof CategorySet) {
			ArrayList<Object> roots = new ArrayList<Object>();
			for (Category category : ((CategorySet) inputElement).getCategories()) {
				if (category.showRootElement())
					roots.add(category);
				else if (category.getChildren() != null)
					roots.addAll(category.getChildren().values());
			}
			return roots.toArray();
		}
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Category) {
			if (((Category) parentElement).getChildren() != null)
				return ((Category) parentElement).getChildren().values().toArray();
		} else if (parentElement instanceof AbstractYMlElement) {
			if (((AbstractYMlElement) parentElement).getSettings() != null)
				return ((AbstractYMlElement) parentElement).getSettings().toArray();
		} else if (parentElement instanceof ElementSetting) {
			if (((ElementSetting) parentElement).getChildren() != null)
				return ((ElementSetting) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof ElementSetting) {
			if (((ElementSetting) element).getParent() != null)
				return ((ElementSetting) element).getParent();
			return ((ElementSetting) element).getElement();
		} else if (element instanceof AbstractYMlElement) {
			Category category = ((AbstractYMlElement) element).getCategory();
			if (category != null && category.showRootElement())
				return category;
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
