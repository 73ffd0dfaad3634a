package com.pelviza.dpdev.ui;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.model.WorkbenchViewerComparator;

public class ConfigurationSelectionControl {
	
	private static final String LABEL_TEXT = "Remote Device name: ";
	
	private Button defaultConfig;
	private Button selectedConfig;
	private Button newConfigButton;
	private TableViewer listViewer;
	private Label configNameLabel;
	private Composite parent;
	private Composite group;
	private String errorMessage = "";
	
	/**
	 * Constructs an 'ConfigurationSelectionControl' with the specified parent
	 * component. This control provides a group with Remote configuration selection
	 * elements.
	 * 
	 * @param parent The parent composite component.
	 * @param titled Whether to use or not a Group instead of a Composite.
	 */
	public ConfigurationSelectionControl(Composite parent, boolean titled) {
		this.parent = parent;
		createControl(parent, titled);
	}
	
	/**
	 * Returns whether or not the current remote configuration is used.
	 * 
	 * @return True if the current remote configuration is used, false otherwise.
	 */
	public boolean getUseCurrentRemoteConfig() {
		return defaultConfig.getSelection();
	}
	
	/**
	 * Returns the name of the selected remote configuration on this configuration 
	 * pane.
	 * 
	 * @return the name of the selected configuration.
	 */
	public String getSelectedRemoteConfigName() {
		// The label text always starts with LABEL_TEXT, because every setText in this class
		// prefixes it, so cutting off that prefix leaves only the name. For example, "Remote
		// Device name: XB1" gives "XB1", and a label holding only the prefix gives "".
		return configNameLabel.getText().substring(LABEL_TEXT.length());
	}
	
	/**
	 * Creates this control elements.
	 * 
	 * @param parent parent composite for this control.
	 * @param titled Whether to use or not a Group instead of a Composite.
	 */
	public void createControl(Composite parent, boolean titled) {
		// Create the remote configuration group.
		createRemoteConfigurationGroup(parent, titled);
		
		// This matches the default radio state set while building the group: the list is disabled
		// and the label shows the current configuration's name.
		updateSelectedConfiguration(true);
		
		validatePage();
	}
	
	/**
	 * Sets the values for the configuration mode and configuration name.
	 * 
	 * @param useCurrent Value for the configuration mode: 'current' (true) or 'selected' (false).
	 * @param name Value for the configuration name.
	 */
	public void setValues(boolean useCurrent, String name) {
		// The radio buttons must be set before the list selection below. Setting the list
		// selection can notify the selection listener, which reads defaultConfig to decide whether
		// the label shows the current configuration or the list entry.
		defaultConfig.setSelection(useCurrent);
		selectedConfig.setSelection(!useCurrent);
		listViewer.getControl().setEnabled(!useCurrent);
		
		if (name == null) name = "";
		// In 'current' mode the label is left untouched here, and the page is not revalidated.
		// Callers that need an up-to-date error message should call validatePage afterwards.
		if (!useCurrent) {
			if (getRemoteConfiguration(name) != null) {
				StructuredSelection structuredSelection = new StructuredSelection(getRemoteConfiguration(name));
				listViewer.setSelection(structuredSelection, true);
				configNameLabel.setText(LABEL_TEXT + name);
			} else {
				// An unknown or empty name clears the label to the prefix alone, so validatePage
				// reports that a device must be selected.
				configNameLabel.setText(LABEL_TEXT);
			}
		}
	}
	
	/**
	 * Call-back method to create the elements of the remote configuration group.
	 * 
	 * @param parent Parent composite for this group.
	 * @param titled Whether to use or not a Group instead of a Composite.
	 */
	private void createRemoteConfigurationGroup(Composite parent, boolean titled) {
		if (titled) {
			group = new Group(parent, SWT.NONE);
			((Group)group).setText("Remote Device");
		} else {
			group = new Composite(parent, SWT.NONE);
		}
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Current remote configuration button.
		defaultConfig = new Button(group, SWT.RADIO);
		defaultConfig.setText("Use Current Remote Device");
		defaultConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 3, 1));
		defaultConfig.setSelection(true);
		defaultConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to a radio button both when it is checked and when it
				// is unchecked. This listener therefore handles switching in both directions,
				// which is why selectedConfig's listener only needs to revalidate.
				updateSelectedConfiguration(defaultConfig.getSelection());
				validatePage();
			}
		});
		
		// Selected remote configuration button.
		selectedConfig = new Button(group, SWT.RADIO);
		selectedConfig.setText("Select Specific Remote Device");
		selectedConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 3, 1));
		selectedConfig.setSelection(false);
		selectedConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validatePage();
			}
		});
 		
		// Configurations list table.
		group.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		createConfigurationsList(group);
	}
	
	/**
	 * Creates the configurations table, the name label and the 'New...' button.
	 * 
	 * @param parent Parent composite for this element.
	 */
	private void createConfigurationsList(Composite parent) {
		// Create the list viewer.
		listViewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE);
		listViewer.getTable().setFont(parent.getFont());
		listViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		listViewer.getTable().setBackground(listViewer.getTable().getBackground());
		listViewer.setContentProvider(new ListContentProvider());
		listViewer.setLabelProvider(new ListLabelProvider());
		listViewer.setComparator(new WorkbenchViewerComparator());
		// add a filter so only the proper entries appear in the list
		listViewer.addFilter(new ListFilter());
		listViewer.setInput(getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev"));
		// add an event listener to know when a resource is selected
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelectedConfiguration(defaultConfig.getSelection());
				validatePage();
			}
		});
		
		// Create and latch the texts.
		configNameLabel = new Label(parent, SWT.NONE);
		configNameLabel.setText(LABEL_TEXT);
		
		FontData fontDatas[] = parent.getFont().getFontData();
		// Only the first FontData of the parent font is used, with bold style applied to it.
		FontData fontData = fontDatas[0];
		fontData.setStyle(SWT.BOLD);
		final Font font = new Font(null, fontData);
		configNameLabel.setFont(font);
		configNameLabel.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		
		configNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
 		// Create the 'New...' button + its listener for the Configurations Table list.
		newConfigButton = new Button(parent, SWT.PUSH);
		newConfigButton.setText(" New... ");
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The width is fixed to the button's natural size, including the padding spaces in its
		// text.
		gd.widthHint = newConfigButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		newConfigButton.setLayoutData(gd);
		newConfigButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Only one Device Manager dialog is opened at a time. If one is already visible,
				// no new one is created and the list is refreshed straight away.
				RemoteTargetsConfigurationDialog dialog = (RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
				if (dialog == null) {
					// No configurations dialog is open so it is safe to open a new one.
					dialog = new RemoteTargetsConfigurationDialog(DPDevPlugin.getStandardDisplay().getActiveShell(), "Device Manager");
					dialog.open();
				}
				
				// Refresh the list.
				listViewer.setInput(getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev"));
				updateSelectedConfiguration(defaultConfig.getSelection());
				validatePage();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {};
		});
	}
	
	/**
	 * Returns the corresponding Remote Configuration for the specified name in
	 * the workspace.
	 * 
	 * @param name The name of the Remote Configuration to get.
	 * 
	 * @return The corresponding Remote Configuration if exists, null if not.
	 */
	private IRemoteConfiguration getRemoteConfiguration(String name) {
		return DPDevPlugin.getRemoteConfiguration(name);
	}
	
	/**
	 * Returns all the current remote configurations of the specified type.
	 * 
	 * @param typeId The configurations type id.
	 * 
	 * @return An array of current remote configurations for the specified type.
	 */
	private IRemoteConfiguration[] getAllRemoteConfigurations(String typeId) {
		RemoteConfigurationsManager manager = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
		IRemoteConfigurationType type = manager.getRemoteConfigurationType(typeId);
		if (type != null) {
			try {
				return manager.getRemoteConfigurations(type);
			} catch (CoreException e) {}
		}
		// A missing configuration type or a CoreException both produce an empty list. validatePage
		// then reports that a device must be created.
		return new IRemoteConfiguration[0];
	}
	
	/**
	 * Updates the remote configuration name label corresponding to the 
	 * current configuration, or the selected item in the configurations list.
	 * 
	 * @param useCurrent <code>true</code> to use the current remote configuration,
	 *          <code>false</code> to use the selected item in the configurations
	 *          list.
	 */
	private void updateSelectedConfiguration(boolean useCurrent) {
		listViewer.getControl().setEnabled(!useCurrent);			
		String name = "";
		if (useCurrent) {
			name = DPDevPlugin.getCurrentConfigurationName();
			if (name == null) name = "";
		} else {
			IStructuredSelection structuredSelection = (IStructuredSelection)listViewer.getSelection();
			if (structuredSelection != null && structuredSelection.getFirstElement() != null)
				name = ((IRemoteConfiguration)structuredSelection.getFirstElement()).getName();
		}
		
		configNameLabel.setText(LABEL_TEXT + name);
	}
	
	/**
	 * Sets the layout data from the parent.
	 * 
	 * @param layoutData The layout data for this control.
	 */
	public void setLayoutData(Object layoutData) {
		group.setLayoutData(layoutData);
	}
	
	/**
	 * Sets the focus to the choice in use: the list when a named configuration is chosen.
	 */
	public void setFocus() {
		if (getUseCurrentRemoteConfig())
			defaultConfig.setFocus();
		else
			listViewer.getTable().setFocus();
	}

	/**
	 * Disables all this control components.
	 */
	public void disable() {
		defaultConfig.setEnabled(false);
		selectedConfig.setEnabled(false);
		newConfigButton.setEnabled(false);
		listViewer.getTable().setEnabled(false);
		configNameLabel.setEnabled(false);
	}
	
	/**
	 * Enables all this control components.
	 */
	public void enable() {
		defaultConfig.setEnabled(true);
		selectedConfig.setEnabled(true);
		// In 'current' mode the table stays disabled after enabling.
		newConfigButton.setEnabled(true);
		listViewer.getTable().setEnabled(!getUseCurrentRemoteConfig());
		configNameLabel.setEnabled(true);
	}
	
	/**
	 * Returns whether this control is in a valid state or not.
	 * 
	 * <p>A valid state means that all elements have a valid value.</p>
	 * 
	 * @return <code>true</code> if this control is in a valid state, 
	 *         <code>false</code> otherwise.
	 */
	public boolean isValid() {
		return validatePage();
	}
	
	/**
	 * Returns this control error message if any.
	 * 
	 * @return The error message, an empty string if control is valid.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Call-back method to get the validation state of the control.
	 * 
	 * @return <code>true</code> if control is valid, <code>false</code> otherwise.
	 */
	public boolean validatePage() {
		if (selectedConfig.getSelection()) {
			// The item count covers only the filtered entries, so it is zero when no valid,
			// non-private configuration of this type exists.
			if (listViewer.getTable().getItemCount() == 0) {
				errorMessage = "A Remote Device must be selected. Click on 'New...' to open the 'Device Manager' to create Remote Devices.";
				return false;
			}
			// The name comes from the label rather than from the viewer. It is looked up again
			// because the configuration may have been removed or made invalid since the list was
			// filled.
			String name = configNameLabel.getText().substring(LABEL_TEXT.length()).trim();
			if (name.length() <= 0) {
				errorMessage = "A Remote Device must be selected from the list.";
				return false;
			}
			IRemoteConfiguration current = getRemoteConfiguration(name);
			if (current == null) {
				errorMessage = "Remote Device \"" + name + "\" does not exist.";
				return false;
			}
			boolean valid = false;
			try {
				valid = current.getAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", false);
			} catch (CoreException e) {
			}
			if (!valid) {
				errorMessage = "Remote Device \"" + name + "\" is not valid.";
				return false;
			}
		} else {
			// In 'current' mode the label's name is not checked; only the existence of a current
			// configuration matters.
			IRemoteConfiguration current = DPDevPlugin.getCurrentConfiguration();
			if (current == null) {
				errorMessage = "Current Remote Device must be defined in 'Device Manager'. Click on 'New...' to open the 'Device Manager'.";
				return false;
			}
		}
		errorMessage = "";
		return true;
	}
	
	private class ListContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			 // The viewer's input object is ignored; elements are fetched again every time.
			 // Calling setInput elsewhere therefore acts as a refresh.
			 return getAllRemoteConfigurations("com.pelviza.dpdev.remoteConfigurationType.DPDev");
		}
		@Override
		public void dispose() {}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
	
	private class ListFilter extends ViewerFilter {	
		/** (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Only remote configurations whose type can be resolved, that are not private and that
			// are marked valid are shown. If an attribute read throws, its flag stays false, which
			// hides the entry.
			IRemoteConfigurationType type = null;
			IRemoteConfiguration config = null;
			if (element instanceof IRemoteConfiguration) {
				config = (IRemoteConfiguration) element;
				try {
					type = config.getType();
				} catch (CoreException e) {}
			}
			boolean isPrivate = false, isCurrent = false, isValid = false;
			if (config != null) {
				try {
					isPrivate = config.getAttribute("com.pelviza.workbench.remoteConfiguration.private", false);
					isValid = config.getAttribute("com.pelviza.workbench.remoteConfiguration.VALID_REMOTE_CONFIGURATION", false);
				} catch (CoreException e) {}
			}
			if (type != null) {
				return !isPrivate & !isCurrent & isValid;
			}
			return false;
		}
	}
	
	private class ListLabelProvider extends LabelProvider {

        private Map<Object, Image> fImages;

        public ListLabelProvider() {
            super();
            fImages = new HashMap<Object, Image>();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object element) {
            // Images are cached per element and freed in dispose. A type with no image descriptor
            // gets no cache entry, so it is looked up again on the next call.
            Image image = fImages.get(element);
            if (image == null) {
                try {
                    ImageDescriptor descriptor = ((IRemoteConfiguration) element).getType().getImageDescriptor();
                    if (descriptor != null) {
                        image = descriptor.createImage();
                        fImages.put(element, image);
                    }
                } catch (CoreException e) {
                    DPDevPlugin.logError(null, e);
                }
            }
            return image;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        public String getText(Object element) {
            if (element != null && element instanceof IRemoteConfiguration) {
				try {
					if (((IRemoteConfiguration) element).exists()
							&& ((IRemoteConfiguration) element).getAttribute("com.pelviza.workbench.remoteConfiguration.CURRENT_CONFIGURATION", false)) {
						// The " (current)" suffix only appears for configurations that exist and
						// carry the current-configuration attribute. Read errors are logged and
						// fall back to the plain name.
						return ((IRemoteConfiguration) element).getName() + " (current)";
					}
				} catch (CoreException e) {
	                DPDevPlugin.logError(null, e);
				}

				return ((IRemoteConfiguration) element).getName();
			}
			return null;
		}

        public void dispose() {
            Iterator<Image> images = fImages.values().iterator();
            while (images.hasNext()) {
                Image image = images.next();
                image.dispose();
            }
        }
    }
}
