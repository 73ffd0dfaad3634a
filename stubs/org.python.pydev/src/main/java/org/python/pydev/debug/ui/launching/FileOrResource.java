/* Stand-in for PyDev's FileOrResource, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.ui.launching;

import org.eclipse.core.resources.IResource;

/**
 * Something a Python launch is made for: here a workspace resource.
 */
public class FileOrResource {

	public final IResource resource;

	public FileOrResource(IResource resource) {
		this.resource = resource;
	}

	/**
	 * @return one entry per resource, in order
	 */
	public static FileOrResource[] createArray(IResource[] resources) {
		FileOrResource[] entries = new FileOrResource[resources.length];
		for (int i = 0; i < resources.length; i++)
			entries[i] = new FileOrResource(resources[i]);
		return entries;
	}
}
