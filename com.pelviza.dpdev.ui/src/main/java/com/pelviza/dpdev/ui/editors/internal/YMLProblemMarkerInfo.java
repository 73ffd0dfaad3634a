package com.pelviza.dpdev.ui.editors.internal;

import org.eclipse.core.resources.IFile;

/**
 * The data of a problem marker the YML editor puts on the edited file.
 */
public class YMLProblemMarkerInfo {

	public IFile file;
	public String description;
	public int severity;
	public int line;
	public String location;

	public YMLProblemMarkerInfo(IFile file, String description, int severity, int line, String location) {
		this.file = file;
		this.description = description;
		this.severity = severity;
		this.line = line;
		this.location = location;
	}
}
