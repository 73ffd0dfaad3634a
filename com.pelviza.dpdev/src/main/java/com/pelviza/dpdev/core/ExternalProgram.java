/*
 * Runs an external command as a child process and pumps its standard error and standard output,
 * line by line, into optional caller-supplied streams on two reader threads. Callers set the
 * command and, before start, any sinks via setOutputWritter and setErrorWritter; start then either
 * blocks until the process and both readers finish or returns at once and leaves a
 * TerminationHandler to clear the running flag. The readers and the caller share the running,
 * errorOnProcess and errorMessage fields, which report whether the run wrote to standard error or
 * failed to launch or read.
 */
package com.pelviza.dpdev.core;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * This class is used to simplify the calls to different types of command.
 *
 */

public class ExternalProgram
{
	/* Whether the process is currently running */
	protected boolean running;
	/* Thread to read the error  and the output streams out of the process */
	protected Thread errorAppender;

	protected String[] command;

	protected boolean errorOnProcess = false;
	protected String errorMessage = "";
	protected String workingDir;
	protected Display display;
	protected Process externalProgramProcess;
	protected Thread outputAppender;
	protected BufferedOutputStream outputStream;
	protected OutputStream outputWritter;
	protected OutputStream errorWritter;
	protected BufferedOutputStream outputWritterBuffer;
	protected BufferedOutputStream errorWritterBuffer;

	public ExternalProgram()
	{
		super();
		this.running = false;
		this.display = DPDevPlugin.getStandardDisplay();
	}

	public ExternalProgram(String[] command)
	{
		super();
		this.running = false;
		this.command = command;
		this.display = DPDevPlugin.getStandardDisplay();
	}

	public ExternalProgram(String[] command, String workingDir)
	{
		super();
		this.running = false;
		this.command = command;
		this.display = DPDevPlugin.getStandardDisplay();
		// A null working directory leaves the field null, so getWorkingDir falls back to the
		// folder of the executable path.
		if (workingDir != null)
			this.workingDir = workingDir;
	}

	public void setCommand(String[] command)
	{
		this.command = command;
	}

	/**
	 * Gets the command to be executed by this object.
	 *
	 * @return The command.
	 */
	public String[] getCommand() {
		return command;
	}

	public void stopExternalProgramm()
	{
		if (isRunning())
			{this.externalProgramProcess.destroy();}
	}

	public boolean start() 
	{
		return start(true);
	}
	
	public boolean start(boolean wait) 
	{
		// An earlier process that is still running is destroyed first, since the fields track only
		// one process at a time.
		if (isRunning())
			this.stopExternalProgramm();
		try 
		{			
			this.errorOnProcess = false;
			this.errorMessage = "";
			
			String[] command = getCommand();
			File file = new File(this.getWorkingDir());

			ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(file);

			// Standard error stays separate so the error reader can tell error lines from output
			// and flag them.
			pb.redirectErrorStream(false);
			
			this.externalProgramProcess = pb.start();

			// The sinks are wrapped afresh on every start, so streams set between runs take effect
			// on the next run.
			if(this.outputWritter != null)
				this.outputWritterBuffer = new BufferedOutputStream(this.outputWritter);
			if(this.errorWritter != null)
				this.errorWritterBuffer = new BufferedOutputStream(this.errorWritter);
			
			this.running = true;

			//Create treads for input and output to be able to add a PrintWriter to write
			//to different elements.
			
			//Error stream - Runnable
			this.errorAppender = new Thread() 
			{
				public void run() 
				{
					InputStream errorReader = externalProgramProcess.getErrorStream();

					InputStreamReader iSReader = new InputStreamReader(errorReader);
					BufferedReader bReader = new BufferedReader(iSReader, 100);
					String line = null;
					try 
					{
						while ((line = bReader.readLine()) != null)
						{
							if(errorWritterBuffer != null)
							{
								errorWritterBuffer.write(line.getBytes());
								// The platform separator is appended because readLine strips the
								// original line terminator.
								errorWritterBuffer.write(System.getProperty("line.separator").getBytes());
							}
							else
								System.err.println(line);
							// Any line on standard error marks the run as failed and errorMessage
							// keeps only the last such line; e.g. a process that prints two
							// warnings and exits normally still makes start(true) return false,
							// with the second warning as the message.
							errorOnProcess = true;
							errorMessage = line;
						}
						if(errorWritterBuffer != null)
							errorWritterBuffer.flush();
						bReader.close();
					}
					catch (IOException e) 
					{
						errorOnProcess = true;
						errorMessage = "Problem reading spawn input" + e.getMessage();
					}
				}
			};
			this.errorAppender.start();
			
			//Output stream - Runnable
			this.outputAppender = new Thread()
			{
				public void run()
				{
					InputStream outputReader = externalProgramProcess.getInputStream();

					InputStreamReader iSReader = new InputStreamReader(outputReader);
					BufferedReader bReader = new BufferedReader(iSReader, 100);
					String line = null;
					try 
					{
						while ((line = bReader.readLine()) != null)
						{
							// With no output sink the lines are read and dropped, which keeps the
							// output pipe drained.
							if(outputWritterBuffer != null)
							{
								outputWritterBuffer.write(line.getBytes());
								outputWritterBuffer.write(System.getProperty("line.separator").getBytes());
							}
						}
						if(outputWritterBuffer != null)
							outputWritterBuffer.flush();
						bReader.close();
					}
					catch (IOException e) 
					{
						errorOnProcess = true;
						errorMessage = "Problem reading spawn input" + e.getMessage();
					}
				}
			};
			this.outputAppender.start();
			
			//Wait to the process to finish to continue.
			if(!wait)
			{
				// Clears the running flag once the process ends.
				new TerminationHandler().start();
				// Without waiting, the result reflects only errors seen so far; getErrorOnProcess
				// gives the later outcome.
				return !this.errorOnProcess;
			}
			try 
			{
				// Joining both readers after waitFor means every line has been written and flushed
				// to the sinks before errorOnProcess is read.
				this.externalProgramProcess.waitFor();
				this.errorAppender.join();
				this.outputAppender.join();
			}
			catch (InterruptedException e) 
			{
				// Reset interrupted state
				Thread.currentThread().interrupt();
				this.externalProgramProcess.destroy();
				this.running = false;
				this.errorOnProcess = true;
				this.errorMessage = "Process interrupted";
				return false;
			}
			
			//Once the process has finished we close the streams.
			this.running = false;
			// Closing the three pipes after the readers finish releases the process handles.
			this.externalProgramProcess.getInputStream().close();
			this.externalProgramProcess.getOutputStream().close();
			this.externalProgramProcess.getErrorStream().close();
			
			return !this.errorOnProcess;
		}
		catch (SWTException e) 
		{
			this.errorOnProcess = true;
			this.errorMessage = "Error launching process: " + e.getMessage();
			// Launch failures, e.g. pb.start throwing IOException for a missing executable, return
			// false with errorMessage prefixed "Error launching process: ".
			return false;
		}
		catch (IOException e) 
		{
			this.errorOnProcess = true;
			this.errorMessage = "Error launching process: " + e.getMessage();
			return false;
		}
	}

	public void setOutputWritter(OutputStream out)
	{
		this.outputWritter = out;
	}

	public void setErrorWritter(OutputStream err)
	{
		this.errorWritter = err;

	}

	protected String getWorkingDir()
	{
		if(this.workingDir != null)
			return this.workingDir;
		if(command != null && command.length != 0)
		{
			// The directory is everything before the last separator of the first command element;
			// e.g. "/opt/tools/run.sh" gives "/opt/tools", and "C:\tools\run.exe" gives
			// "C:\tools". A forward slash anywhere selects the '/' branch.
			if(command[0].contains("/"))
				return command[0].substring(0, command[0].lastIndexOf("/"));
			else
				return command[0].substring(0, command[0].lastIndexOf("\\"));

		}
		else
			return null;
	}


	public InputStream getInputputStream()
	{
		if(this.externalProgramProcess != null)
			return this.externalProgramProcess.getInputStream();
		else
			return null;
	}

	public InputStream getErrorStream()
	{
		if(this.externalProgramProcess != null)
			return this.externalProgramProcess.getErrorStream();
		else
			return null;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Getter for the error on process flag
	 * @return boolean true if the process launch an error, false otherwise.
	 */
	public boolean getErrorOnProcess()
	{
		return this.errorOnProcess;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Waits for the process to end, marks it as not running and interrupts
	 * the output appender.
	 */
	@SuppressWarnings("serial")
	class TerminationHandler extends Thread 
	{
		public void run() 
		{
			try 
			{
				// Interruption while waiting is ignored, so running is still cleared and the
				// output reader interrupted afterwards.
				externalProgramProcess.waitFor();
			}
			catch (InterruptedException ignore) 
			{}
			running = false;
			outputAppender.interrupt();
		}
	}
}
