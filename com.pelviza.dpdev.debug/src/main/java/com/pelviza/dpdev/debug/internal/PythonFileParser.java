package com.pelviza.dpdev.debug.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * =======================================================================
 * This file conatines the class needed for the Python file parsing. Its
 * responsibility is the analysis of the Python file to determine certaing
 * features and values needed for the application.
 * =======================================================================
 */
public class PythonFileParser {

	/**
	 * Only lines whose trimmed text starts with this are skipped as comments; a "#" after code
	 * does not make the line a comment.
	 */
	private static final String	COMMENT_CHAR	= "#";	//$NON-NLS-1$
	private static final String	COMMENT_BLOCK	= "\"\"\"";	//$NON-NLS-1$

	private File				pythonFile;
	private String				errorMessage	= "";	//$NON-NLS-1$

	public PythonFileParser(File pythonFile) {
		this.pythonFile = pythonFile;

	}

	/**
	 * Looks for the first line of the Python script that is relevant to make a brake point when debugging.
	 * For example: the comments are to be ignored
	 * 
	 * @return the line where to make a brake point when debugging
	 */
	public int getFirstCodeLine() {

		FileReader frStore = null;
		BufferedReader brStore = null;

		String incomming = ""; //$NON-NLS-1$
		boolean bSearch;
		// Starts at -1 so that the increment on open brings it to 0, and the first line read
		// counts as 1. The result is 1-based, and -1 means the file is missing.
		int lineCount = -1;
		boolean commentBlockFound = false;

		if (pythonFile != null && pythonFile.exists()) {
			try {
				frStore = new FileReader(pythonFile);
				brStore = new BufferedReader(frStore);

				lineCount++;
				bSearch = true;
				while (bSearch) {
					incomming = brStore.readLine();
					if (incomming != null)
						incomming = incomming.trim();
					// This also counts the final null read, so a file of three comment lines
					// returns 4.
					lineCount++;
					if (incomming == null) {
						bSearch = false;
						brStore.close();
						frStore.close();
					} else if (incomming.startsWith(COMMENT_BLOCK)) {
						// A closing quote line ends the block, but a second triple quote on the
						// same line reopens it.
						if (commentBlockFound) {
							commentBlockFound = false;
							if (incomming.substring(incomming.indexOf(COMMENT_BLOCK) + COMMENT_BLOCK.length())
									.contains(COMMENT_BLOCK)) {
								commentBlockFound = true;
								continue;
							}
						} else {
							commentBlockFound = true;
							// An opening line that also ends with triple quotes, as in """text""",
							// is a one-line docstring. A bare """ leaves the block open.
							if (incomming.substring(incomming.indexOf(COMMENT_BLOCK) + COMMENT_BLOCK.length())
									.endsWith(COMMENT_BLOCK))
								commentBlockFound = false;
							continue;
						}
					} else {
						// We are looy for valid lines of code (not just comments or empty lines)
						if (incomming.startsWith(COMMENT_CHAR) || incomming.length() == 0)
							continue;
						// Inside a block, a line ending in triple quotes closes it and is not
						// taken as code.
						if (commentBlockFound) {
							if (incomming.endsWith(COMMENT_BLOCK))
								commentBlockFound = false;
						} else
							bSearch = false;
					}
				}
				brStore.close();
				frStore.close();
			} catch (FileNotFoundException fne) {
				errorMessage = "Python file " + pythonFile.getName() + " doesn't exist.";
				return -1;
			} catch (IOException ioe) {
				errorMessage = ioe.getMessage();
				return -1;
			}
		} else {
			errorMessage = "Python file " + pythonFile.getName() + " doesn't exist.";
			return lineCount;
		}
		return lineCount;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
