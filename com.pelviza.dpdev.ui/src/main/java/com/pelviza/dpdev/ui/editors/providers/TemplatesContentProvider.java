/*
 * Turns a HashMap from template keys to inner string maps into viewer rows. getElements returns
 * the inner maps in the key set's iteration order, dropping the keys. Any input that is not a
 * HashMap, including null, gives null.
 */
package com.pelviza.dpdev.ui.editors.providers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TemplatesContentProvider implements IStructuredContentProvider {

	@SuppressWarnings("unchecked")
	@Override
	public Object[] getElements(Object inputElement) {
		if ((inputElement != null) && (inputElement instanceof HashMap<?, ?>)) {
			HashMap<String, HashMap<String, String>> temp = (HashMap<String, HashMap<String, String>>)inputElement;
			Object[] objects = new Object[temp.size()];
			Set<String> keySet = temp.keySet();
			Iterator<String> it = keySet.iterator();
			int i = 0;
			while (it.hasNext()) {
				// Each key is used only to look up its inner map, and that map becomes the row.
				objects[i] = temp.get(it.next());
				i++;
			}
			return objects;
		}
		return null;	
	}
	
	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
