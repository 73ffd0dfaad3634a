package com.pelviza.dpdev.ui.testers;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.python.pydev.navigator.elements.PythonFile;
import org.python.pydev.navigator.elements.PythonFolder;
import org.python.pydev.navigator.elements.PythonNode;
import org.python.pydev.navigator.elements.PythonProjectSourceFolder;
import org.python.pydev.navigator.elements.PythonResource;
import org.python.pydev.navigator.elements.PythonSourceFolder;

/**
 * A Property tester for checking if a particular resource is a main file of a project, or inside a project
 * main folder.
 */
public class MainModuleProjectTester extends PropertyTester {
	
	/**
	 * Dispatches on the property name given by the enabling expression. Unknown property names
	 * always evaluate to false.
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

		if("containMainFile".equals(property)) {
			return checkMainFileExistance(receiver);
		}else if("isDiaProjectFile".equals(property)) {
			return checkIsDiaProjectFile(receiver);
		}
		
		return false;
	}
	
	/**
	 * Check if the specified resource is part of the project main file.
	 * 
	 * @param receiver - resource object.
	 * 
	 * @return <code>True</code> if the resource is part of the project main file, <code>False</code> otherwise.
	 */
	private boolean checkMainFileExistance(Object receiver) {
		boolean isDirectoryNotEmpty = false;
		// A project itself never matches "containMainFile".
		if(receiver instanceof IProject) {
			// Not implemented.
			return false;
		}else if(receiver instanceof IFolder) {
			// Get the selected folder.
			IFolder folder = (IFolder)receiver;
			// Get the project from the selected folder.
			IProject projectFromSelectedFolder = ((IFolder)receiver).getProject();
			// Get the project main file. 
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			// If the project has neither nature or no entry file can be resolved, nothing can
			// match.
			if (projectMainFile == null) {
				return false;
			}
			// Check if the project main file is located inside the select folder.
			isDirectoryNotEmpty = findFileInsideFolder(projectMainFile, folder);
		}else if(receiver instanceof IFile) {
			// Get the project from the selected file.
			IProject projectFromSelectionFile = ((IFile)receiver).getProject();
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectionFile);
			if (projectMainFile == null) {
				return false;
			}
			// Check if the selected file is the project main file.
			if (projectMainFile.getLocation().equals(((IFile)receiver).getLocation()))
				isDirectoryNotEmpty = true;
		}else if(receiver instanceof PythonFile) {
			// The wrapped resource is cast to IFile. The match compares file-system locations, not
			// resource handles.
			PythonFile pythonFile = (PythonFile)receiver;
			// Get the project from the selected file.
			IProject projectFromSelectionFile = ((IFile)pythonFile.getActualObject()).getProject();
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectionFile);
			if (projectMainFile == null) {
				return false;
			}
			// Check if the selected file is the project main file
			if (((IFile)pythonFile.getActualObject()).getLocation().equals(projectMainFile.getLocation()))
				isDirectoryNotEmpty = true;
		}else if(receiver instanceof PythonFolder) {
			// Get the selected folder.
			PythonFolder pythonFolder = (PythonFolder)receiver;
			// Get the project from the selected folder.
			IProject projectFromSelectedFolder = ((IFolder)pythonFolder.getActualObject()).getProject();
			// Get the selected folder resource.
			IFolder folder = ((IFolder)pythonFolder.getActualObject());
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			if (projectMainFile == null) {
				return false;
			}
			
			// Check if the project main file is located inside the select folder.
			isDirectoryNotEmpty = findFileInsideFolder(projectMainFile, folder);
			
		}else if(receiver instanceof PythonSourceFolder) {
			// Get the selected source folder.
			PythonSourceFolder pythonSourceFolder = (PythonSourceFolder)receiver;
			// Get the project from the selected source folder.
			IProject projectFromSelectedFolder = ((IProject)pythonSourceFolder.getActualObject().getProject());
			// Get the selected source folder container.
			IContainer container = (IContainer)pythonSourceFolder.getActualObject();
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			if (projectMainFile == null) {
				return false;
			}
			
			// The source folder's resource is searched as a container, so it may be a folder or
			// the project.
			isDirectoryNotEmpty = findFileInsideFolder(projectMainFile, container);
			
		}else if(receiver instanceof PythonNode) {
			// Get the selected node.
			PythonNode pythonNodeFolder = (PythonNode)receiver;
			// Get the project from the node's source folder.
			IProject projectFromSelectedFolder = pythonNodeFolder.getSourceFolder().getActualObject().getProject();
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			if (projectMainFile == null) {
				return false;
			}
			isDirectoryNotEmpty =false;   //未实现
			
		}else if(receiver instanceof PythonResource) {
			// Get the selected resource.
			PythonResource pythonNodeFolder = (PythonResource)receiver;
			// Get the project from the selected resource.
			IProject projectFromSelectedFolder = pythonNodeFolder.getActualObject().getProject();
			
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			if (projectMainFile == null) {
				return false;
			}
			
			isDirectoryNotEmpty =false;	//未实现
		}else if(receiver instanceof PythonProjectSourceFolder) {
			
			// Get the selected source folder.
			PythonFolder pythonProjectSourceFolder = (PythonFolder)receiver;
			// Get the project from the selected source folder.
			IProject projectFromSelectedFolder = ((IFolder)pythonProjectSourceFolder.getActualObject()).getProject();
			// Get the project main file.
			IFile projectMainFile = getProjectMainFile(projectFromSelectedFolder);
			if (projectMainFile == null) {
				return false;
			}
			isDirectoryNotEmpty =false;
		}
		
		return isDirectoryNotEmpty;
	}

	
	
	/**
	 * Check if the given resource belongs to a DIA project.
	 * @param receiver - resource object.
	 * @return <code>True</code> if the resource belongs to a DIA project, <code>False</code> otherwise.
	 */
	private boolean checkIsDiaProjectFile(Object receiver) {
		// Any receiver type not listed below falls through to false.
		boolean isDirectoryNotEmpty = false;
		// Each branch reduces the receiver to its owning project, and only that project's nature
		// decides the result.
		if(receiver instanceof IProject) {
			// Check if the project is a DIA project.
			return isDigiDIAPrj(receiver);
		}else if(receiver instanceof IFolder) {
			
			// Get the project from the selected folder.
			IProject projectFromSelectedFolder = ((IFolder)receiver).getProject();
			// Check if the project is a DIA project.
			return isDigiDIAPrj(projectFromSelectedFolder);
			
		}else if(receiver instanceof IFile) {
			
			// Get the project from the selected file.
			IProject projectFromSelectionFile = ((IFile)receiver).getProject();
			return isDigiDIAPrj(projectFromSelectionFile);
			
		}else if(receiver instanceof PythonFile) {
			PythonFile pythonFile = (PythonFile)receiver;
			// Get the project from the selected file.
			return isDigiDIAPrj(((IFile)pythonFile.getActualObject()).getProject());

		}else if(receiver instanceof PythonFolder) {
			// Get the selected folder.
			PythonFolder pythonFolder = (PythonFolder)receiver;
			
			return isDigiDIAPrj(((IFolder)pythonFolder.getActualObject()).getProject());
			
		}else if(receiver instanceof PythonSourceFolder) {
			
			PythonSourceFolder pythonSourceFolder = (PythonSourceFolder)receiver;
			
			return isDigiDIAPrj(pythonSourceFolder.getActualObject().getProject());
			
		}else if(receiver instanceof PythonNode) {
			// Get the selected node.
			PythonNode pythonNodeFolder = (PythonNode)receiver;
			
			// A PythonNode is not a resource, so its project comes from the enclosing source
			// folder.
			return isDigiDIAPrj(pythonNodeFolder.getSourceFolder().getActualObject().getProject());
			
			
		}else if(receiver instanceof PythonResource) {
			// Get the selected resource.
			PythonResource pythonNodeFolder = (PythonResource)receiver;
			// Get the project from the selected resource.
			return isDigiDIAPrj(pythonNodeFolder.getActualObject().getProject());

			
		}else if(receiver instanceof PythonProjectSourceFolder) {
			
			// Get the selected source folder.
			PythonFolder pythonProjectSourceFolder = (PythonFolder)receiver;
			// Get the project from the selected source folder.
			return isDigiDIAPrj(((IFolder)pythonProjectSourceFolder.getActualObject()).getProject());
			
		}
		
		return isDirectoryNotEmpty;
	}
	
	
	
	
	/**
	 * Get the project main file.
	 * 
	 * @param project - the given project.
	 * 
	 * @return the IFile to the project main file.
	 */
	private IFile getProjectMainFile(IProject project) {
		
		try {
			if (project == null)
				return null;
						
			// The app nature is checked first. A project carrying both natures therefore resolves
			// to its entry point, not its YAML file.
			if (project.hasNature(DpDevBuildPlugin.getDigiPythonAppProjectNature())) {
				return DpDevBuildPlugin.getEntryPointResource(project);
			}else if(project.hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())){
				return DpDevBuildPlugin.getYmlFileResource(project);
			}
		} catch (CoreException e) {
			// hasNature throws for a project that is closed or does not exist. That case is
			// treated as having no main file.
			return null;
		}

		return null;
	}
	
	/**
	 * Check if the given file is located inside the given IContainer (project or folder)
	 * 
	 * @param fileToFind - the IFile to find.
	 * @param container - IContainer where the file is to be searched (project or folder)
	 * 
	 * @return <code>True</code> if the file is located under the IContainer, <code>False</code> otherwise.
	 */
	private boolean findFileInsideFolder(IFile fileToFind, IContainer container) {
		// Finds the first segment of the file's project-relative path that equals the container's
		// name. It then looks up the rest of the path under the container. Example:
		// "src/app/main.py" with container "app" gives count 1, so findMember("main.py") is called
		// on "app".
		int nroOfSegments = fileToFind.getProjectRelativePath().segmentCount();
		int count = 0;
		
		for(int i = 0; i < nroOfSegments; i++) {
			if(fileToFind.getProjectRelativePath().segment(i).equals(container.getName()))
				break;
			count += 1;
		}
		
		// No segment carries the container's name, for example when the container is the project.
		// In that case the file is not reported as inside it.
		if(count == nroOfSegments)
			return false;
		
		// The match starts by name. The remaining path must then resolve under this container to
		// the file itself.
		IResource test = container.findMember(fileToFind.getProjectRelativePath().removeFirstSegments(count+1));
		if(test != null && test.equals(fileToFind)) 
			return true;
		
		return false;
	}
	
	/**
	 * Check if the given object is a project with the DIA project nature.
	 * @param receiver - the object to check.
	 * @return <code>True</code> if the object is a DIA project, <code>False</code> otherwise.
	 */
	private boolean isDigiDIAPrj(Object receiver ) {
		
		if(receiver instanceof IProject) {
			try {
				DpDevBuildPlugin.getDefault();
				
				// Only the DIA nature counts, so app-nature projects give false.
				if( ((IProject)receiver).hasNature(DpDevBuildPlugin.getDigiPythonDIAProjectNature())){
					return true;
				}else {
					
					return false;
				}
			} catch (CoreException e) {
				// A closed or missing project makes hasNature throw, and that is reported as not
				// DIA.
				return false;
			}
		}else {
			return false;
		}

	}
	
}
