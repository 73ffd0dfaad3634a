/*
 * Supplies the tree structure for the remote files view. Top-level elements come from
 * ArrayContentProvider, which treats the input as an array or collection. Children and the expand
 * arrow are delegated to a DeferredTreeContentManager. That manager is created in inputChanged
 * only when the viewer is an AbstractTreeViewer, and it is bound to the view's site, so
 * inputChanged must run before getChildren or hasChildren are called. A parent is found by reading
 * back the folder, or failing that the device, held by a tree element.
 */
package com.pelviza.dpdev.ui.views.files.internal;

import com.pelviza.dpdev.ui.core.model.RemoteDeviceTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFolderTreeElement;
import com.pelviza.dpdev.ui.views.RemoteFileExplorerView;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.DeferredTreeContentManager;

/**
 * Content provider for the files view.
 * 
 */
public class FilesContentProvider extends ArrayContentProvider implements ITreeContentProvider {

	// Variables.
	private RemoteFileExplorerView fPart;

	/**
	 * Null until inputChanged sees a tree viewer; a new instance replaces it on every later input
	 * change to a tree viewer.
	 */
	private DeferredTreeContentManager fManager;

	/**
	 * Constructor.
	 * 
	 * @param part The Remote Files view.
	 */
	public FilesContentProvider(RemoteFileExplorerView part) {
		// Kept only so its site can be handed to the deferred manager when the input changes.
		fPart = part;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ArrayContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return super.getElements(inputElement);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		// A non-tree viewer leaves the previous manager, or null, in place.
		if (viewer instanceof AbstractTreeViewer)
			fManager = new DeferredTreeContentManager(
					(AbstractTreeViewer) viewer, fPart.getSite());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	@Override
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// For elements that adapt to deferred loading, the manager returns a pending placeholder
		// and fetches the real children in a background job.
		return fManager.getChildren(parentElement);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// Null and every element that is not a folder tree element report no parent.
		if ((element == null) || !(element instanceof RemoteFolderTreeElement)) {
			return null;
		}
		// The wrapped folder is preferred as the parent; the device is used only when no folder is
		// set.
		if (((RemoteFolderTreeElement) element).getRemoteFolder() != null) {
			return ((RemoteFolderTreeElement) element).getRemoteFolder();
		}

		return ((RemoteDeviceTreeElement) element).getDevice();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		// Asks the manager rather than loading children, so the expand arrow shows without a
		// remote fetch.
		return (fManager.mayHaveChildren(element));
	}
}
