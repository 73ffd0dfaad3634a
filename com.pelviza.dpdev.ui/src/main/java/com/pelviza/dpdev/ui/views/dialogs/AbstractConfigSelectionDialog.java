/*
 * Lets the user pick a remote configuration of one fixed type, either the currently active one or
 * a specific entry from a filtered, sorted table, and hands the choice to a subclass's
 * applyChanges through OK or Apply. configureShell sizes and centers the window and attaches a
 * help context. createDialogArea builds the radio group, table, error label and Apply button, then
 * determineButtonStatus preselects a radio and a row from the configuration passed to the
 * constructor. Each radio or table selection change runs through updateSelectedConfiguration into
 * selectedConfiguration and then validatePage, which disables OK and Apply and shows an error
 * while nothing is chosen. A custom button bar places a help icon or link to the left of OK and
 * Cancel.
 */
package com.pelviza.dpdev.ui.views.dialogs;

import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.model.WorkbenchViewerComparator;

/**
 * Subclasses supply the help context ID and the applyChanges step; everything else about choosing
 * the configuration is handled here.
 */
public abstract class AbstractConfigSelectionDialog extends Dialog {
	
	// Constants.
	private static final String LABEL_TEXT = "Configuration: ";
	
	// Variables.
	protected String title;

	/**
	 * Created in createButtonsForButtonBar, which runs after createDialogArea, so it is still null
	 * during the first validations.
	 */
	private Button cancelButton;
	private Button applyButton;
	private Button okButton;
	/**
	 * Radio for the active configuration; its selection state is what every listener passes to
	 * updateSelectedConfiguration to decide which mode is shown.
	 */
	protected Button defaultConfig;
	private Button selectedConfig;
	private Button newConfigButton;
	/**
	 * Single-selection table of configurations of one type, sorted by the workbench comparator and
	 * narrowed by ListFilter.
	 */
	private TableViewer listViewer;
	
	private Label configNameLabel;
	
	/**
	 * Its existence marks the dialog area as built; validatePage does nothing until it is created
	 * and after it is disposed.
	 */
	protected Label errorMessageLabel;

	/**
	 * The configuration handed in by the caller and replaced by the user's choice; while it is
	 * null, OK and Apply stay disabled.
	 */
	protected IRemoteConfiguration selectedConfiguration;
	
	protected Composite mainComposite;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 */
	public AbstractConfigSelectionDialog(Shell parentShell, String title, IRemoteConfiguration configuration) {
		// The configuration may be null, in which case the dialog opens with the error message
		// shown and OK disabled.
		super(parentShell);
		this.title = title;
		this.selectedConfiguration = configuration;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
		
		// The size must be set before the bounds are read below, otherwise the centering would use
		// the shell's default size.
		shell.setSize(350, 360);
		shell.setMinimumSize(350, 360);
		
		// Center the window.
		Display display = DpDevUIPlugin.getStandardDisplay();
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Example: a primary monitor at 0,0 of 1920x1080 and a 350x360 shell give x = (1920-350)/2
		// = 785 and y = (1080-360)/2 = 360.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		// Registering help on the shell lets helpPressed's walk up the parent chain end here when
		// no inner control has its own help.
		addHelpContext(shell);
	}
	
	protected void addHelpContext(Composite parent) {
		DpDevUIPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, getContextID());
	}
	
	protected abstract String getContextID();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// OK applies and then closes, Cancel closes without applying; other button IDs are ignored
		// because the superclass handler is not called.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			close();
		} else if (buttonId == IDialogConstants.OK_ID) {
			applyChanges();
			close();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());

		// The help control's helper adds a column to this composite's one-column grid, so the help
		// control and the standard button section end up in one row.
		Control helpControl = createHelpControl(composite);
		((GridData) helpControl.getLayoutData()).horizontalIndent = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);

		Control buttonSection = super.createButtonBar(composite);
		((GridData) buttonSection.getLayoutData()).grabExcessHorizontalSpace = true;
		return composite;
	}

	/**
	 * Using a global form Help icon, that is common for all pages
	 * @param parent
	 * @return
	 */
	protected Control createHelpControl(Composite parent) {
		// Falls back to a text link when the shared help image cannot be loaded.
		Image helpImage = JFaceResources.getImage(Dialog.DLG_IMG_HELP);
		Control helpControl = null;
		if (helpImage != null) {
			helpControl = createHelpImageButton(parent, helpImage);
		} else {
			helpControl = createHelpLink(parent);
		}
		return helpControl;
	}
	
	// Creates this dialog's Help button in the button bar.
	private ToolBar createHelpImageButton(Composite parent, Image image) {
		final ToolBar tBar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);
		((GridLayout) parent.getLayout()).numColumns++;
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		tBar.setLayoutData(gd);
		// SWT cursors are system resources that are not freed with the widget, so the dispose
		// listener below releases this one together with the toolbar.
		final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		tBar.setCursor(cursor);
		tBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});
		ToolItem helpItem = new ToolItem(tBar, SWT.NONE);
		helpItem.setImage(image);
		helpItem.setToolTipText(JFaceResources.getString("helpToolTip")); //$NON-NLS-1$
		helpItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				helpPressed();
			}
		});
		return tBar;
	}

	// Creates this dialog's Help button in the button bar.
	private Link createHelpLink(Composite parent) {
		final Link link = new Link(parent, SWT.WRAP | SWT.NO_FOCUS);
		((GridLayout) parent.getLayout()).numColumns++;
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		link.setLayoutData(gd);

		link.setText("<a>" + IDialogConstants.HELP_LABEL + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		link.setToolTipText(IDialogConstants.HELP_LABEL);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				helpPressed();
			}
		});
		return link;
	}

	// Called from the 'Help' button in the helpImageTooltipBar.
	private void helpPressed() {
		// Walks from the focused control up through its parents and fires SWT.Help on the first
		// one that listens, so the most specific help context wins; with no shell or no listener
		// nothing happens.
		if (getShell() != null) {
			Control c = getShell().getDisplay().getFocusControl();
			while (c != null) {
				if (c.isListening(SWT.Help)) {
					c.notifyListeners(SWT.Help, new Event());
					return;
				}
				c = c.getParent();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The buttons did not exist during the validations run while the dialog area was built, so
		// this call brings their enabled state in line with the current selection.
		validatePage();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create the children that are common for all the configuration dialogs.
		createConfigurationGroup(mainComposite);
		
		errorMessageLabel = new Label(mainComposite, SWT.NONE);
		errorMessageLabel.setText("");
		errorMessageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The error color comes from the plugin's palette entry with index 1.
		errorMessageLabel.setForeground(DpDevUIPlugin.getColor(1));
		
		applyButton = new Button(mainComposite, SWT.PUSH);
		applyButton.setText("Apply");
		setButtonLayoutData(applyButton);
		GridData data = new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1);
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH), applyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		applyButton.setLayoutData(data);
		// Apply runs the same step as OK but leaves the dialog open.
		applyButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				applyChanges();
			}
		});
		
		Label separator = new Label(mainComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Must follow the creation of the table and its input, because it searches the table's
		// rows for the configuration passed to the constructor.
		determineButtonStatus();
		
		return parent;
	}
	
	/**
	 * Creates the group that contains the configuration elements.
	 * 
	 * @param parent
	 */
	protected void createConfigurationGroup(Composite parent) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Remote Configuration");
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, ((GridLayout) parent.getLayout()).numColumns, 1));
		
		defaultConfig = new Button(group, SWT.RADIO);
		defaultConfig.setText("Use Current Remote Configuration");
		defaultConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		defaultConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// updateSelectedConfiguration only updates the label and controls in this mode, so
				// selectedConfiguration is switched to the active configuration afterwards and
				// validation is run again with it.
				updateSelectedConfiguration(defaultConfig.getSelection());
				selectedConfiguration = RemoteConfigurationHandler.getCurrentConfiguration();
				validatePage();
			}
		});
		selectedConfig = new Button(group, SWT.RADIO);
		selectedConfig.setText("Select Specific Remote Configuration");
		selectedConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		selectedConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// In the specific mode the current table selection becomes selectedConfiguration,
				// or null when no row is selected.
				updateSelectedConfiguration(defaultConfig.getSelection());
				validatePage();
			}
		});
		
		createConfigurationsList(group);
	}
	
	/**
	 * Creates the list that shows all available remote configurations.
	 * 
	 * @param parent
	 */
	private void createConfigurationsList(Composite parent) {
		Composite listComposite = new Composite(parent, SWT.NONE);
		listComposite.setLayout(new GridLayout(1, false));
		listComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		listViewer = new TableViewer(listComposite, SWT.BORDER | SWT.SINGLE);
		listViewer.getTable().setFont(parent.getFont());
		listViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		listViewer.getTable().setBackground(listViewer.getTable().getBackground());
		
		listViewer.setContentProvider(new ListContentProvider());
		listViewer.setLabelProvider(new ListLabelProvider());
        listViewer.setComparator(new WorkbenchViewerComparator());
        listViewer.addFilter(new ListFilter());
        
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Only takes effect in the specific mode; in the current mode the table is
				// disabled and selectedConfiguration is left alone.
				updateSelectedConfiguration(defaultConfig.getSelection());
				validatePage();
			}
		});
		
		// The content provider ignores this input and fetches the configurations again itself, so
		// setting the input mainly triggers a refresh.
		listViewer.setInput(getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev"));
		
		configNameLabel = new Label(parent, SWT.NONE);
		configNameLabel.setText("");
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.horizontalIndent = 20;
		configNameLabel.setLayoutData(data);
		
		newConfigButton = new Button(parent, SWT.PUSH);
		newConfigButton.setText("New ...");
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.widthHint = 105;
		newConfigButton.setLayoutData(data);
		newConfigButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new configurations dialog is opened only when none is already visible; in
				// either case the table is reloaded afterwards so newly created configurations
				// show up.
				RemoteTargetsConfigurationDialog dialog = (RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
				if (dialog == null) {
					dialog = new RemoteTargetsConfigurationDialog(getShell(), "Device Manager");
					dialog.open();
				}
				
				listViewer.setInput(getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev"));
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing.
			}
		});
	}
	
	protected Button getCancelButton() {
		return cancelButton;
	}
	
	protected Button getOKButton() {
		return okButton;
	}
	
	protected Button getApplyButton() {
		return applyButton;
	}

	/**
	 * Performs the required validations to ensure the page is completed
	 * correctly.
	 * 
	 * @return {@code true} if everything is valid, {@code false} otherwise.
	 */
	protected boolean validatePage() {
		// Called during widget creation and possibly after closing; returning false without
		// touching any widget keeps it from failing then.
		if (errorMessageLabel == null || errorMessageLabel.isDisposed())
			return false;

		// Firstly, check that we have a valid remote configuration to apply the settings.
		if (selectedConfiguration == null) {
			// Disables OK and Apply as a side effect of setError.
			setError("Select a valid configuration or create a new one.");
			return false;
		}
		
		setError(null);
		return true;
	}
	
	protected abstract void applyChanges();

	/**
	 * Updates the error status from the given error message.
	 * 
	 * @param message The error message.
	 */
	protected void setError(String message) {
		// A null message clears the error and re-enables OK and Apply; any other message, even an
		// empty one, disables them.
		if (message == null) {
			enableButtons();
			errorMessageLabel.setText("");
		} else {
			disableButtons();
			errorMessageLabel.setText(message);
		}
	}
	
	/**
	 * Disables the OK and Apply buttons.
	 */
	private void disableButtons() {
		// The null checks matter because validation runs while the dialog area is built, before
		// the button bar exists.
		if (okButton != null && !okButton.isDisposed())
			okButton.setEnabled(false);
		if (applyButton != null && !applyButton.isDisposed())
			applyButton.setEnabled(false);
	}
	
	/**
	 * Enables the OK and Apply buttons.
	 */
	private void enableButtons() {
		if (okButton != null && !okButton.isDisposed())
			okButton.setEnabled(true);
		if (applyButton != null && !applyButton.isDisposed())
			applyButton.setEnabled(true);
	}

	/**
	 * The list's content provider.
	 */
	private class ListContentProvider implements IStructuredContentProvider {

		public ListContentProvider() {
			// Nothing.
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Returns the live set of configurations for the fixed type on every refresh, whatever
			// input the viewer holds; an empty array when the type is unknown.
			return getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev");
		}

		@Override
		public void dispose() {
			// Nothing.
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			// Nothing.
		}
	}
	
	/**
	 * The list's label provider.
	 */
	private class ListLabelProvider extends LabelProvider {
		/**
		 * Caches one image per configuration so each descriptor is turned into an image only once;
		 * the images are owned here and freed in dispose.
		 */
		private Map<Object, Image> fImages = new HashMap<Object, Image>();
		
		@Override
		public Image getImage(Object element) {
			Image image = fImages.get(element);
			// When the type has no descriptor nothing is cached, so the lookup is tried again on
			// the next call and null is returned.
			if (image == null) {
				try {
					ImageDescriptor descriptor = ((IRemoteConfiguration) element).getType().getImageDescriptor();
					if (descriptor != null) {
						image = descriptor.createImage();
						fImages.put(element, image);
					}
				} catch (CoreException e) {
					DpDevUIPlugin.logError(null, e);
				}
			}
			return image;
		}

		@Override
		public String getText(Object element) {
			if (element == null || !(element instanceof IRemoteConfiguration))
				return null;
			
			try {
				// Appends " (current)" for the configuration flagged as current; if reading the
				// flag fails, the error is logged and the plain name is used.
				if (((IRemoteConfiguration) element).exists() && ((IRemoteConfiguration) element).getAttribute("com.pelviza.workbench.remoteConfiguration.CURRENT_CONFIGURATION", false))
					return ((IRemoteConfiguration) element).getName() + " (current)";
			} catch (CoreException e) {
				DpDevUIPlugin.logError(null, e);
			}
			return ((IRemoteConfiguration) element).getName();
		}
		
		@Override
		public void dispose() {
			// Frees every cached image; the viewer calls dispose when it is disposed, which keeps
			// the images from outliving the table.
			for (Iterator<Image> i = fImages.values().iterator(); i.hasNext();) {
				Image image = (Image) i.next();
				image.dispose();
			}
		}
	}
	
	/**
	 * The list's viewer filter.
	 */
	private class ListFilter extends ViewerFilter {
		
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			IRemoteConfigurationType type = null;
			IRemoteConfiguration config = null;
			// Anything that is not a configuration leaves type null and is rejected below.
			if (element instanceof IRemoteConfiguration) {
				config = (IRemoteConfiguration) element;
				try {
					type = config.getType();
				} catch (CoreException e) {
					// Nothing.
				}
			}
			boolean priv = false;
			boolean current = false;
			boolean valid = false;
			if (config != null) {
				try {
					// Both attributes default to false, so a configuration without them, or one
					// whose attributes cannot be read, counts as not private but also not valid,
					// and is hidden.
					priv = config.getAttribute("com.pelviza.workbench.remoteConfiguration.private", false);
					valid = config.getAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", false);
				} catch (CoreException e) {
					// Nothing.
				}
			}
			if (type != null) {
				// A row is kept only when its type resolves, it is not private and it is marked
				// valid.
				return !priv & !current & valid;
			}
			return false;
		}
	}
	
	/**
	 * Returns all the remote configurations for the given type ID.
	 * 
	 * @param remoteConfigurationType The ID of the type.
	 * 
	 * @return The list of available remote configurations.
	 */
	private IRemoteConfiguration[] getAllRemoteConfigurations(String remoteConfigurationType) {
		RemoteConfigurationsManager mng = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
		
		// Get the list of configurations.
		IRemoteConfigurationType type = mng.getRemoteConfigurationType(remoteConfigurationType);
		// An unknown type ID or a failing lookup both yield an empty array, so callers never get
		// null.
		if (type != null)
			try {
				return mng.getRemoteConfigurations(type);
			} catch (CoreException e) {
				// Nothing.
			}
		return new IRemoteConfiguration[] {};
	}

	/**
	 * Updates the contents of the text label indicating the name of the current
	 * selected remote configuration.
	 * <p>
	 * If {@code default} is {@code true}, then the currently active remote
	 * configuration is shown, otherwise the selected one in the list is shown.
	 * 
	 * @param def A {@code boolean} indicating if the active remote
	 *            configuration has to be shown or the selected one.
	 * 
	 * @see #configNameLabel
	 * @see #listViewer
	 */
	private void updateSelectedConfiguration(boolean def) {
		// In the current mode the table, the New button and the name label are disabled so the
		// user cannot pick a specific configuration by mistake.
		configNameLabel.setEnabled(!def);
		newConfigButton.setEnabled(!def);
		listViewer.getControl().setEnabled(!def);

		if (def) {
			// Get current configuration.
			String name = RemoteConfigurationHandler.getCurrentConfigurationName();
			if (name != null) {
				configNameLabel.setText(LABEL_TEXT + name);
			}
		} else {
			IStructuredSelection sel = (IStructuredSelection) listViewer.getSelection();
			if (sel != null && sel.getFirstElement() != null) {
				IRemoteConfiguration configuration = (IRemoteConfiguration) sel.getFirstElement();
				configNameLabel.setText(LABEL_TEXT + configuration.getName());
				// Only the specific mode writes selectedConfiguration here; the current mode
				// leaves it to the caller.
				selectedConfiguration = configuration;
			} else {
				configNameLabel.setText(LABEL_TEXT);
				selectedConfiguration = null;
			}
		}
		
		validatePage();
	}
	
	/**
	 * Determines which of the radio buttons is selected depending on whether
	 * the modified remote configuration is the current one or not.
	 * <p>
	 * If it is the current one, then select the 'Use Current Remote
	 * Configuration' radio button; otherwise the 'Select Specific Remote
	 * Configuration' will be the one selected.
	 * 
	 * @see #selectedConfig
	 * @see #defaultConfig
	 * @see #updateSelectedConfiguration(boolean)
	 */
	private void determineButtonStatus() {
		// Compared by identity with the active configuration, so only the same instance selects
		// the current mode; an equal but separate object falls through to the specific mode.
		if (selectedConfiguration != null && selectedConfiguration == RemoteConfigurationHandler.getCurrentConfiguration()) {
			defaultConfig.setSelection(true);
			selectedConfig.setSelection(false);
		} else {
			defaultConfig.setSelection(false);
			selectedConfig.setSelection(true);
			if (selectedConfiguration != null) {
				// Rows are matched by name, since the table holds the manager's objects rather
				// than the one passed in; the first match is selected. With no match, no row is
				// selected and selectedConfiguration becomes null below.
				for (int i = 0; i < listViewer.getTable().getItemCount(); i++) {
					IRemoteConfiguration conf = (IRemoteConfiguration) listViewer.getTable().getItem(i).getData();
					if (conf.getName().equals(selectedConfiguration.getName())) {
						listViewer.getTable().setSelection(i);
						listViewer.getTable().select(i);
						break;
					}
				}
			}
		}
		// Applies the chosen mode to the controls and runs validation for the initial state.
		updateSelectedConfiguration(defaultConfig.getSelection());
	}
}
