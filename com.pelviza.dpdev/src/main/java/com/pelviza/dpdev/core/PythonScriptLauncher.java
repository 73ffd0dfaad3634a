package com.pelviza.dpdev.core;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is in charge of launching the python scripts to be executed.
 */
public class PythonScriptLauncher {
		
	/**
	 * The python interpreter
	 */
	private String interpreter;
	
	/**
	 * The python interpreter args
	 */
	private String [] iArgs;
	
	/**
	 * Python script
	 */
	private String pythonScript;
	
	/**
	 * executed from the specified directory (working directory)
	 */
	private String workingDir;
	
	/**
	 * The args for the python script
	 */
	private String [] args;
	
	/**
	 * The process of the python script
	 */
	private ExternalProgram process;
	
	/**
	 * The error message 
	 */
	private String errorMessage="";
	
	/** The streams the process output and error are written to */
	private OutputStream outputWritter,errorWritter;

	/**
	 * Constructor for the PythonScriptLauncher with the specified params
	 * @param pythonScript the python script to be executed
	 * @param workingDir  Python script is executed from the specified directory 
	 * @param interpreterName the name of the interpreter
	 */
	public PythonScriptLauncher(String pythonScript,String workingDir, String interpreterName) {
		this.pythonScript=pythonScript;
		this.args=new String [0];
		this.interpreter=interpreterName;
		if (interpreterName==null) {
			setDefaultPythonInterpreter();
		}
		//no interpreter args, python is followed by the script to be launched
		this.iArgs=new String [0];
		this.workingDir=workingDir;
	}
	
	/**
	 * Constructor with the specified params
	 * @param pythonScript the python script to be executed
	 * @param args the parameters of the python script
	 * @param interpreter the name of the interpreter
	 * @param iArgs the parameters for the python interpreter
	 * @param workingDir  Python script is executed from the specified directory
	 */
	public PythonScriptLauncher(String pythonScript,String []args,String interpreter,String[] iArgs,String workingDir) {
		this.pythonScript=pythonScript;
		this.args=args;
		this.interpreter=interpreter;
		this.iArgs=iArgs;
		if (interpreter==null) {
			setDefaultPythonInterpreter();
		}
		this.workingDir=workingDir;
	}
	
	/**
	 * The default python interpreter is applied
	 */
	public void setDefaultPythonInterpreter(){
		try {
			// A null default keeps the current interpreter. Any exception also leaves it
			// unchanged, so it may stay null.
			if (DPDevPlugin.getDefault().getDefaultPythonInterpreter()!=null ) {
				interpreter=DPDevPlugin.getDefault().getDefaultPythonInterpreter();
			}
		}catch(Exception e) {
			//Do nothing
		}
		
	}
	
	/**
	 * Constructor of the class with the specified params
	 */
	public PythonScriptLauncher(String pythonScript,String []args,String interpreterName) {
		
		this.pythonScript=pythonScript;
		this.args=args;
		this.interpreter=interpreterName;
		if (interpreterName==null) {
			setDefaultPythonInterpreter();
		}
		this.iArgs=new String [0];
		this.workingDir=null;
	}
	
	/**
	 * Adds the args to the python script 
	 * @param args the args
	 */
	public void setArgs(String[] args) {
		this.args=args;
	}
	
	/**
	 * Starts the python script with the configured args
	 * @return 
	 *        true if the script launch works properly <br>
	 *        false if the script launch fails 
	 */
	public boolean launchScript() {
		// Cleared so a failure from an earlier launch is not reported for this one.
		errorMessage="";
		//process the parameters of the python script
		String[] command=new String[args.length+iArgs.length+2];
		// An empty string counts as no interpreter, the same as null. In that case no process is
		// started and getError returns the message set below.
		if (interpreter!=null&&!interpreter.equals("")) {
			command[0]=interpreter;
			
			//Parameters for the python interpreter
			for (int i =1;i<iArgs.length+1;i++) {
				if (DPDevPlugin.isWindows()) {
					// Every separator in every arg is turned into the platform one, even in args
					// that are not paths. The script path itself is left as given.
					command[i]=iArgs[i-1].replace("/", "\\");
				} else {
					command[i]=iArgs[i-1].replace("\\", "/");
				}
			}
			
			command[iArgs.length+1]=pythonScript;
			
			//Adds the parameters of the script to be executed
			for (int i =iArgs.length+2;i<command.length;i++) {
				if (DPDevPlugin.isWindows()) {
					command[i]=args[i-iArgs.length-2].replace("/", "\\");
				} else {
					command[i]=args[i-iArgs.length-2].replace("\\", "/");
				}
			}
		} else {
			errorMessage="Error: No Python Interpreter configured";
			return false;
		}
		
		//Execute the python script
		process=new ExternalProgram(command,workingDir);
		// The writers are read only here, so they must be set before launchScript to affect this
		// process.
		process.setOutputWritter(outputWritter);
		process.setErrorWritter(errorWritter);
		return process.start();

	}
	
	/**
	 * Stops the current execution of the script
	 */
	public void stopScript() {
		// Does nothing if no script was launched or it has already finished.
		if (process!=null) {
			if (process.isRunning()) {
				process.stopExternalProgramm();
			}
		}
	}
	
	/**
	 * Set the interpreter to execute the script
	 * @param interpreter
	 */
	public void setInterpreter(String interpreter) {
		this.interpreter=interpreter;
	}
	
	/**
	 * Checks if the script is running
	 * @return true is they are runnnig
	 *         false if the script is not running
	 */
	public boolean isScriptRunning() {
		if (process!=null) {
			return process.isRunning();
		}
		return false;
	}
	
	/**
	 * Gets the input stream of the executed script
	 * @return the inpuut stream of the executed process
	 *         null if there is no process
	 */
	public InputStream getScriptInputStream() {
		// Null until launchScript has created a process.
		if (process!=null) {
			return process.getInputputStream();
		}
		return null;
	}
	
	/**
	 * Sets the outputWriter of the process
	 * @param outputWritter
	 */
	public void setOutputWritter(OutputStream outputWritter) {
		this.outputWritter=outputWritter;
	}
	
	/**
	 * Sets the errorWritter of the process
	 * @param errorWritter
	 */
	public void setErrorWritter(OutputStream errorWritter) {
		this.errorWritter=errorWritter;
	}
	
	/**
	 * Gets the error of the execution of the python script
	 * @return the error message 
	 *         null if there is no error
	 */
	public String getError(){
		// A launcher error takes priority over a process error. The result is null when neither
		// exists or nothing was launched.
		if (errorMessage.equals("")) {
			if(process!=null) {
				 if(process.getErrorOnProcess()) {
					 return process.getErrorMessage();
				 }
			 } else {
				 return null; 
			 }
		} else {
			return errorMessage;
		}
			
		return null;
	}

}
