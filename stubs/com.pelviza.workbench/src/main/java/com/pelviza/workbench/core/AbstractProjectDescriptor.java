/* Stand-in for the workbench framework's AbstractProjectDescriptor: only the members DPDev calls. */
package com.pelviza.workbench.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The settings of one project. Values are kept in the project's preference node
 * {@link #getNode()} (the .settings folder), so they travel with the project; each value is also
 * handed to {@link #setProperty(String, String)}. Session values ({@link #getPropertyForSession})
 * live only while the IDE runs.
 */
public abstract class AbstractProjectDescriptor {

	/** Property names to the keys of the project's session and persistent properties. */
	protected static final Map<String, QualifiedName> nameToQualified = new HashMap<>();

	private IProject project;

	protected void setProject(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	/** Registers the subclass's names in {@link #nameToQualified}. */
	protected void init() {
	}

	/** @return the qualifier of the project preference node that holds the values. */
	protected abstract String getNode();

	/** @return the value of a name that the project has not set. */
	protected abstract String getDefaultProjectValue(String name);

	protected abstract String getProperty(String name);

	protected abstract void setProperty(String name, String value);

	private static void log(String message, Exception e) {
		ILog.of(AbstractProjectDescriptor.class).error(message, e);
	}

	private IEclipsePreferences node() {
		return new ProjectScope(project).getNode(getNode());
	}

	/**
	 * @return the project's value, else the default, else ""
	 */
	public String getProjectValue(String name) {
		String value = node().get(name, null);
		if (value == null) {
			value = getDefaultProjectValue(name);
		}
		return value != null ? value : "";
	}

	/**
	 * Stores the value in the project's settings.
	 */
	public void setProjectValue(String name, String value) {
		IEclipsePreferences node = node();
		node.put(name, value != null ? value : "");
		try {
			node.flush();
		} catch (BackingStoreException e) {
			log("Unable to save the settings of project " + project.getName(), e);
		}
		if (nameToQualified.containsKey(name)) {
			setProperty(name, value);
		}
	}

	/**
	 * @return the session value of the name, or null when none is set
	 */
	public String getPropertyForSession(String name) {
		return getProperty(name);
	}

	public void setPropertyForSession(String name, String value) {
		setSessionProperty(nameToQualified.get(name), value);
	}

	/** @return the session property, or null when unset or the project is closed */
	protected String getSessionProperty(QualifiedName key) {
		try {
			Object value = project.getSessionProperty(key);
			return value != null ? value.toString() : null;
		} catch (CoreException e) {
			return null;
		}
	}

	protected void setSessionProperty(QualifiedName key, String value) {
		try {
			project.setSessionProperty(key, value);
		} catch (CoreException e) {
			log("Unable to set property " + key + " of project " + project.getName(), e);
		}
	}

	protected void setPersistantProperty(QualifiedName key, String value) {
		try {
			project.setPersistentProperty(key, value);
		} catch (CoreException e) {
			log("Unable to set property " + key + " of project " + project.getName(), e);
		}
	}
}
