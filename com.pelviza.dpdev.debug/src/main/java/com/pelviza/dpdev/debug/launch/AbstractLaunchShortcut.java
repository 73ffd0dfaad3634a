package com.pelviza.dpdev.debug.launch;

import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.debug.DpDevDebugPlugin;
import com.pelviza.dpdev.debug.core.IDPDLaunchConfigurationConstants;
import com.pelviza.dpdev.debug.launch.tabs.CustomAppSettingsBlock;
import com.pelviza.dpdev.debug.launch.tabs.DebugBlock;
import com.pelviza.dpdev.debug.launch.tabs.dia.DIAMainBlock;
import com.pelviza.dpdev.debug.launch.tabs.dia.DIASettingsBlock;
import com.pelviza.dpdev.debug.launch.tabs.dia.LocalDIASettingsBlock;
import com.pelviza.dpdev.debug.launch.tabs.pyApp.MainBlock;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.python.pydev.navigator.elements.IWrappedResource;

/**
 * "Run As" / "Debug As" shortcut for DPDev projects. It launches the configuration of
 * {@link #getLaunchConfigurationType()} that names the selected project (the user picks one if
 * there are several), or creates one with the same defaults as the launch configuration tabs.
 */
public abstract class AbstractLaunchShortcut implements ILaunchShortcut {

	/**
	 * @return The ID of the launch configuration type to launch.
	 */
	protected abstract String getLaunchConfigurationType();

	/**
	 * @param project The project to launch, may be {@code null}.
	 * @return The descriptor of the project, or {@code null} for a {@code null} project.
	 */
	protected abstract AbstractPrjDescriptor getPrjDescriptor(IProject project);

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.jface.viewers.ISelection, java.lang.String)
	 */
	public void launch(ISelection selection, String mode) {
		Object selected = null;
		if (selection instanceof IStructuredSelection && !selection.isEmpty())
			selected = ((IStructuredSelection) selection).getFirstElement();
		launch(getProject(selected), mode);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.ui.IEditorPart, java.lang.String)
	 */
	public void launch(IEditorPart editor, String mode) {
		launch(getProject(editor.getEditorInput()), mode);
	}

	/**
	 * Launches the project's configuration in the given mode.
	 * 
	 * @param project The project to launch, or {@code null} if none could be found.
	 * @param mode The launch mode (run or debug).
	 */
	protected void launch(IProject project, String mode) {
		AbstractPrjDescriptor descriptor = getPrjDescriptor(project);
		// The launch configuration type tells DIA shortcuts apart from Python application ones,
		// also when there is no project.
		boolean dia = !IDPDLaunchConfigurationConstants.ID_DIGI_PYTHON_APP_LAUNCH_CONFIGURATION_TYPE.equals(getLaunchConfigurationType());
		if (descriptor == null || !(dia ? DpDevBuildPlugin.isDigiDIAPrj(project) : DpDevBuildPlugin.isDigiPythonAppPrj(project))) {
			MessageDialog.openError(getShell(), "Launch", "Select a " + (dia ? "DIA" : "Digi Python application") + " project to launch.");
			return;
		}
		// Same check as the launch delegate, made before any configuration is touched.
		if (Boolean.parseBoolean(descriptor.getPropertyForSession("is_launching"))) {
			MessageDialog.openError(getShell(), AbstractDigiPythonLaunchConfigurationDelegate.LAUNCHING_TITLE,
					AbstractDigiPythonLaunchConfigurationDelegate.LAUNCHING_MESSAGE);
			return;
		}
		try {
			ILaunchConfiguration configuration = findLaunchConfiguration(project, mode);
			if (configuration == null)
				configuration = createLaunchConfiguration(project, dia);
			if (configuration != null)
				DebugUITools.launch(configuration, mode);
		} catch (CoreException e) {
			DpDevDebugPlugin.logError(e.getMessage(), e);
			ErrorDialog.openError(getShell(), "Launch", "Unable to launch project " + project.getName() + ".", e.getStatus());
		}
	}

	/**
	 * Finds the launch configurations of this shortcut's type that name the project.
	 * 
	 * @return The only one, the one the user chose among several, or {@code null} if there is
	 *         none or the user cancelled the choice.
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IProject project, String mode) throws CoreException {
		ILaunchConfiguration[] configurations = getLaunchManager().getLaunchConfigurations(getConfigurationType());
		ArrayList<ILaunchConfiguration> candidates = new ArrayList<ILaunchConfiguration>();
		for (ILaunchConfiguration configuration : configurations) {
			if (project.getName().equals(configuration.getAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", ""))) //$NON-NLS-1$ //$NON-NLS-2$
				candidates.add(configuration);
		}
		if (candidates.isEmpty())
			return null;
		if (candidates.size() == 1)
			return candidates.get(0);
		return chooseConfiguration(candidates, mode);
	}

	/**
	 * Creates and saves a configuration for the project. The project block's attributes are set
	 * here; the other attributes get the defaults of the blocks of the configuration tab.
	 * 
	 * @param project The project to launch.
	 * @param dia {@code true} for a DIA project.
	 * @return The saved configuration.
	 */
	protected ILaunchConfiguration createLaunchConfiguration(IProject project, boolean dia) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = getConfigurationType().newInstance(null,
				getLaunchManager().generateLaunchConfigurationName(project.getName()));
		wc.setMappedResources(new IResource[] {project});
		wc.setAttribute("com.pelviza.dpdev.debug.ATTR_PROJECT", project.getName()); //$NON-NLS-1$
		wc.setAttribute("com.pelviza.dpdev.debug.ATTR_WORKING_DIRECTORY", project.getLocation().toString()); //$NON-NLS-1$

		// The blocks read the project attribute set above, so they come after it.
		ArrayList<AbstractLaunchConfigurationTab> blocks = new ArrayList<AbstractLaunchConfigurationTab>();
		if (dia) {
			blocks.add(new DIAMainBlock("YML file"));
			if ("com.pelviza.dpdev.debug.LocalDIALaunchConfiguration".equals(getLaunchConfigurationType())) //$NON-NLS-1$
				blocks.add(new LocalDIASettingsBlock());
			else
				blocks.add(new DIASettingsBlock());
		} else {
			blocks.add(new MainBlock("Main Module"));
			blocks.add(new CustomAppSettingsBlock());
		}
		blocks.add(new DebugBlock());
		for (AbstractLaunchConfigurationTab block : blocks)
			block.setDefaults(wc);

		return wc.doSave();
	}

	/**
	 * Lets the user pick one of the configurations.
	 * 
	 * @return The chosen configuration, or {@code null} if the user cancelled.
	 */
	protected ILaunchConfiguration chooseConfiguration(ArrayList<ILaunchConfiguration> configurations, String mode) {
		IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
		try {
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
			dialog.setElements(configurations.toArray());
			dialog.setTitle("Launch Configuration Selection");
			dialog.setMessage(ILaunchManager.DEBUG_MODE.equals(mode) ?
					"Choose a launch configuration to debug:" : "Choose a launch configuration to run:");
			dialog.setMultipleSelection(false);
			if (dialog.open() == Window.OK)
				return (ILaunchConfiguration) dialog.getFirstResult();
			return null;
		} finally {
			labelProvider.dispose();
		}
	}

	/**
	 * Returns the project of a selected element: a resource, a PyDev navigator element or an
	 * editor input.
	 * 
	 * @param element The selected element, may be {@code null}.
	 * @return The element's project, or {@code null} if it has none.
	 */
	protected IProject getProject(Object element) {
		// PyDev navigator elements wrap the real workspace object.
		if (element instanceof IWrappedResource)
			element = ((IWrappedResource) element).getActualObject();
		IResource resource = Adapters.adapt(element, IResource.class);
		if (resource == null)
			return null;
		return resource.getProject();
	}

	private ILaunchConfigurationType getConfigurationType() throws CoreException {
		ILaunchConfigurationType type = getLaunchManager().getLaunchConfigurationType(getLaunchConfigurationType());
		if (type == null)
			throw new CoreException(new Status(IStatus.ERROR, DpDevDebugPlugin.PLUGIN_ID,
					"Launch configuration type " + getLaunchConfigurationType() + " is not declared.", null));
		return type;
	}

	private ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	private Shell getShell() {
		return DpDevDebugPlugin.getStandardDisplay().getActiveShell();
	}
}
