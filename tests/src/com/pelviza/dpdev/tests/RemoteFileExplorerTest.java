/*
 * Makes a device configuration current, creates a workspace project with two files, opens the
 * Remote File Explorer through its action and then works it. It uploads both files, refreshes,
 * downloads the selected file, creates a folder from the toolbar and removes a file. Each step is
 * checked both in the view's tree and in the device's WEB/python folder. Uploads and downloads
 * call the view's private runnables through reflection, skipping its file dialogs.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.actions.OpenRemoteFileExplorerAction;
import com.pelviza.dpdev.ui.views.RemoteFileExplorerView;
import com.pelviza.dpdev.ui.views.dialogs.NewFolderDialog;

/**
 * The Remote File Explorer, opened from the DPDev action set, lists the device's Python folder,
 * uploads, downloads, creates a folder and removes a file.
 */
public class RemoteFileExplorerTest {

	/**
	 * Set once the view opens; run, listed, tree and select all read it.
	 */
	private RemoteFileExplorerView view;

	/** Runs the view's own runnable (the part after its file dialogs) under its progress service. */
	private void run(String runnable, Class<?> type, Object argument) throws Exception {
		// The named declare method takes one argument of the given type and returns the runnable,
		// which is then handed to runWithProgress with false as its flag.
		Method declare = RemoteFileExplorerView.class.getDeclaredMethod(runnable, type);
		declare.setAccessible(true);
		Method run = RemoteFileExplorerView.class.getDeclaredMethod("runWithProgress", IRunnableWithProgress.class, boolean.class);
		run.setAccessible(true);
		// Any exception thrown inside the reflected calls arrives wrapped in
		// InvocationTargetException.
		run.invoke(view, declare.invoke(view, argument), false);
	}

	private List<String> listed() throws Exception {
		return UI.sync(() -> {
			List<String> names = new ArrayList<>();
			// Top-level items are devices and their children are the entries, so only names like
			// "main.py" are collected, without a path.
			for (TreeItem device : tree().getItems()) {
				for (TreeItem item : device.getItems()) {
					names.add(item.getText());
				}
			}
			return names;
		});
	}

	private Tree tree() throws Exception {
		// fileViewer is private, so its tree is reached by reflection on every call.
		java.lang.reflect.Field viewer = RemoteFileExplorerView.class.getDeclaredField("fileViewer");
		viewer.setAccessible(true);
		return ((org.eclipse.jface.viewers.TreeViewer) viewer.get(view)).getTree();
	}

	private void select(String name) throws Exception {
		UI.sync(() -> {
			// Only the first device's entries are searched; a match is selected and a Selection
			// event is sent because setSelection alone notifies no listener.
			for (TreeItem item : tree().getItems()[0].getItems()) {
				if (item.getText().equals(name)) {
					tree().setSelection(item);
					tree().notifyListeners(SWT.Selection, null);
				}
			}
			return null;
		});
	}

	@Test
	public void listsUploadsDownloadsCreatesAFolderAndRemoves() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(device.saveConfiguration("files"));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("explorer");
			// The project and its files may remain from an earlier run, so they are created only
			// when absent, and the project is opened either way.
			if (!project.exists()) {
				project.create(null);
			}
			project.open(null);
			IFile main = project.getFile("main.py");
			IFile data = project.getFile("data.txt");
			for (IFile file : new IFile[] { main, data }) {
				if (!file.exists()) {
					// Each file holds "content of " plus its name, the text compared later on the
					// device and in the download.
					file.create(new ByteArrayInputStream(("content of " + file.getName()).getBytes()), true, null);
				}
			}

			OpenRemoteFileExplorerAction open = (OpenRemoteFileExplorerAction) UI.actionSetAction("com.pelviza.dpdev.ui.actions.OpenRemoteFileExplorerAction");
			view = UI.sync(() -> {
				open.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				open.run(null);
				return (RemoteFileExplorerView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView(RemoteFileExplorerView.VIEW_ID);
			});
			assertNotNull(view);

			run("declareUploadRunnable", File.class, main.getLocation().toFile());
			run("declareUploadRunnable", File.class, data.getLocation().toFile());
			UI.sync(() -> {
				view.handleRefreshPressed(true);
				return null;
			});
			// The refresh completes later, so the tree is polled for up to 20 seconds until both
			// names appear.
			UI.waitUntil(() -> listed().contains("main.py") && listed().contains("data.txt"), 20000);
			File python = new File(device.root, "WEB/python");
			assertEquals("content of main.py", new String(Files.readAllBytes(new File(python, "main.py").toPath())));

			select("main.py");
			File copy = new File(Files.createTempDirectory("download").toFile(), "main.py");
			// The download runnable gets the target path as a String and takes the file from the
			// selection made just before.
			run("declareDownloadSingleRunnable", String.class, copy.getPath());
			assertEquals("content of main.py", new String(Files.readAllBytes(copy.toPath())));

			UI.runToolbarAction(view, "Create new folder");
			// The toolbar action opens the folder dialog, which is found by its type.
			Shell folderDialog = UI.waitForShell(shown -> shown instanceof NewFolderDialog, 10000);
			assertNotNull(folderDialog);
			UI.sync(() -> {
				UI.find(folderDialog, Text.class, null).setText("lib");
				UI.click(UI.find(folderDialog, Button.class, "OK"));
				return null;
			});
			UI.waitUntil(() -> listed().contains("lib"), 20000);
			assertTrue(new File(python, "lib").isDirectory());

			select("data.txt");
			UI.runToolbarAction(view, "Remove item(s)");
			// Removal asks for confirmation in a MessageDialog, and the file goes only after OK is
			// pressed there.
			Shell confirm = UI.waitForShell(shown -> shown instanceof MessageDialog, 10000);
			assertNotNull(confirm);
			UI.sync(() -> {
				UI.click(UI.find(confirm, Button.class, "OK"));
				return null;
			});
			UI.waitUntil(() -> !listed().contains("data.txt"), 20000);
			assertFalse(new File(python, "data.txt").exists());
		}
	}
}
