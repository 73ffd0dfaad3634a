/* Stand-in for PyDev's new-module/new-package wizard page, written for DPDev. */
package org.python.pydev.ui.wizards.files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.ui.filetypes.FileTypesPreferencesPage;

/**
 * The page of the new Python module and package wizards: a source folder, for a module the
 * (dotted) package it goes into, and the name of the module or (dotted) package. The first
 * element of the selection gives the initial source folder and package.
 */
public class PythonNewFilePage extends WizardPage {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("False", "None", "True", "and",
			"as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except",
			"exec", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", "or",
			"pass", "print", "raise", "return", "try", "while", "with", "yield"));

	private final boolean module;
	private final IStructuredSelection selection;

	private Text sourceFolderText;
	private Text packageText;
	private Text nameText;

	// Values read from the controls, kept so that they can be read outside the display thread.
	private String sourceFolderValue = "";
	private String packageValue = "";
	private String nameValue = "";

	/**
	 * @param pageName the page name.
	 * @param module true for the module page (source folder, package, name), false for the package
	 *        page (source folder, dotted name).
	 * @param selection the selection the wizard was started on; may be null.
	 */
	public PythonNewFilePage(String pageName, boolean module, IStructuredSelection selection) {
		super(pageName);
		this.module = module;
		this.selection = selection;
		setTitle(module ? "Create a new Python module" : "Create a new Python package");
		setDescription(module ? "Create a new Python module in a source folder."
				: "Create a new Python package (a folder with an __init__ module) in a source folder.");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		container.setFont(parent.getFont());

		new Label(container, SWT.NONE).setText("Source Folder:");
		sourceFolderText = new Text(container, SWT.SINGLE | SWT.BORDER);
		sourceFolderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseSource = new Button(container, SWT.PUSH);
		browseSource.setText("Browse...");
		browseSource.addListener(SWT.Selection, e -> browseSourceFolder());

		if (module) {
			new Label(container, SWT.NONE).setText("Package:");
			packageText = new Text(container, SWT.SINGLE | SWT.BORDER);
			packageText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Button browsePackage = new Button(container, SWT.PUSH);
			browsePackage.setText("Browse...");
			browsePackage.addListener(SWT.Selection, e -> browsePackage());
		}

		new Label(container, SWT.NONE).setText("Name:");
		nameText = new Text(container, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		initialValues();

		sourceFolderText.addModifyListener(e -> validate());
		if (packageText != null) {
			packageText.addModifyListener(e -> validate());
		}
		nameText.addModifyListener(e -> validate());

		setControl(container);
		validate();
		nameText.setFocus();
	}

	/**
	 * Fills the source folder and package from the first selected element.
	 */
	private void initialValues() {
		Object first = selection == null ? null : selection.getFirstElement();
		IResource resource = first == null ? null : Adapters.adapt(first, IResource.class);
		if (resource == null || resource.getType() == IResource.ROOT) {
			return;
		}
		IContainer container = resource instanceof IContainer ? (IContainer) resource : resource.getParent();
		IContainer sourceFolder = null;
		for (IContainer candidate : getSourceFolders(resource.getProject())) {
			if (candidate.getFullPath().isPrefixOf(container.getFullPath())
					&& (sourceFolder == null || candidate.getFullPath().segmentCount() > sourceFolder.getFullPath().segmentCount())) {
				sourceFolder = candidate;
			}
		}
		String pkg = "";
		if (sourceFolder != null) {
			IPath relative = container.getFullPath().removeFirstSegments(sourceFolder.getFullPath().segmentCount());
			pkg = String.join(".", relative.segments());
		} else {
			List<IContainer> folders = getSourceFolders(resource.getProject());
			sourceFolder = folders.isEmpty() ? container : folders.get(0);
		}
		sourceFolderText.setText(sourceFolder.getFullPath().makeRelative().toString());
		if (packageText != null) {
			packageText.setText(pkg);
		} else if (pkg.length() > 0) {
			nameText.setText(pkg + ".");
		}
	}

	/**
	 * @return the existing source folders of the project, from its PYTHONPATH settings.
	 */
	static List<IContainer> getSourceFolders(IProject project) {
		List<IContainer> result = new ArrayList<IContainer>();
		if (project == null || !project.isAccessible()) {
			return result;
		}
		IPythonPathNature pathNature = PythonNature.getPythonPathNature(project);
		if (pathNature == null) {
			return result;
		}
		String paths;
		try {
			paths = pathNature.getProjectSourcePath(true);
		} catch (CoreException e) {
			return result;
		}
		if (paths == null) {
			return result;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (String path : paths.split("\\|")) {
			path = path.trim();
			if (path.length() == 0) {
				continue;
			}
			IResource member = root.findMember(new Path(path));
			if (member instanceof IContainer && member.getType() != IResource.ROOT && !result.contains(member)) {
				result.add((IContainer) member);
			}
		}
		return result;
	}

	private void browseSourceFolder() {
		List<IContainer> folders = new ArrayList<IContainer>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			folders.addAll(getSourceFolders(project));
		}
		if (folders.isEmpty()) {
			// No PYTHONPATH configured anywhere: any open project may hold the new file.
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isAccessible()) {
					folders.add(project);
				}
			}
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IResource) element).getFullPath().makeRelative().toString();
			}
		});
		dialog.setTitle("Source Folder");
		dialog.setMessage("Choose the source folder:");
		dialog.setElements(folders.toArray());
		if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
			sourceFolderText.setText(((IResource) dialog.getFirstResult()).getFullPath().makeRelative().toString());
		}
	}

	private void browsePackage() {
		IContainer sourceFolder = getSourceFolder();
		if (sourceFolder == null) {
			return;
		}
		List<String> packages = new ArrayList<String>();
		collectPackages(sourceFolder, "", packages);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider());
		dialog.setTitle("Package");
		dialog.setMessage("Choose the package:");
		dialog.setElements(packages.toArray());
		if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
			packageText.setText((String) dialog.getFirstResult());
		}
	}

	// Adds the dotted names of the folders under the container that hold an __init__ module.
	private static void collectPackages(IContainer container, String prefix, List<String> packages) {
		IResource[] members;
		try {
			members = container.members();
		} catch (CoreException e) {
			return;
		}
		for (IResource member : members) {
			if (member instanceof IFolder && isIdentifier(member.getName()) && isPackage((IFolder) member)) {
				String name = prefix + member.getName();
				packages.add(name);
				collectPackages((IFolder) member, name + ".", packages);
			}
		}
	}

	private static boolean isPackage(IFolder folder) {
		for (String ext : FileTypesPreferencesPage.getDottedValidSourceFiles()) {
			if (folder.getFile("__init__" + ext).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the text is a Python identifier that is not a keyword.
	 */
	static boolean isIdentifier(String name) {
		if (name == null || name.length() == 0 || KEYWORDS.contains(name)) {
			return false;
		}
		if (!(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return whether the text is a dotted name of identifiers ("a", "a.b.c").
	 */
	static boolean isDottedName(String name) {
		if (name == null || name.length() == 0 || name.startsWith(".") || name.endsWith(".")) {
			return false;
		}
		for (String part : name.split("\\.", -1)) {
			if (!isIdentifier(part)) {
				return false;
			}
		}
		return true;
	}

	private void validate() {
		sourceFolderValue = sourceFolderText.getText().trim();
		packageValue = packageText == null ? "" : packageText.getText().trim();
		nameValue = nameText.getText().trim();
		String error = computeError();
		if (error == null) {
			setErrorMessage(null);
			setMessage(null);
			setPageComplete(true);
		} else if (error.startsWith("Enter ")) {
			// Only the name is missing: a hint rather than an error.
			setErrorMessage(null);
			setMessage(error);
			setPageComplete(false);
		} else {
			setErrorMessage(error);
			setPageComplete(false);
		}
	}

	private String computeError() {
		if (sourceFolderValue.length() == 0) {
			return "The source folder must be given.";
		}
		IContainer sourceFolder = getSourceFolder();
		if (sourceFolder == null) {
			return "The source folder \"" + sourceFolderValue + "\" does not exist.";
		}
		if (module && packageValue.length() > 0 && !isDottedName(packageValue)) {
			return "The package \"" + packageValue + "\" is not a valid Python package name.";
		}
		if (nameValue.length() == 0) {
			return module ? "Enter the name of the module." : "Enter the name of the package.";
		}
		String name = getName();
		if (module ? !isIdentifier(name) : !isDottedName(name)) {
			return "\"" + name + "\" is not a valid Python " + (module ? "module" : "package") + " name.";
		}
		if (module) {
			IContainer target = sourceFolder;
			if (packageValue.length() > 0) {
				target = sourceFolder.getFolder(new Path(packageValue.replace('.', '/')));
			}
			if (target.getFile(new Path(name + FileTypesPreferencesPage.getDefaultDottedPythonExtension())).exists()) {
				return "The module \"" + name + "\" already exists.";
			}
		} else {
			IFolder folder = sourceFolder.getFolder(new Path(name.replace('.', '/')));
			if (folder.exists() && isPackage(folder)) {
				return "The package \"" + name + "\" already exists.";
			}
		}
		return null;
	}

	/**
	 * @return the chosen source folder, or null when the text names no existing folder or project.
	 */
	public IContainer getSourceFolder() {
		if (sourceFolderValue.length() == 0) {
			return null;
		}
		IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(sourceFolderValue));
		if (member instanceof IContainer && member.getType() != IResource.ROOT) {
			return (IContainer) member;
		}
		return null;
	}

	/**
	 * @return the dotted package of the new module ("" for the source folder itself); always "" on
	 *         the package page.
	 */
	public String getPackage() {
		return packageValue;
	}

	/**
	 * @return the module name (without a typed Python extension) or the dotted package name.
	 */
	public String getName() {
		String name = nameValue;
		if (module) {
			for (String ext : FileTypesPreferencesPage.getDottedValidSourceFiles()) {
				if (name.toLowerCase().endsWith(ext.toLowerCase())) {
					return name.substring(0, name.length() - ext.length());
				}
			}
		}
		return name;
	}
}
