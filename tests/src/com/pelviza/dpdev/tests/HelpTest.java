/*
 * Drives the help features of the DPDev plug-ins: welcome page links, help page actions that open
 * things outside the IDE, the cheat sheet chooser, and an applet class. Welcome links are followed
 * by sending Enter to their hyperlinks. Whatever goes to an outside program is read back from
 * target/launched under the dpdev.root folder: the lines are counted before an action, and the
 * first line added after it is read. Help server pages are fetched with java.net.http clients; one
 * keeps cookies, so the session and its token carry from the frameset to the live help request.
 */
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetViewer;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import com.pelviza.dpdev.dialogs.CheatSheetsDialog;

/**
 * The links of the welcome page, the actions of the help pages, the cheat sheet chooser and the help
 * page applet of the DPDev plug-ins.
 */
@SuppressWarnings("restriction")
public class HelpTest {

	/** Opens the welcome page and follows its link with this label on the page reached through the link pageLabel, as a user does. */
	private static void followWelcomeLink(String pageLabel, String label) throws Exception {
		// showIntro with standby false shows the welcome page in full, so its page links are
		// present.
		UI.sync(() -> PlatformUI.getWorkbench().getIntroManager().showIntro(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), false));
		activate(pageLabel);
		activate(label);
	}

	/** Activates the shown welcome page link with this label or tooltip (an icon link of the home page) with its Enter key. */
	private static void activate(String label) throws Exception {
		// Enter is sent as a KeyDown event with character '\r', and the hyperlink is searched for
		// again at that moment rather than kept from the wait.
		UI.waitUntil(() -> UI.sync(() -> hyperlink(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), label) != null), 10000);
		UI.sync(() -> {
			Event enter = new Event();
			enter.character = '\r';
			hyperlink(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), label).notifyListeners(SWT.KeyDown, enter);
			return null;
		});
	}

	/**
	 * Depth-first search in child order for a visible Hyperlink whose text or tooltip equals the
	 * label. It returns the first match, or null if none is found. A control that fails the test
	 * is still searched if it is a Composite.
	 */
	private static Hyperlink hyperlink(Composite root, String label) {
		for (Control child : root.getChildren()) {
			if (child instanceof Hyperlink && child.isVisible() && (label.equals(((Hyperlink) child).getText()) || label.equals(child.getToolTipText()))) {
				return (Hyperlink) child;
			}
			Hyperlink found = child instanceof Composite ? hyperlink((Composite) child, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Closes the wizard that a welcome page link opened, checking its title, and the welcome page. */
	private static void closeWelcomeWizard(String title) throws Exception {
		// The title tells which wizard the link opened. Closing the intro as well means the next
		// followWelcomeLink opens the welcome page anew.
		Shell wizard = UI.waitForShell(shown -> shown instanceof WizardDialog, 10000);
		assertNotNull("the wizard opens", wizard);
		assertEquals(title, UI.sync(() -> wizard.getText()));
		UI.sync(() -> {
			wizard.close();
			return PlatformUI.getWorkbench().getIntroManager().closeIntro(PlatformUI.getWorkbench().getIntroManager().getIntro());
		});
	}

	@Test
	public void welcomePageLinksOpenTheSampleWizards() throws Exception {
		followWelcomeLink("Samples", "DPDev Python application sample");
		closeWelcomeWizard("Digi Python Sample Project Wizard");
		followWelcomeLink("Samples", "DPDev DIA project sample");
		closeWelcomeWizard("iDigi Dia Sample Project Wizard");
	}

	@Test
	public void welcomePageLinkOpensTheProjectWizard() throws Exception {
		followWelcomeLink("Tutorials", "Create a DPDev Python application");
		closeWelcomeWizard("Digi Python Application Project Wizard");
	}

	/**
	 * Located from the dpdev.root system property. Before anything is launched the file may be
	 * absent, which launched treats as no lines.
	 */
	private static final File LAUNCHED = new File(System.getProperty("dpdev.root"), "target/launched");

	/** The lines of the file where the tests' IDE lists what it hands to an outside program. */
	private static List<String> launched() throws Exception {
		return LAUNCHED.isFile() ? Files.readAllLines(LAUNCHED.toPath()) : List.of();
	}

	/** Runs the job and returns the help window address it hands to the outside browser. */
	static String shownInHelpWindow(Callable<?> job) throws Exception {
		// Only lines added after the count taken before the job are considered, so earlier entries
		// are ignored. If the job adds several lines, the first new one is returned.
		int before = launched().size();
		job.call();
		UI.waitUntil(() -> launched().size() > before, 60000);
		return launched().get(before);
	}

	/** What the help server answers, to a browser that keeps the server's session. */
	static String fetch(HttpClient browser, String url) throws Exception {
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// Integer division by 100 maps every 2xx status to 2. Any success passes, while redirects
		// and errors fail with the URL as message.
		assertEquals(url, 2, response.statusCode() / 100);
		return response.body();
	}

	@Test
	public void welcomePageLinkShowsAHelpTopic() throws Exception {
		String shown = shownInHelpWindow(() -> {
			followWelcomeLink("Overview", "DPDev User Guide");
			return UI.sync(() -> PlatformUI.getWorkbench().getIntroManager().closeIntro(PlatformUI.getWorkbench().getIntroManager().getIntro()));
		});
		// The topic parameter is the URL-encoded plug-in path of gettingstarted.html, with each
		// '/' written as %2F.
		assertTrue(shown, shown.startsWith("http://127.0.0.1:") && shown.contains("/help/index.jsp?topic=%2Fcom.pelviza.dpdev.doc%2Fhtml%2Fgettingstarted.html"));
		HttpClient browser = HttpClient.newHttpClient();
		// The frameset refers to advanced/help.jsp. The topic URL, resolved against the same
		// address, serves the page itself.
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
		// The token runs from just after '&token=', which is 7 characters long (hence the +7), up
		// to the next double quote.
		String token = frameset.substring(frameset.indexOf("&token=") + 7, frameset.indexOf("\"", frameset.indexOf("&token=")));
		// ExternalLink gets arg Doc%2Fpython%2Findex.html. The help window must then receive that
		// install-folder file's encoded file URL as its topic.
		String shown = shownInHelpWindow(() -> fetch(browser, URI.create(page).resolve("livehelp/?pluginID=com.pelviza.dpdev"
				+ "&class=com.pelviza.dpdev.help.ExternalLink&arg=Doc%2Fpython%2Findex.html&token=" + token).toString()));
		// The file is canonicalised, so the expected URL is built from its resolved path.
		String file = new File(UI.installFolder(), "Doc/python/index.html").getCanonicalFile().toURI().toString();
		assertTrue(shown, shown.contains("/help/index.jsp?topic=" + java.net.URLEncoder.encode(file, StandardCharsets.UTF_8)));
		// The help window's content frame asks the help server for the file.
		assertTrue(fetch(browser, URI.create(page).resolve("topic/" + file).toString()).contains("<h1>Python on the gateway</h1>"));
	}

	@Test
	public void helpPageActionLaunchesAFileOfTheInstallFolder() throws Exception {
		// runLiveHelp invokes LaunchProgram without going through the help server, using a path
		// that starts with DigiPythonDir. The launched file must then list the canonical path of
		// Doc/python/index.html under the install folder.
		BaseHelpSystem.runLiveHelp("com.pelviza.dpdev", "com.pelviza.dpdev.help.LaunchProgram", "DigiPythonDir/Doc/python/index.html");
		String file = new File(UI.installFolder(), "Doc/python/index.html").getCanonicalPath();
		UI.waitUntil(() -> launched().contains(file), 60000);
	}

	@Test
	public void cheatSheetChooserOpensBothCheatSheets() throws Exception {
		// Each pair holds the link text to pick in the chooser and the cheat sheet id suffix that
		// link must open.
		for (String[] choice : new String[][] { { "Building your first Dia Project", "developDiaProject" },
				{ "Building your first Digi Python Application", "developPythonProject" } }) {
			UI.sync(() -> {
				// The command runs from asyncExec, since it opens the chooser dialog.
				// executeCommand throws checked exceptions, which a Runnable cannot, so they are
				// rethrown unchecked.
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
				// Only the first link whose text contains the title is selected. If none matches,
				// no event is sent and the id check below fails.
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
				// getView(true) restores the view if it is not yet created, so the viewer can be
				// asked for its cheat sheet id.
				ICheatSheetViewer viewer = ((CheatSheetView) view.getView(true)).getCheatSheetViewer();
				return viewer.getCheatSheetID();
			});
			assertEquals("com.pelviza.dpdev.doc.cheatsheet." + choice[1], id);
			// Picking a link must also close the chooser.
			assertTrue(UI.sync(() -> dialog.isDisposed()));
		}
	}

	/**
	 * Collects every Link in the tree, depth first and in child order, from any level of nested
	 * Composites.
	 */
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
		// The class is loaded through the core bundle's class loader. This checks that
		// RedirectionApplet, in the default package, ships in com.pelviza.dpdev and extends
		// java.applet.Applet.
		assertTrue(java.applet.Applet.class.isAssignableFrom(Platform.getBundle("com.pelviza.dpdev").loadClass("RedirectionApplet")));
	}
}
