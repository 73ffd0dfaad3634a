/*
 * Extends the Python navigator's labels with problem overlays, chosen from the worst problem
 * marker anywhere under the element's workspace resource. A navigator wrapper is unwrapped to its
 * resource, the highest severity becomes an error or warning flag, and decorateImage turns a
 * nonzero flag into a composite image fetched from an image descriptor registry, while decorate
 * adds the matching overlay for lightweight decoration. Adding the first listener subscribes to
 * the plugin's problem marker manager, whose changes are forwarded as ProblemsLabelChangedEvent to
 * every registered listener; removing the last listener, or dispose, unsubscribes.
 */
package com.pelviza.dpdev.internal.ui.util;

import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.python.pydev.navigator.PythonLabelProvider;
import org.python.pydev.navigator.elements.IWrappedResource;
import org.python.pydev.navigator.elements.PythonFile;
import org.python.pydev.navigator.elements.PythonFolder;
import org.python.pydev.navigator.elements.PythonNode;
import org.python.pydev.navigator.elements.PythonProjectSourceFolder;
import org.python.pydev.navigator.elements.PythonResource;
import org.python.pydev.navigator.elements.PythonSourceFolder;

public class DpDevLabelProvider extends PythonLabelProvider implements ILabelDecorator, ILightweightLabelDecorator {

    /**
     * Carries the changed resources as the event's elements plus the marker-change flag, so
     * listeners can tell the two causes apart.
     */
    public static class ProblemsLabelChangedEvent extends LabelProviderChangedEvent {

		private static final long serialVersionUID = 1L;

		private boolean fMarkerChange;

        public ProblemsLabelChangedEvent(IBaseLabelProvider source, IResource[] changedResource,
                boolean isMarkerChange) {
            super(source, changedResource);
            fMarkerChange = isMarkerChange;
        }

        public boolean isMarkerChange() {
            return fMarkerChange;
        }
    }

	/**
	 * Only one of these flags is returned at a time, never both combined, which is why decorate
	 * can compare them with ==.
	 */
	private static final int ERRORTICK_WARNING = 0x0020;
	private static final int ERRORTICK_ERROR = 0x0040;

	/**
	 * Null whenever this provider is not subscribed to the marker manager, so it doubles as the
	 * subscription state.
	 */
	private IProblemChangedListener fProblemChangedListener = null;
	private ListenerList fListeners;
	private ImageDescriptorRegistry fRegistry;
	/**
	 * While false, getRegistry takes the plugin's shared registry and dispose leaves it alone;
	 * only a registry created here is disposed here.
	 */
	private boolean fUseNewRegistry = false;

	@Override
	public void addListener(ILabelProviderListener listener) {
		super.addListener(listener);
		// This list is separate from the superclass's listeners and is used only to fire problem
		// events and to know when to unsubscribe.
		if (fListeners == null)
			fListeners = new ListenerList();

		fListeners.add(listener);
		// Subscribes only once, on the first listener; later listeners share the same bridge.
		if (fProblemChangedListener == null) {
			fProblemChangedListener = new IProblemChangedListener() {
				public void problemsChanged(IResource[] changedResources,
						boolean isMarkerChange) {
					DpDevLabelProvider.this.fireProblemsChanged(changedResources, isMarkerChange);
				}
			};
			DpDevUIPlugin.getDefault().getProblemMarkerManager().addListener(fProblemChangedListener);
		}
	}

	@Override
    public String getText(Object element) {
        String text = super.getText(element);
        return decorateText(text, element);
    }

    @Override
    public Image getImage(Object element) {
    	// Overlays are applied to every image the navigator asks for, not only when the
    	// lightweight decorator runs.
    	Image image = super.getImage(element);
        return decorateImage(image, element);
    }

	@Override
	public void removeListener(ILabelProviderListener listener) {
		super.removeListener(listener);
		if (fListeners != null) {
			fListeners.remove(listener);
			// Unsubscribes when the last listener leaves and clears the bridge, so a later
			// addListener subscribes again.
			if (fListeners.isEmpty() && fProblemChangedListener != null) {
				DpDevUIPlugin.getDefault().getProblemMarkerManager().removeListener(fProblemChangedListener);
				fProblemChangedListener = null;
			}
		}
	}

	/**
	 * Fires a problem changed event to all listeners. Only to be called by
	 * implementors.
	 * 
	 * @param changedResources
	 *            the modified resources
	 * @param isMarkerChange
	 *            <code>true</code> if the change is caused by marker change,
	 *            <code>false</code> if the change is cause by a project
	 *            description change
	 * @see ProblemsLabelChangedEvent
	 */
	protected void fireProblemsChanged(final IResource[] changedResources,
			final boolean isMarkerChange) {
		// With no listeners the event is not even built.
		if ((fListeners == null) || (fListeners.isEmpty())) {
			return;
		}
		final LabelProviderChangedEvent event = new ProblemsLabelChangedEvent(this,
				changedResources, isMarkerChange);

		// getListeners returns a snapshot array, so a listener that removes itself while being
		// notified does not disturb the loop.
		Object[] listeners = fListeners.getListeners();
		for (Object listener2 : listeners) {
			ILabelProviderListener l = (ILabelProviderListener) listener2;
			l.labelProviderChanged(event);
		}
	}

	public void dispose() {
		super.dispose();
		// Unsubscribes even if listeners remain registered.
		if (fProblemChangedListener != null) {
			DpDevUIPlugin.getDefault().getProblemMarkerManager().removeListener(fProblemChangedListener);
			fProblemChangedListener = null;
		}
		if (fRegistry != null && fUseNewRegistry) {
			fRegistry.dispose();
		}
	}

	private ImageDescriptorRegistry getRegistry() {
		// Created on first use, so the choice between a private and the shared registry is made
		// once.
		if (fRegistry == null) {
			fRegistry = fUseNewRegistry ? new ImageDescriptorRegistry()
					: DpDevUIPlugin.getImageDescriptorRegistry();
		}
		return fRegistry;
	}

	/**
	 * Sets the decoration of the image provided by the given provider for the
	 * given element.
	 * 
	 * @param image
	 *            the image to decorate
	 * @param element
	 *            the element
	 * @return the decorated image
	 */
	public Image decorateImage(Image image, final Object element) {
		// A missing base image is returned as is, without looking at markers.
		if (image == null) {
			return image;
		}

		// overlay icons
		int adornmentFlags = computeAdornmentFlags(element);
		// Zero means no error or warning, and the original image is returned; otherwise, for
		// example, a 16x16 icon over a resource with an error marker yields a descriptor built
		// from that image, flag 0x0040 and Point(16, 16).
		if (adornmentFlags != 0) {
			ImageDescriptor baseImage = new ImageImageDescriptor(image);
			Rectangle bounds = image.getBounds();
			return this.getRegistry().get(new DpDevElementImageDescriptor(baseImage,
					adornmentFlags, new Point(bounds.width, bounds.height)));
		}
		return image;
	}

	protected int computeAdornmentFlags(Object obj) {
		try {
			// Only the first matching branch runs, with IWrappedResource checked last as the
			// general case; anything else is tested unchanged.
			if (obj instanceof PythonSourceFolder) {
				PythonSourceFolder srcFolder = (PythonSourceFolder) obj;
				obj = srcFolder.getActualObject();
			} else if (obj instanceof PythonFile) {
				PythonFile pFile = (PythonFile) obj;
				obj = pFile.getActualObject();
			} else if (obj instanceof PythonFolder) {
				PythonFolder pFolder = (PythonFolder) obj;
				obj = pFolder.getActualObject();
			} else if (obj instanceof PythonNode) {
				PythonNode pNode = (PythonNode) obj;
				obj = pNode.getActualObject();
			} else if (obj instanceof PythonResource) {
				PythonResource pResource = (PythonResource) obj;
				obj = pResource.getActualObject();
			} else if (obj instanceof PythonProjectSourceFolder) {
				PythonProjectSourceFolder pPrjSourceFolder = (PythonProjectSourceFolder) obj;
				obj = pPrjSourceFolder.getActualObject();
			} else if (obj instanceof IWrappedResource) {
				IWrappedResource wResource = (IWrappedResource) obj;
				obj = wResource.getActualObject();
			}

			if (!(obj instanceof IResource)) {
				// only objects belonging to the workspace can be annotated
				return (0);
			}

			// DEPTH_INFINITE lets a folder or project show the worst problem of any descendant: a
			// warning in one file and an error in a nested file give the folder the error flag.
			return getErrorTicksFromMarkers((IResource) obj, IResource.DEPTH_INFINITE);

        } catch (CoreException e) {
            // 376: marker not found
            if(e.getStatus().getCode() == 376){
                //if this error happens, it doesn't really matter, as we won't have any marker...
                return 0;
            }
            // Any other marker failure is logged and treated as no adornment, so building a label
            // does not throw.
            DpDevUIPlugin.logError("", e);
            return 0;
        }
	}

	private int getErrorTicksFromMarkers(IResource res, int depth) throws CoreException {
		// A closed or missing resource cannot be queried, so it gets no adornment.
		if (res == null || !res.isAccessible())
			return 0;

		// The true argument includes subtypes of the problem marker; info and other severities
		// fall through to 0.
		int info = res.findMaxProblemSeverity(IMarker.PROBLEM, true, depth);
		if (info == IMarker.SEVERITY_ERROR) {
			return ERRORTICK_ERROR;
		} else if (info == IMarker.SEVERITY_WARNING) {
			return ERRORTICK_WARNING;
		}
		return 0;
	}

	public void decorate(Object element, IDecoration decoration) {
		// Adds overlay descriptors to the decoration instead of building a composite image as
		// decorateImage does.
		int adornmentFlags = computeAdornmentFlags(element);
		if(adornmentFlags == ERRORTICK_ERROR){
			decoration.addOverlay(DPDevUIImages.DESC_OVR_ERROR);
		}else if(adornmentFlags == ERRORTICK_WARNING){
			decoration.addOverlay(DPDevUIImages.DESC_OVR_WARNING);
		}
	}

	public String decorateText(String text, Object element) {
		// getText calls this for every label, and it returns the text unchanged.
		return text;
	}
}
