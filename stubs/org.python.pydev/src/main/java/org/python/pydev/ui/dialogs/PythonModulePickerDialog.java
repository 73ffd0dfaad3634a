/* Stand-in for PyDev's PythonModulePickerDialog, written for DPDev: only the members DPDev calls. */
package org.python.pydev.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.python.pydev.plugin.PydevPlugin;
import org.python.pydev.ui.filetypes.FileTypesPreferencesPage;

/**
 * Lets the user pick one Python module (an IFile) of a project. The tree shows the project's
 * folders that hold Python modules, and the modules; derived and hidden resources are left out.
 * {@link #getResult()} holds the chosen IFile.
 */
public class PythonModulePickerDialog extends ElementTreeSelectionDialog {

	/**
	 * @param parent the parent shell.
	 * @param title the dialog title.
	 * @param message the message shown above the tree.
	 * @param project the project whose modules are offered.
	 */
	public PythonModulePickerDialog(Shell parent, String title, String message, IProject project) {
		super(parent, new WorkbenchLabelProvider(), new ModulesContentProvider());
		setTitle(title);
		setMessage(message);
		setAllowMultiple(false);
		setHelpAvailable(false);
		setEmptyListMessage("The project has no Python module.");
		setInput(project);
		setComparator(new ViewerComparator() {
			@Override
			public int category(Object element) {
				return element instanceof IContainer ? 0 : 1;
			}
		});
		setValidator(selection -> {
			if (selection != null && selection.length == 1 && selection[0] instanceof IFile) {
				return new Status(IStatus.OK, PydevPlugin.getPluginID(), "");
			}
			return new Status(IStatus.ERROR, PydevPlugin.getPluginID(), "Choose a Python module.");
		});
	}

	/**
	 * A null selection (no current module) selects nothing.
	 */
	@Override
	public void setInitialSelection(Object selection) {
		if (selection == null) {
			setInitialSelections();
		} else {
			super.setInitialSelection(selection);
		}
	}

	/**
	 * Children of a container: its sub-folders holding Python modules, and its Python modules.
	 */
	private static class ModulesContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (!(parentElement instanceof IContainer) || !((IContainer) parentElement).isAccessible()) {
				return new Object[0];
			}
			List<IResource> result = new ArrayList<IResource>();
			for (IResource member : members((IContainer) parentElement)) {
				if (member instanceof IFile) {
					if (FileTypesPreferencesPage.isValidSourceFile(member.getName())) {
						result.add(member);
					}
				} else if (member instanceof IContainer && hasModules((IContainer) member)) {
					result.add(member);
				}
			}
			return result.toArray();
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof IResource ? ((IResource) element).getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof IContainer && getChildren(element).length > 0;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		private static boolean hasModules(IContainer container) {
			for (IResource member : members(container)) {
				if (member instanceof IFile) {
					if (FileTypesPreferencesPage.isValidSourceFile(member.getName())) {
						return true;
					}
				} else if (member instanceof IContainer && hasModules((IContainer) member)) {
					return true;
				}
			}
			return false;
		}

		// Visible members: not derived, not hidden, not starting with a dot.
		private static List<IResource> members(IContainer container) {
			List<IResource> result = new ArrayList<IResource>();
			try {
				for (IResource member : container.members()) {
					if (!member.isDerived() && !member.isHidden() && !member.getName().startsWith(".")) {
						result.add(member);
					}
				}
			} catch (CoreException e) {
				// An inaccessible container shows no children.
			}
			return result;
		}
	}
}
