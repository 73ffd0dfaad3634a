/*
 * Turns an ArrayList input into the element array a structured viewer shows. dispose and
 * inputChanged do nothing because no state is kept.
 */
package com.pelviza.dpdev.internal;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the IDigi devices.
 */
public class IDigiDevicesContentProvider implements IStructuredContentProvider {

	public void dispose() {}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Any other input type, including null, yields null rather than an empty array.
		if (inputElement instanceof ArrayList)
			return ((ArrayList<?>)inputElement).toArray();
		else
			return null;
	}
}
