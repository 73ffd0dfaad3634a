package com.pelviza.dpdev.internal.ui.util;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.widgets.Display;

/**
 * Tells its listeners, on the UI thread, which resources had their problem markers changed; the
 * parents of those resources are included, as their labels show their children's problems.
 */
public class ProblemMarkerManager implements IResourceChangeListener {

	private final ListenerList<IProblemChangedListener> listeners = new ListenerList<IProblemChangedListener>();

	public void resourceChanged(IResourceChangeEvent event) {
		Set<IResource> changed = new HashSet<IResource>();
		for (IMarkerDelta delta : event.findMarkerDeltas(IMarker.PROBLEM, true)) {
			for (IResource resource = delta.getResource(); resource != null && resource.getType() != IResource.ROOT; resource = resource.getParent())
				changed.add(resource);
		}
		if (changed.isEmpty())
			return;
		final IResource[] resources = changed.toArray(new IResource[changed.size()]);
		Display display = Display.getDefault();
		if (display.isDisposed())
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				for (IProblemChangedListener listener : listeners)
					listener.problemsChanged(resources, true);
			}
		});
	}

	/**
	 * Adds a listener; the first one starts listening to the workspace.
	 */
	public void addListener(IProblemChangedListener listener) {
		if (listeners.isEmpty())
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		listeners.add(listener);
	}

	/**
	 * Removes a listener; after the last one the workspace is no longer listened to.
	 */
	public void removeListener(IProblemChangedListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty())
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}
}
