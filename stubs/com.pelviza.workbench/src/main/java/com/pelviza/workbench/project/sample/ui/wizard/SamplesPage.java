/* Stand-in for the workbench framework's SamplesPage, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.project.sample.ui.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.core.SampleProjectManager;
import com.pelviza.workbench.project.sample.core.WorkbenchSample;

/**
 * The first page of a sample wizard: the samples of {@link #getSamplePath()}, filtered by platform
 * when asked, to be ticked (checkTree) or selected. {@link #createProjects()} makes one project
 * of each chosen sample, named after it, through {@link #createProject}.
 */
public abstract class SamplesPage extends WizardPage {

	protected ISampleWizard wizard;
	protected Button filterByPlatform;
	protected Combo platforms;

	private final boolean checkTree;
	private final String type;
	private TableViewer samples;
	private Text description;
	private final List<IProject> createdProjects = new ArrayList<IProject>();

	public SamplesPage(boolean checkTree, ISampleWizard wizard, String type) {
		super("Samples");
		this.checkTree = checkTree;
		this.wizard = wizard;
		this.type = type;
		if (wizard instanceof Wizard)
			((Wizard) wizard).setWindowTitle(getWindowTitle(type));
		setImageDescriptor(getDefaultImageDecriptor(type));
		setPageComplete(false);
	}

	public String getType() {
		return type;
	}

	public SampleProjectManager getSampleProjectManager() {
		return WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager();
	}

	/** @return the folder whose Samples folder holds the samples */
	protected abstract String getSamplePath();

	protected abstract String getWindowTitle(String type);

	protected abstract ImageDescriptor getDefaultImageDecriptor(String type);

	/** Sets {@link #filterByPlatform} and {@link #platforms} from the saved settings. */
	protected abstract void loadPlatformSettings();

	protected abstract void savePlatformSettings();

	/** Creates the project of the sample in the folder; @return whether it was created */
	protected abstract boolean createProject(IWorkbenchSample sample, IProject project, File prjFile);

	protected abstract void addHelpContext(Composite parent);

	/** @return the platforms to filter by */
	protected abstract String[] getSupportedPlatforms();

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		filterByPlatform = new Button(composite, SWT.CHECK);
		filterByPlatform.setText("Filter by platform:");
		platforms = new Combo(composite, SWT.READ_ONLY);
		platforms.setItems(getSupportedPlatforms());
		platforms.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		loadPlatformSettings();
		filterByPlatform.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				platforms.setEnabled(filterByPlatform.getSelection());
				refreshSamples();
			}
		});
		platforms.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshSamples();
			}
		});

		if (checkTree) {
			CheckboxTableViewer checked = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
			checked.addCheckStateListener(event -> setPageComplete(!getSelectedSamples().isEmpty()));
			samples = checked;
		} else {
			samples = new TableViewer(composite, SWT.BORDER | SWT.MULTI);
		}
		samples.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		samples.setContentProvider(ArrayContentProvider.getInstance());
		samples.setLabelProvider(new LabelProvider());
		samples.addSelectionChangedListener(event -> {
			Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
			description.setText(first == null ? "" : ((IWorkbenchSample) first).getDescription());
			if (!checkTree)
				setPageComplete(!getSelectedSamples().isEmpty());
		});

		description = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		data.heightHint = 60;
		description.setLayoutData(data);

		refreshSamples();
		setControl(composite);
		addHelpContext(composite);
	}

	/** Shows the samples of the sample path that run on the chosen platform, if filtering. */
	private void refreshSamples() {
		List<IWorkbenchSample> shown = new ArrayList<IWorkbenchSample>();
		for (IWorkbenchSample sample : getSampleProjectManager().getSamples(getSamplePath()))
			if (!filterByPlatform.getSelection() || ((WorkbenchSample) sample).runsOn(platforms.getText()))
				shown.add(sample);
		samples.setInput(shown);
		setPageComplete(!getSelectedSamples().isEmpty());
	}

	public List<IWorkbenchSample> getSelectedSamples() {
		List<IWorkbenchSample> selected = new ArrayList<IWorkbenchSample>();
		Object[] chosen = checkTree ? ((CheckboxTableViewer) samples).getCheckedElements()
				: samples.getStructuredSelection().toArray();
		for (Object sample : Arrays.asList(chosen))
			selected.add((IWorkbenchSample) sample);
		return selected;
	}

	/**
	 * Creates a project of each chosen sample in the workspace, named after the sample (with a
	 * number added when the name is taken). @return false when one of them could not be created
	 */
	public boolean createProjects() {
		createdProjects.clear();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (IWorkbenchSample sample : getSelectedSamples()) {
			String name = sample.getID();
			for (int i = 2; root.getProject(name).exists(); i++)
				name = sample.getID() + i;
			if (!createProject(sample, root.getProject(name), root.getLocation().append(name).toFile()))
				return false;
			createdProjects.add(root.getProject(name));
		}
		return true;
	}

	public IProject[] getCreatedProjects() {
		return createdProjects.toArray(new IProject[0]);
	}

	public int getNumberOfCreatedProjects() {
		return createdProjects.size();
	}
}
