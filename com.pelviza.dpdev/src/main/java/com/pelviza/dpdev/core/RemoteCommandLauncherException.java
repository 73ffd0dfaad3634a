package com.pelviza.dpdev.core;

/**
 * This class represents an exception of the Remote Command launcher. 
 *
 */
public class RemoteCommandLauncherException extends Exception {

	/**
	 * Type codes returned by getType. Each is a distinct value from 1 to 19.
	 */
	public static int TIME_OUT=1;
	
	public static int NO_ROUTE_TO_TARGET_DEVICE=2;
	
	public static int NOT_FIND_IP=3;
	
	public static int CONNECTION_TIME_OUT=4;
	
	public static int UNABLE_TO_CONNECT=5;
	
	public static int PASSWORD_INCORRECT=6;
	
	public static int LOG_PW_INCORRECT=7;
	
	public static int NO_NEED_LOGIN=8;
	
	public static int NEED_LOGIN=9;
	
	public static int DISCONNECT_ERROR=10;
	
	public static int NO_FILE=11;
	
	public static int PERMISSION_DENIED=12;
	
	public static int CANNOT_CREATE=13;
	
	public static int NOT_FOUND=14;
	
	public static int DIR_ALREADY_EXISTS=15;
	
	public static int COMMNAND_NULL=16;
	
	public static int ERROR_READING_REG=17;
	
	public static int ERROR_WRITTING_REG=18;
	
	public static int IO_EXCEPTION=19;
	
	/**
	 * Constructors without a type argument leave the type as IO_EXCEPTION (19).
	 */
	private int type=IO_EXCEPTION;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of the class
	 * @param message
	 * @param exc
	 */
	public RemoteCommandLauncherException(String message,Throwable exc) {
		super(message,exc);
	}
	
	/**
	 * Constructor of the class
	 * @param message
	 */
	public RemoteCommandLauncherException(String message) {
		super(message);
	}
	
	/**
	 * Constructor of the class
	 * @param exc
	 */
	public RemoteCommandLauncherException(Throwable exc) {
		super(exc);
	}
	
	/**
	 * Constructor of the class
	 * @param message
	 * @param type
	 */
	public RemoteCommandLauncherException(String message,int type){
		super(message);
		// The value is stored as given and is not checked against the codes above.
		this.type=type;
	}
	
	/**
	 * Constructor of the class
	 * @param message
	 * @param exc
	 * @param type
	 */
	public RemoteCommandLauncherException(String message,Throwable exc,int type){
		super(message,exc);
		this.type=type;
	}
	
	/**
	 * Constructor of the class
	 * @param exc
	 * @param type
	 */
	public RemoteCommandLauncherException(Throwable exc,int type){
		super(exc);
		this.type=type;
	}
	
	/**
	 * Returns the code passed in, or IO_EXCEPTION when none was passed.
	 */
	public int getType() {
		return type;
	}
	

}
