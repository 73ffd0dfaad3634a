package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.Device;

import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the channels tree: the devices of the input map, each with its channels. A plain
 * String input (a connection error) shows as a single element.
 */
public class ChannelsContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map)
			return ((Map<?, ?>) inputElement).values().toArray();
		if (inputElement instanceof String)
			return new Object[] {inputElement};
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Device)
			return ((Device) parentElement).getChannels().toArray();
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Channel)
			return ((Channel) element).getParentDevice();
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof Device && ((Device) element).hasChannels();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
