/* Stand-in written for DPDev for the old TM terminal view (org.eclipse.tm.internal.terminal.view.TerminalView). */
package org.eclipse.tm.internal.terminal.view;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * A terminal view (id {@code org.eclipse.tm.terminal.view.TerminalView}, one per secondary id)
 * that connects to what {@link #newBackgroundConnection(String, Hashtable)} names and shows what
 * the other side sends. A line at the bottom sends commands. The received text is also kept as
 * lines that callers read with {@link #readLine(int)}: line feed starts a new line, carriage
 * return and backspace move the cursor within the line, tabs go to the next multiple of 8, and
 * ANSI escape sequences are dropped (erase-to-end-of-line is applied).
 */
public class TerminalView extends ViewPart {

	/** Connector ids and their settings (values are strings). */
	static final String TELNET_CONNECTOR = "org.eclipse.tm.internal.terminal.telnet.TelnetConnector"; // Host, NetworkPort, Timeout
	static final String SSH_CONNECTOR = "org.eclipse.tm.internal.terminal.ssh.SshConnector"; // Host, Port, Timeout, User, Password
	static final String STDIO_CONNECTOR = "com.pelviza.dpdev.mci.stdioConnector"; // StdioPort
	static final String X3_CONNECTOR = "com.pelviza.dpdev.x3.pythonConnector"; // X3Port

	/** Seconds to wait for a connection when the settings give none. */
	private static final int DEFAULT_TIMEOUT = 10;
	/** Lines shown in the view (all lines stay readable). */
	private static final int SHOWN_LINES = 2000;

	private final Object lock = new Object();
	private final List<StringBuilder> lines = new ArrayList<StringBuilder>();
	private int column;
	private CharsetDecoder decoder;
	private int escape; // 0 none, 1 after ESC, 2 in CSI, 3 in OSC, 4 ESC in OSC
	private StringBuilder escapeParameters = new StringBuilder();

	private TerminalConnection connection;
	private volatile boolean connected;
	private volatile boolean refreshPending;

	private Display display;
	private StyledText output;
	private Text input;

	public TerminalView() {
		lines.add(new StringBuilder());
	}

	@Override
	public void createPartControl(Composite parent) {
		display = parent.getDisplay();
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		output = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		output.setFont(JFaceResources.getTextFont());
		output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		input = new Text(parent, SWT.SINGLE | SWT.BORDER);
		input.setMessage("Type a command and press Enter");
		input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		input.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				String command = input.getText();
				input.setText("");
				sendCommand(command);
			}
		});
		setContentDescription(connected ? "Connected" : "Not connected");
		refresh();
	}

	@Override
	public void setFocus() {
		if (input != null && !input.isDisposed())
			input.setFocus();
	}

	@Override
	public void dispose() {
		onTerminalDisconnect();
		super.dispose();
	}

	/**
	 * Sets the title of the view's tab.
	 */
	public void setViewTitle(String title) {
		setPartName(title);
	}

	/**
	 * Closes any current connection, clears the text and connects. The connection is made before
	 * this method returns (waiting at most the "Timeout" setting); what arrives afterwards is read
	 * in the background. A failure leaves the view disconnected, the reason in its description.
	 *
	 * @param connectorId the telnet, SSH, MCI stdio or X3 connector id
	 * @param settings the connector's settings
	 */
	public void newBackgroundConnection(String connectorId, Hashtable<?, ?> settings) {
		onTerminalDisconnect();
		synchronized (lock) {
			lines.clear();
			lines.add(new StringBuilder());
			column = 0;
			escape = 0;
			decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		scheduleRefresh();

		final TerminalConnection newConnection;
		int timeout = TerminalConnection.intSetting(settings.get("Timeout"), DEFAULT_TIMEOUT);
		if (timeout <= 0)
			timeout = DEFAULT_TIMEOUT;
		if (TELNET_CONNECTOR.equals(connectorId)) {
			newConnection = new TelnetConnection(text(settings.get("Host")), TerminalConnection.intSetting(settings.get("NetworkPort"), 23), timeout);
		} else if (SSH_CONNECTOR.equals(connectorId)) {
			newConnection = new SshConnection(text(settings.get("Host")), TerminalConnection.intSetting(settings.get("Port"), 22), timeout,
					text(settings.get("User")), text(settings.get("Password")));
		} else if (STDIO_CONNECTOR.equals(connectorId)) {
			newConnection = new MciStdioConnection(text(settings.get("StdioPort")));
		} else if (X3_CONNECTOR.equals(connectorId)) {
			newConnection = new SerialConnection(text(settings.get("X3Port")));
		} else {
			showStatus("Unknown connector " + connectorId);
			return;
		}

		TerminalConnection.Receiver receiver = new TerminalConnection.Receiver() {
			public void received(byte[] data, int length) {
				append(data, length);
			}

			public void closed(String reason) {
				synchronized (lock) {
					if (connection != newConnection)
						return;
					connection = null;
					connected = false;
				}
				newConnection.close();
				showStatus("Disconnected: " + reason);
			}
		};
		synchronized (lock) {
			connection = newConnection;
			connected = true;
		}
		try {
			newConnection.open(receiver);
			showStatus("Connected: " + newConnection.describe());
		} catch (IOException e) {
			synchronized (lock) {
				if (connection == newConnection) {
					connection = null;
					connected = false;
				}
			}
			newConnection.close();
			showStatus("Could not connect (" + newConnection.describe() + "): " + e.getMessage());
		}
	}

	/**
	 * @return true when no connection is open
	 */
	public boolean isDisconnected() {
		return !connected;
	}

	/**
	 * Closes the connection.
	 */
	public void onTerminalDisconnect() {
		TerminalConnection old;
		synchronized (lock) {
			old = connection;
			connection = null;
			connected = false;
		}
		if (old != null) {
			old.close();
			showStatus("Disconnected");
		}
	}

	/**
	 * Sends the text followed by the connection's line end (carriage return and line feed for
	 * telnet, carriage return for SSH). Nothing is sent when disconnected.
	 */
	public void sendCommand(String command) {
		TerminalConnection current;
		synchronized (lock) {
			current = connection;
		}
		if (current == null)
			return;
		try {
			current.send((command + current.lineEnd()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			showStatus("Could not send: " + e.getMessage());
		}
	}

	/**
	 * @param index 0 for the first line received since the connection was made
	 * @return the line's text (the cursor's line may still grow), or null when there is no such
	 *         line
	 */
	public String readLine(int index) {
		synchronized (lock) {
			if (index < 0 || index >= lines.size())
				return null;
			return lines.get(index).toString();
		}
	}

	/**
	 * @return the index of the line holding the cursor, the last line
	 */
	public int getCursorLine() {
		synchronized (lock) {
			return lines.size() - 1;
		}
	}

	private static String text(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	private void append(byte[] data, int length) {
		synchronized (lock) {
			if (decoder == null)
				return;
			CharBuffer chars = CharBuffer.allocate(length + 4);
			ByteBuffer bytes = ByteBuffer.wrap(data, 0, length);
			decoder.decode(bytes, chars, false);
			chars.flip();
			while (chars.hasRemaining())
				put(chars.get());
		}
		scheduleRefresh();
	}

	/**
	 * Applies one received character to the lines. Called with the lock held.
	 */
	private void put(char c) {
		StringBuilder line = lines.get(lines.size() - 1);
		switch (escape) {
		case 1:
			if (c == '[') {
				escape = 2;
				escapeParameters.setLength(0);
			} else if (c == ']') {
				escape = 3;
			} else {
				escape = 0;
			}
			return;
		case 2:
			if (c >= 0x40 && c <= 0x7E) {
				escape = 0;
				if (c == 'K' && (escapeParameters.length() == 0 || escapeParameters.toString().equals("0")) && column < line.length())
					line.setLength(column);
			} else {
				escapeParameters.append(c);
			}
			return;
		case 3:
			if (c == 0x07)
				escape = 0;
			else if (c == 0x1B)
				escape = 4;
			return;
		case 4:
			escape = c == '\\' ? 0 : 3;
			return;
		default:
			break;
		}
		switch (c) {
		case 0x1B:
			escape = 1;
			break;
		case '\n':
			lines.add(new StringBuilder());
			column = 0;
			break;
		case '\r':
			column = 0;
			break;
		case '\b':
			if (column > 0)
				column--;
			break;
		case '\t':
			int next = (column / 8 + 1) * 8;
			while (column < next)
				write(line, ' ');
			break;
		default:
			if (c >= ' ' && c != 0x7F)
				write(line, c);
			break;
		}
	}

	private void write(StringBuilder line, char c) {
		while (line.length() < column)
			line.append(' ');
		if (column < line.length())
			line.setCharAt(column, c);
		else
			line.append(c);
		column++;
	}

	private void showStatus(final String status) {
		Display current = display;
		if (current == null || current.isDisposed())
			return;
		current.asyncExec(new Runnable() {
			public void run() {
				if (output != null && !output.isDisposed())
					setContentDescription(status);
			}
		});
	}

	private void scheduleRefresh() {
		Display current = display;
		if (current == null || current.isDisposed() || refreshPending)
			return;
		refreshPending = true;
		current.asyncExec(new Runnable() {
			public void run() {
				refreshPending = false;
				refresh();
			}
		});
	}

	/**
	 * Shows the last lines. Runs on the UI thread.
	 */
	private void refresh() {
		if (output == null || output.isDisposed())
			return;
		StringBuilder shown = new StringBuilder();
		synchronized (lock) {
			int from = Math.max(0, lines.size() - SHOWN_LINES);
			for (int i = from; i < lines.size(); i++) {
				if (i > from)
					shown.append('\n');
				shown.append(lines.get(i));
			}
		}
		output.setText(shown.toString());
		output.setTopIndex(Math.max(0, output.getLineCount() - 1));
	}
}
