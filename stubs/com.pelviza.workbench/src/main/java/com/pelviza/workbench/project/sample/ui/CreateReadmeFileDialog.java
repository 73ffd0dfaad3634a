/* Stand-in for the workbench framework's CreateReadmeFileDialog, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.ui;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.utils.ReadMeWriter;
import com.pelviza.workbench.ui.Dialog;

/**
 * Writes the README files of the ticked samples of a sample type into their sample folders. The
 * subclass names the folder of the samples of {@link #getType()} and the writer.
 */
public abstract class CreateReadmeFileDialog extends Dialog {

	private List<String> types;
	private Combo typeChoice;
	private CheckboxTableViewer samples;

	public CreateReadmeFileDialog(Shell shell, String title, String message, String description, int style) {
		super(shell, title, message, description, style);
	}

	/** @return the folder whose Samples folder holds the samples of {@link #getType()} */
	protected abstract String getSamplePath();

	protected abstract ReadMeWriter getReadMeWriter();

	/** @return the chosen sample type, or null before the dialog shows */
	public String getType() {
		if (typeChoice == null || typeChoice.getSelectionIndex() < 0)
			return null;
		return types.get(typeChoice.getSelectionIndex());
	}

	@Override
	protected void addContent(Composite composite) {
		types = WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getTypes();
		typeChoice = new Combo(composite, SWT.READ_ONLY);
		for (String type : types)
			typeChoice.add(WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getTypeName(type));
		typeChoice.addListener(SWT.Selection, event -> refreshSamples());
		samples = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		samples.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		samples.setContentProvider(ArrayContentProvider.getInstance());
		samples.setLabelProvider(new LabelProvider());
		if (!types.isEmpty())
			typeChoice.select(0);
		refreshSamples();
	}

	private void refreshSamples() {
		samples.setInput(WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getSamples(getSamplePath()));
	}

	@Override
	protected void okPressed() {
		try {
			for (Object sample : samples.getCheckedElements())
				getReadMeWriter().writeReadMeFile((IWorkbenchSample) sample, ((IWorkbenchSample) sample).getFolder());
		} catch (IOException e) {
			showError("Readme File Creation", "Can't write the README file: " + e.getMessage());
			return;
		}
		super.okPressed();
	}
}
