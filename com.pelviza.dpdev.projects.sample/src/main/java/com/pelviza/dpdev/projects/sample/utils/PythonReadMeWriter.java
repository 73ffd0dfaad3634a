/*
 * Feeds the inherited ReadMe writer its platform data: the full supported-device list from the
 * DPDev plugin's default instance, and each project's own device type from the samples plugin.
 */
package com.pelviza.dpdev.projects.sample.utils;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.projects.sample.DpDevPrjSamplesPlugin;
import com.pelviza.workbench.project.sample.utils.ReadMeWriter;

import org.eclipse.core.resources.IProject;

/**
 * Python specific ReadMe writer.
 * 
 * @see ReadMeWriter
 */
public class PythonReadMeWriter extends ReadMeWriter {

	@Override
	protected String[] getAllSupportedPlatforms() {
		return DPDevPlugin.getDefault().getSupportedDevices();
	}

	@Override
	protected String getCurrentPlatform(IProject project) {
		return DpDevPrjSamplesPlugin.getProjectDeviceType(project);
	}
}
