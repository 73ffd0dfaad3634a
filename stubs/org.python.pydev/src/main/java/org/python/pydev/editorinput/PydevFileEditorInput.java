/* Stand-in for PyDev's PydevFileEditorInput, written for DPDev: only the members DPDev calls. */
package org.python.pydev.editorinput;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;

/**
 * Editor inputs of Python files, in or outside the workspace.
 */
public class PydevFileEditorInput {

	/**
	 * @return the file system file the editor input shows, or null when it shows no local file
	 */
	public static File getFile(IEditorInput input) {
		if (input == null)
			return null;
		if (input instanceof IFileEditorInput) {
			IPath location = ((IFileEditorInput) input).getFile().getLocation();
			if (location != null)
				return location.toFile();
		}
		if (input instanceof IPathEditorInput) {
			IPath path = ((IPathEditorInput) input).getPath();
			if (path != null)
				return path.toFile();
		}
		if (input instanceof IURIEditorInput) {
			URI uri = ((IURIEditorInput) input).getURI();
			if (uri != null && "file".equals(uri.getScheme()))
				return new File(uri);
		}
		IFile file = input.getAdapter(IFile.class);
		if (file != null && file.getLocation() != null)
			return file.getLocation().toFile();
		return input.getAdapter(File.class);
	}
}
