/* Stand-in for the workbench framework's ISampleWizard, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.ui.wizard;

import java.util.List;

import com.pelviza.workbench.project.sample.core.IWorkbenchSample;

/** A wizard that creates projects from samples. */
public interface ISampleWizard {

	/** @return the samples chosen on the samples page */
	List<IWorkbenchSample> getSelectedSamples();
}
