/* Stand-in for PyDev's PythonNode, written for DPDev: only the members DPDev calls. */
package org.python.pydev.navigator.elements;

import org.eclipse.core.runtime.Adapters;

/**
 * An entry inside a Python module (a class or a function, for instance). It is not a resource:
 * it adapts to the file that holds it.
 */
public class PythonNode implements IWrappedResource {

	private final PythonFile pythonFile;
	private final Object entry;

	/**
	 * @param pythonFile the module holding the entry; not null.
	 * @param entry what the node stands for; its toString() is the node's label.
	 */
	public PythonNode(PythonFile pythonFile, Object entry) {
		if (pythonFile == null) {
			throw new IllegalArgumentException("The module of a node may not be null.");
		}
		this.pythonFile = pythonFile;
		this.entry = entry;
	}

	/**
	 * @return the entry given at construction (not a resource).
	 */
	@Override
	public Object getActualObject() {
		return entry;
	}

	/**
	 * @return the module holding the entry.
	 */
	public PythonFile getPythonFile() {
		return pythonFile;
	}

	@Override
	public Object getParentElement() {
		return pythonFile;
	}

	@Override
	public PythonSourceFolder getSourceFolder() {
		return pythonFile.getSourceFolder();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(entry)) {
			return adapter.cast(entry);
		}
		T result = pythonFile.getAdapter(adapter);
		if (result != null || entry == null) {
			return result;
		}
		return Adapters.adapt(entry, adapter);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PythonNode)) {
			return false;
		}
		PythonNode other = (PythonNode) obj;
		return pythonFile.equals(other.pythonFile) && (entry == null ? other.entry == null : entry.equals(other.entry));
	}

	@Override
	public int hashCode() {
		return pythonFile.hashCode() * 31 + (entry == null ? 0 : entry.hashCode());
	}

	@Override
	public String toString() {
		return String.valueOf(entry);
	}
}
