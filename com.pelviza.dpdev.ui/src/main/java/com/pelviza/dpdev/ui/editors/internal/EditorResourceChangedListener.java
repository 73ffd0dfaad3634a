/*
 * Listens to workspace changes for the editor's file. When that file is removed it either
 * retargets the editor to the file's new path, for a move or rename, or closes the graphic editor,
 * for a deletion. The editor update is queued on the display thread.
 */
package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.ui.editors.YMLSmartEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Follows the YML editor's file in the workspace: a moved or renamed file becomes the editor's new
 * input, a deleted one closes the editor.
 */
public class EditorResourceChangedListener implements IResourceChangeListener {

	private YMLSmartEditor editor;

	public EditorResourceChangedListener(YMLSmartEditor editor) {
		this.editor = editor;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Events without a delta, or an editor whose input is not a workspace file, are ignored.
		if (event.getDelta() == null || !(editor.getFile() instanceof IFile))
			return;
		IResourceDelta delta = event.getDelta().findMember(((IFile) editor.getFile()).getFullPath());
		// Only removals of the editor's file matter. A move shows up at the old path as a removal
		// with the moved-to flag.
		if (delta == null || delta.getKind() != IResourceDelta.REMOVED)
			return;
		final IFile movedTo = (delta.getFlags() & IResourceDelta.MOVED_TO) != 0
				? ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath())
				: null;
		// Resource events may arrive outside the UI thread, so the editor is changed later on the
		// display thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (movedTo != null)
					editor.setInput(new FileEditorInput(movedTo));
				else
					editor.getGraphicEditor().close();
			}
		});
	}
}
