/*
 * Builds the main tab for Python application launches from four blocks: project, main module,
 * custom app settings and debug. They are handed to the base tab through addBlock in that order.
 * After the base tab has created its controls, project changes are forwarded only to the main
 * module block, so that block can follow the selected project.
 */
package com.pelviza.dpdev.debug.launch.tabs.pyApp;

import com.pelviza.dpdev.debug.DpDevDebugUIImages;
import com.pelviza.dpdev.debug.launch.tabs.AbstractDigiPythonMainTab;
import com.pelviza.dpdev.debug.launch.tabs.CustomAppSettingsBlock;
import com.pelviza.dpdev.debug.launch.tabs.DebugBlock;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DigiPythonAppMainTab extends AbstractDigiPythonMainTab {

	// Variables.
	private final ProjectBlock fProjectBlock;
	private final MainBlock fMainModuleBlock;
	private final CustomAppSettingsBlock fSettingsBlock;
	private final DebugBlock fDebugBlock;

	public DigiPythonAppMainTab(String helpContext) {
		super();

		this.helpContext = helpContext;
		fProjectBlock = new ProjectBlock();
		fMainModuleBlock = new MainBlock("Main Module");
		fSettingsBlock = new CustomAppSettingsBlock();
		fDebugBlock = new DebugBlock();

		addBlock(fProjectBlock);
		addBlock(fMainModuleBlock);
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
		// Unlike the local DIA tab, the settings block gets no project listener here; only the
		// main module block reacts to project edits.
		fProjectBlock.addModifyListener(fMainModuleBlock
				.getProjectModifyListener());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.dpdev.debug.launch.tabs.AbstractUnifiedMainTab#getImage()
	 */
	@Override
	public Image getImage() {
		return DpDevDebugUIImages.getImage("IMG_OBJ_PYTHON_ICON");
	}
}
