/* Stand-in for PyDev's SimplePythonRunner: only the members DPDev calls. */
package org.python.pydev.runners;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.python.pydev.core.Tuple;

/**
 * Runs a Python script with a given interpreter and collects its output.
 */
public class SimplePythonRunner {

	/**
	 * Runs {@code interpreter script args...} and waits for it to end. The process gets
	 * PYTHONIOENCODING=utf-8 and both outputs are decoded as UTF-8.
	 *
	 * @param interpreter path of the Python executable.
	 * @param script script to run, or null to pass only the arguments.
	 * @param args further arguments, or null.
	 * @param workingDir working directory, or null for the current one.
	 * @param project accepted for the callers' signature; not used.
	 * @param monitor cancelling it kills the process; may be null.
	 * @return Tuple(standard output, error output). When the process cannot be started, o1 is ""
	 *         and o2 tells why.
	 */
	public Tuple<String, String> runAndGetOutputWithInterpreter(String interpreter, String script, String[] args,
			File workingDir, IProject project, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		List<String> command = new ArrayList<>();
		command.add(interpreter);
		if (script != null) {
			command.add(script);
		}
		if (args != null) {
			command.addAll(Arrays.asList(args));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null) {
			builder.directory(workingDir);
		}
		builder.environment().put("PYTHONIOENCODING", "utf-8");

		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			return new Tuple<>("", "Unable to run " + command + ": " + e.getMessage());
		}
		monitor.beginTask("Running " + interpreter, IProgressMonitor.UNKNOWN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		try {
			process.getOutputStream().close();
		} catch (IOException e) {
			// Nothing is written to the process anyway.
		}
		Thread outReader = drain(process.getInputStream(), out);
		Thread errReader = drain(process.getErrorStream(), err);
		try {
			while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (monitor.isCanceled()) {
					process.destroyForcibly();
					break;
				}
			}
			outReader.join();
			errReader.join();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		} finally {
			monitor.done();
		}
		return new Tuple<>(out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
	}

	// Copies the stream into the buffer on a daemon thread, until the stream ends.
	private static Thread drain(InputStream in, ByteArrayOutputStream into) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try (InputStream input = in) {
				int read;
				while ((read = input.read(buffer)) != -1) {
					into.write(buffer, 0, read);
				}
			} catch (IOException e) {
				// The process ended or was killed; keep what was read.
			}
		}, "Python output reader");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
