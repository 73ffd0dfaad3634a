/* Stand-in for the workbench framework's cloud (iDigi / Device Cloud) preference page, written for DPDev: only what WorkbenchPlugin.showiDigiPreferences needs. */
package com.pelviza.workbench.ui.preferences;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Edits the cloud server settings kept by {@link WorkbenchPlugin}: IP address or host name
 * selection, IP address, host name, login and password.
 */
public class DeviceCloudPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public DeviceCloudPreferencePage() {
		super(GRID);
		setTitle("Device Cloud");
		setDescription("Device Cloud (iDigi) server and account:");
		setPreferenceStore(WorkbenchPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// The selection is stored as "true"/"false", which the store reads back as a boolean.
		addField(new RadioGroupFieldEditor(WorkbenchPlugin.P_CLOUD_IP_SELECTION, "Server given by:", 2,
				new String[][] { { "IP address", "true" }, { "Host name", "false" } }, getFieldEditorParent(), true));
		addField(new StringFieldEditor(WorkbenchPlugin.P_CLOUD_IP, "IP address:", getFieldEditorParent()));
		addField(new StringFieldEditor(WorkbenchPlugin.P_CLOUD_HOST_NAME, "Host name:", getFieldEditorParent()));
		addField(new StringFieldEditor(WorkbenchPlugin.P_CLOUD_LOGIN, "User name:", getFieldEditorParent()));
		StringFieldEditor password = new StringFieldEditor(WorkbenchPlugin.P_CLOUD_PASSWORD, "Password:", getFieldEditorParent());
		password.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(password);
	}
}
