/*
 * Import wizard with three pages in a fixed order: the DIA import page, a remote device selection
 * page and a firmware information page. Finish is offered only on the firmware page. Finishing
 * hands the whole import to the first page. The two getters pass on the remote device choice from
 * the second page.
 */
package com.pelviza.dpdev.build.ui.wizards.dia;

import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.ui.wizards.pages.DiaImportWizardPage;
import com.pelviza.dpdev.build.ui.wizards.pages.FirmwarePage;
import com.pelviza.dpdev.build.ui.wizards.pages.RemoteConfigPage;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class DpDevDIAImportWizard extends Wizard implements IImportWizard {
	
	private DiaImportWizardPage fMainPage;
	private RemoteConfigPage remoteConfigPage;
    private FirmwarePage firmwarePage;

	@Override
	public boolean performFinish() {
		return fMainPage.performFinish();
	}

	@Override
	public void addPages() {
		fMainPage= new DiaImportWizardPage();
		addPage(fMainPage);
		
		// Remote configuration selection page
        remoteConfigPage = new RemoteConfigPage(
                "Remote Device",
                "Remote Device selection",
                "Select the Remote Device for your iDigi Dia project",
                "com.pelviza.dpdev.build.dia_import_device");
        addPage(remoteConfigPage);
        
        // Firmware information page
        firmwarePage = new FirmwarePage("Firmware Page", null, null,
                "com.pelviza.dpdev.build.dia_import_device_information");
        addPage(firmwarePage);
	}

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Import iDigi Dia");
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(DpDevBuildUIImages.getImageDescriptor("IMG_WIZ_EXPORT_DIA"));
	}
	
	public boolean getUseCurrentRemoteConfig() {
        return remoteConfigPage.getUseCurrentRemoteConfig();
    }

    public String getSelectedRemoteConfigName() {
        return remoteConfigPage.getSelectedRemoteConfigName();
    }
    
    @Override
    public boolean canFinish() {
        // Finish stays disabled until the firmware page, the last one added, is current, so the
        // user sees every page. Once there, the default check that all pages are complete applies.
        if (!getContainer().getCurrentPage().equals(firmwarePage))
            return false;

        return super.canFinish();
    }
}
