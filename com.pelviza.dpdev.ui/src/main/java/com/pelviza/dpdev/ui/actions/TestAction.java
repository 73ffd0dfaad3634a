/*
 * A workbench action that, when run, starts a background thread which opens an MCI device on port
 * "COM5" and registers a listener that prints the message text of each frame on channel 2. The
 * thread then makes 100 passes, each uploading a local zip file to the device and printing the
 * remote directory listing. If an upload or listing fails, the thread prints the device's error,
 * closes the connection and stops.
 */
package com.pelviza.dpdev.ui.actions;

import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.STDIOMCIFrame;
import com.pelviza.workbench.rci.model.RemoteFile;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class TestAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Set by the worker thread and read by the listener when the session disconnects.
	 */
	MCIDevice device = null;
	TestAction action = this;
	
	IChannelListener listener = new IChannelListener() {

		@Override
		public void disconnectEvent() {
			// The listener removes itself from the session on disconnect.
			if (device != null)
				device.getMCISession().removeChannelListener(this);
		}

		@Override
		public void frameReceived(MCIFrame frame) {
			STDIOMCIFrame stdioFrame = new STDIOMCIFrame(frame);
			System.out.println("STDIO MESSAGE RECEIVED: " + stdioFrame.getMessage());
		}

		@Override
		public int getSubscribedChannel() {
			// STDIO channel.
			return 2;
		}
	};
	
	public TestAction() {
		
	}
	
	@Override
	public void dispose() {
		
	}

	@Override
	public void init(IWorkbenchWindow window) {
		
	}

	@Override
	public void run(IAction action) {
		// The work runs on its own thread, so run returns at once.
		new Thread() {
			@Override
			public void run() {
				device = MCIPlugin.getMCIDevice("COM5", 3);
				device.getMCISession().addChannelListener(listener);
				
				for (int i = 0; i < 100; i++) {
					// First test the file uploads.
					if (!device.uploadFile("/WEB/python/python2.zip", new File("C:/python2.zip"))) {
						System.err.println("ERROR UPLOADING FILE: " + device.getErrorMessage());
						device.closeConnection();
						return;
					}
					
					HashMap<String, RemoteFile> files = device.getFileList("/WEB/python");
					if (files == null) {
						System.err.println("ERROR READING FILE LIST: " + device.getErrorMessage());
						device.closeConnection();
						return;
					}
					
					// Print the file list.
					System.out.println("FILE LIST:");
					for (RemoteFile remoteFile : files.values()) {
						System.out.println(remoteFile.getName() + " - " + remoteFile.getSize());
					}
				}
				// Reached only after all 100 passes succeed.
				device.closeConnection();
			}
		}.start();						
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

}
