package com.pelviza.dpdev.build.ui.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;

/**
 * Base of the DPDev project wizards: Finish creates the project through
 * {@link CreateProjectOperation}, lets the subclass add its files and opens the file it returns.
 */
public abstract class AbstractDpDevProjectWizard extends Wizard implements INewWizard {

	public AbstractDpDevProjectWizard() {
		super();
	}

	public abstract String getProjectName();

	public abstract String getProjectLocation();

	public abstract boolean useDefaultLocation();

	public abstract String getGrammarVersion();

	public abstract String getInterpreter();

	public abstract String getProjectTypeId();

	/**
	 * @return the content of the file the wizard creates in the new project.
	 */
	protected abstract String getFileContent(IProject project);

	/**
	 * Adds the project type's files and settings to the new project.
	 * 
	 * @return the file to open, or null.
	 */
	protected abstract IFile performAdditionalOperations(IProject project);

	@Override
	public boolean performFinish() {
		CreateProjectOperation op = new CreateProjectOperation(getProjectName(), getProjectLocation(),
				useDefaultLocation(), getGrammarVersion(), getInterpreter(), this, getProjectTypeId());
		try {
			getContainer().run(true, true, op);
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "Project creation error", e.getTargetException().getMessage());
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		IProject project = op.getCreatedProject();
		if (project == null)
			return false;
		IFile file = performAdditionalOperations(project);
		if (file != null)
			openCreatedFile(project, file, getShell());
		return true;
	}

	/**
	 * @return {@link #getFileContent(IProject)} in the file's charset.
	 */
	protected InputStream getInitialContents(IFile file, IProject project) {
		String content = getFileContent(project);
		if (content == null)
			content = "";
		try {
			return new ByteArrayInputStream(content.getBytes(file.getCharset()));
		} catch (UnsupportedEncodingException | CoreException e) {
			return new ByteArrayInputStream(content.getBytes());
		}
	}

	/**
	 * @see DpDevDiaComponentWizard#getDate()
	 */
	public static String getDate() {
		return DpDevDiaComponentWizard.getDate();
	}

	/**
	 * @see DpDevDiaComponentWizard#openCreatedFile(IProject, IFile, Shell)
	 */
	public static boolean openCreatedFile(IProject project, IFile file, Shell shell) {
		return DpDevDiaComponentWizard.openCreatedFile(project, file, shell);
	}
}
