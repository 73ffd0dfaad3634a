// Stand-in written for DPDev: YEdit's YAML text editor, with the members DPDev calls.
package org.dadacoalition.yedit.editor;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * A text editor for YAML files: the platform text editor with YAML colouring.
 */
public class YEdit extends TextEditor {

	public YEdit() {
		setSourceViewerConfiguration(new YEditSourceViewerConfiguration());
	}
}
