package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.junit.Test;

import com.pelviza.dpdev.debug.internal.core.RemoteProcessFactory;

/**
 * The Debug view's process of a program on a Linux gateway, made by DPDev's process factory as a
 * Linux gateway launch makes it: it watches the program over SSH (pidof), ends when the program
 * ends and kills it on terminate. The gateway is this machine, its SSH server Apache MINA SSHD
 * running the commands here, on the port the SSH port setting names.
 */
public class RemoteProcessTest {

	@Test
	public void seesTheProgramEndAndKillsItOnTerminate() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// ganymed-ssh2 speaks only the older key exchanges and ssh-rsa
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(new ArrayList<>(BuiltinSignatures.VALUES));
		sshd.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && "dbps".equals(password));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		System.setProperty(RemoteProcessFactory.PROPERTY_SSH_PORT, "" + sshd.getPort());
		List<IProcess> terminated = new ArrayList<>();
		IDebugEventSetListener listener = events -> {
			synchronized (terminated) {
				for (DebugEvent event : events) {
					if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IProcess) {
						terminated.add((IProcess) event.getSource());
					}
				}
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			// the program, under a name of its own so that pidof lists only these
			File program = new File(Files.createTempDirectory("gateway").toFile(), "dpdevsleep");
			Files.copy(Paths.get("/bin/sleep"), program.toPath(), StandardCopyOption.COPY_ATTRIBUTES);

			Process ending = new ProcessBuilder(program.getPath(), "60").start();
			IProcess first = remoteProcess(ending.pid());
			Thread.sleep(1500);
			assertTrue(first.canTerminate());
			ending.destroy();
			waitForTerminate(terminated, first);

			Process running = new ProcessBuilder(program.getPath(), "60").start();
			IProcess second = remoteProcess(running.pid());
			second.terminate();
			assertTrue("the program still runs", running.waitFor(10, TimeUnit.SECONDS));
			waitForTerminate(terminated, second);
			assertEquals(0, second.getExitValue());
		} finally {
			DebugPlugin.getDefault().removeDebugEventListener(listener);
			System.clearProperty(RemoteProcessFactory.PROPERTY_SSH_PORT);
			sshd.stop(true);
		}
	}

	/** The process of the program with this PID, as a Linux gateway launch registers it. */
	static IProcess remoteProcess(long pid) throws Exception {
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.pelviza.dpdev.debug.DigiPythonAppLaunchConfiguration").newInstance(null, "gateway");
		config.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "com.pelviza.dpdev.debug.remoteProcessFactory");
		Map<String, String> attributes = new HashMap<>();
		attributes.put(IProcess.ATTR_PROCESS_TYPE, "com.pelviza.dpdev.debug.ui.remoteProcess");
		attributes.put("com.pelviza.dpdev.debug.remoteProcessName", "dpdevsleep");
		attributes.put("com.pelviza.dpdev.debug.remoteProcessID", "" + pid);
		attributes.put("com.pelviza.dpdev.debug.deviceIP", "127.0.0.1");
		attributes.put("com.pelviza.dpdev.debug.deviceUser", "root");
		attributes.put("com.pelviza.dpdev.debug.devicePassword", "dbps");
		Launch launch = new Launch(config, "run", null);
		IProcess process = DebugPlugin.newProcess(launch, null, "dpdsrv.py", attributes);
		assertNotNull("no process from the factory", process);
		assertEquals(process, launch.getProcesses()[0]);
		return process;
	}

	static void waitForTerminate(List<IProcess> terminated, IProcess process) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		synchronized (terminated) {
			while (!terminated.contains(process)) {
				long left = end - System.currentTimeMillis();
				assertTrue("no TERMINATE event", left > 0);
				terminated.wait(Math.min(left, 200));
			}
		}
		assertTrue(process.isTerminated());
	}
}
