/*
 * Assembles the main DIA launch tab from four blocks, for the project, the YML file, presentation
 * settings and debugging, registered in that order through addBlock. Once the controls exist,
 * project name edits are forwarded to the YML and settings blocks.
 */
package com.pelviza.dpdev.debug.launch.tabs.dia;

import com.pelviza.dpdev.debug.DpDevDebugUIImages;
import com.pelviza.dpdev.debug.launch.tabs.AbstractDigiPythonMainTab;
import com.pelviza.dpdev.debug.launch.tabs.DebugBlock;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * This class defines the main Digi Python DIA tab.
 * 
 */
public class DigiDIAMainTab extends AbstractDigiPythonMainTab {
	private final DIAProjectBlock fProjectBlock;
	private final DIAMainBlock fYMLBlock;

	private final DIASettingsBlock fSettingsBlock;
	private final DebugBlock fDebugBlock;
	
	/**
	 * Creates the main DIA tab.
	 * @param helpContext The help context ID.
	 */
	public DigiDIAMainTab(String helpContext) {
		this.helpContext = helpContext;
		
		this.fProjectBlock = new DIAProjectBlock();
		this.fYMLBlock = new DIAMainBlock("YML file");

		this.fSettingsBlock = new DIASettingsBlock();
		this.fDebugBlock = new DebugBlock();
		
		addBlock(fProjectBlock);
		addBlock(fYMLBlock);
		addBlock(fSettingsBlock);
		addBlock(fDebugBlock);	
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		// Each project name edit reaches both listeners, so the YML block and the settings block
		// each resolve the project independently.
		fProjectBlock.addModifyListener(fYMLBlock.getProjectModifyListener());
		fProjectBlock.addModifyListener(fSettingsBlock.getProjectModifyListener());
	}

	@Override
	public Image getImage() {
		return DpDevDebugUIImages.getImage("IMG_OBJ_DIA_ICON");
	}
}
