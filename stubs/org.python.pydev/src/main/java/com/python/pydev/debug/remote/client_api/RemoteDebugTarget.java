/* Stand-in for PyDev's debug target of a remote debugger client, written for DPDev: what the Debug view shows of a connection. */
package com.python.pydev.debug.remote.client_api;

import java.io.IOException;
import java.net.Socket;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.python.pydev.debug.model.PyDebugModelPresentation;

/**
 * The debug target of one connection to {@link PydevRemoteDebuggerServer}: it shows no threads,
 * is terminated when the connection closes, and terminating it closes the connection.
 */
class RemoteDebugTarget extends DebugElement implements IDebugTarget {

	private final Socket client;
	private final ILaunch launch;
	private volatile boolean terminated;

	RemoteDebugTarget(Socket client, ILaunch launch) {
		super(null);
		this.client = client;
		this.launch = launch;
		launch.addDebugTarget(this);
	}

	/** The connection has closed. */
	void ended() {
		if (!terminated) {
			terminated = true;
			fireTerminateEvent();
		}
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getModelIdentifier() {
		return PyDebugModelPresentation.PY_DEBUG_MODEL_ID;
	}

	@Override
	public String getName() {
		return "Python debugger client " + client.getRemoteSocketAddress();
	}

	@Override
	public IProcess getProcess() {
		return null;
	}

	@Override
	public IThread[] getThreads() {
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() throws DebugException {
		try {
			client.close();
		} catch (IOException ignored) {
			// Closed either way.
		}
		ended();
	}

	@Override
	public boolean canResume() {
		return false;
	}

	@Override
	public boolean canSuspend() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public void resume() {
	}

	@Override
	public void suspend() {
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}
}
