package com.pelviza.dpdev.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.core.io.AbstractRemoteCommandLauncher;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.core.io.telnet.TelnetTimeOutException;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.CoreException;

/**
 * This class extends from {@code AbstractRemoteCommandLauncher} in order to
 * be able to execute python commands.
 */
public class PythonRemoteCommandLauncher extends AbstractRemoteCommandLauncher implements IRemoteCommandLauncher
{
	/**
	 * All connection state is set up in the constructor. Later calls reuse this session.
	 */
	private JavaTelnet telnet;
	private String IP;
	private int port;

	/**
	 * Opens a telnet connection, logging in if required.
	 *
	 * @param IP
	 * @param port
	 * @param requiresLogin
	 * @param login
	 * @param password
	 * @param prompt
	 * @param timeOut
	 */
	protected PythonRemoteCommandLauncher(String IP, int port, boolean requiresLogin, String login, String password, String prompt, int timeOut)
	{		
		this(IP, port, requiresLogin, login, password, prompt, timeOut, null);
	}

	/**
	 * Opens a telnet connection, logging in if required.
	 *
	 * @param IP
	 * @param port
	 * @param requiresLogin
	 * @param login
	 * @param password
	 * @param prompt
	 * @param timeOut
	 * @param configName
	 */
	protected PythonRemoteCommandLauncher(String IP, int port, boolean requiresLogin, String login, String password, String prompt, int timeOut, String configName)
	{
		this(IP, port, requiresLogin, login, password, new String[]{"login:", "password:", prompt}, timeOut, configName);
	}

	/**
	 * Opens a telnet connection, logging in if required, waiting for the given login, password and
	 * command prompts in that order.
	 */
	protected PythonRemoteCommandLauncher(String IP, int port, boolean requiresLogin, String login, String password, String[] prompts, int timeOut, String configName)
	{		
		String prompt = prompts[2];
		// The constructor never throws. Every outcome is reported through setErrorMessage, so
		// callers must check the resulting status or isConnected().
		this.IP = IP;
		this.port = port;
		if (prompt != null)
			this.setPrompt(prompt);
		else
		{
			prompt = getDefaultPrompt();
			this.setPrompt(prompt);
		}
		this.setTimeOut(timeOut);
		this.status = new Status(this);

		if (this.telnet != null && this.telnet.isConnect())
			this.disconnect();
		try 
		{
			// timeOut is in seconds, and each wait below multiplies it by 1000. For example, a
			// timeout of 5 gives 5000.
			this.telnet = new JavaTelnet(IP, port, prompt, this.getTimeOut());
			if (requiresLogin)
			{
				try 
				{
					// The order matters: wait for the login prompt without sending anything, then send
					// the login and wait for the password prompt, then send the password and wait for
					// the command prompt.
					this.telnet.newCommand(null, prompts[0],this.getTimeOut() * 1000);
					//The login,password command send and reads will throw TimeOut exception only if the login is not correct.
					try
					{
						this.telnet.newCommand(login, prompts[1],this.getTimeOut() * 1000);
						this.telnet.newCommand(password, prompt,this.getTimeOut() * 1000);
						setErrorMessage("", 0, true);
					}
					catch (TelnetTimeOutException e)
					{
						// answer holds the text received before the timeout. Its content tells bad
						// credentials apart from a device that never shows a prompt.
						if (this.telnet.answer !=null && this.telnet.answer.indexOf("Login incorrect") != -1)
						{
							String message = "Login/password incorrect. Check the ";
							if (configName != null && configName.length() > 0) message += "'" + configName + "' ";
							message += "remote configuration";
							this.telnet.disconnect();
							setErrorMessage(message, -1, false);
						}
						else if (this.telnet.answer != null && this.telnet.answer.indexOf("command not found") != -1)
						{
							//If there is not prompt the 'password:' command is waiting until timeOut
							//so the application thinks it was the login/password wrong.
							//If there is no prompt, the command 'password' is not found, so this is
							//the response:
							setErrorMessage("", 0, true);
							this.telnet.connect(IP, port, timeOut);
						}
						else
						{
							this.telnet.disconnect();
							setErrorMessage("Time out. Check device connection: " + IP, -1, false);
						}
					}
				}
				catch (TelnetTimeOutException e)
				{
					//If there isn't prompt the login command is never sent because we are waiting
					//for a prompt ('login:').
					setErrorMessage("", 0, true);
					this.telnet.connect(IP, port, timeOut);
				}
			}
			else
			{
				try 
				{
					// With no login expected, just wait for the prompt. If "login:" shows up
					// instead, the device needs credentials, and the connection is closed before
					// the error is reported.
					this.telnet.newCommand(null,prompt, this.getTimeOut() * 1000);
					setErrorMessage("", 0, true);
				}
				catch (TelnetTimeOutException e)
				{
					this.telnet.disconnect();
					if (this.telnet.answer !=null && this.telnet.answer.indexOf("login:") != -1)
					{
						String message = "Needs login/password. Check the ";
						if (configName != null && configName.length() > 0) message += "'" + configName + "' ";
						message += "remote configuration.";
						setErrorMessage(message, -1, false);
					}
					else
						setErrorMessage("Time out. Check device connection: " + IP, -1, false);
				}
			}
		} 
		catch (NoRouteToHostException e)
		{
			setErrorMessage("No route to target device: " + IP, -1, false);
		}
		catch (UnknownHostException e) 
		{
			//Unknown Host
			setErrorMessage("Could not find IP: " + IP, -1, false);
		}
		catch (ConnectException e)
		{
			setErrorMessage("Unable to connect to target device", -1, false);
		}
		catch (SocketTimeoutException e) {
			setErrorMessage("Connect timed out: " + IP, -1, false);
		}
		catch (IOException e)
		{
			DPDevPlugin.logError("IOException while connecting with the target device " + IP + "@" + port, e);
			setErrorMessage("Error while establishing connection with the target device: " + IP + "@" + port + "\n" + e.getMessage(), -1, false);
		}
	}


	/**
	 * Connect to the target IP and port using telnet.
	 * <p>
	 * Opens a telnet connection to the specified IP and port.
	 * </p>
	 *
	 * @param IP - The IP of the device to connect to.
	 * @param port - The port for telnet communications.
	 * @param prompt - The telnet prompt.
	 * @param timeOut - Time out in seconds.
	 * @return A {@link PythonRemoteCommandLauncher} object.
	 */
	public static PythonRemoteCommandLauncher connect(String IP, int port, String prompt, int timeOut)
	{
		// Overloads without credentials pass requiresLogin=false with null login and password.
		PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,false,null,null,prompt,timeOut);
		return launcher;
	}
	
	/**
	 * Connect to the target IP and port using telnet.
	 * <p>
	 * Opens a telnet connection to the specified IP and port.
	 * </p>
	 *
	 * @param IP - The IP of the device to connect to.
	 * @param port - The port for telnet communications.
	 * @param prompt - The telnet prompt.
	 * @param timeOut - Time out in seconds.
	 * @param configName - Name of the configuration (it may be needed for error messages).
	 * @return A {@link PythonRemoteCommandLauncher} object.
	 */
	public static PythonRemoteCommandLauncher connect(String IP, int port, String prompt, int timeOut, String configName)
	{
		PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,false,null,null,prompt,timeOut,configName);
		return launcher;
	}

	/**
	 * Connect to the target IP and port using telnet.
	 * <p>
	 * Opens a telnet connection to the specified IP and port.
	 * </p>
	 *
	 * @param IP - The IP of the device to connect to.
	 * @param port - The port for telnet communications.
	 * @param requiresLogin - True if it requires login, false otherwise.
	 * @param login - Login user name (if it does not require login and empty string can be used).
	 * @param password - Login password (if it does not require login and empty string can be used).
	 * @param prompt - The telnet prompt.
	 * @param timeOut - Time out in seconds.
	 * @return A {@link PythonRemoteCommandLauncher} object.
	 */
	public static PythonRemoteCommandLauncher connect(String IP, int port, boolean requiresLogin, String login, String password, String prompt, int timeOut)
	{
		PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,requiresLogin,login,password,prompt,timeOut);
		return launcher;
	}

	/**
	 * Connect to the target IP and port using telnet.
	 * <p>
	 * Opens a telnet connection to the specified IP and port.
	 * </p>
	 *
	 * @param IP - The IP of the device to connect to.
	 * @param port - The port for telnet communications.
	 * @param requiresLogin - True if it requires login, false otherwise.
	 * @param login - Login user name (if it does not require login and empty string can be used).
	 * @param password - Login password (if it does not require login and empty string can be used).
	 * @param prompt - The telnet prompt.
	 * @param timeOut - Time out in seconds.
	 * @param configName - Name of the configuration (it may be needed for error messages).
	 * @return A {@link PythonRemoteCommandLauncher} object.
	 */
	public static PythonRemoteCommandLauncher connect(String IP, int port, boolean requiresLogin, String login, String password, String prompt, int timeOut, String configName)
	{
		PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,requiresLogin,login,password,prompt,timeOut,configName);
		return launcher;
	}

	/**
	 * Connects to the target, waiting for the given login, password and command prompts in that order.
	 */
	public static PythonRemoteCommandLauncher connect(String IP, int port, boolean requiresLogin, String login, String password, String[] prompts, int timeOut, String configName)
	{
		return new PythonRemoteCommandLauncher(IP,port,requiresLogin,login,password,prompts,timeOut,configName);
	}

	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.core.IRemoteCommandLauncher#connect()
	 */
	public AbstractRemoteCommandLauncher connect()
	{
		return connectToCurrent();
	}
	
	/**
	 * Connects to the target of the currently selected configuration.
	 *
	 * @return A {@link PythonRemoteCommandLauncher} object, null if there is no current configuration.
	 */
	public static PythonRemoteCommandLauncher connectToCurrent()
	{
		// Returns null when no configuration is selected. Credentials are read only when the
		// configuration requires a login.
		if (DPDevPlugin.getCurrentConfiguration() == null)
			return null;

		String IP = DPDevPlugin.getCurrentIPHost();
		int port = DPDevPlugin.getCurrentTelnetPort();
		int timeOut = DPDevPlugin.getCurrentTelnetTimeOut();
		String prompt = DPDevPlugin.getCurrentTelnetPrompt();
		boolean requiresLogin = DPDevPlugin.getCurrentRequiresLogPass();

		String login = null, password = null;
		if(requiresLogin)
		{
			login = DPDevPlugin.getCurrentTelnetLogin();
			password = DPDevPlugin.getCurrentTelnetPassword();
		}

		PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,requiresLogin,login,password,prompt,timeOut,DPDevPlugin.getCurrentConfigurationName());
		return launcher;
	}
	
	/**
	 * Connects to the target of the given remote configuration.
	 * 
	 * @param configuration
	 *
	 * @return A {@link PythonRemoteCommandLauncher} object, null if the configuration can not be read.
	 */
	public static PythonRemoteCommandLauncher connectToRemoteConfig(IRemoteConfiguration configuration)
	{
		if (configuration == null)
			return null;

		String IP = "";
		String login = "";
		String password = "";
		
		try 
		{
			// IP_SELECTION defaults to true, which selects the IP address. When it is false, the
			// host name is used.
			if (configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_SELECTION", true))
				IP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.IP_ADDRESS", "");
			else
				IP = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.HOST_NAME", "");
			// If the attribute is absent, the port falls back to 23, the standard telnet port, and
			// the timeout to 5 seconds.
			int port = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PORT", 23);
			int timeOut = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TCP_TIMEOUT", 5);
			String prompt = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PROMPT", (String) null);
			boolean requiresLogin = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_REQUIRES_LOGIN", false);
			if (requiresLogin)
			{
				login = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_USER", "");
				password = configuration.getAttribute("com.pelviza.workbench.remoteConfiguration.DPDev.TELNET_PASS", "");
			}
	
			PythonRemoteCommandLauncher launcher = new PythonRemoteCommandLauncher(IP,port,requiresLogin,login,password,prompt,timeOut,configuration.getName());
			return launcher;
		} 
		catch (CoreException e)
		{
			//Configuration does not exist.
			return null;
		}
	}


	/**
	 * Disconnects from telnet.
	 *
	 * @return false if an I/O error occurred while disconnecting, true otherwise.
	 */
	public boolean disconnect()
	{
		if (this.telnet != null && this.telnet.isConnect())
		{
			try
			{
				// "exit" is sent with no prompt to wait for and a zero timeout. The socket is
				// closed right after.
				try
				{
					this.telnet.newCommand("exit", null, 0);
				}
				finally
				{
					this.telnet.disconnect();
				}
			} 
			catch (IOException e) 
			{
				setErrorMessage("Error while disconnecting from remote system: " + IP + "@" + port, -1, false);
				DPDevPlugin.logError("IOException while disconnecting from remote system", e);
				return false;
			} 
			catch (TelnetTimeOutException e) 
			{
				// A timeout while leaving still counts as disconnected, so only an IOException
				// returns false.
				setErrorMessage("Time out. Check target connection: " + IP, -1, true);
			}
		}
		return true;
	}

	/**
	 * Returns the IP
	 *
	 * @return IP
	 */
	public String getIP()
	{
		return IP;
	}

	/**
	 * Returns the port
	 *
	 * @return port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Returns the default prompt '#> '.
	 *
	 * @return The default prompt.
	 */
	public String getDefaultPrompt() 
	{
		return "#> ";
	}

	/**
	 * Returns the default time out.
	 *
	 * @return The default timeout.
	 */
	@Override
	public int getDefaultTimeout()
	{
		// In seconds, matching the 5-second TCP_TIMEOUT default used for remote configurations.
		return 5;
	}


	@Override
	public boolean isConnected() 
	{
		if (this.telnet == null)
			return false;
		return this.telnet.isConnect();
	}


	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.core.IRemoteCommandLauncher#sendCommand(java.lang.String)
	 */
	@Override
	public boolean sendCommand(String command, String prompt, int timeOut)
	{
		// A timeout can arrive two ways, as the TimeOut flag or as TelnetTimeOutException. Both
		// report failure.
		if (this.telnet != null && this.telnet.isConnect())
		{
			try
			{
				this.telnet.newCommand(command,prompt, timeOut * 1000);
				if (this.telnet.TimeOut)
				{
					setErrorMessage("Time Out Error: sending command " + command, -1, false);
					return false;
				}
				// The device echoes the command first, so the echo and the character after it are
				// stripped. For example, "ls\nfile.py" for "ls" becomes "file.py".
				remoteAnswer = parseEcho(this.telnet.answer, command); 
				return checkErrors(remoteAnswer);
			}
			catch (IOException e) {
				setErrorMessage("Error while sending command: " + command, -1, false);
				DPDevPlugin.logError("IOException while sending comand " + command, e);
				return false;
			}
			catch (TelnetTimeOutException e) {
				setErrorMessage("Time out. Check target connection: " + IP, -1, false);
				return false;
			}
		}
		else 
		{
			setErrorMessage("Unable to connect to target device", -1, false); 
			return false;
		}
	}

	/**
	 * Checks the answer to find if there was an error executing the command. 
	 * This method is need to check target specific errors, like 'OK, but not registered'.
	 * By default it does nothing, all text answers are considered OK.
	 * Extend this method for targets with any corner case.
	 * 
	 * @param answer The answer after executing a command.
	 * @return true if no error, false otherwise.
	 */
	protected boolean checkErrors(String answer)
	{
		// A null answer is a failure. Any non-null answer counts as success and clears the error
		// state. Subclasses override this to detect target-specific errors.
		if (answer == null)
			return false;
		else
		{
			setErrorMessage("", 0, true);;
			return true;
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.core.IRemoteCommandLauncher#reboot(java.lang.String, int)
	 */
	public boolean reboot(String prompt, int timeOut) 
	{
		// Success means only that the device answered before the timeout, not that it has
		// rebooted.
		return sendCommand("boot action=reset", prompt, timeOut);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.core.IRemoteCommandLauncher#loadRegisterValue(java.lang.String, int, int)
	 */
	public String loadRegisterValue(String address, int timeOut, int type) 
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.dpdev.core.IRemoteCommandLauncher#writeRegisterValue(java.lang.String, int, java.lang.String, int)
	 */
	public boolean writeRegisterValue(String address, int timeOut, String value, int type) 
	{
		return true;
	}
	
	private String parseEcho(String answer, String command)
	{
		// The echo is stripped only when the answer starts with the exact command text. Otherwise
		// the answer is returned unchanged.
		if (answer != null && command != null && answer.startsWith(command))
		{
			return answer.substring(Math.min(command.length() + 1, answer.length()));
		}
		return answer;
	}

	@Override
	public boolean setReadingRegisters(boolean reading) {
		return false;
	}
}
