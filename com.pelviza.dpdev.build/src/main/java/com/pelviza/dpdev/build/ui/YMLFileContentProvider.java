/*
 * Supplies a tree viewer with the .yml files under a container, plus only those folders that hold
 * one at some depth. Roots and children come from the same filter, which recurses through members
 * on every request. Nothing is cached, so each expand or hasChildren query rescans the subtree.
 */
package com.pelviza.dpdev.build.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The YML files of a project and the folders that hold them.
 */
public class YMLFileContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object input) {
		return getChildren(input);
	}

	public Object[] getChildren(Object parent) {
		List<IResource> children = new ArrayList<IResource>();
		if (parent instanceof IContainer) {
			try {
				for (IResource member : ((IContainer) parent).members()) {
					// A folder is kept only if its own scan finds something. A folder holding only
					// non-YML files or empty folders is therefore hidden, and deciding that walks
					// its whole subtree.
					if (isYML(member) || (member instanceof IContainer && getChildren(member).length > 0))
						children.add(member);
				}
			} catch (CoreException e) {
				// A closed or missing container shows no children.
			}
		}
		return children.toArray();
	}

	private static boolean isYML(IResource resource) {
		// The extension match ignores case, so data.YML counts. A file with no extension has a
		// null extension, which equalsIgnoreCase rejects.
		return resource instanceof IFile && "yml".equalsIgnoreCase(resource.getFileExtension());
	}

	public Object getParent(Object element) {
		return element instanceof IResource ? ((IResource) element).getParent() : null;
	}

	/**
	 * Shares the full recursive scan with getChildren, so a deep folder costs the same to test as
	 * to expand.
	 */
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
