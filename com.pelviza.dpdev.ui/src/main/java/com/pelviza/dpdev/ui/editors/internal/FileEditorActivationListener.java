package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.YMLSmartEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * When the YML editor is activated, checks whether its file was changed or deleted outside the
 * editor: a changed file is reloaded if the user agrees, a deleted one closes the editor.
 */
public class FileEditorActivationListener extends PartActivationListener {

	private YMLSmartEditor editor;

	public FileEditorActivationListener(YMLSmartEditor editor) {
		this.editor = editor;
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		if (part != editor || !(editor.getFile() instanceof IFile))
			return;
		IFile file = (IFile) editor.getFile();
		if (!file.exists()) {
			editor.getGraphicEditor().close();
		} else if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
			if (!file.exists())
				editor.getGraphicEditor().close();
			else if (MessageDialog.openQuestion(editor.getSite().getShell(), "File Changed",
					"The file '" + file.getFullPath() + "' has been changed on the file system. "
							+ "Do you want to replace the editor contents with these changes?"))
				editor.loadSourceDirectly();
		}
	}
}
