/*
 * Holds fragments of Python source as constants: module names, punctuation, and prefixes for calls
 * such as pydevd.settrace, sys.path.insert and os.path.join. They can be joined into script lines.
 * Apart from WHITE_SPACE, no fragment starts or ends with a space, so the caller supplies any
 * spacing between pieces.
 */
package com.pelviza.dpdev.build;

public interface PythonScriptsConstants {
	
	final static String IMPORT_LABEL = "import"; //$NON-NLS-1$
	final static String WHITE_SPACE = " "; //$NON-NLS-1$
	final static String PYDEVD_LABEL = "pydevd"; //$NON-NLS-1$
	final static String THREADING_LABEL = "threading"; //$NON-NLS-1$
	final static String TIME_LABEL = "time"; //$NON-NLS-1$
	final static String COLON = ":"; //$NON-NLS-1$
	final static String COMMA = ","; //$NON-NLS-1$
	final static String DOT = "."; //$NON-NLS-1$
	final static String BRACKET_START = "("; //$NON-NLS-1$
	final static String BRACKET_END = ")"; //$NON-NLS-1$
	final static String SQUARE_BRACKET_START = "["; //$NON-NLS-1$
	final static String SQUARE_BRACKET_END = "]"; //$NON-NLS-1$
	final static String QUOTE = "'"; //$NON-NLS-1$
	final static String EQUAL = "="; //$NON-NLS-1$
	final static String IF_NOT_IS_DIR = "if not os.path.isdir"; //$NON-NLS-1$
	final static String ELSE_LABEL = "else:"; //$NON-NLS-1$
	final static String SET_TRACE_LABEL = "pydevd.settrace"; //$NON-NLS-1$
	final static String SYS_PATH_INSERT_LABEL = "sys.path.insert"; //$NON-NLS-1$
	final static String OS_PATH_JOIN_LABEL = "os.path.join"; //$NON-NLS-1$
	/**
	 * Unlike its neighbours, this is a whole expression, with its argument and brackets already in
	 * place.
	 */
	final static String OS_PATH_ABSPATH_LABEL = "os.path.abspath('.')"; //$NON-NLS-1$
	/**
	 * These keyword-argument labels end in "=" so a value is appended directly, e.g. SUSPEND_LABEL
	 * + FALSE_LABEL gives "suspend=False".
	 */
	final static String SUSPEND_LABEL = "suspend="; //$NON-NLS-1$
	final static String STDOUT_TO_SERVER_LABEL = "stdoutToServer="; //$NON-NLS-1$
	final static String STDERR_TO_SERVER_LABEL = "stderrToServer="; //$NON-NLS-1$
	final static String TRACE_ONLY_CURRENT_THREAD_LABEL = "trace_only_current_thread="; //$NON-NLS-1$
	final static String EXEC_FILE_LABEL = "execfile"; //$NON-NLS-1$
	final static String WHILE_LABEL = "while True:"; //$NON-NLS-1$
	final static String SLEEP_LABEL = "time.sleep"; //$NON-NLS-1$
	final static String TRUE_LABEL = "True"; //$NON-NLS-1$
	final static String FALSE_LABEL = "False"; //$NON-NLS-1$


}
