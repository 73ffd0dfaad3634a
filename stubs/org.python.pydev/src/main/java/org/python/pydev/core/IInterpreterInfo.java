/* Stand-in for PyDev's IInterpreterInfo: only the members DPDev calls. */
package org.python.pydev.core;

/**
 * A configured local Python interpreter.
 */
public interface IInterpreterInfo {

	/**
	 * @return the name given to the interpreter, or its executable path when it has no name.
	 */
	String getName();

	/**
	 * @return the path of the interpreter's executable.
	 */
	String getExecutableOrJar();

	/**
	 * @return the interpreter's version, such as "3.11.2", or "" when unknown.
	 */
	String getVersion();
}
