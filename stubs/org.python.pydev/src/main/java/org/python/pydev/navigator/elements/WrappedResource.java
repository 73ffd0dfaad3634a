/* Stand-in for PyDev's navigator resource wrapper base, written for DPDev. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/**
 * Base of the wrappers of workspace resources. Two wrappers of the same class are equal when
 * they wrap the same resource.
 *
 * @param <X> the kind of resource wrapped.
 */
public abstract class WrappedResource<X extends IResource> implements IWrappedResource {

	protected final Object parentElement;
	protected final X actualObject;
	protected final PythonSourceFolder pythonSourceFolder;

	/**
	 * @param parentElement the element shown as parent; may be null.
	 * @param actualObject the wrapped resource; not null.
	 * @param pythonSourceFolder the source folder holding the resource; may be null.
	 */
	protected WrappedResource(Object parentElement, X actualObject, PythonSourceFolder pythonSourceFolder) {
		if (actualObject == null) {
			throw new IllegalArgumentException("The wrapped resource may not be null.");
		}
		this.parentElement = parentElement;
		this.actualObject = actualObject;
		this.pythonSourceFolder = pythonSourceFolder;
	}

	@Override
	public X getActualObject() {
		return actualObject;
	}

	@Override
	public Object getParentElement() {
		return parentElement;
	}

	@Override
	public PythonSourceFolder getSourceFolder() {
		return pythonSourceFolder;
	}

	/**
	 * The wrapper adapts as its resource does (to IResource, IFile, IWorkbenchAdapter, ...).
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(actualObject)) {
			return adapter.cast(actualObject);
		}
		return Adapters.adapt(actualObject, adapter);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return actualObject.equals(((WrappedResource<?>) obj).actualObject);
	}

	@Override
	public int hashCode() {
		return actualObject.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + actualObject.getFullPath() + "]";
	}
}
