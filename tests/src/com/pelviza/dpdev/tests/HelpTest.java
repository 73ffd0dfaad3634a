package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetViewer;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.intro.config.IIntroAction;
import org.junit.Test;

import com.pelviza.dpdev.dialogs.CheatSheetsDialog;

/**
 * The welcome-page actions, the actions of the help pages, the cheat sheet chooser and the help
 * page applet of the DPDev plug-ins.
 */
@SuppressWarnings("restriction")
public class HelpTest {

	/** Runs the intro action of the runAction URL as the intro part does with its link (UI thread). */
	private static void runIntroURL(String url) throws Exception {
		Properties params = new Properties();
		for (String pair : new URI(url).getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		Object action = Platform.getBundle(params.getProperty("pluginId")).loadClass(params.getProperty("class"))
				.getDeclaredConstructor().newInstance();
		UI.sync(() -> {
			((IIntroAction) action).run(null, params);
			return null;
		});
	}


	@Test
	public void welcomePageActionOpensTheSampleWizard() throws Exception {
		runIntroURL("http://org.eclipse.ui.intro/runAction?pluginId=com.pelviza.dpdev.projects.sample"
				+ "&class=com.pelviza.dpdev.projects.sample.ui.OpenDPDevProjectSampleWizardAction&projectType=com.pelviza.dpdev.project.dia");
		Shell wizard = UI.waitForShell(shown -> shown instanceof WizardDialog, 10000);
		assertNotNull("the sample wizard opens", wizard);
		assertEquals("iDigi Dia Sample Project Wizard", UI.sync(() -> wizard.getText()));
		UI.sync(() -> {
			wizard.close();
			return null;
		});
	}

	private static final File LAUNCHED = new File(System.getProperty("dpdev.root"), "target/launched");

	/** The lines of the file where the tests' IDE lists what it hands to an outside program. */
	private static List<String> launched() throws Exception {
		return LAUNCHED.isFile() ? Files.readAllLines(LAUNCHED.toPath()) : List.of();
	}

	/** Runs the job and returns the help window address it hands to the outside browser. */
	static String shownInHelpWindow(Callable<?> job) throws Exception {
		int before = launched().size();
		job.call();
		UI.waitUntil(() -> launched().size() > before, 60000);
		return launched().get(before);
	}

	/** What the help server answers, to a browser that keeps the server's session. */
	static String fetch(HttpClient browser, String url) throws Exception {
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(url, 2, response.statusCode() / 100);
		return response.body();
	}

	@Test
	public void welcomePageActionShowsAHelpTopic() throws Exception {
		String shown = shownInHelpWindow(() -> {
			runIntroURL("http://org.eclipse.ui.intro/runAction?pluginId=com.pelviza.dpdev&class=com.pelviza.dpdev.ShowHelpTopic"
					+ "&url=/com.pelviza.dpdev.doc/html/gettingstarted.html&id=gettingstarted");
			return null;
		});
		assertTrue(shown, shown.startsWith("http://127.0.0.1:") && shown.contains("/help/index.jsp?topic=%2Fcom.pelviza.dpdev.doc%2Fhtml%2Fgettingstarted.html"));
		HttpClient browser = HttpClient.newHttpClient();
		assertTrue(fetch(browser, shown).contains("advanced/help.jsp"));
		assertTrue(fetch(browser, URI.create(shown).resolve("topic/com.pelviza.dpdev.doc/html/gettingstarted.html").toString())
				.contains("<h1>Getting started</h1>"));
	}

	@Test
	public void helpPageActionShowsAFileOfTheInstallFolderInTheHelpWindow() throws Exception {
		String page = shownInHelpWindow(() -> UI.sync(() -> {
			PlatformUI.getWorkbench().getHelpSystem().displayHelpResource("/com.pelviza.dpdev.doc/html/gettingstarted.html");
			return null;
		}));
		// The page's link asks the help server to run the action, with the session's token as the help window does.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String frameset = fetch(browser, page);
		String token = frameset.substring(frameset.indexOf("&token=") + 7, frameset.indexOf("\"", frameset.indexOf("&token=")));
		String shown = shownInHelpWindow(() -> fetch(browser, URI.create(page).resolve("livehelp/?pluginID=com.pelviza.dpdev"
				+ "&class=com.pelviza.dpdev.help.ExternalLink&arg=Doc%2Fpython%2Findex.html&token=" + token).toString()));
		String file = new File(UI.installFolder(), "Doc/python/index.html").getCanonicalFile().toURI().toString();
		assertTrue(shown, shown.contains("/help/index.jsp?topic=" + java.net.URLEncoder.encode(file, StandardCharsets.UTF_8)));
		// The help window's content frame asks the help server for the file.
		assertTrue(fetch(browser, URI.create(page).resolve("topic/" + file).toString()).contains("<h1>Python on the gateway</h1>"));
	}

	@Test
	public void helpPageActionLaunchesAFileOfTheInstallFolder() throws Exception {
		BaseHelpSystem.runLiveHelp("com.pelviza.dpdev", "com.pelviza.dpdev.help.LaunchProgram", "DigiPythonDir/Doc/python/index.html");
		String file = new File(UI.installFolder(), "Doc/python/index.html").getCanonicalPath();
		UI.waitUntil(() -> launched().contains(file), 60000);
	}

	@Test
	public void cheatSheetChooserOpensBothCheatSheets() throws Exception {
		for (String[] choice : new String[][] { { "Building your first Dia Project", "developDiaProject" },
				{ "Building your first Digi Python Application", "developPythonProject" } }) {
			UI.sync(() -> {
				UI.display().asyncExec(() -> {
					try {
						PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.pelviza.dpdev.commands.openCheatSheets", null);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				return null;
			});
			Shell dialog = UI.waitForShell(shown -> shown instanceof CheatSheetsDialog, 10000);
			assertNotNull("the chooser opens", dialog);
			UI.sync(() -> {
				for (Link link : links(dialog)) {
					if (link.getText().contains(choice[0])) {
						link.notifyListeners(SWT.Selection, new Event());
						break;
					}
				}
				return null;
			});
			String id = UI.sync(() -> {
				IViewReference view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findViewReference("org.eclipse.ui.cheatsheets.views.CheatSheetView");
				ICheatSheetViewer viewer = ((CheatSheetView) view.getView(true)).getCheatSheetViewer();
				return viewer.getCheatSheetID();
			});
			assertEquals("com.pelviza.dpdev.doc.cheatsheet." + choice[1], id);
			assertTrue(UI.sync(() -> dialog.isDisposed()));
		}
	}

	private static List<Link> links(org.eclipse.swt.widgets.Composite root) {
		List<Link> links = new java.util.ArrayList<>();
		for (org.eclipse.swt.widgets.Control child : root.getChildren()) {
			if (child instanceof Link) {
				links.add((Link) child);
			} else if (child instanceof org.eclipse.swt.widgets.Composite) {
				links.addAll(links((org.eclipse.swt.widgets.Composite) child));
			}
		}
		return links;
	}

	@Test
	public void redirectionAppletIsInTheCorePlugin() throws Exception {
		assertTrue(java.applet.Applet.class.isAssignableFrom(Platform.getBundle("com.pelviza.dpdev").loadClass("RedirectionApplet")));
	}
}
