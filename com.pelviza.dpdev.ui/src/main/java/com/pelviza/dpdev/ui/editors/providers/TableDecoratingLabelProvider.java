package com.pelviza.dpdev.ui.editors.providers;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A decorating label provider for tables: the columns come from the base table label provider and
 * the image of the first column goes through the decorator.
 */
public class TableDecoratingLabelProvider extends DecoratingLabelProvider implements ITableLabelProvider {

	public TableDecoratingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
		super(provider, decorator);
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		Image image = ((ITableLabelProvider) getLabelProvider()).getColumnImage(element, columnIndex);
		if (columnIndex == 0 && getLabelDecorator() != null)
			return getLabelDecorator().decorateImage(image, element);
		return image;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		return ((ITableLabelProvider) getLabelProvider()).getColumnText(element, columnIndex);
	}
}
