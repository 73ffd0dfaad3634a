/*
 * Plain holder for one problem marker's data: every field is public and mutable, and the
 * constructor copies its six arguments unchanged, with no checks for null or ranges.
 */
package com.pelviza.dpdev.build.internal;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * What a builder's problem marker says and where.
 */
public class ProblemMarkerInfo {

	public IResource file;
	public int lineNumber;
	public String description;
	public int severity;
	public String variableName;
	public IPath externalPath;

	public ProblemMarkerInfo(IResource file, int lineNumber, String description, int severity,
			String variableName, IPath externalPath) {
		this.file = file;
		this.lineNumber = lineNumber;
		this.description = description;
		this.severity = severity;
		this.variableName = variableName;
		this.externalPath = externalPath;
	}
}
