/*
 * Folder node of the remote file tree that loads its contents from the device on demand. When the
 * wrapped RemoteFolder has no cached children, the fetch follows parent links up to the owning
 * RemoteDevice, asks it for the listing of the folder's path, and wraps each entry as a folder or
 * file node. Those nodes are stored back into the folder as its children, so a later expand reuses
 * the list. The same parent links that the lookup walks are set here on the new entries, which
 * lets deeper folders find the device in turn.
 */
package com.pelviza.dpdev.ui.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.ui.views.files.internal.RemoteDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Class representing a folder element in the file listing
 * 
 */
public class RemoteFolderTreeElement implements IDeferredWorkbenchAdapter {

	private static final Object[] EMPTY_ARRAY = new Object[0];

	private RemoteFolder remoteFolder;

	public RemoteFolderTreeElement(RemoteFolder remoteFolder) {
		this.remoteFolder = remoteFolder;
	}

	public RemoteFolder getRemoteFolder() {
		return remoteFolder;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object o) {
		return EMPTY_ARRAY;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getImageDescriptor(java.lang.Object)
	 */
	public ImageDescriptor getImageDescriptor(Object object) {
		// The wrapper and the bare folder both get the folder icon; any other object gets null.
		if (object instanceof RemoteFolder || object instanceof RemoteFolderTreeElement)
			return DpDevBuildUIImages.getImageDescriptor("IMG_OBJECT_FOLDER");
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getLabel(java.lang.Object)
	 */
	public String getLabel(Object o) {
		// Null or unrelated objects get a null label; otherwise the label is the folder's own
		// name, taken from the bare folder or from inside the wrapper.
		if (o == null ||
				!(o instanceof RemoteFolder) &&
				!(o instanceof RemoteFolderTreeElement))
			return null;
		RemoteFolder folder;
		if (o instanceof RemoteFolder)
			folder = (RemoteFolder)o;
		else
			folder = ((RemoteFolderTreeElement)o).getRemoteFolder();

		return folder.getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getParent(java.lang.Object)
	 */
	public Object getParent(Object o) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#fetchDeferredChildren(java.lang.Object, org.eclipse.ui.progress.IElementCollector, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void fetchDeferredChildren(Object object, IElementCollector collector,
			IProgressMonitor monitor) {

		// Invalid input still gets one empty batch, so the collector receives a result.
		if (object == null ||
				!(object instanceof RemoteFolder) &&
				!(object instanceof RemoteFolderTreeElement)) {
			collector.add(EMPTY_ARRAY, monitor);
		} else {
			RemoteFolder folder;
			if (object instanceof RemoteFolder)
				folder = (RemoteFolder)object;
			else
				folder = ((RemoteFolderTreeElement)object).getRemoteFolder();
			
			// An empty child list is treated as not yet loaded, so a folder that really is empty
			// is queried again each time it is expanded.
			if (folder.getChildren().size() == 0) {
				// The list of children has not been returned yet, get it
				// Find the remote device by searching bottom up in the tree
				RemoteDevice device = null;
				RemoteFolder folderToSearch = folder;
				// The walk climbs through RemoteFolder parents until one has a RemoteDevice
				// parent. It depends on every parent chain ending at a device, as set up by
				// RemoteDeviceTreeElement and by the loops in this method.
				while (device == null) {
					if (folderToSearch.getParent() instanceof RemoteDevice) {
						device = (RemoteDevice)folderToSearch.getParent();					
					} else if (folderToSearch.getParent() instanceof RemoteFolder) {
						folderToSearch = folderToSearch.getParent();					
					}
				}
				
				try {
					// The path is the location, a slash and the name: location "/WEB/python" with
					// name "lib" gives "/WEB/python/lib". The result is a map keyed by file name,
					// so the order of children follows the map's iteration order.
					HashMap<String, Object> files = device.getDevice().getFileList(folder.getLocation()+"/"+folder.getName(), 5);
					ArrayList<Object> objects = new ArrayList<Object>();
					for (String fileName : files.keySet()) {
						Object obj = files.get(fileName);
						if (obj instanceof RemoteFolder) {
							((RemoteFolder)obj).setParent(folder);
							objects.add(new RemoteFolderTreeElement((RemoteFolder)obj));
						} else if (obj instanceof RemoteFile) {
							((RemoteFile)obj).setParent(folder);
							objects.add(new RemoteFileTreeElement((RemoteFile)obj));
						}						
					}
					// The cached list holds tree elements, not bare folders and files.
					folder.setChildren(objects);
				} catch (DeviceException e) {
					e.printStackTrace();
				}
				
			}
			
			// Children cached by the lookup above are already tree elements, so they take the last
			// branch and pass through unchanged. Bare RemoteFolder and RemoteFile children are
			// reparented to this folder and wrapped.
			Object [] files = (Object[])folder.getChildren().toArray(new Object[folder.getChildren().size()]);
			Object [] objects = new Object[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i] instanceof RemoteFolder) {
					((RemoteFolder)files[i]).setParent(folder);
					objects[i] = new RemoteFolderTreeElement((RemoteFolder)files[i]);
				} else if (files[i] instanceof RemoteFile) {
					((RemoteFile)files[i]).setParent(folder);
					objects[i] = new RemoteFileTreeElement((RemoteFile)files[i]);
				} else {
					objects[i] = files[i];
				}
			}
			if (objects.length > 0)
				collector.add(objects, monitor);
			else
				collector.add(new Object[0], monitor);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#isContainer()
	 */
	public boolean isContainer() {
		// Always a container, so every folder can be expanded and trigger the lazy lookup.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getRule(java.lang.Object)
	 */
	public ISchedulingRule getRule(Object object) {
		return null;
	}
}
