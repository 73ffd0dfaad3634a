/*
 * Renders the name and size columns of the files tree. It accepts either the raw model objects
 * (devices, files, folders) or their tree-element wrappers, and it unwraps a wrapper to reach the
 * underlying file or folder. Only column 0 gets an icon, chosen by element kind and, for files, by
 * extension. Column 1 shows a size only for files. Listeners are ignored, and isLabelProperty
 * always answers false.
 */
package com.pelviza.dpdev.ui.views.files.internal;

import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.core.model.RemoteDeviceTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFileTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFolderTreeElement;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the files view.
 * 
 */
public class FilesLabelProvider implements ITableLabelProvider {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {

		// Name column.
		if (columnIndex != 0)
			return null;

		// Get the icon.
		if (element instanceof RemoteDevice || element instanceof RemoteDeviceTreeElement)
			return DPDevUIImages.getImage("IMG_DEVICE_IMAGE");
		else if (element instanceof RemoteFile || element instanceof RemoteFileTreeElement) {
			// Raw files and wrapped files are reduced to one RemoteFile so a single extension
			// check serves both.
			RemoteFile myFile;
			if (element instanceof RemoteFile)
				myFile = (RemoteFile) element;
			else
				myFile = ((RemoteFileTreeElement) element).getRemoteFile();
			// Lower-casing makes the match case-insensitive, so "SCRIPT.PY" gets the Python icon;
			// each matching branch returns, so at most one icon applies.
			if (myFile.getName().toLowerCase().endsWith(".py"))
				return DpDevBuildUIImages.getImage("IMG_OBJECT_FILE_PYTHON");
			if (myFile.getName().toLowerCase().endsWith(".yml"))
				return DPDevUIImages.getImage("IMG_YML_IMAGE");
			// Any other extension, for example "notes.txt", falls to the default file icon.
			if (myFile.getName().toLowerCase().endsWith(".zip"))
				return DPDevUIImages.getImage("IMG_OBJECT_FILE_ZIP");
			else
				return DPDevUIImages.getImage("IMG_OBJECT_FILE_DEFAULT");
		} else if (element instanceof RemoteFolder || element instanceof RemoteFolderTreeElement) {
			// This branch is reached only after the device check, which matters because
			// RemoteDevice extends RemoteFolder and would otherwise get the folder icon.
			return DPDevUIImages.getImage("IMG_OBJECT_FOLDER");
		}

		// Elements of any other type get no icon.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {

		// Only the size branch sets this, after unwrapping.
		RemoteFile remoteFile = null;
		switch (columnIndex) {
		case 0: // Name column.

			// Wrappers are tested first; each branch returns the name of the wrapped device, file
			// or folder.
			if (element instanceof RemoteDeviceTreeElement)
				return ((RemoteDeviceTreeElement) element).getDevice().getName();
			else if (element instanceof RemoteFileTreeElement)
				return ((RemoteFileTreeElement) element).getRemoteFile().getName();
			else if (element instanceof RemoteFolderTreeElement)
				return ((RemoteFolderTreeElement) element).getRemoteFolder().getName();
			else if (element instanceof RemoteDevice)
				return ((RemoteDevice) element).getName();
			else if (element instanceof RemoteFolder)
				return ((RemoteFolder) element).getName();
			else if (element instanceof RemoteFile)
				return ((RemoteFile) element).getName();

			// Return a placeholder by default.
			return "...";

		// Below 1024 the exact byte count is shown, so 512 gives "512 B". Otherwise integer
		// division truncates, so 2047 gives "1 KB" and 5120 gives "5 KB".
		case 1: // Size column.

			// Devices, folders and other non-file elements leave the size cell without text.
			if (!(element instanceof RemoteFile) && !(element instanceof RemoteFileTreeElement))
				break;

			// Get the remote file.
			if (element instanceof RemoteFile)
				remoteFile = (RemoteFile) element;
			else
				remoteFile = ((RemoteFileTreeElement) element).getRemoteFile();

			// Return the size.
			if (remoteFile.getSize() < 1024)
				return String.valueOf(remoteFile.getSize()) + " B";
			else
				return String.valueOf(remoteFile.getSize() / 1024) + " KB";
		}

		// Column indexes other than 0 and 1 also end here.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object,
	 * java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// No property change alone causes an element to be relabeled.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}
}
