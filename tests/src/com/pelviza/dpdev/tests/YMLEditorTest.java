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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelviza.dpdev.build.descriptors.DIAPrjDescriptor;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.dpdev.diaelements.ElementSetting;
import com.pelviza.dpdev.ui.dialogs.XBeeDevicesDialog;
import com.pelviza.dpdev.ui.editors.YMLSmartEditor;
import com.pelviza.dpdev.ui.editors.dialogs.AddYMLElement;
import com.pelviza.dpdev.ui.editors.dialogs.ElementDescriptionDialog;
import com.pelviza.dpdev.ui.editors.internal.CategoriesHandler;
import com.pelviza.dpdev.ui.editors.internal.EditElementsComposite;

/**
 * The YML editor of DIA configuration files, opened on a .yml file of a project whose DIA folder
 * is the stand-in install's DIA 1.4 with its element templates.
 */
public class YMLEditorTest {

	/**
	 * Two devices, one presentation and tracing; sensor0's settings name xbee_device_manager0, the
	 * link several tests rename, move or check.
	 */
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

	/** A file without devices, to which the graphic page adds them. */
	static final String CONSOLE_ONLY = "presentations:\n"
			+ "  - name: console0\n"
			+ "    driver: presentations.console.console:Console\n"
			+ "    settings:\n"
			+ "        port: 4146\n";

	private IFile file;
	/**
	 * Set only by the XBee test; close deletes it when it is not null.
	 */
	private IRemoteConfiguration configuration;
	private YMLSmartEditor editor;

	@Before
	public void makeProject() throws Exception {
		// Every test starts with YML open; those needing other content call open again, which
		// first closes this editor.
		open(YML);
	}

	private void open(String content) throws Exception {
		open("ymlproject", content);
	}

	private void open(String name, String content) throws Exception {
		// Closing every editor without saving drops the previous editor before its file contents
		// are replaced.
		UI.sync(() -> page().closeAllEditors(false));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		new DIAPrjDescriptor(project).setProjectValue("Dia_path", new File(UI.installFolder(), "Dia/1.4").getPath());
		file = project.getFile("dia.yml");
		// An existing file is overwritten in place, so the same project serves every test and run.
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		// The cast assumes .yml files open in YMLSmartEditor; any other editor gives a
		// ClassCastException.
		editor = UI.sync(() -> (YMLSmartEditor) IDE.openEditor(page(), file));
	}

	@After
	public void close() throws Exception {
		UI.sync(() -> page().closeAllEditors(false));
		if (configuration != null) {
			configuration.delete();
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The texts of the tree: each root item, then its children indented. */
	private List<String> tree() throws Exception {
		// A TreeViewer creates child items only when a parent is expanded, so the tree is expanded
		// to two levels before reading it.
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

	private EditElementsComposite composite() {
		return editor.getGraphicEditor().getMainComposite();
	}

	private CategoriesHandler handler() {
		return editor.getGraphicEditor().getCategoriesHandler();
	}

	/** Selects the category, or else the element, of that name in the tree. */
	private void select(String name) throws Exception {
		UI.sync(() -> {
			// Category names are tried first, then device names, then presentation names; a name
			// matching none leaves item null.
			Object item = handler().getCategories().getCategory(name);
			if (item == null) {
				item = handler().getDevice(name) != null ? handler().getDevice(name) : handler().getPresentation(name);
			}
			composite().elementsViewer.setSelection(new StructuredSelection(item), true);
			return null;
		});
	}

	/** The control of the setting with that label on the graphic page. */
	private <T extends Control> T setting(Class<T> type, String label) throws Exception {
		// Settings are found by the label of the ElementSetting in each control's data, not by the
		// visible widget text.
		return UI.sync(() -> find(composite().base, type, label));
	}

	/**
	 * Depth-first search returning the first match in child order, or null.
	 */
	private static <T extends Control> T find(Composite root, Class<T> type, String label) {
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && child.getData() instanceof ElementSetting
					&& ((ElementSetting) child.getData()).getLabel().equals(label)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void click(String button) throws Exception {
		UI.sync(() -> {
			UI.click(UI.find(composite().base, Button.class, button));
			return null;
		});
	}

	/** Clicks the button without waiting, as it may open dialogs; the latch opens when the click is done. */
	private CountDownLatch press(java.util.function.Supplier<Button> button) {
		// The latch opens in finally, so it opens even when the click throws; await then shows
		// whether the click, with the dialogs it opened, has returned.
		CountDownLatch done = new CountDownLatch(1);
		UI.display().asyncExec(() -> {
			try {
				UI.click(button.get());
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	/** Waits for a dialog of the type and runs the action on it in the UI thread. */
	private <D> void answer(Class<D> type, java.util.function.BiConsumer<D, Shell> action) throws Exception {
		// Shells are matched by their window data, so type is the dialog class, such as
		// MessageDialog or InputDialog.
		Shell shell = UI.waitForShell(type::isInstance, 10000);
		assertNotNull("no " + type.getSimpleName(), shell);
		UI.sync(() -> {
			action.accept(type.cast(shell.getData()), shell);
			return null;
		});
	}

	private static void button(Shell shell, String text) {
		UI.click(UI.find(shell, Button.class, text));
	}

	private String source() throws Exception {
		// The text the source editor holds, which can differ from the file until it is saved.
		return UI.sync(() -> editor.getSourceEditor().getDocumentProvider()
				.getDocument(editor.getSourceEditor().getEditorInput()).get());
	}

	@Test
	public void opensAYmlFileOnTheGraphicAndSourcePages() throws Exception {
		// Page 0 is the graphic page, active on open; page 1 is the source page.
		assertEquals(0, (int) UI.sync(() -> editor.getActivePage()));
		String tree = tree().toString();
		// Items show the template name, " ... " and the element name in brackets; tree() indents
		// children by two spaces.
		assertTrue(tree, tree.startsWith("[Devices,   XBee Device Manager ... [xbee_device_manager0],   XBee Sensor ... [sensor0]"));
		assertTrue(tree, tree.contains("Loggers, Presentations,   Console ... [console0], Services, Tracing"));
		UI.sync(() -> {
			editor.changePage(1);
			return null;
		});
		assertTrue(source(), source().contains("sensor0"));
	}

	@Test
	public void addsRenamesMovesCopiesAndRemovesElements() throws Exception {
		open(CONSOLE_ONLY);
		select("Devices");
		// Add ... opens the blocking AddYMLElement dialog, so it is pressed without waiting.
		CountDownLatch added = press(() -> UI.find(composite().base, Button.class, "Add ..."));
		answer(AddYMLElement.class, (dialog, shell) -> {
			Table templates = UI.find(shell, Table.class, null);
			// The templates are the second child of the first table's parent, not the first table
			// found.
			templates = (Table) templates.getParent().getChildren()[1];
			for (TableItem item : templates.getItems()) {
				if (item.getText().contains("XBee Sensor")) {
					templates.setSelection(item);
					templates.notifyListeners(SWT.Selection, new Event());
				}
			}
			button(shell, "OK");
		});
		// The sensor needs an XBee Device Manager, which the editor offers to add first.
		answer(MessageDialog.class, (dialog, shell) -> button(shell, "&Yes"));
		// Yes is followed by a second message, closed with OK, before the click returns.
		answer(MessageDialog.class, (dialog, shell) -> button(shell, "OK"));
		assertTrue(added.await(10, TimeUnit.SECONDS));
		assertTrue(UI.sync(() -> editor.isDirty()));
		// The new sensor's XBee device manager setting names the manager the editor added.
		assertEquals("xbee_device_manager0", handler().getDevice("sensor0").getSettingFromLabel("XBee device manager").getValue());
		String tree = tree().toString();
		assertTrue(tree, tree.startsWith("[Devices,   XBee Device Manager ... [xbee_device_manager0],   XBee Sensor ... [sensor0]"));

		// A name already used in the category is renamed by the editor.
		select("sensor0");
		UI.sync(() -> {
			// A key event comes before the text change, as when typing.
			composite().name.notifyListeners(SWT.KeyDown, new Event());
			composite().name.setText("xbee_device_manager0");
			return null;
		});
		// The 1.5-second sleep and an empty sync give the editor time to act on the name and run
		// pending UI events before the check.
		Thread.sleep(1500);
		UI.sync(() -> null);
		// Renaming sensor0 to xbee_device_manager0 clashes, so the editor appends "0", giving
		// xbee_device_manager00.
		assertNotNull(handler().getDevice("xbee_device_manager00"));

		select("xbee_device_manager00");
		click("Move Up");
		// Moving the renamed sensor up puts it first under Devices, ahead of the manager.
		assertTrue(tree().toString(), tree().toString().startsWith("[Devices,   XBee Sensor ... [xbee_device_manager00],   XBee Device Manager"));

		// Copy and paste from the tree's menu adds a copy under a free name.
		UI.sync(() -> {
			for (String text : new String[] { "Copy", "Paste" }) {
				// SWT.Show is sent before each pass so the menu's items match the current
				// selection, as when the menu opens.
				composite().elementsViewer.getTree().getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem item : composite().elementsViewer.getTree().getMenu().getItems()) {
					if (item.getText().equals(text)) {
						item.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
			return null;
		});
		// The pasted copy of xbee_device_manager00 gets the free name sensor0, left unused by the
		// rename.
		assertNotNull(handler().getDevice("sensor0"));

		select("xbee_device_manager00");
		click("Remove");
		// Removing it leaves the manager and the pasted sensor0.
		assertEquals(null, handler().getDevice("xbee_device_manager00"));

		UI.sync(() -> {
			editor.doSave(null);
			return null;
		});
		assertFalse(UI.sync(() -> editor.isDirty()));
		String saved = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// sensor0's setting still names xbee_device_manager0, while the removed name must be gone.
		assertTrue(saved, saved.contains("sensor0") && saved.contains("xbee_device_manager0") && !saved.contains("xbee_device_manager00"));
		UI.sync(() -> {
			editor.changePage(1);
			return null;
		});
		// After a save, the source page shows exactly the file's text.
		assertEquals(saved, source());
	}

	/**
	 * Sets the text of the setting with that label, a Text or else a StyledText; another control
	 * type fails the cast.
	 */
	private void type(Class<? extends Control> type, String label, String value) throws Exception {
		UI.sync(() -> {
			Control control = find(composite().base, type, label);
			assertNotNull(label, control);
			if (control instanceof Text) {
				((Text) control).setText(value);
			} else {
				((org.eclipse.swt.custom.StyledText) control).setText(value);
			}
			return null;
		});
	}

	private String error() throws Exception {
		return UI.sync(() -> editor.getGraphicEditor().getError());
	}

	@Test
	public void editsSettingsOfEachKindAndSaves() throws Exception {
		select("sensor0");
		// 70000 is out of the setting's range, so the editor shows an error and adds one YML
		// problem marker; 2000 clears both.
		type(Text.class, "Sample rate", "70000");
		assertTrue(error(), error().contains("'Sample rate' setting value is out of range"));
		IMarker[] markers = file.findMarkers("com.pelviza.dpdev.YMLProblemMarker", true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("out of range"));
		type(Text.class, "Sample rate", "2000");
		assertEquals(null, error());
		assertEquals(0, file.findMarkers("com.pelviza.dpdev.YMLProblemMarker", true, IResource.DEPTH_ZERO).length);

		type(Text.class, "Offset", "1.5");
		type(org.eclipse.swt.custom.StyledText.class, "Startup code", "            mode: fast");
		UI.sync(() -> {
			// The "True" button is found beside the Sleep control, selected and then clicked so
			// listeners see the new state.
			Button yes = UI.find(setting(Button.class, "Sleep").getParent(), Button.class, "True");
			yes.setSelection(true);
			UI.click(yes);
			Combo units = setting(Combo.class, "Units");
			// Combo.select sends no event, so Selection is sent by hand for the editor to record
			// the choice.
			units.select(units.indexOf("F"));
			units.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		CountDownLatch added = press(() -> UI.find(composite().base, Button.class, "Add channel..."));
		answer(InputDialog.class, (dialog, shell) -> {
			UI.find(shell, Text.class, null).setText("temperature");
			button(shell, "OK");
		});
		assertTrue(added.await(10, TimeUnit.SECONDS));
		// Add port... opens no dialog here, so it is clicked synchronously.
		click("Add port...");
		assertTrue(UI.sync(() -> editor.isDirty()));

		UI.sync(() -> {
			editor.doSave(null);
			return null;
		});
		String saved = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// Each string must appear in the saved file; the startup block starts on the line after
		// "startup: ".
		for (String value : new String[] { "sample_rate_ms: 2000", "offset: 1.5", "sleep: True", "units: \"F\"",
				"- temperature", "serial: 1", "startup: \n            mode: fast" }) {
			assertTrue(value + " in\n" + saved, saved.contains(value));
		}
		assertFalse(UI.sync(() -> editor.isDirty()));

		// Deleting the list entry from the tree's menu is an unsaved change the Source page shows.
		UI.sync(() -> {
			// The first child of Channels is the "temperature" entry added above.
			ElementSetting channel = handler().getDevice("sensor0").getSettingFromLabel("Channels").getChildren().get(0);
			composite().elementsViewer.setSelection(new StructuredSelection(channel), true);
			composite().elementsViewer.getTree().getMenu().notifyListeners(SWT.Show, new Event());
			for (MenuItem item : composite().elementsViewer.getTree().getMenu().getItems()) {
				if (item.getText().equals("Delete")) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
		assertTrue(UI.sync(() -> editor.isDirty()));
		UI.sync(() -> {
			editor.changePage(1);
			return null;
		});
		// The delete is unsaved, yet the source page already drops the entry.
		assertFalse(source(), source().contains("temperature"));
	}

	@Test
	public void keepsNumericKeysQuotedTextEmptyItemsAndDriverlessElements() throws Exception {
		// Adds a quoted label with escaped quotes and backslashes, a mapping with the numeric key
		// 1 and a list whose first item is empty, plus a service element with no driver.
		String text = YML.replace("        sample_rate_ms: 1000\n", "        sample_rate_ms: 1000\n        label: \"say \\\"hi\\\" at C:\\\\temp\"\n        thresholds:\n            1: 20\n"
				+ "        aliases:\n            - \n            - kitchen\n") + "services:\n  - name: custom0\n";
		java.util.HashMap<String, Object> devices = new java.util.HashMap<>();
		java.util.HashMap<String, Object> services = new java.util.HashMap<>();
		// Parses straight into maps without the editor, passing only the devices and services
		// maps.
		assertTrue(com.pelviza.dpdev.ui.editors.YMLParser.parseYMLStream(
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), devices, null, null, services, null));
		assertTrue(services.containsKey("custom0"));
		// The Source page shows the model as this writes it.
		String written = com.pelviza.dpdev.diautils.YMLWritter.getYMLString(devices, null, null, null, null);
		// The numeric key is written back as 1, not as a quoted string.
		assertTrue(written, written.contains("1: 20"));
		assertTrue(written, written.contains("label: \"say \\\"hi\\\" at C:\\\\temp\""));
		// The empty item is written as "-" with an optional space, and "- kitchen" follows at the
		// same indent, which \1 repeats.
		assertTrue(written, java.util.regex.Pattern.compile("aliases: \\R( +)- ?\\R\\1- kitchen\\R").matcher(written).find());
	}

	@Test
	public void addsAnEntryToAListThatHasNoTemplate() throws Exception {
		// The aliases list has no template, yet the sensor's page offers Add element... for it.
		open(YML.replace("        sample_rate_ms: 1000\n", "        sample_rate_ms: 1000\n        aliases:\n            - kitchen\n"));
		select("sensor0");
		CountDownLatch added = press(() -> UI.find(composite().base, Button.class, "Add element..."));
		answer(InputDialog.class, (dialog, shell) -> {
			UI.find(shell, Text.class, null).setText("hall");
			button(shell, "OK");
		});
		assertTrue(added.await(10, TimeUnit.SECONDS));
		UI.sync(() -> {
			editor.doSave(null);
			return null;
		});
		String saved = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// hall is written after kitchen at the same indent.
		assertTrue(saved, java.util.regex.Pattern.compile("aliases: \\R( +)- kitchen\\R\\1- hall\\R").matcher(saved).find());
	}

	private void setSource(String text) throws Exception {
		UI.sync(() -> {
			editor.changePage(1);
			// The text is set while the source page is active; the graphic page reads it only when
			// the test switches back to page 0.
			editor.getSourceEditor().getDocumentProvider().getDocument(editor.getSourceEditor().getEditorInput()).set(text);
			return null;
		});
	}

	@Test
	public void sourceTextReachesTheGraphicPageAndBrokenYamlStaysOnSource() throws Exception {
		// Renaming console0 to telnet0 in the source must show as the console's new name in the
		// tree.
		setSource(YML.replace("console0", "telnet0"));
		UI.sync(() -> {
			editor.changePage(0);
			return null;
		});
		assertTrue(tree().toString(), tree().toString().contains("Console ... [telnet0]"));

		// Line 7 opens a flow sequence that the mapping key on line 8 breaks.
		setSource(YML.replace("        xbee_device_manager: \"xbee_device_manager0\"\n", "        xbee_device_manager: [\"xbee_device_manager0\"\n"));
		// The parse error opens a blocking message, so the page change runs asynchronously.
		UI.display().asyncExec(() -> editor.changePage(0));
		answer(MessageDialog.class, (dialog, shell) -> {
			assertEquals("Error parsing file", shell.getText());
			button(shell, "OK");
		});
		// The editor stays on the source page after the parse error.
		assertEquals(1, (int) UI.sync(() -> editor.getActivePage()));
		IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(8, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
	}

	@Test
	public void selectsAMacAddressAmongTheXBeeNodesTheDeviceDiscovers() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps", "--xbee", "00:13:A2:00:40:0A:33:44,end,XBee Sensor,SENSOR2")) {
			configuration = device.saveConfiguration("xbee");
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("xbeeproject");
			if (!project.exists()) {
				project.create(null);
			}
			project.open(null);
			new DIAPrjDescriptor(project).setProjectValue("remote_config_name", "xbee");
			org.eclipse.core.resources.IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { "org.python.pydev.pythonNature", "com.pelviza.dpdev.build.DpDevDIAPrjNature" });
			project.setDescription(description, null);
			open("xbeeproject", YML);

			select("sensor0");
			// The Extended address setting's button opens the blocking XBeeDevicesDialog, so it is
			// pressed without waiting.
			CountDownLatch selected = press(() -> find(composite().base, Button.class, "Extended address"));
			answer(XBeeDevicesDialog.class, (dialog, shell) -> {
				Table nodes = UI.find(shell, Table.class, null);
				assertEquals(1, nodes.getItemCount());
				nodes.setSelection(0);
				nodes.notifyListeners(SWT.Selection, new Event());
				button(shell, "Select Device");
			});
			assertTrue(selected.await(10, TimeUnit.SECONDS));
			// The chosen address is stored in lower case and ending in "!", the form the sample
			// file's extended_address uses.
			assertEquals("00:13:a2:00:40:0a:33:44!", UI.sync(() -> setting(Text.class, "Extended address").getText()));
			assertEquals("00:13:a2:00:40:0a:33:44!", handler().getDevice("sensor0").getMacAddress());
		}
	}

	private void followLink(String text) throws Exception {
		UI.display().asyncExec(() -> {
			org.eclipse.ui.forms.widgets.Hyperlink link = findLink(composite().base, text);
			Event enter = new Event();
			// A carriage-return KeyDown activates the link; asyncExec keeps a dialog it opens from
			// blocking the test thread.
			enter.character = '\r';
			link.notifyListeners(SWT.KeyDown, enter);
		});
	}

	/**
	 * Depth-first search for a hyperlink with exactly that text; null if none.
	 */
	private static org.eclipse.ui.forms.widgets.Hyperlink findLink(Composite root, String text) {
		for (Control child : root.getChildren()) {
			if (child instanceof org.eclipse.ui.forms.widgets.Hyperlink && ((org.eclipse.ui.forms.widgets.Hyperlink) child).getText().equals(text)) {
				return (org.eclipse.ui.forms.widgets.Hyperlink) child;
			}
			if (child instanceof Composite) {
				org.eclipse.ui.forms.widgets.Hyperlink found = findLink((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void showsTheElementHelpOrItsDescription() throws Exception {
		select("sensor0");
		followLink("Show device help");
		answer(ElementDescriptionDialog.class, (dialog, shell) -> {
			assertEquals("XBee Sensor Description", shell.getText());
			assertNotNull(UI.find(shell, Text.class, null));
			assertEquals("Reads the light and temperature of an XBee sensor adapter.", UI.find(shell, Text.class, null).getText());
			button(shell, "OK");
		});
		// The console's template names its page of the DIA documentation, shown from the help server.
		select("console0");
		// Presentation help goes to the help window rather than a dialog; shownInHelpWindow
		// returns the URL shown there.
		String shown = HelpTest.shownInHelpWindow(() -> {
			followLink("Show presentation help");
			return null;
		});
		assertTrue(shown, shown.contains("topic=%2Fcom.pelviza.dpdev.dia.doc%2Fhtml%2F1.4.14%2Fpresentations%2Fconsole.html"));
		// The topic path is resolved against the shown URL and fetched, checking that the help
		// server serves the page.
		assertTrue(HelpTest.fetch(java.net.http.HttpClient.newHttpClient(), java.net.URI.create(shown)
				.resolve("topic/com.pelviza.dpdev.dia.doc/html/1.4.14/presentations/console.html").toString()).contains("<h1>Console presentation</h1>"));
	}

	@Test
	public void graphicPageHasItsContextHelp() throws Exception {
		String id = UI.sync(() -> {
			// Walks up from the page's base composite to the first control with a help context id
			// under the data key "org.eclipse.ui.help".
			for (Control control = composite().base; control != null; control = control.getParent()) {
				if (control.getData("org.eclipse.ui.help") != null) {
					return (String) control.getData("org.eclipse.ui.help");
				}
			}
			return null;
		});
		assertEquals("com.pelviza.dpdev.ui.yml_editor", id);
		org.eclipse.help.IContext context = org.eclipse.help.HelpSystem.getContext(id);
		assertTrue(context.getText(), context.getText().startsWith("The iDigi Dia configuration"));
		assertEquals("/com.pelviza.dpdev.dia.doc/html/1.4/index.html", context.getRelatedTopics()[0].getHref());
	}

	@Test
	public void followsItsFileWhenMovedAndClosesWhenItIsDeleted() throws Exception {
		// Moves the file to moved.yml in the same folder.
		file.move(file.getFullPath().removeLastSegments(1).append("moved.yml"), true, null);
		IFile moved = file.getProject().getFile("moved.yml");
		// The move reaches the editor when the workspace reports it, which a running build can delay.
		for (int i = 0; i < 50 && !UI.sync(() -> editor.getPartName()).equals("moved.yml"); i++) {
			// Up to 50 polls of 100 ms, about 5 seconds, before the assertion decides.
			Thread.sleep(100);
		}
		assertEquals("moved.yml", UI.sync(() -> editor.getPartName()));
		assertEquals(moved, editor.getFile());
		moved.delete(true, null);
		// Up to 20 polls of 100 ms, about 2 seconds, for the editor to close after the delete.
		for (int i = 0; i < 20 && UI.sync(() -> page().getEditorReferences().length) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, (int) UI.sync(() -> page().getEditorReferences().length));
	}
}
