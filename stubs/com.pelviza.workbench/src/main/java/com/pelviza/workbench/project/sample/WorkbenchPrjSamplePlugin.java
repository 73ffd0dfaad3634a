/* Stand-in for the workbench framework's sample plug-in, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample;

import com.pelviza.workbench.project.sample.core.SampleProjectManager;

/**
 * Entry point of the sample framework: hands out the one sample manager.
 */
public class WorkbenchPrjSamplePlugin {

	private static final WorkbenchPrjSamplePlugin plugin = new WorkbenchPrjSamplePlugin();

	private final SampleProjectManager manager = new SampleProjectManager();

	public static WorkbenchPrjSamplePlugin getDefault() {
		return plugin;
	}

	public SampleProjectManager getSampleProjectManager() {
		return manager;
	}
}
