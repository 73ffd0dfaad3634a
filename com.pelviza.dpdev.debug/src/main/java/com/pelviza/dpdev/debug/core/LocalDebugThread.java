package com.pelviza.dpdev.debug.core;

import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;
import com.pelviza.workbench.mci.core.PyDebugMCIFrame;
import com.pelviza.workbench.mci.utils.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LocalDebugThread extends Thread implements IChannelListener{

	private static final String PROCESS_NAME = "local debug thread";
	
	private static final String LOCAL_ADDRESS = "127.0.0.1";
	private static final int DEBUG_SERVER_PORT = 5678;
	
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Holds the reason for the last failed start step. It stays empty until one fails and is not
	 * cleared by a later success.
	 */
	private String errorMessage;
	
	/**
	 * Set true only after every start step succeeds and set false by stopThread; it guards the
	 * read loop and repeated start or stop calls.
	 */
	private boolean running;
	
	private String comPort;
	
	private MCISession session;
	
	private Socket socket;
	
	private byte[] buffer;
	
	/**
	 * Largest payload per outgoing frame, read from the session in startMCISession, so it is set
	 * before run uses it.
	 */
	private int maxFrameSize;
	
	public LocalDebugThread(String comPort) {
		super();
		running = false;
		errorMessage = "";
		this.comPort = comPort;
		buffer = new byte[BUFFER_SIZE];
		
	}
	
	@Override
	public void run() {
		while (running) {
			try {
				
				// Blocks until data arrives. When stopThread closes the socket this read throws,
				// and because running is already false the loop then ends.
				int size = socket.getInputStream().read(buffer);
				if (size < 0) {
					// The local debug server closed the connection.
					stopThread();
					break;
				}
				byte[] received = ByteArrayUtils.readByteArray(size, buffer, 0);
				ByteArrayInputStream is = new ByteArrayInputStream(received);
				// Split the received data into frames no larger than the session allows
				while (is.available() > 0) {
					// Example: with maxFrameSize 256 and 600 bytes received, frames of 256, 256
					// and 88 bytes are written; only the last one is trimmed to its real length.
					byte[] currentPayload = new byte[maxFrameSize];
					int read = is.read(currentPayload, 0, maxFrameSize);
					if (read < maxFrameSize){
						currentPayload = ByteArrayUtils.readByteArray(read, currentPayload, 0);
					}
					session.writeFrame(PyDebugMCIFrame.newDebugDataFrame(currentPayload));
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// The check avoids a second shutdown when the exception came from stopThread
				// closing the socket.
				if (isRunning()) stopThread();
			}
		}
	}
	

	@Override
	public void disconnectEvent() {
		if (isRunning()) stopThread();
	}

	@Override
	public void frameReceived(MCIFrame frame) {
		try {
			// Payloads from the session go straight to the debug server; a write failure is only
			// printed and the thread keeps running.
			socket.getOutputStream().write(frame.getPayload());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getSubscribedChannel() {
		return 8;
	}
	
	/**
	 * Returns true at once if already running. The steps run in this order because the start frame
	 * is sent through the session; each failure releases what was already acquired and leaves the
	 * reason in errorMessage.
	 */
	public synchronized boolean startThread() {
		
		if (isRunning()) {
			return true;
		}
		
		
		if (!startMCISession()) return false;
		if (!startSocket()) {
			stopMCISession();
			return false;
		}
		
		if (!startRemoteDebugThread()){
			stopSocket();
			stopMCISession();
			return false;
		}
		running = true;
		this.start();
		return true;
	}
	
	public synchronized void stopThread() {
		if (!isRunning()) {
			return;
		}
		//Interrupt the thread and stop everything
		this.interrupt();
		running = false;
		stopRemoteDebugThread();
		stopSocket();
		stopMCISession();
		
	}
	
	private boolean startMCISession() {
		this.session = MCIPlugin.getMCISession(comPort, 3);
		if (session == null) {
			errorMessage = "Could not retrieve MCI Session for port "+comPort;
			return false;
		}
		if (!session.isRunning()){
			if (!session.start()){
				errorMessage = "Could not start MCI session at port "+comPort+" > "+session.getErrorMessage();
				return false;
			}
		}
		
		// Registering the process name marks this thread as a user of a possibly shared session,
		// which stopMCISession checks before stopping it.
		MCIPlugin.addProcessToMCISession(session, PROCESS_NAME);
		session.addChannelListener(this);
		maxFrameSize = session.getMaxSendFrameSize();
		return true;
	}
	
	private boolean startSocket(){
		try {
			socket = new Socket(InetAddress.getByName(LOCAL_ADDRESS), DEBUG_SERVER_PORT);
			return true;
		} catch (UnknownHostException e) {
			errorMessage = "Could not start local socket > "+e.getMessage();
		} catch (IOException e) {
			errorMessage = "Could not start local socket > "+e.getMessage();
		}
		
		return false;
	}
	
	private boolean startRemoteDebugThread(){
		if (session != null && session.isRunning()){
			if (!session.writeFrame(PyDebugMCIFrame.newStartDaemonFrame())){
				errorMessage = "Could not start remote debug thread > "+session.getErrorMessage();
				return false;
			}
		} else {
			errorMessage = "Could not start remote debug thread > MCI session is not running.";
			return false;
		}
		return true;
	}
	
	private void stopMCISession() {
		if (session == null) return;
		session.removeChannelListener(this);
		MCIPlugin.removeProcessFromMCISession(session, PROCESS_NAME);
		if (session.isRunning()){
			// The session is stopped only when no other registered process still uses it.
			if (!MCIPlugin.hasMCISessionAnyProcess(session)) {
				session.stop();
			}
		}
		
	}
	
	private void stopSocket(){
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void stopRemoteDebugThread(){
		if (session != null && session.isRunning()){
			session.writeFrame(PyDebugMCIFrame.newStopDaemonFrame());
		}
	}
	
	public String getErrorMessage(){ return errorMessage; }
	
	public boolean isRunning(){ return running; }

}
