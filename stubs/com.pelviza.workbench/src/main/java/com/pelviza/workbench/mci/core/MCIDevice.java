/* Stand-in for the workbench framework's MCIDevice, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.rci.model.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The file system of a device on a serial port, reached through the port's shared
 * {@link MCISession}. It talks to the device's file service on channel {@value #FILE_CHANNEL}
 * (the stand-in's own protocol): each request is a control frame of text, answered by one control
 * frame "ok" or "error MESSAGE".
 * <ul>
 * <li>"put SIZE PATH", followed by data frames carrying the SIZE bytes of the file;</li>
 * <li>"ls PATH": the answer "ok" goes on with one line per entry, "file SIZE MTIME NAME" or
 * "dir MTIME NAME".</li>
 * </ul>
 * The first request starts the session, which the device uses as one of its processes until
 * {@link #closeConnection()}. On a system without drive letters, a local file named like
 * "C:/python2.zip" is taken from the folder of the system property com.pelviza.drives, one
 * sub-folder per drive: &lt;folder&gt;/C/python2.zip; without the property it is used as named.
 */
public class MCIDevice {

	/** The channel of the device's file service. */
	public static final int FILE_CHANNEL = 3;

	private static final int REPLY_TIMEOUT = 30;
	private static final Object DISCONNECTED = new Object();

	private final MCISession session;
	private final String processName = "mci device " + Integer.toHexString(System.identityHashCode(this));
	private final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
	private final IChannelListener listener = new IChannelListener() {
		public void disconnectEvent() {
			replies.add(DISCONNECTED);
		}

		public void frameReceived(MCIFrame frame) {
			if (frame.getKind() == MCIFrame.CONTROL)
				replies.add(new String(frame.getPayload(), StandardCharsets.UTF_8));
		}

		public int getSubscribedChannel() {
			return FILE_CHANNEL;
		}
	};
	private boolean connected;
	private String errorMessage = "";

	public MCIDevice(MCISession session) {
		this.session = session;
	}

	public MCISession getMCISession() {
		return session;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return true when the device stored the whole file at the remote path
	 */
	public synchronized boolean uploadFile(String remotePath, File localFile) {
		File file = localFile(localFile);
		byte[] data;
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			errorMessage = "Could not read " + file + ": " + e.getMessage();
			return false;
		}
		if (!request("put " + data.length + " " + remotePath))
			return false;
		int max = session.getMaxSendFrameSize();
		for (int from = 0; from < data.length; from += max) {
			if (!session.writeFrame(new MCIFrame(FILE_CHANNEL, Arrays.copyOfRange(data, from, Math.min(data.length, from + max))))) {
				errorMessage = session.getErrorMessage();
				return false;
			}
		}
		return reply() != null;
	}

	/**
	 * @return the files (not the folders) of the remote folder by name, or null on an error
	 */
	public synchronized HashMap<String, RemoteFile> getFileList(String path) {
		if (!request("ls " + path))
			return null;
		String answer = reply();
		if (answer == null)
			return null;
		HashMap<String, RemoteFile> files = new HashMap<String, RemoteFile>();
		for (String line : answer.split("\n")) {
			String[] fields = line.split(" ", 4);
			if (fields.length == 4 && fields[0].equals("file"))
				files.put(fields[3], new RemoteFile(fields[3], path, Long.parseLong(fields[1]), Long.parseLong(fields[2])));
		}
		return files;
	}

	/**
	 * Leaves the session, and stops it when no other tool uses it.
	 */
	public synchronized void closeConnection() {
		if (!connected)
			return;
		connected = false;
		session.removeChannelListener(listener);
		MCIPlugin.removeProcessFromMCISession(session, processName);
		if (session.isRunning() && !MCIPlugin.hasMCISessionAnyProcess(session))
			session.stop();
	}

	private boolean request(String text) {
		if (!session.isRunning() && !session.start()) {
			errorMessage = session.getErrorMessage();
			return false;
		}
		if (!connected) {
			MCIPlugin.addProcessToMCISession(session, processName);
			session.addChannelListener(listener);
			connected = true;
		}
		replies.clear();
		if (!session.writeFrame(new MCIFrame(FILE_CHANNEL, MCIFrame.CONTROL, text.getBytes(StandardCharsets.UTF_8)))) {
			errorMessage = session.getErrorMessage();
			return false;
		}
		return true;
	}

	/**
	 * @return what follows "ok" and its line end, or null on an error answer, a lost session or
	 *         no answer in time (see {@link #getErrorMessage()})
	 */
	private String reply() {
		Object answer;
		try {
			answer = replies.poll(REPLY_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			answer = null;
		}
		if (answer == null) {
			errorMessage = "No answer from the device on " + session.getComPort();
			return null;
		}
		if (answer == DISCONNECTED) {
			errorMessage = "The MCI session on " + session.getComPort() + " closed";
			return null;
		}
		String text = (String) answer;
		if (text.equals("ok") || text.startsWith("ok\n"))
			return text.substring(Math.min(text.length(), 3));
		errorMessage = text.startsWith("error ") ? text.substring(6) : text;
		return null;
	}

	private static File localFile(File file) {
		String folder = System.getProperty("com.pelviza.drives");
		String path = file.getPath();
		if (folder == null || COMPortUtils.isWindows() || !path.matches("[A-Za-z]:[/\\\\].*"))
			return file;
		return new File(new File(folder, path.substring(0, 1)), path.substring(3));
	}
}
