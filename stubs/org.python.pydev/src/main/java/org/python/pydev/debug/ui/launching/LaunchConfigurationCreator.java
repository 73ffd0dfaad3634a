/* Stand-in for PyDev's LaunchConfigurationCreator, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.ui.launching;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * Makes launch configurations that run a Python file with a configured interpreter (read back by
 * {@link PythonRunnerConfig}).
 */
public class LaunchConfigurationCreator {

	/**
	 * Makes an unsaved configuration: the project, the location to run, a working directory (the
	 * resource's folder) and the interpreter {@link PythonNature#DEFAULT_INTERPRETER}, which
	 * stands for the project's own interpreter.
	 *
	 * @param resources what is run; the resources become the configuration's mapped resources
	 * @param launchConfigurationType the id of a declared launch configuration type
	 * @param location the file to run, possibly with ${...} variables
	 * @param interpreterManager the interpreters to run with; at least one must be configured
	 * @param projName the project of the run
	 * @throws CoreException when the type is not declared or no interpreter is configured
	 */
	public static ILaunchConfigurationWorkingCopy createDefaultLaunchConfiguration(FileOrResource[] resources,
			String launchConfigurationType, String location, IInterpreterManager interpreterManager, String projName)
			throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(launchConfigurationType);
		if (type == null)
			throw new CoreException(PydevPlugin.makeStatus(IStatus.ERROR, "Launch configuration type " + launchConfigurationType + " is not declared.", null));
		if (interpreterManager == null || interpreterManager.getInterpreterInfos().length == 0)
			throw new CoreException(PydevPlugin.makeStatus(IStatus.ERROR, "No Python interpreter is configured.", null));

		String name = projName;
		if ((name == null || name.length() == 0) && resources.length > 0 && resources[0].resource != null)
			name = resources[0].resource.getName();
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(name == null ? "python" : name));

		List<IResource> mapped = new ArrayList<IResource>();
		for (FileOrResource entry : resources) {
			if (entry.resource != null)
				mapped.add(entry.resource);
		}
		wc.setMappedResources(mapped.toArray(new IResource[mapped.size()]));

		wc.setAttribute(PythonRunnerConfig.ATTR_PROJECT, projName);
		wc.setAttribute(PythonRunnerConfig.ATTR_LOCATION, location);
		wc.setAttribute(PythonRunnerConfig.ATTR_INTERPRETER, PythonNature.DEFAULT_INTERPRETER);
		if (!mapped.isEmpty()) {
			IResource first = mapped.get(0);
			IContainer folder = first instanceof IContainer ? (IContainer) first : first.getParent();
			if (folder != null && folder.getLocation() != null)
				wc.setAttribute(PythonRunnerConfig.ATTR_WORKING_DIRECTORY, folder.getLocation().toOSString());
		}
		return wc;
	}

	/**
	 * @param resources the entries to locate
	 * @param makeRelative true for workspace paths in ${workspace_loc:...} variables, false for
	 *        file system paths
	 * @return the entries' locations, separated by '|'
	 */
	public static String getDefaultLocation(FileOrResource[] resources, boolean makeRelative) {
		StringBuilder locations = new StringBuilder();
		for (FileOrResource entry : resources) {
			if (entry.resource == null)
				continue;
			if (locations.length() > 0)
				locations.append('|');
			if (makeRelative) {
				locations.append("${workspace_loc:").append(entry.resource.getFullPath().makeRelative().toString()).append('}');
			} else {
				IPath location = entry.resource.getLocation();
				locations.append(location != null ? location.toOSString() : entry.resource.getFullPath().toString());
			}
		}
		return locations.toString();
	}
}
