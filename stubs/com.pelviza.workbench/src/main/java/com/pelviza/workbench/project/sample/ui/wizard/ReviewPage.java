/* Stand-in for the workbench framework's ReviewPage, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.ui.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.forms.widgets.FormText;

import com.pelviza.workbench.project.sample.core.IWorkbenchSample;

/**
 * The last page of a sample wizard: lists the chosen samples and the subclass's extra information
 * (a fragment of form text: p, li and b tags).
 */
public abstract class ReviewPage extends WizardPage {

	protected ISampleWizard wizard;
	protected String type;

	private FormText text;

	public ReviewPage(ISampleWizard wizard, String type) {
		super("Review");
		this.wizard = wizard;
		this.type = type;
		setTitle("Review");
		setDescription("Review the projects to create and press Finish.");
	}

	/** @return more information to show, as form text */
	protected abstract String getExtraInfo();

	protected abstract void addHelpContext(Composite parent);

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		text = new FormText(composite, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setControl(composite);
		addHelpContext(composite);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			StringBuilder samples = new StringBuilder();
			for (IWorkbenchSample sample : wizard.getSelectedSamples())
				samples.append("<li style=\"text\"><b>").append(escape(sample.getName())).append("</b></li>");
			text.setText("<form><p>Sample projects to create:</p>" + samples + "<p></p>" + getExtraInfo() + "</form>", true, false);
			((Composite) getControl()).layout(true, true);
		}
		super.setVisible(visible);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
