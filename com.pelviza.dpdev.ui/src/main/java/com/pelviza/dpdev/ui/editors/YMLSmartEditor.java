package com.pelviza.dpdev.ui.editors;

import com.pelviza.dpdev.diautils.YMLWritter;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.editors.internal.EditorResourceChangedListener;
import com.pelviza.dpdev.ui.editors.internal.FileEditorActivationListener;
import com.pelviza.dpdev.ui.editors.internal.PartActivationListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import org.dadacoalition.yedit.editor.YEdit;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Node;

/**
 * Editor for YML files.
 * 
 * The goal of this editor is to have same behavior that a normal eclipse editor. In order to achieve it a file observer is added, to be able
 * to tell when file are been modified or deleted outside this editor. 
 * 
 * This editor is a MultiPage one with two pages, one for graphic editor and the other for text editing.
 * 
 */
public class YMLSmartEditor extends MultiPageEditorPart {

	// Constant Definitions
	/**
	 * Editor id
	 */
	public final static String EDITOR_ID = "com.pelviza.dpdev.ui.editors.YMLSmartEditor";

	// Object Definitions

	/**
	 * A listener to the part activation
	 */
	private PartActivationListener partListener;

	/**
	 * A listener to the resource changes
	 */
	private EditorResourceChangedListener resourceListener;

	/**
	 * Graphic editor
	 */
	private YMLGraphicEditor editor;

	/**
	 * Source editor
	 */
	private YEdit ymlEditor;

	private String selectedItem;

	/**
	 * Starts true so that leaving page 0 for the source page does not rewrite the source from the
	 * graphic model until the source text has parsed cleanly at least once.
	 */
	private boolean errorParsing = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		super.setFocus();
	}

	/**
	 * Creates a file listener instance that notifies when file has been modified or deleted outside editor.
	 * 
	 * @return a file listener for the editor
	 */
	protected PartActivationListener createPartListener() {
		return new FileEditorActivationListener(this);
	}

	/**
	 * Creates a file listener instance that notifies when file has been modified or deleted outside editor.
	 * 
	 * @return a file listener for the editor
	 */
	protected EditorResourceChangedListener createResourceChangedListener() {
		return new EditorResourceChangedListener(this);
	}

	/**
	 * Gets the edit file.
	 * 
	 * @return the file from editor input file
	 */
	public Object getFile() {
		if (getEditorInput() instanceof IFileEditorInput) {
			IFileEditorInput inp = (IFileEditorInput) getEditorInput();
			return inp.getFile();
		} else if (getEditorInput() instanceof IURIEditorInput) {
			IURIEditorInput inp = (IURIEditorInput) getEditorInput();
			return new File(inp.getURI().getPath());
		}
		return getEditorInput();
	}

	/**
	 * Creates page 0 of the multi-page editor, which contains the graphic editor of the YML file.
	 */
	void createPage0() {
		try {
			editor = new YMLGraphicEditor(this);
			int index = addPage(editor, getEditorInput());
			setPageText(index, "Graphic Editor");
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating YML graphic editor", null, e.getStatus());
		}
	}

	/**
	 * Creates page 1 of the multi-page editor, which contains a YML source editor.
	 */
	void createPage1() {
		try {
			ymlEditor = new YEdit();
			int index = addPage(ymlEditor, getEditorInput());
			setPageText(index, "Source");
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating YML source editor", null, e.getStatus());
		}
	}

	/**
	 * Creates the pages of this multi-page editor.
	 */
	protected void createPages() {
		// Page order is relied on elsewhere: pageChange, doSave and loadSourceDirectly treat index
		// 0 as the graphic page and index 1 as the source page.
		createPage0();
		createPage1();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.MultiPageEditorPart#dispose()
	 */
	public void dispose() {
		// Each listener is removed only if one was created, because the factory methods may return
		// null.
		if (partListener != null)
			getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		if (resourceListener != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		super.dispose();
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// On the graphic page the source document may be stale, so the graphic model is written
		// into it first; the source editor's save then writes those changes to the file.
		if (getActivePage() == 0) {
			ymlEditor
					.getDocumentProvider()
					.getDocument(ymlEditor.getEditorInput())
					.set(YMLWritter.getYMLString(editor.getCategoriesHandler().getDevices(),
							editor.getCategoriesHandler().getLoggers(), editor.getCategoriesHandler().getPresentations(),
							editor.getCategoriesHandler().getServices(),
							editor.getCategoriesHandler().getStaticElements()));
		}

		ymlEditor.doSave(monitor);
		editor.doSave(monitor);
	}

	/**
	 * Save as is not supported by this editor.
	 */

	public void doSaveAs() {

	}

	/**
	 * Changes the active page of this editor
	 * 
	 * @param index
	 */
	public void changePage(int index) {
		setActivePage(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		if (getFile() instanceof IFile)
			setPartName(((IFile) getFile()).getName());
		else if (getFile() instanceof File)
			setPartName(((File) getFile()).getName());

		partListener = createPartListener();
		resourceListener = createResourceChangedListener();

		if (partListener != null)
			DpDevUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getPartService()
					.addPartListener(partListener);

		if (resourceListener != null)
			ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener);

		if (!(editorInput instanceof IFileEditorInput) && !(editorInput instanceof IURIEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput or IURIEditorInput");

		super.init(site, editorInput);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Synchronizes the graphic and source pages when the active page changes.
	 * 
	 */
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		if (newPageIndex == 0) {
			String contents = ymlEditor.getDocumentProvider().getDocument(ymlEditor.getEditorInput()).get();

			// The graphic page is rebuilt from the current source text. The graphic editor is
			// marked clean only when the source is clean, so switching pages alone never makes the
			// editor dirty.
			if (editor.loadContent(new ByteArrayInputStream(contents.getBytes()))) {
				editor.initValues();
				if (!ymlEditor.isDirty())
					editor.setDirty(false);
				errorParsing = false;
				markErrors(null);
			} else {
				// On a parse failure the editor returns to the source page and shows the parser's
				// error as a marker, so graphic mode stays unreachable until the text parses.
				errorParsing = true;
				changePage(1);
				markErrors(YMLParser.getYAMLException());
				MessageDialog.openError(getSite().getShell(), "Error parsing file",
						"There are one or more errors in the yml file. You won't be able to change to graphic mode until you fix the errors in source.");
			}
		} else if (newPageIndex == 1) {
			// After a failed parse the source text is left as the user typed it; only a
			// successfully parsed model is written back over it.
			if (!errorParsing) {
				selectedItem = editor.getSelectedItemPath();
				ymlEditor
						.getDocumentProvider()
						.getDocument(ymlEditor.getEditorInput())
						.set(YMLWritter.getYMLString(editor.getCategoriesHandler().getDevices(),
								editor.getCategoriesHandler().getLoggers(),
								editor.getCategoriesHandler().getPresentations(),
								editor.getCategoriesHandler().getServices(),
								editor.getCategoriesHandler().getStaticElements()));
				// Rewriting the document marks the source editor dirty. If the graphic model has
				// no unsaved changes, the source editor is saved at once so a plain page switch
				// leaves nothing to save.
				if (!editor.isDirty()) {
					ymlEditor.doSave(new NullProgressMonitor());
				}
			}
		}
	}

	public void loadSourceDirectly() {
		editor.loadContent();
		if (getFile() instanceof IFile) {
			ymlEditor.setInput(new FileEditorInput((IFile) getFile()));
		} else if (getFile() instanceof File) {
			ymlEditor.setInput(new FileStoreEditorInput(new org.eclipse.core.internal.filesystem.local.LocalFile(
					(File) getFile())));
		}
		changePage(1);
	}

	public YEdit getSourceEditor() {
		return ymlEditor;
	}

	public YMLGraphicEditor getGraphicEditor() {
		return editor;
	}

	/**
	 * This override makes the inherited protected accessor public; getActivePage and setPartName
	 * below do the same.
	 */
	public IEditorPart getActiveEditor() {
		return super.getActiveEditor();
	}

	private void markErrors(YAMLException exception) {
		YAMLException syntaxError;
		// This is the value of IResource.DEPTH_INFINITE.
		final int DEPTH_INFINITE = 2;
		// Markers can only be set on workspace files, so inputs backed by a plain java.io.File get
		// no error markers.
		if (getFile() instanceof IFile) {
			try {
				((IFile) getFile()).deleteMarkers("org.eclipse.core.resources.problemmarker", true, DEPTH_INFINITE);
			}
			catch (CoreException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}

			// Check for errors
			if (exception == null)
				syntaxError = checkForErrors();
			else
				syntaxError = exception;

			// if we get to the end then the file is valid
			if (syntaxError == null) {
				return;
			}

			// else we have an error that we need to add to the document
			try {
				IMarker marker = ((IFile) getFile()).createMarker("org.eclipse.core.resources.problemmarker");
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);

				if (syntaxError instanceof MarkedYAMLException) {
					final MarkedYAMLException ex = (MarkedYAMLException) syntaxError;
					marker.setAttribute(IMarker.MESSAGE, ex.getProblem());
					// SnakeYAML counts lines from 0, markers from 1.
					marker.setAttribute(IMarker.LINE_NUMBER, ex.getProblemMark().getLine() + 1);
				} else {
					final YAMLException ex = syntaxError;
					marker.setAttribute(IMarker.MESSAGE, ex.getMessage());
				}
			}
			catch (CoreException e) {
				DpDevUIPlugin.logError(e.getMessage(), e);
			}
		}

	}

	/**
	 * Parses the current source text and returns the first YAML error, or null when the text
	 * parses. composeAll is lazy, so the loop is what makes the whole text get parsed.
	 */
	private YAMLException checkForErrors() {

		IDocument document = ymlEditor.getDocumentProvider().getDocument(getEditorInput());
		final String content = document.get();

		final Yaml yamlParser = new Yaml();

		YAMLException parserError = null;
		try {
			for (@SuppressWarnings("unused")
			final Node childNode : yamlParser.composeAll(new StringReader(content))) {
				// iterating forces the whole document to be parsed
			}
		}
		catch (YAMLException ex) {
			parserError = ex;
		}
		return parserError;
	}

	@Override
	public int getActivePage() {
		return super.getActivePage();
	}

	@Override
	public void setInput(IEditorInput input) {
		super.setInput(input);
		// The input can be replaced after init, so the tab title is refreshed from the new file's
		// name.
		if (getFile() instanceof IFile)
			setPartName(((IFile) getFile()).getName());
		else if (getFile() instanceof File)
			setPartName(((File) getFile()).getName());
	}

	@Override
	public void setPartName(String partName) {
		super.setPartName(partName);
	}

	/**
	 * Null until the editor first switches to the source page after a successful parse.
	 */
	public String getSelectedItemPath() {
		return selectedItem;
	}
}
