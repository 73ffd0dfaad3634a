/* Stand-in for the workbench framework's X3DataRouter: only the members DPDev calls. */
package com.pelviza.workbench.x3.core;

import com.pelviza.serial.ports.utils.COMPortUtils;

import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Talks RCI to a gateway over a serial port, opened as a device file. A port name without a
 * path ("ttyUSB0") is looked up under /dev; "COM3" becomes \\.\COM3 on Windows; a suffix such
 * as " <USB>" is ignored. On Linux and macOS the line is put in raw mode with stty (best
 * effort); the baud rate is left as the system has it.
 */
public class X3DataRouter {
	/** Seconds to wait for an ordinary reply. */
	private static final int REQUEST_TIMEOUT = 10;
	/** Seconds to wait for the reply to the liveness probe. */
	private static final int DUMMY_TIMEOUT = 2;
	/** Seconds to wait for the reply to a firmware upload. */
	private static final int UPLOAD_TIMEOUT = 300;
	private static final String DUMMY_REQUEST = "<rci_request version=\"1.1\"><query_state><device_info/></query_state></rci_request>";

	private final String comPort;
	private final String devicePath;
	private RandomAccessFile port;
	private InputStream in;
	private String errorMessage = "";

	public X3DataRouter(String comPort) {
		this.comPort = comPort;
		this.devicePath = COMPortUtils.devicePath(comPort);
	}

	public String getComPort() {
		return comPort;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Opens the port if it is not open yet.
	 *
	 * @param reopen true to close and open it again even if it is open
	 * @return true if the port is open
	 */
	public synchronized boolean connect(boolean reopen) {
		if (reopen)
			close();
		if (port != null)
			return true;
		File device = new File(devicePath);
		if (!COMPortUtils.isWindows() && !device.exists()) {
			errorMessage = "COM port " + comPort + " not found (" + devicePath + ")";
			return false;
		}
		try {
			COMPortUtils.configureLine(devicePath);
			port = new RandomAccessFile(device, "rw");
			in = new FileInputStream(port.getFD());
			errorMessage = "";
			return true;
		} catch (IOException e) {
			close();
			errorMessage = "Could not open COM port " + comPort + ": " + e.getMessage();
			return false;
		}
	}

	/**
	 * Closes the port unless a request is running (requests hold the lock, so this waits for it).
	 */
	public synchronized void disconnectIfPossible() {
		close();
	}

	/**
	 * Sends an RCI request and parses the reply. A request that is not yet wrapped in
	 * {@code <rci_request>} is wrapped first.
	 *
	 * @return the reply's groups by name, or null on failure (see {@link #getErrorMessage()})
	 */
	public synchronized Hashtable<String, AbstractRCICommandGroup> getRCIAnswer(String request) {
		String body = request == null ? "" : request.trim();
		if (!body.startsWith("<rci_request"))
			body = "<rci_request version=\"1.1\">" + body + "</rci_request>";
		String reply = exchange(body, REQUEST_TIMEOUT);
		if (reply == null)
			return null;
		RCIResponseParser parser = new RCIResponseParser(reply);
		if (!parser.startParsing()) {
			errorMessage = "Invalid reply on " + comPort + ": " + parser.getErrorMessage();
			return null;
		}
		errorMessage = parser.getErrorMessage();
		return parser.getGroups();
	}

	/**
	 * Checks that the device answers a small RCI query. After a failure the port is closed, so
	 * the next call opens it again (the device may have come back as a new device file).
	 *
	 * @param reopen true to close and open the port again first
	 * @return true if the device answered
	 */
	public synchronized boolean sendDummyCommand(boolean reopen) {
		if (!connect(reopen))
			return false;
		String reply = exchange(DUMMY_REQUEST, DUMMY_TIMEOUT);
		if (reply == null) {
			close();
			return false;
		}
		return true;
	}

	/**
	 * Sends a firmware file in an RCI {@code <update_firmware>} request, base64-encoded.
	 *
	 * @return true if the device accepted it
	 */
	public synchronized boolean uploadFirmware(File firmware) {
		byte[] data;
		try {
			data = Files.readAllBytes(firmware.toPath());
		} catch (IOException e) {
			errorMessage = "Could not read firmware file " + firmware + ": " + e.getMessage();
			return false;
		}
		String request = "<rci_request version=\"1.1\"><update_firmware filename=\"" + XMLUtils.escape(firmware.getName()) + "\">"
				+ Base64Utils.encode(data) + "</update_firmware></rci_request>";
		String reply = exchange(request, UPLOAD_TIMEOUT);
		if (reply == null)
			return false;
		RCIResponseParser parser = new RCIResponseParser(reply);
		if (!parser.startParsing()) {
			errorMessage = "Invalid reply on " + comPort + ": " + parser.getErrorMessage();
			return false;
		}
		if (parser.getErrorMessage().length() > 0) {
			errorMessage = "Firmware update refused: " + parser.getErrorMessage();
			return false;
		}
		errorMessage = "";
		return true;
	}

	/**
	 * Writes a request and reads until the reply is complete.
	 *
	 * @return the reply from {@code <rci_reply} on, or null on failure or timeout
	 */
	private String exchange(String request, int timeOut) {
		if (!connect(false))
			return null;
		try {
			// Drop anything left over from an earlier exchange.
			int stale;
			while ((stale = in.available()) > 0)
				in.skip(stale);
			port.write(request.getBytes(StandardCharsets.UTF_8));

			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			long deadline = System.currentTimeMillis() + timeOut * 1000L;
			while (System.currentTimeMillis() < deadline) {
				int available = in.available();
				if (available <= 0) {
					Thread.sleep(20);
					continue;
				}
				int n = in.read(chunk, 0, Math.min(chunk.length, available));
				if (n < 0)
					throw new IOException("The port was closed");
				received.write(chunk, 0, n);
				String text = received.toString(StandardCharsets.UTF_8);
				int end = replyEnd(text);
				if (end > 0)
					return text.substring(text.indexOf("<rci_reply"), end);
			}
			errorMessage = "No reply from the device on " + comPort + " within " + timeOut + " seconds";
			return null;
		} catch (IOException e) {
			close();
			errorMessage = "Communication error on " + comPort + ": " + e.getMessage();
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			errorMessage = "Interrupted while waiting for the device on " + comPort;
			return null;
		}
	}

	/**
	 * @return the index just past the complete {@code <rci_reply>} in the text, or -1
	 */
	private static int replyEnd(String text) {
		int start = text.indexOf("<rci_reply");
		if (start < 0)
			return -1;
		int close = text.indexOf("</rci_reply>", start);
		if (close >= 0)
			return close + "</rci_reply>".length();
		int tagEnd = text.indexOf('>', start);
		if (tagEnd > 0 && text.charAt(tagEnd - 1) == '/')
			return tagEnd + 1;
		return -1;
	}

	private void close() {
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
}
