/* Stand-in for the workbench framework's MCI IChannelListener, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

/**
 * Receives the frames of one channel of an {@link MCISession}.
 */
public interface IChannelListener {

	/**
	 * The session's port was closed or lost; no more frames will come.
	 */
	void disconnectEvent();

	/**
	 * A frame arrived on {@link #getSubscribedChannel()}. Called on the session's reader thread.
	 */
	void frameReceived(MCIFrame frame);

	/**
	 * @return the channel (0-255) whose frames this listener receives
	 */
	int getSubscribedChannel();
}
