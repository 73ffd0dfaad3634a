package com.pelviza.dpdev.projects.sample;

/**
 * Context help IDs for the sample wizards and their pages. Each ID is PREFIX followed by a page
 * name, for example "com.pelviza.dpdev.projects.sample.dia_sample_wizard". Changing a value changes
 * the help ID that the UI asks for. Python and DIA follow the same pattern: wizard, selection,
 * interpreter, device and review.
 */
public interface IDPDevContextIds
{
	/**
	 * There is one plug-in specific prefix shared across all context IDs.
	 */
	static public final String PREFIX = "com.pelviza.dpdev.projects.sample."; //$NON-NLS-1$

	// ===================================== CONTEXT IDS ====================================	
	// ID of context help for the Digi DIA Sample Wizard
	static public final String DIA_SAMPLE_WIZARD = PREFIX + "dia_sample_wizard"; //$NON-NLS-1$
	
	// ID of context help page for the Digi DIA Project Sample Selection one of DIA Sample Wizard
	static public final String DIA_SAMPLE_SELECTION = PREFIX + "dia_sample_select"; //$NON-NLS-1$
	
	// ID of context help page for the Digi DIA Interpreter one of DIA Sample Wizard
	static public final String DIA_SAMPLE_INTERPRETER = PREFIX + "dia_sample_interpreter"; //$NON-NLS-1$
	
	// ID of context help page for the Digi DIA Device one of DIA Sample Wizard
	static public final String DIA_SAMPLE_DEVICE = PREFIX + "dia_sample_device"; //$NON-NLS-1$
	
	// ID of context help page for the Digi DIA Sample Project Review one of DIA Sample Wizard
	static public final String DIA_SAMPLE_REVIEW = PREFIX + "dia_sample_review"; //$NON-NLS-1$
	
	// ID of context help for the Digi Python Sample Wizard
	static public final String PYTHON_SAMPLE_WIZARD = PREFIX + "python_sample_wizard"; //$NON-NLS-1$
	
	// ID of context help page for the Digi Python Project Sample Selection one of Python Sample Wizard
	static public final String PYTHON_SAMPLE_SELECTION = PREFIX + "python_sample_select"; //$NON-NLS-1$
	
	// ID of context help page for the Digi Python Interpreter one of Python Sample Wizard
	static public final String PYTHON_SAMPLE_INTERPRETER = PREFIX + "python_sample_interpreter"; //$NON-NLS-1$
	
	// ID of context help page for the Digi Python Device one of Python Sample Wizard
	static public final String PYTHON_SAMPLE_DEVICE = PREFIX + "python_sample_device"; //$NON-NLS-1$
	
	// ID of context help page for the Digi Python Sample Project Review one of Python Sample Wizard
	static public final String PYTHON_SAMPLE_REVIEW = PREFIX + "python_sample_review"; //$NON-NLS-1$
}
