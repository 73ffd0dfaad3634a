/*
 * Builds the review summary and help binding for the sample-project wizard: getExtraInfo reads the
 * grammar version, interpreter and remote-device choices from the owning wizard and formats them
 * as two HTML-like sections, and addHelpContext attaches a help topic chosen by the project type.
 */
package com.pelviza.dpdev.projects.sample.ui.wizard;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.project.sample.ui.wizard.ReviewPage;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;

public class DPDEVReviewPage extends ReviewPage {
	
	public DPDEVReviewPage(DPDEVSamplesWizard wizard, String type) {
		super(wizard, type);
	}

	/**
	 * Each section's list items are slotted into the {0} placeholder by NLS.bind; the
	 * remote-config flag is rendered as "true" or "false" by string concatenation.
	 */
	protected String getExtraInfo() {
		StringBuffer buf = new StringBuffer();
		
		String desc = "<li style=\"text\"><b>Grammar version</b>: " + ((DPDEVSamplesWizard)wizard).getGrammarVersion() + "</li>";
		desc += "<li style=\"text\"><b>Python Interpreter</b>: " + ((DPDEVSamplesWizard)wizard).getInterpreter() + "</li>";
		buf.append(NLS.bind("<p>Python configuration settings:</p>{0}<p></p>", new String[] {desc}));
		
		desc = "<li style=\"text\"><b>Current Remote Device</b>: " + ((DPDEVSamplesWizard)wizard).getUseCurrentRemoteConfig() + "</li>";
		desc += "<li style=\"text\"><b>Remote Device Name</b>: " + ((DPDEVSamplesWizard)wizard).getSelectedRemoteConfigName() + "</li>";
		buf.append(NLS.bind("<p>Remote Device selection:</p>{0}<p></p>", new String[] {desc}));
		
		return buf.toString();
	}
	
	/**
	 * Any type other than the two recognized ones gets no help topic.
	 */
	protected void addHelpContext(Composite parent) {
		if (type.equals("com.pelviza.dpdev.project.python")) {
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.projects.sample.python_sample_review");
		} else if (type.equals("com.pelviza.dpdev.project.dia")) {
			DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.dpdev.projects.sample.dia_sample_review");
		}
	}

}
