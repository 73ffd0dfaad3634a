/*
 * Lays out the initial page of an Eclipse perspective around the editor area: a right-hand stack
 * of folders for variables and expressions, progress, and console and terminal output, plus a
 * debug folder above the editor with breakpoints beside it. Later folders are placed relative to
 * earlier ones by ID, so creation order matters.
 */
package com.pelviza.dpdev.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class RemoteDebuggingPerspective implements IPerspectiveFactory {
	// IDs.
	private final String NOTIFICATION_CENTER_VIEW_ID = "com.pelviza.support.digibar.views.NotificationsView"; 
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorAreaId = layout.getEditorArea();
		
		// A placeholder only reserves the spot, so the notifications view appears there once it is
		// opened.
		layout.addPlaceholder(NOTIFICATION_CENTER_VIEW_ID, IPageLayout.RIGHT, 0.8f, editorAreaId);
		
		IFolderLayout folder;
		// Create the "variables" folder on the right. 
		folder = layout.createFolder("rightTop",IPageLayout.RIGHT, 0.6f, editorAreaId); //$NON-NLS-1$
		folder.addView("org.eclipse.debug.ui.VariableView"); //$NON-NLS-1$
		folder.addView("org.eclipse.debug.ui.ExpressionView"); //$NON-NLS-1$
		
		// Splits the area of "rightTop", which must already exist; "rightTop" keeps the upper 35%.
		folder = layout.createFolder("rightMiddle",IPageLayout.BOTTOM, 0.35f, "rightTop"); //$NON-NLS-1$
		folder.addView("org.eclipse.ui.views.ProgressView"); //$NON-NLS-1$
		
		folder = layout.createFolder("rigthBottom",IPageLayout.BOTTOM, 0.2f, "rightMiddle"); //$NON-NLS-1$ //$NON-NLS-2$
		folder.addView("org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
		folder.addView("org.eclipse.tm.terminal.view.TerminalView");

		// Create the "debug" folder. 
		folder = layout.createFolder("topLeft", IPageLayout.TOP, 0.3f, editorAreaId); 
		folder.addView("org.eclipse.debug.ui.DebugView");   //$NON-NLS-1$

		folder = layout.createFolder("topRight", IPageLayout.RIGHT, 0.5f, "topLeft"); //$NON-NLS-1$
		folder.addView("org.eclipse.debug.ui.BreakpointView");	 //$NON-NLS-1$
		
	}
}
