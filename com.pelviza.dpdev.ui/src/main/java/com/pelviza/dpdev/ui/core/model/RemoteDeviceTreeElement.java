/*
 * Wraps a RemoteDevice as the root node of a deferred tree, where the workbench asks
 * fetchDeferredChildren for children in the background instead of calling getChildren. The fetch
 * turns the device's folders and files into RemoteFolderTreeElement and RemoteFileTreeElement
 * nodes and sets the device as each one's parent. Folder nodes later follow that parent link up to
 * the device when they list their own contents. Labels and images accept either this wrapper or
 * the bare RemoteDevice.
 */
package com.pelviza.dpdev.ui.core.model;

import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.ui.views.files.internal.RemoteDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Class representing a remote device (root)
 * 
 */
public class RemoteDeviceTreeElement implements IDeferredWorkbenchAdapter {

	// Empty array of objects
	private static final Object[] EMPTY_ARRAY = new Object[0];

	// Variable which stores the selected RemoteDevice
	private RemoteDevice device;

	public RemoteDeviceTreeElement(RemoteDevice device) {
		this.device = device;
	}

	/**
	 * Returns the selected device
	 * @return RemoteDevice
	 */
	public RemoteDevice getDevice() {
		return device;
	}

	/**
	 * Always empty, because this node's real children are delivered only through
	 * fetchDeferredChildren.
	 */
	public Object[] getChildren(Object o) {
		return EMPTY_ARRAY;
	}

	/**
	 * Both the wrapper and the bare device get the device icon; any other object gets null.
	 */
	public ImageDescriptor getImageDescriptor(Object object) {
		if (object instanceof RemoteDeviceTreeElement || object instanceof RemoteDevice)
			return DpDevBuildUIImages.getImageDescriptor("IMG_DEVICE_IMAGE");
		return null;
	}

	public String getLabel(Object o) {
		if (o instanceof RemoteDevice ||
				o instanceof RemoteDeviceTreeElement) {
			RemoteDevice dev;
			if (o instanceof RemoteDeviceTreeElement)
				dev = ((RemoteDeviceTreeElement)o).getDevice();
			else
				dev = (RemoteDevice)o;
			return dev.getName();
		}

		return null;
	}

	public Object getParent(Object o) {
		return null;
	}

	/**
	 * Input that is null or not a device still gets one empty batch, so the collector always
	 * receives a result before the monitor is finished.
	 */
	public void fetchDeferredChildren(Object object, IElementCollector collector, IProgressMonitor monitor) {
		if (object == null ||
				!(object instanceof RemoteDevice) &&
				!(object instanceof RemoteDeviceTreeElement)) {
			collector.add(new Object[0], monitor);
		} else {
			RemoteDevice device;
			if (object instanceof RemoteDevice)
				device = (RemoteDevice)object;
			else
				device = ((RemoteDeviceTreeElement)object).getDevice();
			Object [] files = (Object[])device.getChildren().toArray(new Object[device.getChildren().size()]);
			Object [] objects = new Object[files.length];
			// Each folder or file gets the device as its parent before it is wrapped; other child
			// types are passed through unwrapped.
			for (int i = 0; i < files.length; i++) {
				if (files[i] instanceof RemoteFolder) {
					((RemoteFolder)files[i]).setParent(device);
					objects[i] = new RemoteFolderTreeElement((RemoteFolder)files[i]);
				} else if (files[i] instanceof RemoteFile) {
					((RemoteFile)files[i]).setParent(device);
					objects[i] = new RemoteFileTreeElement((RemoteFile)files[i]);
				} else {
					objects[i] = files[i];
				}
			}
			// A device with no children still adds an empty batch, like the invalid-input branch.
			if (objects.length > 0)
				collector.add(objects, monitor);
			else
				collector.add(new Object[0], monitor);
		}
		// Always done
		monitor.done();
	}

	/**
	 * Always a container, so the root can be expanded and the deferred fetch is run.
	 */
	public boolean isContainer() {
		return true;
	}

	/**
	 * No scheduling rule, so the fetch job is not serialised against other jobs.
	 */
	public ISchedulingRule getRule(Object object) {
		return null;
	}

}
