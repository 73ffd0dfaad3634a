/*
 * Builds the main tab for local DIA launches from four blocks: project, YML file, local DIA
 * settings and debug. They are handed to the base tab through addBlock in that order. Once the
 * base tab has created its controls, edits to the project block are forwarded to the YML and
 * settings blocks through their project listeners.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import com.pelviza.dpdev.debug.DpDevDebugUIImages;
import com.pelviza.dpdev.debug.launch.tabs.AbstractDigiPythonMainTab;
import com.pelviza.dpdev.debug.launch.tabs.DebugBlock;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class LocalDigiDIAMainTab extends AbstractDigiPythonMainTab {

	// Variables.
	private final DIAProjectBlock fProjectBlock;
	private final DIAMainBlock fYMLBlock;
	private final LocalDIASettingsBlock fSettingsBlock;
	private final DebugBlock fDebugBlock;

	public LocalDigiDIAMainTab(String helpContext) {
		super();

		// helpContext is a field inherited from the base tab. It is set from the mode-specific id
		// that the tab group passes in.
		this.helpContext = helpContext;
		fProjectBlock = new DIAProjectBlock();
		fYMLBlock = new DIAMainBlock("YML file");
		fSettingsBlock = new LocalDIASettingsBlock();
		fDebugBlock = new DebugBlock();

		addBlock(fProjectBlock);
		addBlock(fYMLBlock);
		addBlock(fSettingsBlock);
		addBlock(fDebugBlock);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.AbstractUnifiedMainTab#
	 * createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {

		super.createControl(parent);
		// This runs after super.createControl, so both listeners are attached only once the base
		// tab has built its controls.
		fProjectBlock.addModifyListener(fYMLBlock.getProjectModifyListener());
		fProjectBlock.addModifyListener(fSettingsBlock
				.getProjectModifyListener());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.AbstractUnifiedMainTab#getImage()
	 */
	@Override
	public Image getImage() {
		return DpDevDebugUIImages.getImage("IMG_OBJ_LOCAL_DIA_ICON");
	}
}
