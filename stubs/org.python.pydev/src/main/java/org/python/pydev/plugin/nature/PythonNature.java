/* Stand-in for PyDev's PythonNature: only the members DPDev calls. */
package org.python.pydev.plugin.nature;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.PythonNatureWithoutProjectException;
import org.python.pydev.plugin.PydevPlugin;

/**
 * The Python nature (id {@link #PYTHON_NATURE_ID}): its settings are project persistent
 * properties.
 */
public class PythonNature implements IProjectNature, IPythonNature {

	public static final String PYTHON_NATURE_ID = "org.python.pydev.pythonNature";

	/** Interpreter name that stands for the first configured interpreter. */
	public static final String DEFAULT_INTERPRETER = "Default";

	// Project persistent properties holding "|"-separated lists.
	private static final QualifiedName PROJECT_SOURCE_PATH = new QualifiedName(PydevPlugin.getPluginID(), "PROJECT_SOURCE_PATH");
	private static final QualifiedName PROJECT_EXTERNAL_SOURCE_PATH = new QualifiedName(PydevPlugin.getPluginID(), "PROJECT_EXTERNAL_SOURCE_PATH");
	private static final QualifiedName PYTHON_PROJECT_VERSION = new QualifiedName(PydevPlugin.getPluginID(), "PYTHON_PROJECT_VERSION");
	private static final QualifiedName PYTHON_PROJECT_INTERPRETER = new QualifiedName(PydevPlugin.getPluginID(), "PYTHON_PROJECT_INTERPRETER");

	private IProject project;

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * @return the Python nature of the resource's project, or null when it has none or is closed.
	 */
	public static PythonNature getPythonNature(IResource resource) {
		if (resource == null || !resource.getProject().isOpen()) {
			return null;
		}
		try {
			IProjectNature nature = resource.getProject().getNature(PYTHON_NATURE_ID);
			return nature instanceof PythonNature ? (PythonNature) nature : null;
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * @return the source paths of the project, or null when it has no Python nature.
	 */
	public static IPythonPathNature getPythonPathNature(IProject project) {
		PythonNature nature = getPythonNature(project);
		return nature != null ? nature.getPythonPathNature() : null;
	}

	/**
	 * Gives the project the Python nature if it has none, then stores each setting that is not
	 * null.
	 *
	 * @param version the grammar, such as "python 2.6"
	 * @param projectPythonpath the source folders, "|"-separated workspace paths
	 * @param externalProjectPythonpath the external source folders, "|"-separated
	 * @param projectInterpreter the interpreter name, or {@link #DEFAULT_INTERPRETER}
	 * @param variableSubstitution accepted for the callers' signature; not kept
	 * @return the project's Python nature
	 */
	public static IPythonNature addNature(IProject project, IProgressMonitor monitor, String version,
			String projectPythonpath, String externalProjectPythonpath, String projectInterpreter,
			Map<String, String> variableSubstitution) throws CoreException {
		if (!project.hasNature(PYTHON_NATURE_ID)) {
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();
			String[] newNatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			newNatures[natures.length] = PYTHON_NATURE_ID;
			description.setNatureIds(newNatures);
			project.setDescription(description, monitor);
		}
		set(project, PYTHON_PROJECT_VERSION, version);
		set(project, PROJECT_SOURCE_PATH, projectPythonpath);
		set(project, PROJECT_EXTERNAL_SOURCE_PATH, externalProjectPythonpath);
		set(project, PYTHON_PROJECT_INTERPRETER, projectInterpreter);
		return getPythonNature(project);
	}

	private static void set(IProject project, QualifiedName key, String value) throws CoreException {
		if (value != null) {
			project.setPersistentProperty(key, value);
		}
	}

	@Override
	public IPythonPathNature getPythonPathNature() {
		return new IPythonPathNature() {
			@Override
			public String getProjectSourcePath(boolean replace) throws CoreException {
				return read(PROJECT_SOURCE_PATH);
			}

			@Override
			public String getProjectExternalSourcePath(boolean replace) throws CoreException {
				return read(PROJECT_EXTERNAL_SOURCE_PATH);
			}

			@Override
			public void setProjectSourcePath(String path) throws CoreException {
				project.setPersistentProperty(PROJECT_SOURCE_PATH, path);
			}

			@Override
			public void setProjectExternalSourcePath(String path) throws CoreException {
				project.setPersistentProperty(PROJECT_EXTERNAL_SOURCE_PATH, path);
			}
		};
	}

	private String read(QualifiedName key) throws CoreException {
		String value = project.getPersistentProperty(key);
		return value != null ? value : "";
	}

	/**
	 * @return the grammar, such as "python 2.6", or "" when none was set.
	 */
	public String getVersion() throws CoreException {
		return read(PYTHON_PROJECT_VERSION);
	}

	/**
	 * @return the interpreter name chosen for the project, {@link #DEFAULT_INTERPRETER} when none.
	 */
	public String getProjectInterpreterName() throws CoreException {
		String name = read(PYTHON_PROJECT_INTERPRETER);
		return name.isEmpty() ? DEFAULT_INTERPRETER : name;
	}

	/**
	 * @return the configured interpreter of that name, or the first one for
	 *         {@link #DEFAULT_INTERPRETER}.
	 * @throws MisconfigurationException when no such interpreter is configured
	 */
	public IInterpreterInfo getProjectInterpreter() throws MisconfigurationException, PythonNatureWithoutProjectException {
		if (project == null) {
			throw new PythonNatureWithoutProjectException("The Python nature has no project.");
		}
		String name;
		try {
			name = getProjectInterpreterName();
		} catch (CoreException e) {
			throw new MisconfigurationException(e.getMessage());
		}
		IInterpreterInfo[] infos = PydevPlugin.getPythonInterpreterManager().getInterpreterInfos();
		for (IInterpreterInfo info : infos) {
			if (name.equalsIgnoreCase(DEFAULT_INTERPRETER) || name.equals(info.getName())) {
				return info;
			}
		}
		throw new MisconfigurationException("The Python interpreter '" + name + "' of project '"
				+ project.getName() + "' is not configured.");
	}

	/**
	 * Tells the listeners that the project's Python path changed.
	 */
	public void rebuildPath() {
		PythonNatureListenersManager.notifyPythonPathRebuilt(project, this);
	}
}
