package com.pelviza.dpdev.ui.views;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.RemoteConfigurationHandler;
import com.pelviza.dpdev.ui.DPDevUIImages;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.core.model.RemoteDeviceTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFileTreeElement;
import com.pelviza.dpdev.ui.core.model.RemoteFolderTreeElement;
import com.pelviza.dpdev.ui.views.dialogs.ConfigureFileExplorerDialog;
import com.pelviza.dpdev.ui.views.dialogs.NewFolderDialog;
import com.pelviza.dpdev.ui.views.files.internal.FilesContentProvider;
import com.pelviza.dpdev.ui.views.files.internal.FilesLabelProvider;
import com.pelviza.dpdev.ui.views.files.internal.FilesSorter;
import com.pelviza.dpdev.ui.views.files.internal.RemoteDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;
import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.ui.ICurrentConfigurationListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View that uses the Remote Configurations service to
 * retrieve a file list from a device. 
 */
public class RemoteFileExplorerView extends ViewPart implements ICurrentConfigurationListener {
	
	/** The ID of the view as specified by the extension. */
	public static final String VIEW_ID = "com.pelviza.dpdev.ui.views.fileexplorerview";
	
	/** Default timeout. */
	public static final int DEFAULT_TIMEOUT = 60;

	private TreeViewer fileViewer;
	private Action refreshAction;
	private Action newFolderAction;
	private Action uploadAction;
	private Action configureAction;
	private Action downloadAction;
	private Action removeAction;
	private Menu popup;
	private MenuItem refreshItem, newFolderItem, downloadItem, removeItem, uploadItem, configureItem;
	/**
	 * Shared by all operations: each resets it, sets it on failure, and the runnables show it in
	 * their error dialogs.
	 */
	private String errorMessage = "";
	private Composite mainComposite;
	/**
	 * Starts with the configuration that is current when the view is created.
	 */
	private IRemoteConfiguration activeConfiguration = RemoteConfigurationHandler.getCurrentConfiguration();
	/**
	 * False once the view is pinned to a configuration chosen in the configure dialog.
	 */
	private boolean isCurrent = true;

	private ArrayList<RemoteFileTreeElement> selectedFiles = new ArrayList<RemoteFileTreeElement>();
	private ArrayList<RemoteFolderTreeElement> selectedFolders = new ArrayList<RemoteFolderTreeElement>();
	private boolean deviceSelected = false;
	private HashMap<String, Object> files = new HashMap<String, Object>();

	private RemoteDevice remoteDevice;
	/**
	 * Set by uploadFile and cleared from the UI thread when the user declines a truncated name.
	 */
	private String destName = null;

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		// The same zero-margin layout instance is used for both the parent and mainComposite.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Add the context sensitive help reference to the composite 
		addHelpContext(parent);

		mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createTree(mainComposite);
		
		makeActions();
		contributeToActionBars();
		// Must use the same type string as the removal in dispose, or the listener stays
		// registered.
		DPDevPlugin.getRemoteManager().addCurrentConfigurationListener(this,
				"com.pelviza.dpdev.remoteConfigurationType.DPDev");
	}

	/**
	 * Add the context sensitive help reference to the given composite
	 *
	 * @param parent The {@link Composite} to add the help to.
	 */
	protected void addHelpContext(Composite parent) {
		DpDevUIPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent,
				"com.pelviza.dpdev.ui.remote_file_explorer");
	}

	 /**
     * Creates the explorer tree.
     * 
     * @param parent the parent composite
     */
    private void createTree(Composite parent) {
		// SWT.MULTI allows several items to be selected, which the selection lists below track.
		fileViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);

		TreeColumn nameColumn = new TreeColumn(fileViewer.getTree(), SWT.LEFT);
		nameColumn.setText("File");
		nameColumn.setWidth(190);

		TreeColumn sizeColumn = new TreeColumn(fileViewer.getTree(), SWT.LEFT);
		sizeColumn.setText("Size");
		sizeColumn.setWidth(70);

		fileViewer.getTree().setHeaderVisible(true);

		fileViewer.setContentProvider(new FilesContentProvider(this));
		fileViewer.setLabelProvider(new FilesLabelProvider());
		fileViewer.setSorter(new FilesSorter());

		final GridData gridDataTree = new GridData(GridData.FILL_BOTH);
		fileViewer.getTree().setLayoutData(gridDataTree);

		fileViewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] items = fileViewer.getTree().getSelection();

				Iterator<RemoteFileTreeElement> it;
				int i;

				deviceSelected = false;

				// Newly selected elements are appended, and contains() keeps each element only
				// once. deviceSelected is recomputed from scratch on every event, so it reflects
				// only the current selection.
				for (i = 0; i < items.length; i++) {
					if (items[i].getData() instanceof RemoteFileTreeElement) {
						if (!selectedFiles.contains(items[i].getData())) {
							selectedFiles.add((RemoteFileTreeElement) items[i].getData());
						}
					}
					if (items[i].getData() instanceof RemoteFolderTreeElement) {
						if (!selectedFolders.contains(items[i].getData())) {
							selectedFolders.add((RemoteFolderTreeElement) items[i].getData());
						}
					}
					if (items[i].getData() instanceof RemoteDeviceTreeElement) {
						deviceSelected = true;
					}
				}

				// Second pass: drop files that are no longer selected. Removals are gathered in a
				// separate list and applied afterwards, because removing from selectedFiles while
				// iterating it would throw ConcurrentModificationException.
				boolean found = false;
				RemoteFileTreeElement myFile;
				it = selectedFiles.iterator();
				ArrayList<RemoteFileTreeElement> itemsToRemove = new ArrayList<RemoteFileTreeElement>();
				while (it.hasNext() && selectedFiles.size() > 0) {
					myFile = it.next();
					found = false;
					for (i = 0; i < items.length; i++) {
						if (items[i].getData().equals(myFile)) {
							found = true;
							break;
						}
					}
					if (!found) {
						itemsToRemove.add(myFile);
					}
				}
				it = itemsToRemove.iterator();
				while (it.hasNext()) {
					selectedFiles.remove(it.next());
				}
				
				// Same pruning for folders, with the same collect-then-remove order.
				Iterator<RemoteFolderTreeElement> itFolder;

				found = false;
				RemoteFolderTreeElement myFolder;
				itFolder = selectedFolders.iterator();
				ArrayList<RemoteFolderTreeElement> itemsFolderToRemove = new ArrayList<RemoteFolderTreeElement>();
				while (itFolder.hasNext() && selectedFolders.size() > 0) {
					myFolder = itFolder.next();
					found = false;
					for (i = 0; i < items.length; i++) {
						if (items[i].getData().equals(myFolder)) {
							found = true;
							break;
						}
					}
					if (!found) {
						itemsFolderToRemove.add(myFolder);
					}
				}
				itFolder = itemsFolderToRemove.iterator();
				while (itFolder.hasNext()) {
					selectedFolders.remove(itFolder.next());
				}

				// Download and remove need at least one file or folder, and are disabled whenever
				// the device node is part of the selection.
				downloadAction.setEnabled((selectedFiles.size() > 0 && !deviceSelected)
						|| (selectedFolders.size() > 0 && !deviceSelected));
				removeAction.setEnabled((selectedFiles.size() > 0 && !deviceSelected)
						|| (selectedFolders.size() > 0 && !deviceSelected));
			}

		});

		fileViewer.getTree().addMouseListener(new MouseAdapter() {	
			@Override
			public void mouseUp(MouseEvent event) {
				// Button 3 is the secondary (right) mouse button in SWT. The menu items are
				// re-evaluated first so their enabled state matches the current selection.
				if (event.button == 3) {
					checkMenuItems();
					popup.setVisible(true);
				}
			}
		});
		
		createPopupMenu();

	}

    /**
     * Retrieves the device type from the given configuration.
     * 
     * @param configuration the configuration to retrieve the device type from
     * 
     * @return the device type or null if it could not be retrieved
     */
	private String getDeviceType(IRemoteConfiguration configuration) {

		if (configuration == null) {
			return null;
		}
		
		String deviceType = null;
		try {
			// A missing attribute yields "". A read failure is logged and null is returned.
			deviceType = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.DEVICE_TYPE", "");
		} catch (CoreException e) {
			RemoteConfigurationPlugin.log(null, e);
		}
		return deviceType;
	}

	private void createPopupMenu() {

		popup = new Menu(fileViewer.getControl());

		refreshItem = new MenuItem(popup, SWT.PUSH);
		refreshItem.setText("Refresh");
		refreshItem.setImage(DPDevUIImages.getImage("IMG_UPDATE_IMAGE"));
		refreshItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRefreshPressed(true);
			}
		});

		new MenuItem(popup, SWT.SEPARATOR);

		newFolderItem = new MenuItem(popup, SWT.PUSH);
		newFolderItem.setText("Create new folder...");
		newFolderItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_NEW_FOLDER"));
		newFolderItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleNewFolderPressed();
			}
		});

		new MenuItem(popup, SWT.SEPARATOR);

		downloadItem = new MenuItem(popup, SWT.PUSH);
		downloadItem.setText("Download selected item(s)...");
		downloadItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_DOWNLOAD"));
		downloadItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDownloadPressed();
			}
		});

		removeItem = new MenuItem(popup, SWT.PUSH);
		removeItem.setText("Remove selected item(s)");
		removeItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_CLEAR_DATA"));
		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemovePresed();
			}
		});

		uploadItem = new MenuItem(popup, SWT.PUSH);
		uploadItem.setText("Upload new file...");
		uploadItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_UPLOAD"));
		uploadItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUploadPressed();
			}
		});

		new MenuItem(popup, SWT.SEPARATOR);

		configureItem = new MenuItem(popup, SWT.PUSH);
		configureItem.setText("Configure connection...");
		configureItem.setImage(DPDevUIImages.getImage("IMG_ETOOL_CONFIGURE"));
		configureItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConfigurePressed();
			}
		});
	}

	private void checkMenuItems() {

		removeItem.setEnabled((selectedFiles.size() > 0 && !deviceSelected) || 
				(selectedFolders.size() > 0 && !deviceSelected));
		downloadItem.setEnabled((selectedFiles.size() > 0 && !deviceSelected) || 
				(selectedFolders.size() > 0 && !deviceSelected));
		// Upload and new folder need a single target. That means no files and either exactly one
		// folder without the device node, or the device node selected.
		uploadItem.setEnabled(selectedFiles.size() == 0 && ((selectedFolders.size() == 1 
				&& !deviceSelected) || deviceSelected));

		if (DPDevPlugin.getDefault().getDevicesManager().isFolderSupported(getDeviceType(activeConfiguration))) {
			newFolderItem.setEnabled(selectedFiles.size() == 0 && ((selectedFolders.size() == 1 
					&& !deviceSelected) || deviceSelected));
		} else {
			newFolderItem.setEnabled(false);
		}
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		if (fileViewer != null) {
			fileViewer.getTree().setFocus();
		}
	}

	/**
	 * The function to add all the actions.
	 */
	private void makeActions() {
		createRefreshAction();
		createNewFolderAction();
		createDownloadAction();
		createUploadAction();
		createRemoveAction();
		createConfigureAction();
	}

	/**
	 * Action that triggers a files retrieval.
	 */
	private void createRefreshAction() {
		refreshAction = new Action() {
			@Override
			public void run() {
				handleRefreshPressed(true);
			}
		};
		refreshAction.setText("Retrieve list of files");
		refreshAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/obj16/update.gif"));
	}

	/**
	 * Action that triggers a download files dialog.
	 */
	private void createDownloadAction() {
		downloadAction = new Action() {
			@Override
			public void run() {
				handleDownloadPressed();
			}
		};
		downloadAction.setEnabled(false);
		downloadAction.setText("Download item(s)...");
		downloadAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/download.gif"));
	}

	/**
	 * Action that triggers an upload files dialog.
	 */
	private void createUploadAction() {
		uploadAction = new Action() {
			@Override
			public void run() {
				handleUploadPressed();
			}
		};
		uploadAction.setText("Upload File...");
		uploadAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/upload.gif"));
	}

	/**
	 * Action that triggers a remove file(s)/folder(s).
	 */
	private void createRemoveAction() {
		removeAction = new Action() {
			@Override
			public void run() {
				handleRemovePresed();
			}
		};
		removeAction.setEnabled(false);
		removeAction.setText("Remove item(s)");
		removeAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/clear_data.gif"));
	}

	/**
	 * Action that triggers configure connection dialog.
	 */
	private void createConfigureAction() {
		configureAction = new Action() {
			@Override
			public void run() {
				handleConfigurePressed();
			}
		};
		configureAction.setText("Configure device connection");
		configureAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/configure.gif"));
	}
	
	/**
	 * Action that creates a new folder.
	 */
	private void createNewFolderAction() {
		newFolderAction = new Action() {
			@Override
			public void run() {
				handleNewFolderPressed();
			}
		};
		// The initial state depends on whether the device type of the starting configuration
		// supports folders.
		if (DPDevPlugin.getDefault().getDevicesManager().isFolderSupported(getDeviceType(activeConfiguration))) {
			newFolderAction.setEnabled(true);
		} else {
			newFolderAction.setEnabled(false);
		}
		newFolderAction.setText("Create new folder");
		newFolderAction.setImageDescriptor(DpDevUIPlugin.getImageDescriptor("icons/full/etool16/new_folder.gif"));
	}

	/**
	 * Contributes the toolbar buttons.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Fills the local toolbar with actions.
	 * 
	 * @param manager the tool bar manager
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
		manager.add(new Separator());
		manager.add(newFolderAction);
		manager.add(new Separator());
		manager.add(uploadAction);
		manager.add(downloadAction);
		manager.add(removeAction);
		manager.add(new Separator());
		manager.add(configureAction);
	}

	/**
	 * Returns the current active remote configuration.
	 * 
	 * @return The current remote configuration.
	 */
	public IRemoteConfiguration getActiveConfiguration() {
		return this.activeConfiguration;
	}

	/**
	 * Passing isCurrent false pins the view to config, so later current-configuration changes no
	 * longer replace it. This does not refresh the view.
	 */
	public void setRemoteConfiguration(IRemoteConfiguration config, boolean isCurrent) {
		this.activeConfiguration = config;
		this.isCurrent = isCurrent;
	}

    /**
     * Retrieves the device containing the current active configuration.
     * 
     * @return The IDevice containing the current configuration.
     */
	private IDevice getDevice() {
		return DPDevPlugin.getRemoteConfigurationHandler().getDeviceFromConfig(activeConfiguration);
	}

	/**
	 * Action called when the 'Refresh' button is pressed.
	 * 
	 * @param validateConnection whether the connection must be validated first
	 */
	public void handleRefreshPressed(boolean validateConnection) {
		// The tree is rebuilt from scratch, so the selection lists are cleared too. Otherwise they
		// would keep elements from the old tree, and download or remove would act on them.
		selectedFiles.clear();
		selectedFolders.clear();
		if (remoteDevice != null) {
			remoteDevice.clearChildren();
		}
		fileViewer.getTree().removeAll();

		// Download and remove stay off until a new selection is made. New folder stays off until
		// the listing completes.
		downloadAction.setEnabled(false);
		removeAction.setEnabled(false);
		newFolderAction.setEnabled(false);

		// The progress service is entered through syncExec and runs the retrieval before setInput
		// below, so remoteDevice must be set by then. If retrieval fails before a new RemoteDevice
		// is created, the previous one remains, with its children already cleared above.
		runWithProgress(declareRefreshRunnable(validateConnection), false);
		if (remoteDevice != null) {
			fileViewer.setInput(new RemoteDeviceTreeElement[] {new RemoteDeviceTreeElement(remoteDevice)});	
		}
		fileViewer.getTree().update();
		fileViewer.expandAll();
		
		// New folder is enabled again only when the device type of the active configuration
		// supports folders.
		if (DPDevPlugin.getDefault().getDevicesManager().isFolderSupported(getDeviceType(activeConfiguration))) {
			newFolderAction.setEnabled(true);
		} else {
			newFolderAction.setEnabled(false);
		}
	}

	/**
	 * Action called when pressing the download file button.
	 */
	private void handleDownloadPressed() {
		if (selectedFiles.size() == 0 && selectedFolders.size() == 0) {
			MessageDialog.openError(getSite().getShell(),
					"No file or folder selected", "Please select one or more items to download");
			return;
		}

		// Files are handled before folders. Cancelling either destination dialog returns at once,
		// so cancelling the file dialog also skips any selected folders.
		if (selectedFiles.size() >= 1) {
			String dest = ""; //$NON-NLS-1$

			// Get the file to store the file
			if (selectedFiles.size() == 1) {
				FileDialog fd = new FileDialog(getSite().getShell(), SWT.SAVE);
				fd.setOverwrite(true);
				fd.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
				fd.setFileName(selectedFiles.get(0).getRemoteFile().getName());
				dest = fd.open();
			} else {
				DirectoryDialog fd = new DirectoryDialog(getSite().getShell());
				fd.setMessage("Select the folder to store the selected files:");
				fd.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
				dest = fd.open();
			}
			if (dest == null) {
				return;
			}

			// Multi-item downloads run as cancelable; single ones do not.
			if (selectedFiles.size() > 1) {
				runWithProgress(declareDownloadMultiRunnable(dest), true);
			} else {
				runWithProgress(declareDownloadSingleRunnable(dest), false);
			}
		}
		
		if (selectedFolders.size() >= 1) {
			String dest = ""; //$NON-NLS-1$

			DirectoryDialog fd = new DirectoryDialog(getSite().getShell());
			fd.setMessage("Select the folder to store the selected folder:");
			fd.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
			dest = fd.open();

			if (dest == null) {
				return;
			}

			if (selectedFolders.size() > 1) {
				runWithProgress(declareDownloadMultiFolderRunnable(dest), true);
			} else {
				runWithProgress(declareDownloadSingleFolderRunnable(dest), false);
			}
		}
	}

	/**
	 * Action called when pressing the upload files button.
	 */
	private void handleUploadPressed() {
		FileDialog fd = new FileDialog(getSite().getShell(), SWT.OPEN);
		String sourceFile = fd.open();
		if (sourceFile == null) {
			return;
		}
		
		File file = new File(sourceFile);

		// The whole name must be one or more letters, digits, periods, underscores or dashes.
		// "app_v1.py" passes; "my file.py" fails on the space.
		Pattern p = Pattern.compile("^[a-zA-Z0-9\\._\\-]+$");
		Matcher m = p.matcher(file.getName());

		if (!m.matches()) {
			DpDevUIPlugin.openSyncErrorDialog("Error uploading file", "File names must only contain letters," + 
					" numbers, periods, dashes and underscores.");
			return;
		}

		runWithProgress(declareUploadRunnable(file), false);
	}

	/**
	 * Action called when pressing the remove files/folders button.
	 */
	private void handleRemovePresed() {
		if (selectedFiles.size() == 0 && selectedFolders.size() == 0) {
			MessageDialog.openError(getSite().getShell(),
					"No file or folder selected", "Please select one or more items to remove");
			return;
		}

		if (!MessageDialog.openConfirm(getSite().getShell(), "Remove files", 
				"Are you sure you want to remove the selected item(s)?")) {
			return;
		}

		if (selectedFiles.size() > 0 || selectedFolders.size() > 0) {
			runWithProgress(declareRemoveFilesRunnable(), true);
		}
	}
	
	/**
	 * Action triggered when pressing the configure dialog.
	 */
	private void handleConfigurePressed() {
		ConfigureFileExplorerDialog dialog = 
			new ConfigureFileExplorerDialog(getSite().getShell(), "Select configuration to connect with", this);
		dialog.open();
	}

	/**
	 * Action triggered when pressing the create new folder button.
	 */
	private void handleNewFolderPressed() {
		
		NewFolderDialog dialog = new NewFolderDialog(getSite().getShell(), 
				"Select folder name dialog", "Select folder name", 
				"Select the name of the folder to create", 0);
		
		dialog.setSize(300, 190, 300, 190);
		String folderName = "";
		if(dialog.open() == 0) {
			// A null or empty name aborts without contacting the device.
			if(dialog.getSelectedDirectory() == null || dialog.getSelectedDirectory().equals("")) {
				return;
			} else {
				folderName = dialog.getSelectedDirectory();
			}
			runWithProgress(declareNewFolderRunnable(folderName), true);
		}
	}

	/** 
	 * Retrieve the list of available files 
	 * from the device. 
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise.
	 */
	private boolean retrieveAvailableFiles() {
		resetErrorMessage();
		IDevice device = getDevice();
		// With no device for the configuration, the handler's message is used, falling back to a
		// generic one when that is null or empty.
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		String pythonDest = RemoteConfigurationHandler.getPythonPath(device);

		remoteDevice = new RemoteDevice(pythonDest, device.getDeviceInfo(), getDevice());
		try {
			// A failed listing leaves an empty map and the device message. A null result is also
			// turned into an empty map, so files is never null after a retrieval.
			files = device.getFileList(pythonDest, 20);
		} catch (DeviceException e) {
			files = new HashMap<String, Object>();
			this.errorMessage = e.getMessage();
			return false;
		}
		if (files == null) {
			files = new HashMap<String, Object>();
		}
		remoteDevice.setChildren(files);
		return true;
	}

	/** 
	 * Uploads the local file given in <code>sourceFile</code> 
	 * to the device.
	 * 
	 * @param sourceFile the local file to upload
	 * @param monitor progress monitor to set subtasks (optional, can be null)
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise .
	 */
	private boolean uploadFile(final File sourceFile, IProgressMonitor monitor) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		String deviceType = "";
		try {
			// A failed type lookup is ignored and deviceType stays "", which is still passed to
			// getRemoteFileName.
			deviceType = device.getDeviceType(false, 3);
		} catch (DeviceException e1) {
		}

		// If the file name has to be truncated we need to warn the user about it
		boolean success = true;
		// The device type may force a shorter remote name. If the name changes, the user is asked
		// on the UI thread through syncExec, because this method runs inside a progress runnable.
		// destName is a field so the anonymous Runnable can assign it.
		this.destName = DPDevPlugin.getRemoteConfigurationHandler().getRemoteFileName(sourceFile.getName(), deviceType);
		if (!sourceFile.getName().equals(destName)) {
			DPDevPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (!MessageDialog.open(MessageDialog.QUESTION, 
							DpDevUIPlugin.getStandardDisplay().getActiveShell(),
							"File name must be truncated", "The device does not support names longer than 8 characters " +
							"and extensions longer than 3 characters. The file name must be truncated to follow " +
							"this rule.\n\n'" + sourceFile.getName() + "' will be renamed to: '" + destName + 
							"'.\n\nDo you want to continue?", SWT.NONE)) {
						destName = null;
					}
				}
			});
		}
		
		// A null destName means the user declined truncation. True is returned so no error dialog
		// appears, and the caller then refreshes as if the upload had succeeded.
		if (destName == null) {
			return true;
		}
		
		try {
			String pythonDest = null;
			// The target folder follows the selection. With one file selected, the file goes next
			// to it. With one folder selected, it goes inside that folder. Otherwise it goes to
			// the device's python path. The toolbar upload action is never disabled, so every
			// branch can be reached. For example, location "/WEB/python" and folder "lib" give
			// "/WEB/python/lib/" followed by destName.
			if(selectedFiles.size() == 1) {
				pythonDest = selectedFiles.get(0).getRemoteFile().getLocation();
			} else if(selectedFolders.size() == 1) {
				pythonDest = selectedFolders.get(0).getRemoteFolder().getLocation() + 
						"/" + selectedFolders.get(0).getRemoteFolder().getName();
			} else {
				pythonDest = RemoteConfigurationHandler.getPythonPath(device);
			}
			
			if (!pythonDest.endsWith("/")) {
				pythonDest += "/";
			}
			success = device.uploadFile(sourceFile, pythonDest + destName, DevicePlugin.getMaxTransferTimeout(sourceFile, device));
		} catch (DeviceException e) {
			this.errorMessage = "Could not upload file '" + sourceFile.toString() + "'. Reason: \n\n" + 
					e.getMessage();
			return false;
		}
		return success;
	}

	/**
	 * Downloads the file <code>sourceFile</code> to the local 
	 * file <code>destFile</code>.
	 * 
	 * @param sourceFile the remote file to download
	 * @param destFile the local file that will contain the downloaded contents
	 * @param monitor progress monitor to set subtasks (optional, can be null)
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise.
	 */
	private boolean downloadFile(RemoteFile sourceFile, File destFile, IProgressMonitor monitor) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		boolean success = false;
		String downloadPath = sourceFile.getCompletePath();
		// The remote path is adjusted per device type before transfer. Type 1 gets a "/FS" prefix,
		// types 3, 4, 129 and 130 are only normalized through File, and any other type keeps the
		// path as reported by getCompletePath().
		switch (device.getType()) {
		case 1:
			downloadPath = new File("/FS", downloadPath).getPath();
			break;
		case 3:
		case 4:
		case 129:
		case 130:
			downloadPath = new File(downloadPath).getPath();
			break;				
		default:
			break;
		}
		
		// replaceAll takes a regex, and quoteReplacement("\\") yields two backslash characters,
		// which as a pattern match one literal backslash. This turns any Windows separators from
		// File.getPath() into the forward slashes the device path uses. For example, "python/a.py"
		// on device type 1 under Windows becomes "\FS\python\a.py" and then "/FS/python/a.py".
		downloadPath = downloadPath.replaceAll(Matcher.quoteReplacement("\\"), "/");
		
		try {
			// The transfer limit is derived from the file's size by DevicePlugin.
			success = device.downloadFile(downloadPath, destFile, DevicePlugin.getMaxTransferTimeout(sourceFile.getSize(), device));
		} catch (DeviceException e) {
			success = false;
			this.errorMessage = "Could not download file '" + sourceFile.getName() + "'. Reason: \n\n" +
					e.getMessage();
		}
		
		return success;
	}

	/**
	 * Downloads the folder <code>sourceFolder</code> to the local 
	 * folder <code>destFolder</code>.
	 * 
	 * @param sourceFolder the remote folder to download
	 * @param destFolder the local folder that will contain the downloaded contents
	 * @param monitor progress monitor to set subtasks (optional, can be null)
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise.
	 */
	private boolean downloadFolder(RemoteFolder sourceFolder, File destFolder, IProgressMonitor monitor) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		boolean success = false;
		// Folders use a fixed limit of 600 that does not depend on their size, unlike files, whose
		// limit comes from getMaxTransferTimeout.
		success = device.downloadFolder(sourceFolder, destFolder, 600);					
		
		return success;
	}

	/**
	 * Removes the file represented by the parameter 
	 * <code>sourceFile</code>.
	 * 
	 * @param sourceFile the file to remove
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise .
	 */
	private boolean removeFile(RemoteFile sourceFile) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		boolean success = false;
		try {
			success = device.deleteFile(sourceFile.getCompletePath(), 20);
		} catch (DeviceException e) {
			this.errorMessage = "Could not delete file '" + sourceFile.getName() + "'. Reason: \n\n" + 
					e.getMessage();
			success = false;
		}
		return success;
	}

	/**
	 * Removes the folder represented by the parameter 
	 * <code>sourceFolder</code>.
	 * 
	 * @param sourceFolder the folder to remove
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise .
	 */
	private boolean removeFolder(RemoteFolder sourceFolder) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		boolean success = false;
		
		// The folder path is its location and name joined by "/".
		success = device.deleteFolder(sourceFolder.getLocation() + "/" + 
				sourceFolder.getName(), 20);

		// A false return from the device carries no reason, so a generic message is stored.
		if (!success) {
			this.errorMessage = "Unable to delete folder (is it supported on the device?)";
		}
		
		return success;
	}
	
	/** 
	 * Creates a folder in the prompted name.
	 * 
	 * @param folderName the name of the folder to create
	 * @param monitor progress monitor to set subtasks (optional, can be null)
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise.
	 */
	private boolean createFolder(String folderName, IProgressMonitor monitor) {
		resetErrorMessage();
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		boolean success = true;
		String pythonDest = null;
		// The parent folder is chosen as in uploadFile: next to a single selected file, inside a
		// single selected folder, or else at the device's python path. A trailing "/" is ensured
		// before the name is appended.
		if(selectedFiles.size() == 1) {
			pythonDest = selectedFiles.get(0).getRemoteFile().getLocation();
		} else if(selectedFolders.size() == 1) {
			pythonDest = selectedFolders.get(0).getRemoteFolder().getLocation() + 
					"/" + selectedFolders.get(0).getRemoteFolder().getName();
		} else {
			pythonDest = RemoteConfigurationHandler.getPythonPath(device);
		}
		
		if (!pythonDest.endsWith("/")) {
			pythonDest += "/";
		}
		success = device.createFolder(pythonDest + folderName,
				30);
		
		// A false return from the device carries no reason, so a generic message is stored.
		if (!success) {
			this.errorMessage = "Unable to create folder (is it supported on the device?)";
		}
		
		return success;
	}
	
	private void resetErrorMessage() {
		this.errorMessage = ""; 
	}

	/**
	 * This method is no longer used.
	 * 
	 * @return <code>true</code> if the operation was 
	 * completed successfully, <code>false</code> otherwise.
	 */
	
	@SuppressWarnings("unused")
	private boolean uploadDummyFile() {
			// Create dummy file
		File dummy = new File(DpDevUIPlugin.getDefault().getTempDirectory() + "dummy");
		try {
			FileWriter fw = new FileWriter(dummy);
			fw.write("This is a dummy file, you should not be able to see this.");
			fw.close();
		} catch (IOException e) {
			this.errorMessage = "Error creating dummy file. " + e.getMessage();
			e.printStackTrace();
			return false;
		}

			// Upload the dummy file to the device
 		uploadFile(dummy, null);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}

		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = "Selected configuration is not valid, please change it.";
			return false;
		}
		
		String pythonDest = RemoteConfigurationHandler.getPythonPath(device);
		removeFile(new RemoteFile(dummy.getName(), pythonDest)); 
		return true;
	}

	/**
	 * Declares a new runnable to perform the refresh operation.
	 * 
	 * @param validateConnection To decide whether or not the connection must be validated
	 * 
	 * @return the runnable to perform the file retrieval operation
	 */
	private IRunnableWithProgress declareRefreshRunnable(final boolean validateConnection) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Requires a non-null activeConfiguration, because its name is used in the task
				// title.
				monitor.beginTask("Retrieving file list from " + activeConfiguration.getName(), 
						IProgressMonitor.UNKNOWN);
				
				// Callers that have just validated pass false to skip a second round trip to the
				// device.
				if (validateConnection) {
					/// Validate the connection.
					monitor.subTask("Validating connection...");
					resetErrorMessage();
					if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
						monitor.done();
						return;
					}
				}

				monitor.subTask("Retrieving file list...");
				if (!retrieveAvailableFiles()) {
					DpDevUIPlugin.openSyncErrorDialog("Error refreshing file list", errorMessage);
				}

				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Declares a new runnable to perform the multiple download operation of the selected files.
	 * <br><br>
	 * @param destFolder The name (complete path) of the local folder that will contain the downloaded files.
	 * 
	 * @return the runnable to perform the multiple 
	 * download operation
	 */
	private IRunnableWithProgress declareDownloadMultiRunnable(final String destFolder) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				// Total work is the file count plus 2: one unit for the validation sub-monitor and
				// one worked() after it. Three files give 5 units.
				monitor.beginTask("Downloading files...", selectedFiles.size() + 2);
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				monitor.worked(1);
		
				RemoteFileTreeElement myFile;
				Iterator<RemoteFileTreeElement> it = selectedFiles.iterator();
				// Cancellation is checked only between files, so a transfer already running
				// completes. The first failure shows a dialog and skips the remaining files.
				while(it.hasNext() && !monitor.isCanceled()) {
					myFile = it.next();
					/// Download the selected files.
					monitor.subTask(myFile.getRemoteFile().getName());
					monitor.subTask("Downloading " + myFile.getRemoteFile().getCompletePath() + "...");
					
					// Each file is written into destFolder under its remote name, joined with "/".
					if (!downloadFile(myFile.getRemoteFile(), new File(destFolder + "/" + 
							myFile.getRemoteFile().getName()), monitor)) {
						DpDevUIPlugin.openSyncErrorDialog("Error downloading file", errorMessage);
						break;
					}
					monitor.worked(1);
				}
				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Declares a new runnable to perform the single download operation of the selected file.
	 * <br><br>
	 * @param destFile The name (complete path) of the local file to save the download information in.
	 * 
	 * @return the runnable to perform the single 
	 * download operation
	 */
	private IRunnableWithProgress declareDownloadSingleRunnable(final String destFile) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				monitor.beginTask("Downloading file " + selectedFiles.get(0).getRemoteFile().getName() + 
						" to " + destFile, IProgressMonitor.UNKNOWN);
				
				/// Validate the connection.
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				
				/// Download the selected files.
				monitor.subTask("Downloading " + selectedFiles.get(0).getRemoteFile().getCompletePath() + "...");
				if (!downloadFile(selectedFiles.get(0).getRemoteFile(), new File(destFile), monitor)) {
					DpDevUIPlugin.openSyncErrorDialog("Error downloading file", errorMessage);
				}
				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Declares a new runnable to perform the multiple download folder operation.
	 * <br><br>
	 * @param destFolder The name (complete path) of the local folder to save the download information in.
	 * 
	 * @return the runnable to perform the multiple 
	 * download folder operation
	 */
	private IRunnableWithProgress declareDownloadMultiFolderRunnable(final String destFolder) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				// Same accounting as for files: the folder count plus 2 units.
				monitor.beginTask("Downloading folders...", selectedFolders.size() + 2);
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				monitor.worked(1);
		
				RemoteFolderTreeElement myFolder;
				Iterator<RemoteFolderTreeElement> it = selectedFolders.iterator();
				while(it.hasNext() && !monitor.isCanceled()) {
					myFolder = it.next();
					/// Download the selected folder.
					monitor.subTask(myFolder.getRemoteFolder().getName());
					monitor.subTask("Downloading " + myFolder.getRemoteFolder().getLocation() + 
							"/" + myFolder.getRemoteFolder().getName() + "...");
					
					// Every folder is downloaded into the same destFolder.
					if (!downloadFolder(myFolder.getRemoteFolder(), new File(destFolder), monitor)) {
						DpDevUIPlugin.openSyncErrorDialog("Error downloading file", errorMessage);
						break;
					}
					monitor.worked(1);
				}

				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Declares a new runnable to perform the single download folder operation.
	 * <br><br>
	 * @param destFolder The name (complete path) of the local folder to save the download information in.
	 * 
	 * @return the runnable to perform the single 
	 * download folder operation
	 */
	private IRunnableWithProgress declareDownloadSingleFolderRunnable(final String destFolder) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				monitor.beginTask("Downloading folder " + selectedFolders.get(0).getRemoteFolder().getName() + 
						" to " + destFolder, IProgressMonitor.UNKNOWN);
				
				/// Validate the connection.
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				
				/// Download the selected folder.
				monitor.subTask("Downloading " + selectedFolders.get(0).getRemoteFolder().getLocation() + 
						"/" + selectedFolders.get(0).getRemoteFolder().getName() + "...");
				if (!downloadFolder(selectedFolders.get(0).getRemoteFolder(), new File(destFolder), 
						monitor)) {
					DpDevUIPlugin.openSyncErrorDialog("Error downloading file", errorMessage);
				}
				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Declares a new runnable to perform the upload operation.
	 * <br><br>
	 * @param sourceFile The local file to upload.
	 * 
	 * @return the runnable to perform the upload operation
	 */
	private IRunnableWithProgress declareUploadRunnable(final File sourceFile) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Uploading file " + sourceFile.toString() + "...", IProgressMonitor.UNKNOWN);
				
				/// Validate the connection.
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				
				monitor.subTask("Uploading " + sourceFile.toString() + "...");
				if (!uploadFile(sourceFile, new SubProgressMonitor(monitor, 2))) {
					DpDevUIPlugin.openSyncErrorDialog("Error uploading file", errorMessage);
				} else {
					// After a successful upload the list is reloaded on the UI thread, without
					// validating again, since validation has just passed.
					DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							handleRefreshPressed(false);
						}
					});
				}
				monitor.done();
			}
		};
		return runnable;
	}
	
	/**
	 * Declares a new runnable to remove the selected files and folders.
	 * <br><br>
	 * @return the runnable to perform the remove operation
	 */
	private IRunnableWithProgress declareRemoveFilesRunnable() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				resetErrorMessage();
				Iterator<?> it;
				RemoteFileTreeElement myFile;
				RemoteFolderTreeElement myFolder;
				boolean anyItemDeleted = false;
				boolean cancelled = false;
				
				// Files are removed first, then folders, each group with its own beginTask and its
				// own connection validation. A failed file removal stops only the file loop;
				// selected folders are still processed.
				if (selectedFiles.size() > 0) {
					if (selectedFiles.size() == 1) {
						monitor.beginTask("Removing file " + selectedFiles.get(0).getRemoteFile().getName() + 
								"...", IProgressMonitor.UNKNOWN);
					} else {
						monitor.beginTask("Removing files...", selectedFiles.size() + 1);
					}

					monitor.subTask("Validating connection...");
					if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
						monitor.done();
						return;
					}

					it = selectedFiles.iterator();
					while(it.hasNext()) {
						if (monitor.isCanceled()) {
							cancelled = true;
							break;
						}
						myFile = (RemoteFileTreeElement)it.next();
						monitor.subTask("Removing " + myFile.getRemoteFile().getCompletePath() + "...");
						if (!removeFile(myFile.getRemoteFile())) {
							DpDevUIPlugin.openSyncErrorDialog("Error removing file", errorMessage);
							break;
						} else {
							anyItemDeleted = true;
							monitor.worked(1);
						}
					}
				}

				if (selectedFolders.size() > 0) {
					if (selectedFolders.size() == 1) {
						monitor.beginTask("Removing file " + selectedFolders.get(0).getRemoteFolder().getName() + 
								"...", IProgressMonitor.UNKNOWN);
					} else {
						monitor.beginTask("Removing folders...", selectedFolders.size() + 1);
					}

					monitor.subTask("Validating connection...");
					if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
						monitor.done();
						return;
					}

					it = selectedFolders.iterator();
					while(it.hasNext()) {
						if (monitor.isCanceled()) {
							cancelled = true;
							break;
						}

						myFolder = (RemoteFolderTreeElement)it.next();
						monitor.subTask("Removing " + myFolder.getRemoteFolder().getLocation() + "/" + 
								myFolder.getRemoteFolder().getName() + "...");
						if (!removeFolder(myFolder.getRemoteFolder())) {
							DpDevUIPlugin.openSyncErrorDialog("Error removing folder", errorMessage);
							break;
						} else {
							anyItemDeleted = true;
							monitor.worked(1);
						}
					}
				}

				// The list is refreshed only when at least one item was removed. It runs through
				// syncExec because handleRefreshPressed touches widgets.
				if (anyItemDeleted) {
					final ArrayList<RemoteFolder> removedFolders = new ArrayList<RemoteFolder>();
					for (RemoteFolderTreeElement folder : selectedFolders) {
						removedFolders.add(folder.getRemoteFolder());
					}
					DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							handleRefreshPressed(false);
						}
					});

					if (!cancelled) {
						DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								ArrayList<RemoteFolder> foldersToRemove = (ArrayList<RemoteFolder>) 
										removedFolders.clone();
								Iterator<RemoteFolder> it = foldersToRemove.iterator();
								RemoteFolder myFolder;
								while (it.hasNext()) {
									myFolder = it.next();
									if (files.containsKey(myFolder.getName())) {
										MessageDialog.openWarning(getSite().getShell(), "Could not remove folder", 
												"Folder '" + myFolder.getName() + "' could not be removed." + 
												" It may be in use by another program or process.");
									}
								}
							}
						});
					}
				}

				monitor.done();
			}
		};
		return runnable;
	}
	
	/**
	 * Declares a new runnable to perform a new folder creation operation.
	 * <br><br>
	 * @param folderName the name of the folder that will be created.
	 * 
	 * @return the runnable to perform the creation operation
	 */
	private IRunnableWithProgress declareNewFolderRunnable(final String folderName) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Creating folder " + folderName + "...", IProgressMonitor.UNKNOWN);
				
				/// Validate the connection.
				monitor.subTask("Validating connection...");
				resetErrorMessage();
				if (!validateConnection(new SubProgressMonitor(monitor, 1))) {
					monitor.done();
					return;
				}
				
				monitor.subTask("Creating " + folderName + "...");
				if (!createFolder(folderName, new SubProgressMonitor(monitor, 2))) {
					DpDevUIPlugin.openSyncErrorDialog("Error creating folder", errorMessage);
				} else {
					// After a successful creation the list is reloaded on the UI thread, without
					// validating again.
					DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							handleRefreshPressed(false);
						}
					});
				}
				monitor.done();
			}
		};
		return runnable;
	}

	/**
	 * Runs the given runnable under the progress monitor.
	 * @param op the runnable to run 
	 * @param cancelable whether the operation can be cancelled
	 */
	private void runWithProgress(final IRunnableWithProgress op, final boolean cancelable) {
		// syncExec lets this be called from the UI thread or from a worker thread. The operation
		// is forked, and exceptions are only printed, so the caller learns of failures solely
		// through errorMessage and the dialogs the runnables open.
		DpDevUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					PlatformUI.getWorkbench().getProgressService().run(true, cancelable, op);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void currentremoteConfigurationChanged(final IRemoteConfiguration configuration) {
		// When the view has been pinned to a configuration through setRemoteConfiguration with
		// isCurrent false, changes of the current configuration are ignored.
		if (!isCurrent)
			return;
		activeConfiguration = configuration;
		handleRefreshPressed(true);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// Unregisters with the same type string used when registering in createPartControl.
		DPDevPlugin.getRemoteManager().removeCurrentConfigurationListener(this,
				"com.pelviza.dpdev.remoteConfigurationType.DPDev");
		super.dispose();
	}
	
	/**
	 * Validates the active connection to perform the file transfer.
	 * 
	 * @param monitor The progress monitor for the current connection.
	 * 
	 * @return true if there is a valid connection, false otherwise
	 */
	private boolean validateConnection(IProgressMonitor monitor) {
		IDevice device = getDevice();
		if (device == null) {
			this.errorMessage = DPDevPlugin.getRemoteConfigurationHandler().getErrorMessage();
			if (this.errorMessage == null || this.errorMessage.length() == 0)
				this.errorMessage = "Selected configuration is not valid, please change it.";
		} else {
			this.errorMessage =  DPDevPlugin.getRemoteConfigurationHandler().validateConnection(device, 1, 10, monitor);
		}
		// Any non-empty message counts as failure. The active configuration is then reported as
		// removed and the error dialog is shown here, so callers only need to call done() and
		// return without opening a second dialog.
		if (this.errorMessage.length() > 0) {
			// Remove the invalid configuration
			DPDevPlugin.getRemoteConfigurationHandler().remoteConfigurationRemoved(activeConfiguration);
			DpDevUIPlugin.openSyncErrorDialog("Error", errorMessage);
			return false;
		}
		return true;
	}
}
