package com.pelviza.dpdev.debug.internal.core;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Remote process to connect with process in a remote device through SSH connection
 */
public class RemoteRuntimeProcess extends PlatformObject implements IProcess {

	/**
	 * Maximum number of attempts to kill the remote process
	 */
	private static final int	MAX_WAIT_FOR_DEATH_ATTEMPTS	= 10;
	/**
	 * Time in ms that the thread that is killing the remote process is waiting for death
	 */
	private static final int	TIME_TO_WAIT_FOR_THREAD_DEATH	= 500;
	private ILaunch				fLaunch;
	/**
	 * Remote process exit code
	 */
	private int					fExitValue;
	/**
	 * Remote process monitor thread
	 */
	private RemoteProcessMonitorThread	fMonitor;
	/**
	 * Remote process name
	 */
	private String						fName;
	/**
	 * True if the remote process is terminated
	 */
	private boolean						fTerminated;

	/**
	 * Remote process attributes
	 */
	private Map<String, String>	fAttributes;

	/**
	 * Remote runtime constructor
	 * 
	 * @param launch
	 *            - launch running the process
	 * @param process
	 *            - process to create
	 * @param name
	 *            - user provided label
	 * @param attributes
	 *            - attributes to set to the process
	 */
	public RemoteRuntimeProcess(ILaunch launch, Process process, String name, Map<?, ?> attributes) {
		// Attributes must be set before the monitor is built, since its constructor reads PID,
		// device IP, user, password and process name from them.
		setLaunch(launch);

		initializeAttributes(attributes);

		fName = name;
		fTerminated = false;

		// The monitor runs from creation on. It calls terminated() once it no longer finds the PID
		// on the device.
		fMonitor = new RemoteProcessMonitorThread(this);
		fMonitor.start();
		launch.addProcess(this);
		fireCreationEvent();
	}

	/**
	 * Initialize process attributes
	 * 
	 * @param attributes
	 *            - attributes to set
	 */
	private void initializeAttributes(Map<?, ?> attributes) {
		if (attributes != null) {
			Iterator<?> keys = attributes.keySet().iterator();
			while (keys.hasNext()) {
				// A key or value that is not a String throws ClassCastException here.
				String key = (String) keys.next();
				setAttribute(key, (String) attributes.get(key));
			}
		}
	}

	/**
	 * Get application label (name)
	 */
	@Override
	public String getLabel() {
		return fName;
	}

	/**
	 * Set application launch
	 * 
	 * @param launch
	 *            - launch to set
	 */
	protected void setLaunch(ILaunch launch) {
		fLaunch = launch;
	}

	/**
	 * Get application launch
	 */
	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	/**
	 * Get application streams proxy
	 */
	@Override
	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	/**
	 * Set application attribute
	 * 
	 * @param key
	 *            - key of the attribute to set
	 * @param value
	 *            - value to set
	 */
	@Override
	public void setAttribute(String key, String value) {
		if (fAttributes == null) {
			fAttributes = new HashMap<String, String>(5);
		}
		// An unchanged value fires no change event. Any new or different value, null included, is
		// stored and fires one.
		Object origVal = fAttributes.get(key);
		if (origVal != null) {
			if (origVal.equals(value)) {
				return;
			}
		}
		fAttributes.put(key, value);
		fireChangeEvent();
	}

	/**
	 * Get application attribute
	 * 
	 * @param key
	 *            - key of the attribute to get
	 */
	@Override
	public String getAttribute(String key) {
		if (fAttributes == null) {
			return null;
		}
		return fAttributes.get(key);
	}

	/**
	 * Get the remote process exit value
	 */
	@Override
	public int getExitValue() throws DebugException {
		if (isTerminated()) {
			return fExitValue;
		}
		throw new DebugException(new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(),
				DebugException.TARGET_REQUEST_FAILED, "Exit value not available until process terminates.", null)); //$NON-NLS-1$
	}

	/**
	 * Can this process be terminated? (true if the process is not terminated)
	 */
	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	/**
	 * Is this process terminated?
	 */
	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	/**
	 * Terminate remote process
	 */
	@Override
	public void terminate() throws DebugException {
		// Each kill attempt is followed by a 500 ms wait, so up to 10 attempts take about 5 s.
		if (!isTerminated()) {
			boolean	kill		= false;

			// Try to kill the application
			for (int attempts = 0; attempts < MAX_WAIT_FOR_DEATH_ATTEMPTS; attempts++) {
				if (kill) {
					// fTerminated is not set here. A successful kill clears the monitor's
					// connected flag, and the monitor thread then calls terminated().
					fExitValue = 0;

					return;
				}
				// A failed terminate has stopped the monitor, and no kill can be sent without it.
				if (fMonitor == null)
					break;
				// Kill the remote process and wait before checking result
				kill = fMonitor.killApplication();
				try {
					Thread.sleep(TIME_TO_WAIT_FOR_THREAD_DEATH);
				} catch (InterruptedException ie) {
				}
			}
			if (kill) {
				fExitValue = 0;

				return;
			}
			// All attempts failed. The monitor is stopped, the exit value is -1, and the caller
			// gets a DebugException.
			fExitValue = -1;

			if (fMonitor != null) {
				fMonitor.killThread();
				fMonitor = null;
			}
			IStatus status = new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(),
					DebugException.TARGET_REQUEST_FAILED, "Terminate failed", null); //$NON-NLS-1$
			throw new DebugException(status);
		}

	}

	/**
	 * Inform the API that the process has been terminated and kill the remote application
	 */
	protected void terminated() {
		// Runs on the monitor thread after its loop ends. It sends one more kill command before
		// the TERMINATE event is fired.
		fTerminated = true;
		fExitValue = 0;
		RemoteProcessMonitorThread monitor = fMonitor;
		if (monitor != null) {
			monitor.killApplication();
		}

		// Inform the debug API that the process has terminated
		fireTerminateEvent();
	}

	/**
	 * Get the adapter for the remote process
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter.equals(IProcess.class)) {
			return this;
		}
		if (adapter.equals(IDebugTarget.class)) {
			ILaunch launch = getLaunch();
			// The matching target is the one whose process is this object. Null is returned if no
			// target of the launch owns it.
			IDebugTarget[] targets = launch.getDebugTargets();
			for (int i = 0; i < targets.length; i++) {
				if (equals(targets[i].getProcess()))
					return targets[i];
			}
			return null;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Creation of the process for the API
	 */
	protected void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	/**
	 * Fires the given debug event.
	 */
	protected void fireEvent(DebugEvent event) {
		DebugPlugin manager = DebugPlugin.getDefault();
		// With no DebugPlugin instance the event is dropped.
		if (manager != null) {
			manager.fireDebugEventSet(new DebugEvent[] { event });
		}
	}

	/**
	 * Fires a terminate event for this process.
	 */
	protected void fireTerminateEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}

	/**
	 * Fires a change event.
	 * 
	 */
	protected void fireChangeEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
	}

	/**
	 * Thread to monitor the status of the remote process the debugger is connected to
	 */
	class RemoteProcessMonitorThread extends Thread {

		/**
		 * Conditions to kill this thread
		 */
		protected boolean						fExit;
		
		/**
		 * Remote OS process
		 */
		protected Process						fOSProcess;
		
		/**
		 * Remote process PID
		 */
		protected Integer						fRemoteProcessPID;

		/**
		 * IP address of the device
		 */
		private String							IP;
		
		/**
		 * User to connect to the remote device
		 */
		private String							user;
		
		/**
		 * Password to connect to the remote device
		 */
		private String							password;
		
		/**
		 * Determine if there is an active connection to the remote device
		 */
		private boolean connected = false;
		
		/**
		 * Remote process name
		 */
		protected String						programName;
		
		/**
		 * Remote process
		 */
		protected RemoteRuntimeProcess			fRemoteRuntimeProcess;
		
		/**
		 * Thread reference
		 */
		protected Thread						fThread;
		
		/**
		 * Generic lock to use in a synchronized statement to wait / release the machine execution
		 */
		private final Object					fThreadLock			= new Object();

		/**
		 * Thread loop
		 */
		public void run() {
			// This pairs with killThread(). If killThread() ran first, fExit makes the thread
			// return at once. Otherwise fThread is recorded so it can be interrupted.
			synchronized (fThreadLock) {
				if (fExit) {
					return;
				}
				fThread = currentThread();
			}
			// Periodically check if the remote process is running.
			while (connected) {
				searchPid();

				try {
					Thread.sleep(TIME_TO_WAIT_FOR_THREAD_DEATH);
				} catch (InterruptedException e) {
					interrupted();
					return;
				}
			}
			try {
				Thread.sleep(TIME_TO_WAIT_FOR_THREAD_DEATH);
			} catch (InterruptedException e) {
				interrupted();
			}
			fRemoteRuntimeProcess.terminated();
			fThread = null;
		}

		/**
		 * Has to make sure that the remote process is running in the remote device
		 */
		private void searchPid() {

			boolean found = false;
			String[] list;

			// Retry the search up to 5 times before considering the process dead
			int retries = 0;
			// Up to 5 pidof queries run back to back. The process counts as gone only if none of
			// them lists the PID.
			while (retries < 5 && !found && connected) {
				// Get the list of processes with the same name that matches this application
				list = getListofPIDs();

				// Check if the reference PID is in the list
				for (int i = 0; i < list.length; i++) {
					try {
						if (fRemoteProcessPID != null && fRemoteProcessPID == Integer.parseInt(list[i])) {
							found = true;
							break;
						}
					} catch (NumberFormatException nfe) {
						// A non-numeric token stops the scan of this list with found false, and
						// the next retry is used.
						found = false;
						break;
					}
				}
				retries++;
			}
			if (!found && connected) {
				connected = false;
			}
		}

		/**
		 * Run pidof through SSH to get this application PIDs. This application could have more than one PID
		 * corresponding to different threads
		 * 
		 * @return a list of PIDs of this application. If more than one PID we take this in consideration
		 */
		private String[] getListofPIDs() {
			// Command to get the PID for this remote process
			String GETPIDCMD = "pidof " + programName;  
			
			// Array containing the PIDs
			String[] pids = new String[0];
			
			// Command execution output
			String answer = "";
			
			// With no process name the list is empty, which searchPid() treats as the PID not
			// being found.
			if (programName == null) {
				return pids;
			}

			// Each query opens, authenticates and closes its own SSH connection with the password.
			Connection conn = new Connection(IP, Integer.getInteger(RemoteProcessFactory.PROPERTY_SSH_PORT, 22));
			Session session = null;
			
			try {
				// Start the command line execution on the remote device
				conn.connect();
				conn.authenticateWithPassword(user, password);
				
				while (session == null) {
					session = conn.openSession();
				}
				session.execCommand(GETPIDCMD);
				answer = getOutput(session);

			} catch (IOException e) {
				// An I/O error gives an empty list, which counts as the PID not being found.
				e.printStackTrace();
				return pids;
			} finally {
				if (session != null)
					session.close();
				conn.close();
			}
			
			if (answer == null || answer.length() <= 0) {
				return pids;
			}
			
			// Parse output from pidof command
			StringTokenizer toc = new StringTokenizer(answer, "\n"); //$NON-NLS-1$
			if (toc.countTokens() < 1) {
				return pids;
			}
			answer = toc.nextToken();

			toc = new StringTokenizer(answer.trim(), " "); //$NON-NLS-1$
			if (toc.countTokens() < 1) {
				return pids;
			}

			pids = new String[toc.countTokens()];
			for (int i = 0; i < pids.length; i++)
				pids[i] = toc.nextToken().trim();

			return pids;
		}

		/**
		 * Read the standard output of the command executed in the given session
		 * 
		 * @return the output of the command, or the part read before an error
		 */
		private String getOutput(Session session) {

			String output = ""; //$NON-NLS-1$
			try {
				// Waits up to 5000 ms for end of output, then reads only the bytes available at
				// that moment. Each byte becomes one char, which holds only for ASCII output.
				session.waitForCondition(ChannelCondition.EOF, 5000);
				int length = session.getStdout().available();
				int read;

				byte buf[] = new byte[255];
				for (int i = 0; i < length; i++) {
					if ((length - i) >= buf.length)
						read = session.getStdout().read(buf, 0, buf.length);
					else
						read = session.getStdout().read(buf, 0, (length - i) + 1);

					i = i + read;

					for (int c = 0; c < read; c++) {
						output += (char) buf[c];
					}
				}
				length = session.getStdout().available();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				session.close();
			}

			return output;
		}

		/**
		 * Remote process monitor constructor
		 * 
		 * @param process
		 *            - process to monitor
		 */
		public RemoteProcessMonitorThread(RemoteRuntimeProcess process) {

			super("Remote Process monitor");  //$NON-NLS-1$
			// As a daemon thread it does not keep the JVM alive.
			setDaemon(true);
			fRemoteRuntimeProcess = process;

			try {
				// A missing or non-numeric PID attribute leaves fRemoteProcessPID null.
				fRemoteProcessPID = Integer.parseInt(process.getAttribute(RemoteProcessFactory.ATTR_REMOTE_PROCESS_ID));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			IP = process.getAttribute(RemoteProcessFactory.ATTR_DEVICE_IP);
			user = process.getAttribute(RemoteProcessFactory.ATTR_DEVICE_USER);
			password = process.getAttribute(RemoteProcessFactory.ATTR_DEVICE_PASSWORD);
			// Set before start() so that the polling loop in run() is entered.
			connected = true;
			programName = process.getAttribute(RemoteProcessFactory.ATTR_REMOTE_PROCESS_NAME);

		}

		/**
		 * Kill remote application
		 * 
		 * @return true if the remote application has been killed
		 */
		protected boolean killApplication() {
			Connection conn = new Connection(IP, Integer.getInteger(RemoteProcessFactory.PROPERTY_SSH_PORT, 22));
			Session session = null;

			String error = ""; //$NON-NLS-1$
			try {
				conn.connect();
				conn.authenticateWithPassword(user, password);

				while (session == null) {
					session = conn.openSession();
				}

				// Empty stdout, a zero exit status and no I/O error count as a successful kill.
				session.execCommand("kill " + fRemoteProcessPID);
				error = getOutput(session);
				session.waitForCondition(ChannelCondition.EXIT_STATUS, 5000);
				Integer status = session.getExitStatus();
				if (status == null || status.intValue() != 0) {
					error = "exit status " + status; //$NON-NLS-1$
				}

			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				error = e.getMessage();
			} finally {
				if (session != null)
					session.close();
				conn.close();
			}

			// Clearing connected ends the monitor loop, and the monitor then calls terminated().
			if (error.equals("")) {
				if (connected)
					connected = false;
				return true;
			} else {
				// Do nothing, remote process could not be killed
				return false;
			}

		}

		/**
		 * Stop search thread
		 */
		protected void killThread() {
			synchronized (fThreadLock) {
				// The thread has not reached run() yet, so fExit makes it return as soon as it
				// starts.
				if (fThread == null) {
					fExit = true;
				} else {
					fThread.interrupt();
				}
			}
		}
	}
}
