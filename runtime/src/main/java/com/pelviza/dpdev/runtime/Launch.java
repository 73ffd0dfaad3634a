package com.pelviza.dpdev.runtime;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the assembled IDE runtime like EclipseStarter's own main, then stops the framework and
 * ends the JVM when the application returns, as the Eclipse launcher does.
 */
public class Launch {

	public static void main(String[] args) throws Exception {
		Object result = EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
