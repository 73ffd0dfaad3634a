package com.pelviza.dpdev.build.nature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the DPDev project natures: keeps the project and adds or removes nature ids and
 * builders in the project description.
 */
public abstract class AbstractfDpDevProjectNature implements IProjectNature {

	protected IProject fProject;

	public AbstractfDpDevProjectNature() {
	}

	public AbstractfDpDevProjectNature(IProject project) {
		fProject = project;
	}

	public IProject getProject() {
		return fProject;
	}

	public void setProject(IProject project) {
		fProject = project;
	}

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	/**
	 * Adds the nature's builder to the project.
	 */
	protected abstract void addBuilderToProject(IProject project) throws CoreException;

	/**
	 * Adds the builder at the beginning of the project's list of builders.
	 */
	protected static void addBuilderFirst(IProject project, String builderId) throws CoreException {
		// Cannot modify closed projects.
		if (!project.isOpen())
			return;

		// Get the description.
		IProjectDescription description = project.getDescription();

		// Look for builder already associated.
		ICommand[] cmds = description.getBuildSpec();
		// Returns early if the builder is already listed, so configuring twice never adds a
		// duplicate entry.
		for (int i = 0; i < cmds.length; ++i)
			if (cmds[i].getBuilderName().equals(builderId))
				return;

		// Associate builder with project.
		ICommand newcmd = description.newCommand();
		newcmd.setBuilderName(builderId);
		// Our builder goes first and existing builders keep their order after it. For example, [A,
		// B] becomes [builder, A, B].
		List<ICommand> newCmds = new ArrayList<ICommand>();
		newCmds.add(newcmd);
		newCmds.addAll(Arrays.asList(cmds));
		description.setBuildSpec(newCmds.toArray(new ICommand[newCmds.size()]));
		// Edits to the description take effect only when written back, so this call is required.
		project.setDescription(description, null);
	}

	/**
	 * Adds the nature id to the project, unless it is there already.
	 */
	public static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		if (!project.isOpen() || project.hasNature(natureId))
			return;
		IProjectDescription description = project.getDescription();
		List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
		natures.add(natureId);
		description.setNatureIds(natures.toArray(new String[natures.size()]));
		project.setDescription(description, monitor);
	}

	/**
	 * Removes the nature id from the project.
	 */
	public static void removeNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		if (!project.isOpen() || !project.hasNature(natureId))
			return;
		IProjectDescription description = project.getDescription();
		List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
		natures.remove(natureId);
		description.setNatureIds(natures.toArray(new String[natures.size()]));
		project.setDescription(description, monitor);
	}

	/**
	 * Removes the builder from the project's build spec.
	 */
	public static void removeFromBuildSpec(IProject project, String builderId, IProgressMonitor monitor) throws CoreException {
		if (!project.isOpen())
			return;
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>();
		for (ICommand command : description.getBuildSpec())
			if (!command.getBuilderName().equals(builderId))
				commands.add(command);
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, monitor);
	}
}
