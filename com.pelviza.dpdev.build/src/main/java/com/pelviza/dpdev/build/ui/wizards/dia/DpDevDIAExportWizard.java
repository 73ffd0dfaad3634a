/*
 * Export wizard that gives the projects selected in the workbench to one DIA export page, and lets
 * that page do the whole export when the user presses Finish.
 */
package com.pelviza.dpdev.build.ui.wizards.dia;

import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.ui.wizards.pages.DiaExportWizardPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class DpDevDIAExportWizard extends Wizard implements IExportWizard {
	
	/**
	 * Set by init and read in addPages, so init must run before the pages are built.
	 */
	private IStructuredSelection fSelection;

	private DiaExportWizardPage fMainPage;
	
	@Override
	public boolean performFinish() {
		return fMainPage.performFinish();
	}

	@Override
	public void addPages() {
		fMainPage= new DiaExportWizardPage();
		
		// The elements of the selection are taken as projects and handed to the page as its preset
		// list.
		List<IProject> projects= fSelection.toList();
        fMainPage.setSelectedProjects(projects);
		
		addPage(fMainPage);
	}

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("iDigi Dia project export wizard");
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(DpDevBuildUIImages.getImageDescriptor("IMG_WIZ_EXPORT_DIA"));
		
		fSelection= selection;
	}
}
