/* Stand-in written for DPDev: the serial console connection of the old TM terminal view. */
package org.eclipse.tm.internal.terminal.view;

import com.pelviza.serial.ports.utils.COMPortUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The raw console of a device on a serial port, opened as a device file: a name without a path
 * ("ttyUSB0") is looked up under /dev, "COM3" becomes \\.\COM3 on Windows, a suffix such as
 * " <USB>" is ignored and a full path (for example a socat pseudo-terminal) is used as it is. On
 * Linux and macOS the line is put in raw mode with stty (best effort).
 */
class SerialConnection extends TerminalConnection {

	private final String portName;
	private final String devicePath;
	private volatile RandomAccessFile port;

	SerialConnection(String portName) {
		this.portName = portName;
		this.devicePath = COMPortUtils.devicePath(portName);
	}

	@Override
	void open(final Receiver receiver) throws IOException {
		File device = new File(devicePath);
		if (!COMPortUtils.isWindows() && !device.exists())
			throw new IOException("COM port " + portName + " not found (" + devicePath + ")");
		COMPortUtils.configureLine(devicePath);
		port = new RandomAccessFile(device, "rw");
		final InputStream in = new FileInputStream(port.getFD());
		Thread reader = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				String reason = "Port " + portName + " closed";
				try {
					// Polled, so that closing the port is not held up by a blocking read.
					while (port != null) {
						int available = in.available();
						if (available <= 0) {
							Thread.sleep(10);
							continue;
						}
						int n = in.read(buffer, 0, Math.min(buffer.length, available));
						if (n < 0)
							break;
						receiver.received(buffer, n);
					}
				} catch (IOException e) {
					if (port != null)
						reason = e.getMessage();
				} catch (InterruptedException e) {
					// Closing.
				}
				if (port != null)
					receiver.closed(reason);
			}
		}, "Terminal " + describe());
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	void send(byte[] data) throws IOException {
		RandomAccessFile out = port;
		if (out == null)
			throw new IOException("Not connected");
		synchronized (this) {
			out.write(data);
		}
	}

	@Override
	void close() {
		RandomAccessFile open = port;
		port = null;
		if (open != null) {
			try {
				open.close();
			} catch (IOException ignored) {
				// Released either way.
			}
		}
	}

	@Override
	String lineEnd() {
		return "\r\n";
	}

	@Override
	String describe() {
		return "serial " + portName;
	}
}
