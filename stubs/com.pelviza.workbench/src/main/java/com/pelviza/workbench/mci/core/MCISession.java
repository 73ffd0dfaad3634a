/* Stand-in for the workbench framework's MCISession, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

import com.pelviza.serial.ports.utils.COMPortUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The MCI link on one serial port (see {@link MCIFrame} for the frames). The port is opened as a
 * device file: a name without a path ("ttyUSB0") is looked up in the ports folder of
 * {@link COMPortUtils} (/dev by default), "COM3" becomes \\.\COM3 on Windows, a suffix such as
 * " <USB>" is ignored, and a full path (for example a pseudo-terminal made with socat) is used as
 * it is. On Linux and macOS the line is put in raw
 * mode with stty (best effort). A reader thread hands each received frame to the listeners of
 * its channel; frames with a bad checksum are dropped.
 */
public class MCISession {

	static final byte FRAME_START = 0x7E;

	/** The largest payload {@link #writeFrame(MCIFrame)} accepts. */
	private static final int MAX_SEND_FRAME_SIZE = 1024;

	private final String comPort;
	private final String devicePath;
	private final int openTimeout;
	private final List<IChannelListener> listeners = new CopyOnWriteArrayList<IChannelListener>();
	private final Object writeLock = new Object();

	private volatile boolean running;
	private volatile RandomAccessFile port;
	private volatile InputStream in;
	private Thread reader;
	private String errorMessage = "";

	/**
	 * @param comPort the port name
	 * @param openTimeout seconds {@link #start()} keeps trying to open the port (a USB port may
	 *        appear only after the device has started)
	 */
	public MCISession(String comPort, int openTimeout) {
		this.comPort = comPort;
		this.devicePath = COMPortUtils.devicePath(comPort);
		this.openTimeout = Math.max(0, openTimeout);
	}

	public String getComPort() {
		return comPort;
	}

	public boolean isRunning() {
		return running;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getMaxSendFrameSize() {
		return MAX_SEND_FRAME_SIZE;
	}

	public void addChannelListener(IChannelListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeChannelListener(IChannelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Opens the port and starts reading frames.
	 *
	 * @return true if the session runs (also when it already ran)
	 */
	public synchronized boolean start() {
		if (running)
			return true;
		long deadline = System.currentTimeMillis() + openTimeout * 1000L;
		while (!open()) {
			if (System.currentTimeMillis() >= deadline)
				return false;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		errorMessage = "";
		running = true;
		reader = new Thread(this::readFrames, "MCI session " + comPort);
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/**
	 * Closes the port. The listeners still registered get {@link IChannelListener#disconnectEvent()}.
	 */
	public void stop() {
		Thread oldReader;
		synchronized (this) {
			if (!running)
				return;
			running = false;
			oldReader = reader;
			reader = null;
		}
		if (oldReader != null && oldReader != Thread.currentThread()) {
			try {
				oldReader.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		close();
		notifyDisconnect();
	}

	/**
	 * Sends a frame.
	 *
	 * @return false if the session does not run, the payload is larger than
	 *         {@link #getMaxSendFrameSize()} or the write failed (see {@link #getErrorMessage()})
	 */
	public boolean writeFrame(MCIFrame frame) {
		if (!running) {
			errorMessage = "The MCI session on " + comPort + " is not running";
			return false;
		}
		if (frame.getPayload().length > MAX_SEND_FRAME_SIZE) {
			errorMessage = "Frame of " + frame.getPayload().length + " bytes is larger than " + MAX_SEND_FRAME_SIZE;
			return false;
		}
		synchronized (writeLock) {
			try {
				RandomAccessFile out = port;
				if (out == null)
					throw new IOException("The port is closed");
				out.write(frame.encode());
				return true;
			} catch (IOException e) {
				errorMessage = "Could not write to " + comPort + ": " + e.getMessage();
				return false;
			}
		}
	}

	private boolean open() {
		File device = new File(devicePath);
		if (!COMPortUtils.isWindows() && !device.exists()) {
			errorMessage = "COM port " + comPort + " not found (" + devicePath + ")";
			return false;
		}
		try {
			COMPortUtils.configureLine(devicePath);
			port = new RandomAccessFile(device, "rw");
			in = new FileInputStream(port.getFD());
			return true;
		} catch (IOException e) {
			close();
			errorMessage = "Could not open COM port " + comPort + ": " + e.getMessage();
			return false;
		}
	}

	private synchronized void close() {
		if (port != null) {
			try {
				port.close();
			} catch (IOException ignored) {
				// The port is released either way.
			}
		}
		port = null;
		in = null;
	}

	private void notifyDisconnect() {
		for (IChannelListener listener : listeners)
			listener.disconnectEvent();
	}

	/**
	 * Reader thread: polls the port (so that stop() is not held by a blocking read) and decodes
	 * frames. The end of the port, or an error, ends the session.
	 */
	private void readFrames() {
		byte[] header = new byte[5];
		try {
			while (running) {
				int b = readByte();
				if (b < 0)
					break;
				if ((byte) b != FRAME_START)
					continue;
				header[0] = FRAME_START;
				boolean complete = true;
				for (int i = 1; i < 5 && complete; i++) {
					int next = readByte();
					if (next < 0)
						complete = false;
					header[i] = (byte) next;
				}
				if (!complete)
					break;
				int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
				byte[] body = new byte[length + 1];
				for (int i = 0; i < body.length && complete; i++) {
					int next = readByte();
					if (next < 0)
						complete = false;
					body[i] = (byte) next;
				}
				if (!complete)
					break;
				byte[] all = new byte[5 + length];
				System.arraycopy(header, 0, all, 0, 5);
				System.arraycopy(body, 0, all, 5, length);
				if (MCIFrame.checksum(all, 1, all.length - 1) != body[length])
					continue;
				byte[] payload = new byte[length];
				System.arraycopy(body, 0, payload, 0, length);
				MCIFrame frame = new MCIFrame(header[1] & 0xFF, header[2] & 0xFF, payload);
				for (IChannelListener listener : listeners) {
					if (listener.getSubscribedChannel() == frame.getChannel())
						listener.frameReceived(frame);
				}
			}
		} catch (IOException e) {
			errorMessage = "Communication error on " + comPort + ": " + e.getMessage();
		}
		boolean lost;
		synchronized (this) {
			lost = running;
			running = false;
			if (reader == Thread.currentThread())
				reader = null;
		}
		if (lost) {
			close();
			notifyDisconnect();
		}
	}

	/**
	 * @return the next byte, or -1 when the session stopped or the port ended
	 */
	private int readByte() throws IOException {
		while (running) {
			InputStream stream = in;
			if (stream == null)
				return -1;
			if (stream.available() > 0)
				return stream.read();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return -1;
	}
}
