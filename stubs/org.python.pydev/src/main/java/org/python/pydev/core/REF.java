/* Stand-in for PyDev's REF: only the members DPDev calls. */
package org.python.pydev.core;

import java.io.File;

/**
 * File helpers.
 */
public class REF {

	/**
	 * @return the absolute path of the file.
	 */
	public static String getFileAbsolutePath(File file) {
		return file.getAbsolutePath();
	}
}
