/* Stand-in for the workbench framework's RemoteTargetsConfigurationDialog (Device Manager), written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Device Manager. Left: the configuration types and their configurations, with the buttons
 * New, Duplicate, Delete, Set as current and, for each type with an action delegate, a button
 * running it. Right: the selected configuration's name and the tabs of its type's tab group, with
 * Apply and Revert; for a type without configurations, the type's initial tab.
 *
 * Apply writes the tabs' values into the working copy, checks every tab (the first error is
 * shown in the title area and Apply/OK are disabled) and saves; a changed name saves the
 * configuration under the new name and deletes the old one.
 *
 * While open, the dialog is returned by {@link #getCurrentlyVisibleRemoteConfigurationDialog()}.
 */
public class RemoteTargetsConfigurationDialog extends TitleAreaDialog implements IRemoteConfigurationDialog {

	/** Attribute telling the configuration passed the tabs' checks when it was last applied. */
	public static final String ATTR_VALID_REMOTE_CONFIGURATION = "com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION";

	private static final String DEFAULT_MESSAGE = "Create, edit and select the remote device configurations.";
	private static final String NEW_NAME = "New_configuration";

	private static RemoteTargetsConfigurationDialog visibleDialog;

	private final String title;
	private final RemoteConfigurationsManager manager;
	private final Map<IRemoteConfigurationType, IConfigurationTypeActionDelegate> delegates =
			new LinkedHashMap<IRemoteConfigurationType, IConfigurationTypeActionDelegate>();

	private TreeViewer treeViewer;
	private Composite editArea;
	private Button newButton;
	private Button duplicateButton;
	private Button deleteButton;
	private Button currentButton;
	private Button applyButton;
	private Button revertButton;
	private Text nameText;

	/** Element shown on the right (a type, a configuration, or null). */
	private Object shownElement;
	private RemoteConfigurationTabViewer tabViewer;
	private IRemoteConfigurationTab initialTab;
	/** The shown configuration as saved. */
	private IRemoteConfiguration savedConfiguration;
	private IRemoteConfigurationWorkingCopy workingCopy;
	/** Copy of the working copy right after it was shown, to tell whether it changed. */
	private IRemoteConfigurationWorkingCopy baseline;

	private boolean initializing;
	private boolean updating;
	private boolean ignoreSelection;

	private final IRemoteConfigurationListener configurationListener = new IRemoteConfigurationListener() {
		@Override
		public void remoteConfigurationAdded(IRemoteConfiguration configuration) {
			refreshLater(configuration);
		}

		@Override
		public void remoteConfigurationChanged(IRemoteConfiguration configuration) {
			refreshLater(null);
		}

		@Override
		public void remoteConfigurationRemoved(IRemoteConfiguration configuration) {
			refreshLater(null);
		}
	};

	public RemoteTargetsConfigurationDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title != null ? title : "Device Manager";
		this.manager = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Returns the Device Manager dialog that is open, or null.
	 */
	public static IRemoteConfigurationDialog getCurrentlyVisibleRemoteConfigurationDialog() {
		RemoteTargetsConfigurationDialog dialog = visibleDialog;
		if (dialog != null && (dialog.getShell() == null || dialog.getShell().isDisposed()))
			return null;
		return dialog;
	}

	// Window.

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		return new Point(Math.max(size.x, 900), Math.max(size.y, 680));
	}

	@Override
	public void create() {
		super.create();
		visibleDialog = this;
		manager.addRemoteConfigurationListener(configurationListener);
		selectInitialElement();
	}

	@Override
	public boolean close() {
		manager.removeRemoteConfigurationListener(configurationListener);
		disposeEditArea();
		boolean closed = super.close();
		if (visibleDialog == this)
			visibleDialog = null;
		return closed;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(DEFAULT_MESSAGE);

		SashForm sash = new SashForm(area, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createTreePart(sash);

		editArea = new Composite(sash, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		editArea.setLayout(layout);
		editArea.setFont(parent.getFont());

		sash.setWeights(new int[] { 30, 70 });
		return area;
	}

	private void createTreePart(Composite parent) {
		Composite left = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		left.setLayout(layout);

		Composite buttons = new Composite(left, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.wrap = true;
		rowLayout.marginLeft = 0;
		rowLayout.marginTop = 0;
		buttons.setLayout(rowLayout);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		newButton = createToolButton(buttons, "New", "Create a new configuration of the selected type", this::newConfiguration);
		duplicateButton = createToolButton(buttons, "Duplicate", "Copy the selected configuration", this::duplicateConfiguration);
		deleteButton = createToolButton(buttons, "Delete", "Delete the selected configuration", this::deleteConfiguration);
		currentButton = createToolButton(buttons, "Set as current", "Make the selected configuration the current one of its type",
				this::setCurrentConfiguration);
		for (IRemoteConfigurationType type : manager.getRemoteConfigurationTypes()) {
			final IConfigurationTypeActionDelegate delegate = createActionDelegate(type);
			if (delegate == null)
				continue;
			delegates.put(type, delegate);
			createToolButton(buttons, "Device Discovery", "Device Discovery (" + type.getName() + ")", () -> runDelegate(delegate));
		}

		treeViewer = new TreeViewer(left, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.setContentProvider(new ConfigurationContentProvider());
		treeViewer.setLabelProvider(new ConfigurationLabelProvider(
				new LocalResourceManager(JFaceResources.getResources(), treeViewer.getControl())));
		treeViewer.setInput(manager);
		treeViewer.expandAll();
		treeViewer.addSelectionChangedListener(event -> selectionChanged());
		treeViewer.addDoubleClickListener(event -> {
			Object element = getSelectedElement();
			if (element instanceof IRemoteConfigurationType)
				treeViewer.setExpandedState(element, !treeViewer.getExpandedState(element));
		});
	}

	private static Button createToolButton(Composite parent, String text, String toolTip, final Runnable runnable) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setToolTipText(toolTip);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runnable.run();
			}
		});
		return button;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		updateStatus();
	}

	@Override
	protected void okPressed() {
		if (isDirty() && !apply())
			return;
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		if (!confirmLeaving())
			return;
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		if (!confirmLeaving())
			return;
		super.handleShellCloseEvent();
	}

	// IRemoteConfigurationDialog.

	@Override
	public RemoteConfigurationTabViewer getTabViewer() {
		return tabViewer;
	}

	@Override
	public IRemoteConfigurationTab[] getTabs() {
		return tabViewer != null ? tabViewer.getTabs() : new IRemoteConfigurationTab[0];
	}

	@Override
	public IRemoteConfigurationWorkingCopy getWorkingCopy() {
		return workingCopy;
	}

	@Override
	public void update() {
		if (initializing || updating)
			return;
		Shell shell = getShell();
		if (shell == null || shell.isDisposed())
			return;
		updating = true;
		try {
			if (tabViewer != null && workingCopy != null) {
				tabViewer.applyActiveTab(workingCopy);
				tabViewer.refreshItems();
			}
			updateStatus();
		} finally {
			updating = false;
		}
	}

	/**
	 * Runs the operation with a progress dialog over this dialog (in the display's thread).
	 */
	@Override
	public void run(final boolean fork, final boolean cancelable, final IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		Display display = RemoteConfigurationPlugin.getStandardDisplay();
		if (Display.getCurrent() == display) {
			Shell shell = getShell();
			new ProgressMonitorDialog(shell != null && !shell.isDisposed() ? shell : null).run(fork, cancelable, runnable);
			return;
		}
		final Exception[] failure = new Exception[1];
		display.syncExec(() -> {
			try {
				run(fork, cancelable, runnable);
			} catch (InvocationTargetException | InterruptedException e) {
				failure[0] = e;
			}
		});
		if (failure[0] instanceof InvocationTargetException)
			throw (InvocationTargetException) failure[0];
		if (failure[0] instanceof InterruptedException)
			throw (InterruptedException) failure[0];
	}

	// Tree.

	private Object getSelectedElement() {
		if (treeViewer == null || treeViewer.getControl().isDisposed())
			return null;
		return ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
	}

	private void select(Object element) {
		ignoreSelection = true;
		try {
			if (element instanceof IRemoteConfiguration) {
				IRemoteConfigurationType type = typeOf(element);
				if (type != null)
					treeViewer.setExpandedState(type, true);
			}
			treeViewer.setSelection(element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY, true);
		} finally {
			ignoreSelection = false;
		}
	}

	private void selectInitialElement() {
		Object first = null;
		for (IRemoteConfigurationType type : manager.getRemoteConfigurationTypes()) {
			if (first == null)
				first = type;
			try {
				IRemoteConfiguration current = manager.getCurrentRemoteConfiguration(type);
				if (current != null) {
					first = current;
					break;
				}
			} catch (CoreException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
		}
		select(first);
		show(first);
	}

	private void selectionChanged() {
		if (ignoreSelection)
			return;
		Object element = getSelectedElement();
		if (sameElement(element, shownElement)) {
			updateStatus();
			return;
		}
		if (!confirmLeaving()) {
			select(shownElement);
			return;
		}
		show(element);
	}

	private static boolean sameElement(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		return a.getClass() == b.getClass() && a.equals(b);
	}

	/** Refreshes the tree in the display's thread; selects the added configuration if given. */
	private void refreshLater(final IRemoteConfiguration added) {
		Display display = RemoteConfigurationPlugin.getStandardDisplay();
		display.asyncExec(() -> {
			if (treeViewer == null || treeViewer.getControl().isDisposed())
				return;
			refreshTree();
			if (added != null && added.exists() && !isDirty() && !sameElement(added, shownElement)) {
				select(added);
				show(added);
			}
		});
	}

	private void refreshTree() {
		if (treeViewer == null || treeViewer.getControl().isDisposed())
			return;
		ignoreSelection = true;
		try {
			treeViewer.refresh(true);
		} finally {
			ignoreSelection = false;
		}
		if (shownElement instanceof IRemoteConfiguration && !((IRemoteConfiguration) shownElement).exists()) {
			// The shown configuration was deleted elsewhere.
			IRemoteConfigurationType type = typeOf(shownElement);
			select(type);
			show(type);
		} else if (shownElement instanceof IRemoteConfigurationType && tabViewer == null) {
			// A type's first configuration may have come or its last one gone.
			boolean showsInitialTab = initialTab != null;
			boolean empty = configurationsOf((IRemoteConfigurationType) shownElement).length == 0;
			if (showsInitialTab != empty)
				show(shownElement);
		}
		updateStatus();
	}

	private IRemoteConfiguration[] configurationsOf(IRemoteConfigurationType type) {
		try {
			return manager.getRemoteConfigurations(type);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
			return new IRemoteConfiguration[0];
		}
	}

	private static IRemoteConfigurationType typeOf(Object element) {
		if (element instanceof IRemoteConfigurationType)
			return (IRemoteConfigurationType) element;
		if (element instanceof IRemoteConfiguration) {
			try {
				return ((IRemoteConfiguration) element).getType();
			} catch (CoreException e) {
				return null;
			}
		}
		return null;
	}

	private static boolean isCurrent(IRemoteConfiguration configuration) {
		try {
			return configuration.getAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, false);
		} catch (CoreException e) {
			return false;
		}
	}

	// Right side.

	private void disposeEditArea() {
		if (tabViewer != null) {
			tabViewer.dispose();
			tabViewer = null;
		}
		if (initialTab != null) {
			try {
				initialTab.dispose();
			} catch (RuntimeException e) {
				RemoteConfigurationPlugin.log(null, e);
			}
			initialTab = null;
		}
		if (editArea != null && !editArea.isDisposed()) {
			for (Control child : editArea.getChildren())
				child.dispose();
		}
		nameText = null;
		applyButton = null;
		revertButton = null;
		savedConfiguration = null;
		workingCopy = null;
		baseline = null;
	}

	/** Shows a configuration, a type, or nothing on the right. */
	private void show(Object element) {
		disposeEditArea();
		shownElement = element;
		if (element instanceof IRemoteConfiguration)
			showConfiguration((IRemoteConfiguration) element);
		else if (element instanceof IRemoteConfigurationType)
			showType((IRemoteConfigurationType) element);
		else
			createInfoLabel("Select a configuration type or a configuration.");
		editArea.layout(true, true);
		setErrorMessage(null);
		setMessage(DEFAULT_MESSAGE);
		updateStatus();
	}

	private void createInfoLabel(String text) {
		Label label = new Label(editArea, SWT.WRAP);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
	}

	private void showType(IRemoteConfigurationType type) {
		if (configurationsOf(type).length > 0) {
			createInfoLabel("Select a configuration of " + type.getName() + ", or press 'New' to create one.");
			return;
		}
		IRemoteConfigurationTab tab = null;
		if (type instanceof RemoteConfigurationType) {
			try {
				Object created = ((RemoteConfigurationType) type).createExecutableExtension("initialTab");
				if (created instanceof IRemoteConfigurationTab)
					tab = (IRemoteConfigurationTab) created;
			} catch (CoreException e) {
				// No initial tab of its own: the general one.
			}
		}
		if (tab == null)
			tab = new GeneralInitialTab(type);
		if (tab instanceof GeneralInitialTab && ((GeneralInitialTab) tab).getRemoteConfigurationType() == null)
			((GeneralInitialTab) tab).setRemoteConfigurationType(type);
		initialTab = tab;
		tab.setRemoteConfigurationDialog(this);
		try {
			tab.createControl(editArea);
			Control control = tab.getControl();
			if (control != null)
				control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		} catch (RuntimeException e) {
			RemoteConfigurationPlugin.log("Cannot show the initial tab of " + type.getName(), e);
		}
	}

	private void showConfiguration(IRemoteConfiguration configuration) {
		savedConfiguration = configuration;
		Label label = new Label(editArea, SWT.NONE);
		label.setText("Name:");
		nameText = new Text(editArea, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.addModifyListener(e -> {
			if (!initializing)
				updateStatus();
		});

		IRemoteConfigurationWorkingCopy copy;
		IRemoteConfigurationTabGroup group;
		try {
			copy = configuration.getWorkingCopy();
			group = configuration.getType().getTabGroup();
		} catch (CoreException | ClassCastException e) {
			createInfoLabel("Cannot show " + configuration.getName() + ": " + e.getMessage());
			RemoteConfigurationPlugin.log(null, e);
			return;
		}
		tabViewer = new RemoteConfigurationTabViewer(editArea, group, this);

		Composite buttons = new Composite(editArea, SWT.NONE);
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttons.setLayout(layout);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		applyButton = createToolButton(buttons, "Apply", "Save the changes", this::apply);
		applyButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		revertButton = createToolButton(buttons, "Revert", "Give up the changes", this::revert);
		revertButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		showWorkingCopy(copy);
	}

	/** Shows the working copy in the name field and the tabs and takes it as unchanged. */
	private void showWorkingCopy(IRemoteConfigurationWorkingCopy copy) {
		initializing = true;
		try {
			workingCopy = copy;
			nameText.setText(copy.getName());
			tabViewer.setWorkingCopy(copy);
			// The tabs write what they show, so that only the user's changes count as changes.
			tabViewer.apply(copy, false);
			baseline = copy instanceof RemoteConfigurationWorkingCopy ? ((RemoteConfigurationWorkingCopy) copy).copy(copy.getName()) : null;
		} finally {
			initializing = false;
		}
		if (editArea != null && !editArea.isDisposed())
			editArea.layout(true, true);
		updateStatus();
	}

	private boolean isDirty() {
		if (workingCopy == null)
			return false;
		if (nameText != null && !nameText.isDisposed() && !nameText.getText().trim().equals(workingCopy.getName()))
			return true;
		if (baseline != null)
			return !workingCopy.contentsEqual(baseline);
		return savedConfiguration == null || !workingCopy.contentsEqual(savedConfiguration);
	}

	private String validateName() {
		if (workingCopy == null || nameText == null || nameText.isDisposed())
			return null;
		String name = nameText.getText().trim();
		if (name.isEmpty())
			return "The configuration name is empty.";
		if (!name.equals(workingCopy.getName()) && !name.equalsIgnoreCase(workingCopy.getName())
				&& !manager.generateUniqueRemoteConfigurationNameFrom(name).equals(name))
			return "A configuration named " + name + " already exists.";
		return null;
	}

	/** Shows the first error (or message) and enables the buttons. */
	private void updateStatus() {
		Shell shell = getShell();
		if (shell == null || shell.isDisposed())
			return;
		String error = null;
		if (workingCopy != null) {
			error = validateName();
			if (error == null && tabViewer != null)
				error = tabViewer.validate();
			setErrorMessage(error);
			String message = tabViewer != null ? tabViewer.getMessage() : null;
			setMessage(message != null ? message : DEFAULT_MESSAGE);
		}
		boolean dirty = isDirty();
		if (applyButton != null && !applyButton.isDisposed())
			applyButton.setEnabled(dirty && error == null);
		if (revertButton != null && !revertButton.isDisposed())
			revertButton.setEnabled(dirty);
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && !ok.isDisposed())
			ok.setEnabled(error == null);

		Object element = getSelectedElement();
		boolean isConfiguration = element instanceof IRemoteConfiguration;
		if (newButton != null && !newButton.isDisposed()) {
			newButton.setEnabled(typeForNew() != null);
			duplicateButton.setEnabled(isConfiguration);
			deleteButton.setEnabled(isConfiguration);
			currentButton.setEnabled(isConfiguration && !isCurrent((IRemoteConfiguration) element));
		}
	}

	// Actions.

	/** Asks what to do with unsaved changes; false to stay. */
	private boolean confirmLeaving() {
		if (!isDirty())
			return true;
		MessageDialog question = new MessageDialog(getShell(), "Save Changes", null,
				"'" + workingCopy.getName() + "' has been modified. Save the changes?", MessageDialog.QUESTION, 0,
				IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL);
		switch (question.open()) {
		case 0:
			return apply();
		case 1:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks the tabs and saves the working copy (under the new name if it was changed).
	 *
	 * @return true when saved.
	 */
	private boolean apply() {
		if (workingCopy == null || tabViewer == null)
			return true;
		update();
		String error = validateName();
		if (error == null)
			error = tabViewer.validate();
		if (error != null) {
			setErrorMessage(error);
			return false;
		}
		String oldName = workingCopy.getName();
		String newName = nameText.getText().trim();
		boolean renamed = !newName.equals(oldName);
		IRemoteConfigurationWorkingCopy target = workingCopy;
		if (renamed) {
			if (!(workingCopy instanceof RemoteConfigurationWorkingCopy))
				return false;
			target = ((RemoteConfigurationWorkingCopy) workingCopy).copy(newName);
		}
		// Apply is where a tab may check the connection (validateOnApply true).
		tabViewer.apply(target, true);
		target.setAttribute(ATTR_VALID_REMOTE_CONFIGURATION, true);
		// Keep the current mark as it is saved now (it may have changed since the copy was made).
		IRemoteConfigurationType type = typeOf(savedConfiguration);
		try {
			IRemoteConfiguration current = type != null ? manager.getCurrentRemoteConfiguration(type) : null;
			if (current != null && current.getName().equals(oldName))
				target.setAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, true);
			else
				target.setAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, (String) null);

			IRemoteConfiguration saved = target.doSave();
			if (renamed && savedConfiguration != null && savedConfiguration.exists() && !savedConfiguration.getName().equals(newName))
				savedConfiguration.delete();
			savedConfiguration = saved;
			shownElement = saved;
			refreshTree();
			select(saved);
			showWorkingCopy(saved.getWorkingCopy());
			return true;
		} catch (CoreException e) {
			showError("Cannot save the configuration " + newName, e);
			return false;
		}
	}

	private void revert() {
		if (savedConfiguration == null || tabViewer == null)
			return;
		try {
			showWorkingCopy(savedConfiguration.getWorkingCopy());
		} catch (CoreException e) {
			showError("Cannot read the configuration " + savedConfiguration.getName(), e);
		}
	}

	/** The type New creates a configuration of: the selected one, else the only one. */
	private IRemoteConfigurationType typeForNew() {
		IRemoteConfigurationType type = typeOf(getSelectedElement());
		if (type == null) {
			IRemoteConfigurationType[] types = manager.getRemoteConfigurationTypes();
			if (types.length == 1)
				type = types[0];
		}
		return type;
	}

	private void newConfiguration() {
		IRemoteConfigurationType type = typeForNew();
		if (type == null || !confirmLeaving())
			return;
		try {
			IRemoteConfigurationWorkingCopy copy = type.newInstance(null, manager.generateUniqueRemoteConfigurationNameFrom(NEW_NAME));
			IRemoteConfigurationTabGroup group = type.getTabGroup();
			group.createTabs(this);
			for (IRemoteConfigurationTab tab : group.getTabs())
				tab.setRemoteConfigurationDialog(this);
			group.setDefaults(copy);
			group.dispose();
			copy.setAttribute(ATTR_VALID_REMOTE_CONFIGURATION, false);
			saveAndShow(copy);
		} catch (CoreException | ClassCastException e) {
			showError("Cannot create a configuration of " + type.getName(), e);
		}
	}

	private void duplicateConfiguration() {
		Object element = getSelectedElement();
		if (!(element instanceof IRemoteConfiguration) || !confirmLeaving())
			return;
		IRemoteConfiguration original = (IRemoteConfiguration) element;
		try {
			IRemoteConfigurationWorkingCopy source = original.getWorkingCopy();
			if (!(source instanceof RemoteConfigurationWorkingCopy))
				return;
			String name = manager.generateUniqueRemoteConfigurationNameFrom(original.getName());
			IRemoteConfigurationWorkingCopy copy = ((RemoteConfigurationWorkingCopy) source).copy(name);
			copy.setAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, (String) null);
			copyCredentials(original.getName(), name);
			saveAndShow(copy);
		} catch (CoreException e) {
			showError("Cannot duplicate the configuration " + original.getName(), e);
		}
	}

	/** The cloud credentials are kept by configuration name; a copy gets the same ones. */
	private static void copyCredentials(String from, String to) {
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		if (plugin == null)
			return;
		String login = plugin.getIDigiLoginConfiguration(from);
		String password = plugin.getIDigiPasswordConfiguration(from);
		if (!login.isEmpty())
			plugin.setIDigiLoginConfiguration(login, to);
		if (!password.isEmpty())
			plugin.setIDigiPasswordConfiguration(password, to);
	}

	private void saveAndShow(IRemoteConfigurationWorkingCopy copy) throws CoreException {
		IRemoteConfiguration saved = copy.doSave();
		shownElement = null;
		refreshTree();
		select(saved);
		show(saved);
	}

	private void deleteConfiguration() {
		Object element = getSelectedElement();
		if (!(element instanceof IRemoteConfiguration))
			return;
		IRemoteConfiguration configuration = (IRemoteConfiguration) element;
		if (!MessageDialog.openQuestion(getShell(), "Delete Configuration",
				"Do you want to delete the configuration '" + configuration.getName() + "'?"))
			return;
		IRemoteConfigurationType type = typeOf(configuration);
		try {
			// Nothing to save any more.
			baseline = null;
			workingCopy = null;
			configuration.delete();
		} catch (CoreException e) {
			showError("Cannot delete the configuration " + configuration.getName(), e);
		}
		// refreshTree shows the type once the configuration is gone.
		refreshTree();
		if (shownElement instanceof IRemoteConfiguration && !((IRemoteConfiguration) shownElement).exists()) {
			select(type);
			show(type);
		}
	}

	private void setCurrentConfiguration() {
		Object element = getSelectedElement();
		if (!(element instanceof IRemoteConfiguration))
			return;
		IRemoteConfiguration configuration = (IRemoteConfiguration) element;
		try {
			manager.setCurrentRemoteConfiguration(configuration);
			if (workingCopy != null && workingCopy.getName().equals(configuration.getName())) {
				workingCopy.setAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, true);
				if (baseline != null)
					baseline.setAttribute(RemoteConfigurationsManager.ATTR_CURRENT_CONFIGURATION, true);
			}
		} catch (CoreException e) {
			showError("Cannot make " + configuration.getName() + " the current configuration", e);
		}
		refreshTree();
	}

	private static IConfigurationTypeActionDelegate createActionDelegate(IRemoteConfigurationType type) {
		if (!(type instanceof RemoteConfigurationType))
			return null;
		try {
			Object created = ((RemoteConfigurationType) type).createExecutableExtension("actionDelegate");
			return created instanceof IConfigurationTypeActionDelegate ? (IConfigurationTypeActionDelegate) created : null;
		} catch (CoreException e) {
			// The type has no action (or it cannot be created).
			return null;
		}
	}

	private void runDelegate(IConfigurationTypeActionDelegate delegate) {
		Action action = new Action("Device Discovery") {
		};
		delegate.setConfirmationRequestor(this::confirmLeaving);
		try {
			delegate.run(action);
		} catch (RuntimeException e) {
			RemoteConfigurationPlugin.log(null, e);
		}
		refreshTree();
	}

	private void showError(String message, Exception e) {
		IStatus status = e instanceof CoreException ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, WorkbenchPlugin.PLUGIN_ID, String.valueOf(e.getMessage()), e);
		ErrorDialog.openError(getShell(), "Device Manager", message, status);
	}

	// Tree providers.

	private final class ConfigurationContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			return manager.getRemoteConfigurationTypes();
		}

		@Override
		public Object[] getChildren(Object parent) {
			if (parent instanceof IRemoteConfigurationType)
				return configurationsOf((IRemoteConfigurationType) parent);
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof IRemoteConfiguration ? typeOf(element) : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof IRemoteConfigurationType && configurationsOf((IRemoteConfigurationType) element).length > 0;
		}
	}

	private static final class ConfigurationLabelProvider extends LabelProvider {

		private final LocalResourceManager resources;

		ConfigurationLabelProvider(LocalResourceManager resources) {
			this.resources = resources;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof IRemoteConfigurationType)
				return ((IRemoteConfigurationType) element).getName();
			if (element instanceof IRemoteConfiguration) {
				IRemoteConfiguration configuration = (IRemoteConfiguration) element;
				return isCurrent(configuration) ? configuration.getName() + " (current)" : configuration.getName();
			}
			return String.valueOf(element);
		}

		@Override
		public Image getImage(Object element) {
			IRemoteConfigurationType type = typeOf(element);
			ImageDescriptor descriptor = type != null ? type.getImageDescriptor() : null;
			if (descriptor == null)
				return null;
			try {
				return resources.get(descriptor);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}
}
