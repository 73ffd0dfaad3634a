package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.dpdev.ui.editors.YMLSmartEditor;

/**
 * The YML editor of DIA configuration files, opened on a .yml file of a project whose DIA folder
 * is the stand-in install's DIA 1.4 with its element templates.
 */
public class YMLEditorTest {

	static final String YML = "devices:\n"
			+ "  - name: xbee_device_manager0\n"
			+ "    driver: devices.xbee.xbee_device_manager:XBeeDeviceManager\n"
			+ "  - name: sensor0\n"
			+ "    driver: devices.xbee.xbee_devices.xbee_sensor:XBeeSensor\n"
			+ "    settings:\n"
			+ "        xbee_device_manager: \"xbee_device_manager0\"\n"
			+ "        extended_address: \"00:13:a2:00:40:0a:11:22!\"\n"
			+ "        sample_rate_ms: 1000\n"
			+ "presentations:\n"
			+ "  - name: console0\n"
			+ "    driver: presentations.console.console:Console\n"
			+ "    settings:\n"
			+ "        port: 4146\n"
			+ "tracing:\n"
			+ "    default_level: \"debug\"\n";

	private IFile file;
	private YMLSmartEditor editor;

	@Before
	public void makeProject() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ymlproject");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		new DIAPrjDescriptor(project).setProjectValue("Dia_path", new File(UI.installFolder(), "Dia/1.4").getPath());
		file = project.getFile("dia.yml");
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(YML.getBytes(StandardCharsets.UTF_8)), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(YML.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		editor = UI.sync(() -> (YMLSmartEditor) IDE.openEditor(page(), file));
	}

	@After
	public void close() throws Exception {
		UI.sync(() -> page().closeAllEditors(false));
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The texts of the tree: each root item, then its children indented. */
	private List<String> tree() throws Exception {
		return UI.sync(() -> {
			List<String> texts = new ArrayList<>();
			editor.getGraphicEditor().getMainComposite().elementsViewer.expandToLevel(2);
			for (TreeItem root : editor.getGraphicEditor().getMainComposite().elementsViewer.getTree().getItems()) {
				texts.add(root.getText());
				for (TreeItem child : root.getItems()) {
					texts.add("  " + child.getText());
				}
			}
			return texts;
		});
	}

	private String source() throws Exception {
		return UI.sync(() -> editor.getSourceEditor().getDocumentProvider()
				.getDocument(editor.getSourceEditor().getEditorInput()).get());
	}

	@Test
	public void opensAYmlFileOnTheGraphicAndSourcePages() throws Exception {
		assertEquals(0, (int) UI.sync(() -> editor.getActivePage()));
		String tree = tree().toString();
		System.out.println(tree);
		assertTrue(tree, tree.startsWith("[Devices,   XBee Device Manager ... [xbee_device_manager0],   XBee Sensor ... [sensor0]"));
		assertTrue(tree, tree.contains("Loggers, Presentations,   Console ... [console0], Services, Tracing"));
		UI.sync(() -> {
			editor.changePage(1);
			return null;
		});
		assertTrue(source(), source().contains("sensor0"));
	}
}
