/*
 * Drives the channel explorer view end to end through the workbench UI. Each test points the
 * current remote configuration at a DeviceStandIn whose channel file it writes, then opens the
 * view through its action-set action. It then acts as a user would, by dropping channels on charts
 * and pressing the toolbar and dialogs. Where no public path exists, it uses reflection on private
 * fields. Widget access goes through UI.sync on the display thread, while waits and sleeps stay on
 * the test thread so the view's sampling can advance. The view field is shared between open and
 * the @After method.
 */
package com.pelviza.dpdev.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.actions.OpenChannelExplorerAction;
import com.pelviza.dpdev.ui.views.ChannelsViewer;
import com.pelviza.dpdev.ui.views.chanels.formats.ByteFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.MetricFormat;
import com.pelviza.dpdev.ui.views.chanels.formats.TimeFormat;
import com.pelviza.dpdev.ui.views.chanels.internal.SessionLoader;
import com.pelviza.dpdev.ui.views.chanels.internal.SessionRecorder;
import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.ChannelChart;
import com.pelviza.dpdev.ui.views.channels.models.Device;
import com.pelviza.dpdev.ui.views.dialogs.ConfigureChannelsViewerDialog;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

/**
 * The Channels Explorer, opened from the DPDev action set, lists the DIA channels of the device
 * stand-in, samples dropped channels into charts, records the session and loads it back, and
 * takes the configure dialog's settings.
 */
public class ChannelsExplorerTest {

	/**
	 * Set by open; it stays null in tests that never open the view, and close then does nothing.
	 */
	private ChannelsViewer view;

	@After
	public void close() throws Exception {
		// A running session is stopped with the same toolbar call a user makes before the view is
		// hidden, so the next test's open starts without this test's sampling.
		if (view != null) {
			UI.sync(() -> {
				if (view.isRunning()) {
					view.performStartStopPressed();
				}
				view.getSite().getPage().hideView(view);
				return null;
			});
		}
	}

	/**
	 * Makes the device's saved configuration current and names it in the view's preferences, then
	 * opens the view through its action. The sample rate of 300 becomes the sampling timer's
	 * delay, as the configure test checks for 700. Maximum samples and visible milliseconds go
	 * back to their defaults, so the cap of 3 set by the configure test does not carry into later
	 * tests.
	 */
	private void open(DeviceStandIn device, String name) throws Exception {
		DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(device.saveConfiguration(name));
		IPreferenceStore store = DpDevUIPlugin.getDefault().getPreferenceStore();
		store.setValue("ch_remoteConfigurarionName", name);
		store.setValue("ch_isCurrentConfigurarion", true);
		store.setValue("ch_sampleRate", 300);
		store.setToDefault("ch_maxSamples");
		store.setToDefault("ch_visibleMilliseconds");
		// init must run before run(null) so the action knows its window; both run on the display
		// thread, and the opened view is then looked up by its ID in the active page.
		OpenChannelExplorerAction action = (OpenChannelExplorerAction) UI.actionSetAction("com.pelviza.dpdev.ui.actions.OpenChannelExplorerAction");
		view = UI.sync(() -> {
			action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			action.run(null);
			return (ChannelsViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ChannelsViewer.VIEW_ID);
		});
		assertNotNull(view);
	}

	/**
	 * Rewrites the device's channel file with three channels, one per line as device.channel,
	 * type, unit and value. Only the temperature varies, so a test can change it between samples;
	 * for example "sensor0.temperature float C 21.5" is listed as "sensor0/temperature (C)".
	 */
	private static void channels(DeviceStandIn device, String temperature) throws Exception {
		Files.write(new File(device.root, "dia_channels.txt").toPath(), ("sensor0.temperature float C " + temperature
				+ "\nsensor0.door bool - true\ngateway.status string - running\n").getBytes());
	}

	/**
	 * The channel tree is a private field of the view, so it is read through reflection.
	 */
	private CheckboxTreeViewer tree() throws Exception {
		Field field = ChannelsViewer.class.getDeclaredField("channelList");
		field.setAccessible(true);
		return (CheckboxTreeViewer) field.get(view);
	}

	/**
	 * Flattens the tree into strings on the display thread, reading only two levels. A device row
	 * gives its text and each channel gives device/channel, with "+" appended when checked, so
	 * "sensor0/door+" means the door channel is listed and ticked.
	 */
	private List<String> listed() throws Exception {
		return UI.sync(() -> {
			List<String> names = new ArrayList<>();
			for (TreeItem item : tree().getTree().getItems()) {
				names.add(item.getText() + (item.getChecked() ? "+" : ""));
				for (TreeItem child : item.getItems()) {
					names.add(item.getText() + "/" + child.getText() + (child.getChecked() ? "+" : ""));
				}
			}
			return names;
		});
	}

	/**
	 * Looks the channel up in the view's current device map, first by device and then by channel
	 * name.
	 */
	private Channel channel(String device, String name) {
		return view.getDevices().get(device).getChannel(name);
	}

	/** Drops the channel on the chart at the given fractions of its width and height, as SWT does. */
	private void drop(Channel channel, ChannelChart chart, double fx, double fy) throws Exception {
		// Waits for layout so the chart's client area has a real height; at zero height every
		// fraction would map to the same top row.
		UI.waitUntil(() -> UI.sync(() -> chart.getMainComposite().getClientArea().height > 20), 20000);
		UI.sync(() -> {
			DropTarget target = (DropTarget) view.getChartsComposite().getData(DND.DROP_TARGET_KEY);
			Composite area = chart.getMainComposite();
			Rectangle bounds = area.getClientArea();
			// Fractions become display coordinates, the form SWT reports drop positions in: a 400
			// by 300 client area with 0.5 and 0.02 gives the point 200, 6 in the area before
			// toDisplay.
			Point point = area.toDisplay((int) (bounds.width * fx), (int) (bounds.height * fy));
			// DNDEvent, and the DropTargetEvent constructor that wraps it, are not public, so both
			// are reached through reflection.
			Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
			dndEvent.setAccessible(true);
			Event event = (Event) dndEvent.newInstance();
			event.widget = target;
			event.display = UI.display();
			event.x = point.x;
			event.y = point.y;
			// The Channel object itself is handed over as the event data.
			event.data = channel;
			Constructor<DropTargetEvent> create = DropTargetEvent.class.getDeclaredConstructor(dndEvent.getDeclaringClass());
			create.setAccessible(true);
			DropTargetEvent drop = create.newInstance(event);
			// dragEnter precedes drop for each listener, the order SWT follows for a real drag.
			for (DropTargetListener listener : target.getDropListeners()) {
				listener.dragEnter(drop);
				listener.drop(drop);
			}
			return null;
		});
	}

	@Test
	public void listsSamplesIntoChartsRecordsAndLoads() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			channels(device, "21.5");
			open(device, "channels");
			List<String> names = listed();
			// Every device and channel row starts ticked.
			assertTrue(names.toString(), names.containsAll(List.of("sensor0+", "sensor0/temperature (C)+", "sensor0/door+",
					"gateway+", "gateway/status+")));

			Channel temperature = channel("sensor0", "temperature");
			ChannelChart first = view.getCharts().get(0);
			// A drop in the middle of the first chart adds the channel to that chart and starts
			// sampling, without the start button being pressed.
			drop(temperature, first, 0.5, 0.5);
			assertTrue(first.getChannelsInChart().containsKey("sensor0.temperature"));
			assertTrue(view.isRunning());
			// Each rewrite changes only the value the device reports, so the new samples must come
			// from fresh reads.
			channels(device, "22.5");
			UI.waitUntil(() -> temperature.getNumSamples() >= 2, 20000);
			channels(device, "23.5");
			// The sample is compared with a boxed 23.5, so the check passes only for a Double
			// equal to the last written value.
			UI.waitUntil(() -> UI.sync(() -> temperature.getSampleValue(temperature.getNumSamples() - 1)).equals(23.5), 20000);

			// A drop near the top edge, at 2% of the height, does not join the first chart; it
			// creates a second chart holding the door channel.
			drop(channel("sensor0", "door"), first, 0.5, 0.02);
			assertEquals(2, view.getCharts().size());
			assertTrue(view.getCharts().stream().anyMatch(chart -> chart != first && chart.getChannelsInChart().containsKey("sensor0.door")));

			UI.sync(() -> {
				// Stopping the session ends the recording, which is then read back from
				// tempSession.log in the channels working directory.
				view.performStartStopPressed();
				return null;
			});
			assertTrue(!view.isRunning());
			Device loaded = new SessionLoader(new File(DpDevUIPlugin.getDefault().getChannelsWorkingDirectory(), "tempSession.log")).load().get("sensor0");
			Channel replayed = loaded.getChannel("temperature");
			// The recording spans the whole run: at least the three written values, first 21.5 and
			// last 23.5. The door's true is recorded as 1.0.
			assertTrue(replayed.getNumSamples() >= 3);
			assertEquals(21.5, replayed.getSampleValue(0));
			assertEquals(23.5, replayed.getSampleValue(replayed.getNumSamples() - 1));
			assertEquals(1.0, loaded.getChannel("door").getSampleValue(0));
		}
	}

	/** Calls a public method of the charts' JFreeChart objects (packages this bundle does not see). */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// Picks the first public method that has the given name and argument count, so overloads
		// sharing both are not told apart. invoke unboxes the arguments, so an Integer or Double
		// fills an int or double parameter. Throws NoSuchMethodException when nothing matches.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Asserts that the channel's axis in the chart holds every value inside the time axis' window. */
	private static void assertValuesInView(ChannelChart chart, Channel channel) throws Exception {
		UI.sync(() -> {
			// Reads the plot's time-axis range and the value axis at the channel's position in the
			// chart. Every sample whose time lies in the time range is checked against the value
			// range. At least two samples must be in view, so an empty window cannot pass.
			Object plot = call(call(chart, "getChart"), "getXYPlot");
			Object time = call(call(plot, "getDomainAxis"), "getRange");
			Object values = call(call(plot, "getRangeAxis", channel.getChartPosition(chart)), "getRange");
			int shown = 0;
			for (int i = 0; i < channel.getNumSamples(); i++) {
				// Sample times are cast to double to match the parameter of the range's contains.
				if ((Boolean) call(time, "contains", (double) channel.getSampleTime(i))) {
					shown++;
					assertTrue(channel.getSampleValue(i) + " outside " + values, (Boolean) call(values, "contains", channel.getSampleValue(i)));
				}
			}
			assertTrue(shown > 1);
			return null;
		});
	}

	@Test
	public void replaysALoadedNumericChannelWithItsValuesInView() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			channels(device, "20");
			open(device, "channels");
			// A five-minute session log of a temperature rising a degree a second, longer than the 60 s window.
			Device sensor = new Device("sensor0");
			sensor.addChannel(new Channel("temperature", Channel.TYPE_NUMERIC, "C"));
			File log = new File(Files.createTempDirectory("session").toFile(), "ramp.log");
			SessionRecorder recorder = new SessionRecorder(new HashMap<>(Map.of("sensor0", sensor)), log.getPath());
			assertTrue(recorder.start());
			// Samples run from 300 s ago to 1 s ago, one per second, with value i: sample 0 is 0
			// and sample 299 is 299.
			long start = System.currentTimeMillis() - 300000;
			for (int i = 0; i < 300; i++) {
				// Millisecond is loaded through Channel's class loader because this bundle cannot
				// see the chart library; addData takes one, so it is called reflectively too.
				Object millisecond = Class.forName("org.jfree.data.time.Millisecond", true, Channel.class.getClassLoader())
						.getConstructor(Date.class).newInstance(new Date(start + i * 1000L));
				call(recorder, "addData", sensor.getChannel("temperature"), millisecond, String.valueOf(i));
			}
			recorder.stop();
			// The view's Load action once its file dialog names the log.
			UI.sync(() -> {
				Field devices = ChannelsViewer.class.getDeclaredField("devices");
				devices.setAccessible(true);
				// Replaces the view's private device map with the loaded log and rebuilds the
				// channel list in its composite, so channel() below finds the replayed channel.
				devices.set(view, new SessionLoader(log).load());
				Field composite = ChannelsViewer.class.getDeclaredField("channelsComposite");
				composite.setAccessible(true);
				Method list = ChannelsViewer.class.getDeclaredMethod("createChannelList", Composite.class, boolean.class);
				list.setAccessible(true);
				list.invoke(view, composite.get(view), false);
				return null;
			});
			// A loaded session must not count as live.
			assertTrue(!UI.sync(() -> view.isLiveSession()));

			Channel replayed = channel("sensor0", "temperature");
			ChannelChart chart = view.getCharts().get(0);
			drop(replayed, chart, 0.5, 0.5);
			assertTrue(chart.getChannelsInChart().containsKey("sensor0.temperature"));
			// Checked at the first window and again after scrolling to the end of the five
			// minutes, so both ends of the ramp must keep every visible value inside the value
			// axis.
			assertValuesInView(chart, replayed);
			UI.sync(() -> {
				chart.setScrollToMaximum();
				return null;
			});
			assertValuesInView(chart, replayed);
		}
	}

	@Test
	public void configureDialogSetsSampleRateAndMaximumSamples() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			channels(device, "10");
			open(device, "channels");
			// The toolbar action is found by its tooltip text, and the dialog by the
			// ConfigureChannelsViewerDialog held as its shell's data.
			UI.runToolbarAction(view, "Channels Viewer configuration");
			Shell dialog = UI.waitForShell(shown -> shown instanceof ConfigureChannelsViewerDialog, 10000);
			assertNotNull(dialog);
			UI.sync(() -> {
				ConfigureChannelsViewerDialog configure = (ConfigureChannelsViewerDialog) dialog.getData();
				// Both text fields are private, so they are filled through reflection before OK:
				// 700 for the sample rate and 3 for the maximum samples.
				for (String[] value : new String[][] { { "sampleRateText", "700" }, { "maxSamplesText", "3" } }) {
					Field field = ConfigureChannelsViewerDialog.class.getDeclaredField(value[0]);
					field.setAccessible(true);
					((Text) field.get(configure)).setText(value[1]);
				}
				UI.click(UI.find(dialog, org.eclipse.swt.widgets.Button.class, "OK"));
				return null;
			});
			UI.waitUntil(() -> UI.sync(() -> dialog.isDisposed()), 20000);
			// OK stores the rate in the view and the cap in the preference store.
			assertEquals(700, view.getSampleRate());
			assertEquals(3, DpDevUIPlugin.getDefault().getPreferenceStore().getInt("ch_maxSamples"));
			UI.sync(() -> {
				// The refresh action re-reads the devices, and the test waits until sensor0 is
				// back before taking its channel.
				Field refresh = ChannelsViewer.class.getDeclaredField("refreshDevicesAction");
				refresh.setAccessible(true);
				((org.eclipse.jface.action.Action) refresh.get(view)).run();
				return null;
			});
			UI.waitUntil(() -> view.getDevices().containsKey("sensor0"), 20000);

			Channel temperature = channel("sensor0", "temperature");
			drop(temperature, view.getCharts().get(0), 0.5, 0.5);
			Field generator = ChannelsViewer.class.getDeclaredField("dataGenerator");
			generator.setAccessible(true);
			// The sampling timer's delay is the sample rate in milliseconds.
			assertEquals(700, ((javax.swing.Timer) generator.get(view)).getDelay());
			UI.waitUntil(() -> temperature.getNumSamples() >= 3, 20000);
			// After three samples, 1.5 s covers two more 700 ms ticks, yet the count must still be
			// 3, so the cap holds while sampling goes on.
			Thread.sleep(1500);
			assertEquals(3, temperature.getNumSamples());
			// Stopped while the device is there: a capture that outlives it shows its error dialog.
			UI.sync(() -> {
				view.performStartStopPressed();
				return null;
			});
		}
	}

	@Test
	public void switchingTheCurrentConfigurationListsItsChannels() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			channels(device, "20");
			open(device, "channels");
			// The device now reports only pump0.flow, and saving it as channels2 gives a second
			// configuration for the same device.
			Files.write(new File(device.root, "dia_channels.txt").toPath(), "pump0.flow float l 3\n".getBytes());
			IRemoteConfiguration other = device.saveConfiguration("channels2");
			// The switch runs asynchronously on the display thread because it brings up a
			// "Configuration changed" message dialog whose open blocks the caller until it is
			// answered.
			UI.display().asyncExec(() -> {
				try {
					DPDevPlugin.getRemoteManager().setCurrentRemoteConfiguration(other);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Shell confirm = UI.waitForShell(data -> data instanceof MessageDialog
					&& "Configuration changed".equals(((MessageDialog) data).getShell().getText()), 10000);
			assertNotNull(confirm);
			UI.clickLater(confirm, "OK");
			// After OK the view lists the new configuration's channels and none of the old ones.
			UI.waitUntil(() -> listed().contains("pump0+"), 20000);
			assertTrue(listed().toString(), !listed().contains("sensor0+"));
		}
	}

	@Test
	public void recordsAChannelAddedBeforeAResetUnderItsOwnId() throws Exception {
		Device sensor = new Device("sensor0");
		Channel temperature = new Channel("temperature", Channel.TYPE_NUMERIC, "C");
		Channel status = new Channel("status", Channel.TYPE_STRING, "-");
		sensor.addChannel(temperature);
		File log = new File(Files.createTempDirectory("session").toFile(), "reset.log");
		SessionRecorder recorder = new SessionRecorder(new HashMap<>(Map.of("sensor0", sensor)), log.getPath());
		assertTrue(recorder.start());
		// status joins the device after recording has begun, and reset follows. Both channels must
		// then be written under their own ids and read back with their own units and values.
		sensor.addChannel(status);
		recorder.reset();
		Object millisecond = Class.forName("org.jfree.data.time.Millisecond", true, Channel.class.getClassLoader())
				.getConstructor(Date.class).newInstance(new Date());
		call(recorder, "addData", temperature, millisecond, "21.5");
		call(recorder, "addData", status, millisecond, "open");
		recorder.stop();
		Device loaded = new SessionLoader(log).load().get("sensor0");
		assertEquals("C", loaded.getChannel("temperature").getUnits());
		assertEquals(21.5, loaded.getChannel("temperature").getSampleValue(0));
		assertEquals("open", loaded.getChannel("status").getSampleValue(0));
	}

	@Test
	public void axisFormatsKeepEveryUnitOfTheValue() {
		// Worked values: 3661 s is 3600 + 60 + 1, so 1h 1m 1s. 25 with a cm base is 2 dm and 5 cm.
		// 1234 with the base the single-argument form uses is 1 m, 2 dm, 3 cm and 4 mm. The byte
		// format keeps the sign of -600.
		assertEquals("30s", new TimeFormat(1).format(30));
		assertEquals("1h 1m 1s", new TimeFormat(3).format(3661));
		assertEquals("5mm", new MetricFormat(1).format(5));
		assertEquals("2dm 5cm", new MetricFormat("cm", 2).format(25));
		assertEquals("1m 2dm 3cm 4mm", new MetricFormat(4).format(1234));
		assertEquals("600b", new ByteFormat(2).format(600));
		assertEquals("-600b", new ByteFormat(2).format(-600));
	}

	@Test
	public void withoutDiaShowsTheConnectionError() throws Exception {
		try (DeviceStandIn device = new DeviceStandIn("root", "dbps")) {
			// No channel file is written for this device, so the view's only row is an unticked
			// "Connection error" and its description carries the retrieval error.
			open(device, "nodia");
			assertEquals(List.of("Connection error"), listed());
			String description = UI.sync(() -> view.getContentDescription());
			assertTrue(description, description.startsWith("Error retrieving data: "));
		}
	}
}
