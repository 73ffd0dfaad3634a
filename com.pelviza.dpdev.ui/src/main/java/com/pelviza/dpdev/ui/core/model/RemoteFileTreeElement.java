/*
 * Leaf node of the remote file tree that wraps a RemoteFile. It never has children, and its icon
 * is chosen from the file name's extension.
 */
package com.pelviza.dpdev.ui.core.model;

import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.workbench.rci.model.RemoteFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Class representing a remote file
 * 
 */
public class RemoteFileTreeElement implements IDeferredWorkbenchAdapter {

	/**
	 * One shared empty array, returned for every child request instead of a new array each time.
	 */
	private static final Object[] EMPTY_ARRAY = new Object[0];

	private RemoteFile remoteFile;

	public RemoteFileTreeElement(RemoteFile remoteFile) {
		this.remoteFile = remoteFile;
	}

	/**
	 * Returns the selected remote file
	 * @return RemoteFile
	 */
	public RemoteFile getRemoteFile() {
		return remoteFile;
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
		// Objects that are neither the wrapper nor a bare RemoteFile get no icon.
		if (!(object instanceof RemoteFileTreeElement)
				&& !(object instanceof RemoteFile)) {
			return null;
		}

		RemoteFile remoteFile;
		if (object instanceof RemoteFileTreeElement)
			remoteFile = ((RemoteFileTreeElement) object).getRemoteFile();
		else
			remoteFile = (RemoteFile) object;
		// The name is lower-cased before each test, so matching ignores case: "Main.PY" becomes
		// "main.py" and gets the Python icon. The tests run in the order .py, .yml, .zip, and any
		// other name, such as "data.tar", falls through to the default icon.
		if (remoteFile.getName().toLowerCase().endsWith(".py")) {
			return DpDevBuildUIImages
					.getImageDescriptor("IMG_OBJECT_FILE_PYTHON");
		} else if (remoteFile.getName().toLowerCase().endsWith(".yml")) {
			return DPDevUIImages
					.getImageDescriptor("IMG_YML_IMAGE");
		} else if (remoteFile.getName().toLowerCase().endsWith(".zip")) {
			return DPDevUIImages
					.getImageDescriptor("IMG_OBJECT_FILE_ZIP");
		} else {
			return DPDevUIImages
					.getImageDescriptor("IMG_OBJECT_FILE_DEFAULT");
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getLabel(java.lang.Object)
	 */
	public String getLabel(Object o) {
		// Only the wrapper is accepted here; a bare RemoteFile or any other object gets a null
		// label.
		if(o instanceof RemoteFileTreeElement){
			RemoteFile remoteFile = ((RemoteFileTreeElement) o).getRemoteFile();
			return remoteFile.getName();
		}
		return null;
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
		// One empty batch ends the deferred fetch with no children, and then the monitor is marked
		// done.
		collector.add(EMPTY_ARRAY, monitor);
		monitor.done();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#isContainer()
	 */
	public boolean isContainer() {
		// False marks this as a leaf, so the tree does not try to expand it.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.progress.IDeferredWorkbenchAdapter#getRule(java.lang.Object)
	 */
	public ISchedulingRule getRule(Object object) {
		return null;
	}
}
