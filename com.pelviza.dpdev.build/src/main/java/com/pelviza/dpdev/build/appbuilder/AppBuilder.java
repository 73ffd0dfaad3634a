/*
 * Builds a Python application project in steps. preBuildCheck resolves the project's main module
 * into the shared mainFile field and refuses anything that is not an existing .py file, so it must
 * succeed before projectBuild runs. projectBuild then runs a fixed chain of steps: preparing
 * folders, zipping the sources through an external script, copying the main module into
 * build/release and build/debug, translating paths and writing launch files. Any failing step ends
 * the chain and leaves an error marker on the project. executeZipScript assembles the zip script's
 * command line from the project settings.
 */
package com.pelviza.dpdev.build.appbuilder;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.descriptors.AbstractPrjDescriptor;
import com.pelviza.dpdev.build.descriptors.PythonAppPrjDescriptor;
import com.pelviza.dpdev.build.internal.AppMainModuleParser;
import com.pelviza.dpdev.build.internal.LaunchFileGenerator;
import com.pelviza.dpdev.build.internal.ProblemMarkerInfo;
import com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class AppBuilder extends AbstractDpDevBuilder {


  /**
   * Returned by getMarkerType, so every marker this builder adds has this type.
   */
  private static final String P_APP_MARKER_ID = "com.pelviza.dpdev.build.appProblemMarker"; //$NON-NLS-1$
  public static final String CONSOLE_NAME = "Python App Builder"; //$NON-NLS-1$
  private static final String BUILDER_SOURCE_ID = "digipython.application.build";


  private static final String SRC_FOLDER = "src"; //$NON-NLS-1$
  // The files used by the build.
  private IFile releaseMainFile;
  /**
   * Both are assigned at the start of projectBuild and are the targets the main module is copied
   * to.
   */
  private IFile debugMainFile;

  /**
   * Constructor.
   *
   */
  public AppBuilder() {
    super();
  }
  
  /**
   * Checks that the project main module exists and is a Python file.
   */
  protected boolean preBuildCheck() {
    if (!super.preBuildCheck()) {
      return false;
    }
    
    // Stored in a field that projectBuild and executeZipScript read later.
    mainFile = DpDevBuildPlugin.getEntryPointResource(getProject());

    // Rejects a null, absent or non-file resource. The extension check ignores case, so "Main.PY"
    // passes. A resource with no extension gives null here, which equalsIgnoreCase treats as no
    // match.
    if (mainFile == null || !mainFile.exists() || mainFile.getType() != IResource.FILE
        || !"py".equalsIgnoreCase(mainFile.getFileExtension())) { //$NON-NLS-1$
      String error = "Project Main Module "; //$NON-NLS-1$
      // The name is only added when a resource was found, e.g. "Project Main Module main.txt is
      // missing" versus "Project Main Module is missing".
      if (mainFile != null)
        error += mainFile.getName() + " "; //$NON-NLS-1$
      error += "is missing"; //$NON-NLS-1$
      ProblemMarkerInfo info = new ProblemMarkerInfo(getProject(), -1, error, IMarker.SEVERITY_ERROR, null,
          null);
      
      addMarker(info, getMarkerType());
      errorStream.println(error
          + "\nSelect a valid Main Module for the project in " + "'Project Properties > Digi Python Properties' property page."); //$NON-NLS-1$
      return false;
    }
    
    return true;
  }

  /**
   * @see com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder#projectBuild(java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
   */
  protected boolean projectBuild(Map args, IProgressMonitor monitor) {
    // The copy's name comes from the remote configuration handler for the project's device type,
    // so it may differ from the source module's name.
    releaseMainFile = getProject().getFile("/build/release/" + getMainFileName(mainFile.getName())); //$NON-NLS-1$
    
    debugMainFile = getProject().getFile("/build/debug/" + getMainFileName(mainFile.getName())); //$NON-NLS-1$
    
    stream.println(NLS.bind(BuilderMessages.BUILD_PYTHON_HEADER, getProject().getName()));
    printBuildConditions(stream);
    stream.println(BuilderMessages.SEPARATOR);

    monitor.worked(1);

    String deviceType = getDeviceType();
    // Returns before the failure branch below, so this case adds no marker and closes no streams.
    if (deviceType == null || deviceType.length() == 0) {
      return false;
    }
    
    // The && operators short-circuit, so steps run strictly in this order and the first one
    // returning false skips every later step. The zip is created before it is copied, and both
    // main-module copies exist before paths are translated and launch files are written.
    boolean ok = initializeFolder(1, monitor) 
			&& initializeFolder(0, monitor) 
			&& checkExternalSources(getProject(), monitor) 
      && executeZipScript(monitor) 
      && copyZipFile(monitor)
    	&& copyFile(mainFile, releaseMainFile, monitor)
    	&& copyFile(mainFile, debugMainFile, monitor) 
    	&& translatePaths(0, monitor) 
    	&& LaunchFileGenerator.writeLaunchFile(getProject(), 0, 0, errorStream)
    	&& LaunchFileGenerator.writeLaunchFile(getProject(), 0, 1, errorStream)
    	&& executeDebugZipScript(monitor);

    if (!ok) {
      try {
        // Files written by external processes only appear in the workspace after a refresh, so the
        // project is refreshed even on failure. A CoreException is swallowed so that error
        // reporting still happens.
        getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
      } catch (CoreException e) {}
      stream.println(BuilderMessages.SEPARATOR);
      errorStream.println(NLS.bind(BuilderMessages.BUILD_ERROR_STRING, getProject().getName()));
      ProblemMarkerInfo info = new ProblemMarkerInfo(getProject(), -1, NLS.bind(
          BuilderMessages.BUILD_ERROR_STRING, getProject().getName()), IMarker.SEVERITY_ERROR, null,
          null);
      addMarker(info, getMarkerType());
      // Only the failure path closes the three streams and calls monitor.done().
      closeStream(stream);
      closeStream(errorStream);
      closeStream(warningStream);
      monitor.done();
      return false;
    } else {
      try {
        getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
      } catch (CoreException e) {}
    }
    return true;
  }

  private String getMainFileName(String name) {
    // Maps a local file name to the name used on the device type configured for the project.
    return DPDevPlugin.getRemoteConfigurationHandler()
        .getRemoteFileName(name, DpDevBuildPlugin.getProjectDeviceType(getProject()));
  }


/* 
 * (non-Javadoc)
 * @see com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder#cleanProject(org.eclipse.core.runtime.IProgressMonitor)
 */
protected void cleanProject(IProgressMonitor monitor) {
	super.cleanProject(monitor);
}

  /**
   * @see com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder#getMarkerType()
   */
  protected String getMarkerType() {
    return P_APP_MARKER_ID;
  }

  /**
   * @see com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder#getBuilderSourceId()
   */
  protected String getBuilderSourceId() {
    return BUILDER_SOURCE_ID;
  }

  /**
	 * <p>
	 * Executes the ZIP script to create the resulting ZIP 
	 * file with the contents of the project.
	 * </p>
	 * 
	 * @param monitor
   *            Monitor to display status of build
	 * 
	 * @return {@code true} if the execution was successful, {@code false}
	 *         otherwise.
	 */
	private boolean executeZipScript(IProgressMonitor monitor) {
    String[] args;
    
    IFile entryPoint = mainFile;
    
		checkCancel(monitor);
		
		// mainFile is a shared field, so it is checked again here rather than relying on
		// preBuildCheck alone.
		if (entryPoint == null || !entryPoint.exists() || entryPoint.getType() != IResource.FILE) {
      addMarker(new ProblemMarkerInfo(getProject(), -1, "Project main module file is missing.", //$NON-NLS-1$
				IMarker.SEVERITY_ERROR, null, null), getMarkerType());
			errorStream.println("Error: Project main module file is missing."); //$NON-NLS-1$
			return false;
		}
		
    String deviceType = getDeviceType();
    if (deviceType == null || deviceType.length() == 0) {
      return false;
    }

    // The base command line has 9 slots: -I includes, -o output, -r rules, -c flag and the entry
    // point last. A part number other than "no_zip_necessary" adds "-p" and the number, giving 11
    // slots, with the entry point moving from index 8 to index 10.
    int nArgs = 9;
    String pythonPartNumber = getPythonPartNumber();
    if (pythonPartNumber != null && pythonPartNumber.length() > 0) {
      if (!pythonPartNumber.equals("no_zip_necessary"))
        nArgs = 11;
    }
    
    if (getCompileSources()) {
      if(getRemoveDocStrings()) {
        stream.println(BuilderMessages.BUILD_PYTHON_PYC_ZIP_NO_DS);        
      } else {
        stream.println(BuilderMessages.BUILD_PYTHON_PYC_ZIP);
      }
    } else {
      stream.println(BuilderMessages.BUILD_PYTHON_PY_ZIP);
    }

		String[] pythonArgs = new String[0];
		
		args = new String[nArgs];
		String extensionZipName = ".zip"; //$NON-NLS-1$
		args[0] = "-I"; //$NON-NLS-1$
		args[1] = generateIncludes(getProject());
		args[2] = "-o"; //$NON-NLS-1$
		args[3] = DPDevPlugin.completePath(releaseFolder.getLocation().toOSString())
				+ getZipGoalName() + extensionZipName;
		args[4] = "-r"; //$NON-NLS-1$
		// The rewrite rules are computed from the include string, so args[1] must be filled first.
		args[5] = generateRewriteRules(args[1]);
		args[6] = "-c";
		args[7] = getCompileSources() ? "True" : "False";
		if (nArgs > 9) {
      args[8] = "-p";
      args[9] = pythonPartNumber;
		}
		
		// Set the entry point as the last argument.
		args[args.length-1] = entryPoint.getLocation().toOSString();
		
		// The script runs with the project's src folder as its working directory.
		String workingDir = getProject().getFolder(SRC_FOLDER).getLocation().toOSString();

    String digiBuildZipScript = DPDevPlugin.getDefault().getDigiBuildZipScript();

    // The interpreter gets -OO only when sources are compiled and doc strings are removed.
    // Otherwise pythonArgs stays empty.
    if (getCompileSources() && getRemoveDocStrings()) {
      pythonArgs = new String[1];
      pythonArgs[0] = "-OO";
    }
    
    if (!execZipScrip(digiBuildZipScript,
    		args, DpDevBuildPlugin.getProjectInterpreter(getProject()), pythonArgs, workingDir))
			return false;
		
		// The script wrote the zip outside the workspace, so it is refreshed in before it is marked.
		try {
			getProject().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e) {
			// Ignore the exception
		}
		IFile file = releaseFolder.getFile(new StringBuilder().append(getZipGoalName())
      .append(extensionZipName).toString());
		try {
			// Marking the zip as derived tags it as build output in the workspace. A failure here
			// is ignored because the zip itself was already produced.
			file.setDerived(true, new SubProgressMonitor(monitor, 1));
		} catch (CoreException e1) {
			// ignore
		}
		
		return true;
	}

	/**
	 * <p>
	 * Parses the given file for build artifacts or to generate the debug
	 * artifacts.
	 * </p>
	 * 
   * @param mode
   *            The Debug mode or Build mode.
   * @param file
   *            Entry point file to parse.
   * @param monitor
   *            Monitor to display the results.
	 * 
	 * @return {@code true} if the parsing was successful, {@code false} otherwise.
	 */
	protected boolean parseFile(int mode, IFile file, IProgressMonitor monitor) {
		checkCancel(monitor);
		boolean r = false;
		
		AppMainModuleParser parser = new AppMainModuleParser(file, getProject());
		// Mode 1 selects the build parser, and any other value selects the debug parser.
		if (mode == 1) {
			r = parser.startBuildParser();
		} else {
			r = parser.startDebugParser();
		}
		
		if (r) {
			return true;
		} else {
			// A parse failure is reported twice: as a project marker and on the error console,
			// each with the parser's own message.
			addMarker(new ProblemMarkerInfo(getProject(), -1, "Error parsing " +
					DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " 
					+ parser.getErrorMessage(), IMarker.SEVERITY_ERROR, null, null), 
					getMarkerType());
			errorStream.println("Error parsing " + 
					DpDevBuildPlugin.getEntryPointFileName(getProject()) + " file: " + parser.getErrorMessage());
		}
		
		return false;
	}

	/** 
	 * Returns the zip goal name.
	 * 
	 * @return zip goal name.
	 */
	protected String getZipGoalName() {	    
	    return DpDevBuildPlugin.getZipName(getProject());
	}

	/*(non-Javadoc)
	 * @see com.pelviza.dpdev.build.internal.builder.AbstractDpDevBuilder#getProjectDescriptor(org.eclipse.core.resources.IProject)
	 */
	protected AbstractPrjDescriptor getProjectDescriptor(IProject project) {
		// Created once and cached in desc. Later calls return the cached descriptor whatever
		// project is passed.
		if (desc == null)
			desc = new PythonAppPrjDescriptor(project);
		return desc;
	}
}
