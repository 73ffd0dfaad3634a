/*
 * Orders elements of a remote file tree in a JFace viewer: devices first, then folders, then
 * everything else, each group by name. compare ranks both elements with category and returns the
 * rank difference when they differ. Only when the ranks tie does it work out a name for each
 * element, taking it from the wrapped folder or file, from the bare model object, or from
 * toString. It then hands both names to the comparator inherited from ViewerSorter.
 */
package com.pelviza.dpdev.ui.views.files.internal;

import com.pelviza.dpdev.ui.core.model.RemoteDeviceTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFileTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFolderTreeElement;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts remote devices first, then folders, then files and other elements,
 * each group by name.
 */
public class FilesSorter extends ViewerSorter {

    /**
     * Returns the sort category of the given element.
     *
     * @param element The element to check.
     *
     * @return {@code 1} for devices, {@code 2} for folders, {@code 3} for
     *         anything else.
     */
    @Override
    public int category(Object element) {
        
        // A tree wrapper and its bare model object get the same rank, so a wrapped folder and a
        // plain RemoteFolder sort in one group.
        if (element instanceof RemoteDeviceTreeElement || element instanceof RemoteDevice)
            return 1;
        else if (element instanceof RemoteFolderTreeElement || element instanceof RemoteFolder)
            return 2;
        else
            return 3;
    }
    
        
    /**
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {

        int cat1 = category(e1);
        int cat2 = category(e2);

        // When groups differ, the rank difference is the result and names are not read: a folder
        // (2) against a file (3) gives -1, so the folder comes first.
        if (cat1 != cat2)
            return cat1 - cat2;

        String name1 = null;
        String name2 = null;

        // Folder wrappers are unwrapped so both forms yield the folder's own name.
        if (e1 instanceof RemoteFolderTreeElement || e1 instanceof RemoteFolder) {
            
            RemoteFolder folder1 = null;
            if (e1 instanceof RemoteFolderTreeElement) {
                folder1 = ((RemoteFolderTreeElement) e1).getRemoteFolder();
            }
            else {
                folder1 = ((RemoteFolder) e1);
            }   
                name1 = folder1.getName();
        }
        else if (e1 instanceof RemoteFileTreeElement || e1 instanceof RemoteFile) {
            
            RemoteFile file1 = null;
            if (e1 instanceof RemoteFileTreeElement) {
                file1 = ((RemoteFileTreeElement) e1).getRemoteFile();
            }
            else {
                file1 = ((RemoteFile) e1);
            }
            name1 = file1.getName();
        }
        else {
            // Devices and any unknown element are named by toString.
            name1 = e1.toString();
        }
        
        // Files and other elements share rank 3, so a file's name may be compared with another
        // element's toString here.
        if (e2 instanceof RemoteFolderTreeElement || e2 instanceof RemoteFolder) {
           
            RemoteFolder folder2 = null;
            if (e2 instanceof RemoteFolderTreeElement) {
                folder2 = ((RemoteFolderTreeElement) e2).getRemoteFolder();
            }
            else {
                folder2 = ((RemoteFolder) e2);
            }              
            name2 = folder2.getName();
        }
        else if (e2 instanceof RemoteFileTreeElement || e2 instanceof RemoteFile) {
            
            RemoteFile file2 = null;
            if (e2 instanceof RemoteFileTreeElement) {
                file2 = ((RemoteFileTreeElement) e2).getRemoteFile();
            }
            else {
                file2 = ((RemoteFile) e2);
            }
            name2 = file2.getName();
        } 
        
     
        else {
            name2 = e2.toString();
        }

        // Null names become empty strings, so the comparator is never given null.
        if (name1 == null) name1 = ""; //$NON-NLS-1$
        if (name2 == null) name2 = ""; //$NON-NLS-1$
        // The ordering of names is whatever ViewerSorter's comparator defines.
        Comparator<? super String> comp = getComparator();
        return comp.compare(name1, name2);
    }
}
