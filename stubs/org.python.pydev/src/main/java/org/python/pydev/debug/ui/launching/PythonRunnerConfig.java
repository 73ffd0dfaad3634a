/* Stand-in for PyDev's PythonRunnerConfig, written for DPDev: only the members DPDev calls. */
package org.python.pydev.debug.ui.launching;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.PythonNatureWithoutProjectException;
import org.python.pydev.core.docutils.StringSubstitution;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.plugin.nature.PythonNature;

/**
 * What a Python launch configuration runs, resolved: interpreter, file, arguments, working
 * directory and environment. Variables (${workspace_loc:...}) are resolved.
 * <p>
 * Attributes read: {@value #ATTR_PROJECT}, {@value #ATTR_LOCATION}, {@value #ATTR_TOOL_ARGUMENTS},
 * {@value #ATTR_WORKING_DIRECTORY} (default: the file's folder), {@value #ATTR_INTERPRETER}
 * (a configured interpreter's name, {@link PythonNature#DEFAULT_INTERPRETER} for the project's
 * interpreter, or the path of an executable) and the launch manager's environment attributes.
 * Every mode and kind of run is run the same way: as a plain interpreter process.
 */
public class PythonRunnerConfig {

	static final String ATTR_PROJECT = "org.python.pydev.debug.ATTR_PROJECT";
	static final String ATTR_INTERPRETER = "org.python.pydev.debug.ATTR_INTERPRETER";
	static final String ATTR_LOCATION = "org.eclipse.ui.externaltools.ATTR_LOCATION";
	static final String ATTR_TOOL_ARGUMENTS = "org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS";
	static final String ATTR_WORKING_DIRECTORY = "org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY";

	private final String interpreter;
	private final File location;
	private final String[] arguments;
	private final File workingDirectory;
	private final String[] environment;

	/**
	 * @param configuration the configuration to resolve
	 * @param mode the launch mode ("run", "debug")
	 * @param run the kind of run the caller makes
	 * @throws CoreException when an attribute or variable cannot be read
	 * @throws InvalidRunException when the file to run or the working directory does not exist
	 * @throws MisconfigurationException when the interpreter is not configured
	 */
	public PythonRunnerConfig(ILaunchConfiguration configuration, String mode, String run)
			throws CoreException, InvalidRunException, MisconfigurationException {
		String projectName = configuration.getAttribute(ATTR_PROJECT, "");
		IProject project = projectName.length() > 0 ? ResourcesPlugin.getWorkspace().getRoot().getProject(projectName) : null;
		PythonNature nature = project != null && project.exists() ? PythonNature.getPythonNature(project) : null;
		StringSubstitution substitution = new StringSubstitution(nature);

		String locationText = substitution.performStringSubstitution(configuration.getAttribute(ATTR_LOCATION, ""), true);
		if (locationText == null || locationText.trim().length() == 0)
			throw new InvalidRunException("No file to run is set in the launch configuration '" + configuration.getName() + "'.");
		location = new Path(locationText.trim()).toFile();
		if (!location.isFile())
			throw new InvalidRunException("The file to run does not exist: " + location);

		String argumentsText = substitution.performStringSubstitution(configuration.getAttribute(ATTR_TOOL_ARGUMENTS, ""), true);
		arguments = DebugPlugin.parseArguments(argumentsText == null ? "" : argumentsText);

		String workingText = substitution.performStringSubstitution(configuration.getAttribute(ATTR_WORKING_DIRECTORY, ""), true);
		if (workingText == null || workingText.trim().length() == 0) {
			workingDirectory = location.getAbsoluteFile().getParentFile();
		} else {
			workingDirectory = new Path(workingText.trim()).toFile();
			if (!workingDirectory.isDirectory())
				throw new InvalidRunException("The working directory does not exist: " + workingDirectory);
		}

		interpreter = resolveInterpreter(configuration.getAttribute(ATTR_INTERPRETER, PythonNature.DEFAULT_INTERPRETER), nature);
		environment = DebugPlugin.getDefault().getLaunchManager().getEnvironment(configuration);
	}

	private static String resolveInterpreter(String name, PythonNature nature) throws MisconfigurationException {
		if (name == null || name.length() == 0 || name.equalsIgnoreCase(PythonNature.DEFAULT_INTERPRETER)) {
			if (nature != null) {
				try {
					return nature.getProjectInterpreter().getExecutableOrJar();
				} catch (PythonNatureWithoutProjectException e) {
					throw new MisconfigurationException(e.getMessage());
				}
			}
			return PydevPlugin.getPythonInterpreterManager().getDefaultInterpreter();
		}
		for (IInterpreterInfo info : PydevPlugin.getPythonInterpreterManager().getInterpreterInfos()) {
			if (name.equals(info.getName()) || name.equals(info.getExecutableOrJar()))
				return info.getExecutableOrJar();
		}
		if (new File(name).isFile())
			return name;
		throw new MisconfigurationException("The Python interpreter '" + name + "' is not configured.");
	}

	/**
	 * @return interpreter, -u (unbuffered output), the file, then the arguments
	 */
	public String[] getCommandLine() {
		List<String> command = new ArrayList<String>();
		command.add(interpreter);
		command.add("-u");
		command.add(location.getAbsolutePath());
		command.addAll(Arrays.asList(arguments));
		return command.toArray(new String[command.size()]);
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * @return the process environment as "NAME=value" entries, or null to inherit this one
	 */
	public String[] getEnvironment() {
		return environment;
	}
}
