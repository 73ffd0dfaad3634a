/* Stand-in for the workbench framework's AbstractRemoteCommandLauncher: only the members DPDev calls. */
package com.pelviza.workbench.core.io;

/**
 * Base of the launchers that run commands on a remote device. It keeps the prompt, the timeout
 * (in seconds) and the outcome of the last operation; subclasses do the actual I/O.
 */
public abstract class AbstractRemoteCommandLauncher {

	/**
	 * Outcome of the last operation of a launcher: a message, a code (0 when fine) and an ok flag.
	 */
	public static class Status {
		private final AbstractRemoteCommandLauncher launcher;
		private String message = "";
		private int code = 0;
		private boolean ok = true;

		public Status(AbstractRemoteCommandLauncher launcher) {
			this.launcher = launcher;
		}

		public AbstractRemoteCommandLauncher getLauncher() {
			return launcher;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}

		public boolean isOK() {
			return ok;
		}

		void set(String message, int code, boolean ok) {
			this.message = message == null ? "" : message;
			this.code = code;
			this.ok = ok;
		}
	}

	protected Status status = new Status(this);
	/** Text the device answered to the last command, as the subclass stored it. */
	protected String remoteAnswer;

	private String prompt;
	/** Seconds; negative until set, meaning the subclass's default. */
	private int timeOut = -1;

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	/** @param timeOut the timeout in seconds */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/** @return the timeout in seconds */
	public int getTimeOut() {
		return timeOut < 0 ? getDefaultTimeout() : timeOut;
	}

	/**
	 * Records the outcome of the last operation.
	 *
	 * @param message the message, empty when there is nothing to report
	 * @param code 0 when fine, a negative value on error
	 * @param ok whether the operation succeeded
	 */
	public void setErrorMessage(String message, int code, boolean ok) {
		if (status == null)
			status = new Status(this);
		status.set(message, code, ok);
	}

	public String getErrorMessage() {
		return status == null ? "" : status.getMessage();
	}

	public int getErrorCode() {
		return status == null ? 0 : status.getCode();
	}

	public abstract AbstractRemoteCommandLauncher connect();

	public abstract boolean disconnect();

	/** @return the default timeout in seconds */
	public abstract int getDefaultTimeout();

	public abstract boolean isConnected();

	/**
	 * Sends a command and waits for the prompt.
	 *
	 * @param command the command text
	 * @param prompt the text that ends the answer
	 * @param timeOut the timeout in seconds
	 * @return true if the command ran and the answer came back in time
	 */
	public abstract boolean sendCommand(String command, String prompt, int timeOut);

	public abstract boolean setReadingRegisters(boolean reading);
}
