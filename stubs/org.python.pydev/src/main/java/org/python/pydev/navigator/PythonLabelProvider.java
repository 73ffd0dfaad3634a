/* Stand-in for PyDev's PythonLabelProvider, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonLabelProvider;
import org.python.pydev.navigator.elements.IWrappedResource;
import org.python.pydev.navigator.elements.PythonNode;

/**
 * Labels of workspace resources and of the PyDev navigator wrappers (shown as the resource they
 * wrap), taken from the workbench adapters of the resources.
 */
public class PythonLabelProvider extends LabelProvider implements ICommonLabelProvider {

	// Owns the images handed out; created on first use, disposed with this provider.
	private ResourceManager resourceManager;

	public PythonLabelProvider() {
	}

	/**
	 * @return the resource a wrapper stands for, or the element itself.
	 */
	protected static Object unwrap(Object element) {
		if (element instanceof IWrappedResource && !(element instanceof PythonNode)) {
			return ((IWrappedResource) element).getActualObject();
		}
		return element;
	}

	@Override
	public String getText(Object element) {
		if (element == null) {
			return "";
		}
		if (element instanceof PythonNode) {
			return String.valueOf(((PythonNode) element).getActualObject());
		}
		Object obj = unwrap(element);
		IWorkbenchAdapter adapter = Adapters.adapt(obj, IWorkbenchAdapter.class);
		if (adapter != null) {
			String label = adapter.getLabel(obj);
			if (label != null) {
				return label;
			}
		}
		if (obj instanceof IResource) {
			return ((IResource) obj).getName();
		}
		return String.valueOf(obj);
	}

	@Override
	public Image getImage(Object element) {
		if (element == null || element instanceof PythonNode) {
			return null;
		}
		Object obj = unwrap(element);
		IWorkbenchAdapter adapter = Adapters.adapt(obj, IWorkbenchAdapter.class);
		if (adapter == null) {
			return null;
		}
		ImageDescriptor descriptor = adapter.getImageDescriptor(obj);
		if (descriptor == null) {
			return null;
		}
		return getResourceManager().create(descriptor);
	}

	private ResourceManager getResourceManager() {
		if (resourceManager == null) {
			resourceManager = new LocalResourceManager(JFaceResources.getResources());
		}
		return resourceManager;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (resourceManager != null) {
			resourceManager.dispose();
			resourceManager = null;
		}
	}

	/**
	 * @return the workspace path of a resource (or wrapped resource), else its label.
	 */
	@Override
	public String getDescription(Object element) {
		Object obj = unwrap(element);
		if (obj instanceof IResource) {
			return ((IResource) obj).getFullPath().makeRelative().toString();
		}
		return getText(element);
	}

	@Override
	public void init(ICommonContentExtensionSite config) {
	}

	@Override
	public void restoreState(IMemento memento) {
	}

	@Override
	public void saveState(IMemento memento) {
	}
}
