/*
 * Checks that every listed DPDev bundle is present and that every bundle whose name starts with
 * com.pelviza is resolved, starts and can load its declared activator class.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The IDE runtime holds every DPDev bundle, resolved, and each one starts with its activator. */
public class BundlesStartTest {

	private static final String[] BUNDLES = { "com.pelviza.dpdev", "com.pelviza.dpdev.build", "com.pelviza.dpdev.ui",
			"com.pelviza.dpdev.debug", "com.pelviza.dpdev.dia.doc", "com.pelviza.dpdev.projects.sample" };

	@Test
	public void everyDPDevBundleResolvesAndStarts() throws Exception {
		for (String id : BUNDLES) {
			assertNotNull(id + " is in the runtime", Platform.getBundle(id));
		}
		List<String> pelviza = new ArrayList<>();
		for (Bundle bundle : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
			if (bundle.getSymbolicName().startsWith("com.pelviza")) {
				pelviza.add(bundle.getSymbolicName());
				// INSTALLED is the state of a bundle whose dependencies did not resolve.
				assertTrue(bundle.getSymbolicName() + " resolved", bundle.getState() != Bundle.INSTALLED);
				bundle.start();
				assertEquals(bundle.getSymbolicName() + " active", Bundle.ACTIVE, bundle.getState());
				String activator = bundle.getHeaders().get("Bundle-Activator");
				if (activator != null) {
					// loadClass throws when the activator named in the manifest is missing.
					assertNotNull(activator, bundle.loadClass(activator));
				}
			}
		}
		// Every listed id starts with com.pelviza, so passing needs at least one more such bundle
		// than the six listed.
		assertTrue(pelviza.toString(), pelviza.size() > BUNDLES.length);
	}
}
