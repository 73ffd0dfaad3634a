package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.ui.IStartup;
import org.junit.Test;

/**
 * With their RefreshDoc markers present, the DIA documentation's start-up step writes the DIA
 * table of contents and index from the toc_<version>.xml files, and the references table of
 * contents of the main documentation from the install folder's Doc/<part>/info.txt files.
 */
public class DocIndexTest {

	@Test
	public void rebuildsTheDocumentationIndexAtStart() throws Exception {
		File diaDoc = FileLocator.getBundleFileLocation(Platform.getBundle("com.pelviza.dpdev.dia.doc")).get();
		File mainDoc = FileLocator.getBundleFileLocation(Platform.getBundle("com.pelviza.dpdev.doc")).get();
		// The markers the bundles ship with, or again if the start-up step already ran.
		new File(diaDoc, "RefreshDoc").createNewFile();
		new File(mainDoc, "RefreshDoc").createNewFile();
		IStartup generator = null;
		for (IConfigurationElement startup : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
			if (startup.getContributor().getName().equals("com.pelviza.dpdev.dia.doc")) {
				generator = (IStartup) startup.createExecutableExtension("class");
			}
		}
		generator.earlyStartup();

		assertFalse(new File(diaDoc, "RefreshDoc").exists());
		assertFalse(new File(mainDoc, "RefreshDoc").exists());
		String diaToc = Files.readString(new File(diaDoc, "idigidiatoc.xml").toPath());
		assertTrue(diaToc, diaToc.contains("<topic label=\"iDigi Dia 1.4 documentation\" href=\"html/1.4/index.html\"/>"));
		String index = Files.readString(new File(diaDoc, "html/index.html").toPath());
		assertTrue(index, index.contains("href=\"1.4/index.html\">iDigi Dia 1.4 documentation</a>"));
		String references = Files.readString(new File(mainDoc, "html/xml/referencestoc.xml").toPath());
		assertTrue(references, references.contains("<topic label='2. Python on the gateway' href='PLUGINS_ROOT/com.pelviza.dpdev.doc/Doc/python/index.html' id='python_reference'/>"));

		// Help > Help Contents lists the generated entries.
		StringBuilder labels = new StringBuilder();
		for (IToc toc : HelpSystem.getTocs()) {
			labels.append(toc.getLabel()).append(": ");
			for (ITopic topic : toc.getTopics()) {
				labels.append(topic.getLabel()).append(", ");
				for (ITopic sub : topic.getSubtopics()) {
					labels.append(sub.getLabel()).append(", ");
				}
			}
			labels.append('\n');
		}
		assertTrue(labels.toString(), labels.indexOf("iDigi Dia Documentation: iDigi Dia 1.4 documentation") >= 0);
		assertTrue(labels.toString(), labels.indexOf("2. Python on the gateway") >= 0);
	}
}
