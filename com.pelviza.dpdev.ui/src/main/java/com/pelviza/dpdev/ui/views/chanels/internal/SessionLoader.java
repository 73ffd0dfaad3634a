package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.Device;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.jfree.data.time.Millisecond;

/**
 * Reads a channels session log written by {@link SessionRecorder} back into devices and channels
 * holding the recorded samples.
 */
public class SessionLoader {

	private static final String MAGIC_STRING = "ESPchLog"; //$NON-NLS-1$
	private static final String LOG_VERSION = "10"; //$NON-NLS-1$

	private File file;
	private String errorMessage = ""; //$NON-NLS-1$

	public SessionLoader(File file) {
		this.file = file;
	}

	/**
	 * Loads the log.
	 *
	 * @return the devices by name, or null on error (see {@link #getErrorMessage()})
	 */
	public HashMap<String, Device> load() {
		byte[] content;
		try {
			content = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			errorMessage = "Could not read file " + file + ": " + e.getMessage();
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(content);
		try {
			byte[] magic = new byte[MAGIC_STRING.length()];
			buffer.get(magic);
			buffer.get();
			byte[] version = new byte[LOG_VERSION.length()];
			buffer.get(version);
			if (!MAGIC_STRING.equals(new String(magic, StandardCharsets.US_ASCII))
					|| !LOG_VERSION.equals(new String(version, StandardCharsets.US_ASCII))) {
				errorMessage = "File " + file + " is not a channels session log.";
				return null;
			}
			int headerSize = buffer.getInt();
			int recordsOffset = buffer.getInt();

			HashMap<String, Device> devices = new HashMap<String, Device>();
			HashMap<Short, Channel> channels = new HashMap<Short, Channel>();

			// Channel records: [offset past the entry][id][type][units][device.channel]
			buffer.position(headerSize);
			while (buffer.position() < recordsOffset) {
				int next = buffer.getInt();
				short id = buffer.getShort();
				byte type = buffer.get();
				String units = SessionLogUtils.readString(buffer);
				String name = SessionLogUtils.readString(buffer);
				// Device names may hold dots themselves: the channel name follows the last one.
				int dot = name.lastIndexOf('.');
				String deviceName = dot < 0 ? "" : name.substring(0, dot); //$NON-NLS-1$
				Device device = devices.get(deviceName);
				if (device == null) {
					device = new Device(deviceName);
					devices.put(deviceName, device);
				}
				Channel channel = new Channel(name.substring(dot + 1), type, units);
				device.addChannel(channel);
				channels.put(id, channel);
				buffer.position(next);
			}

			// Sample records: [offset past the entry][previous record][channel id][time][value]
			buffer.position(recordsOffset);
			while (buffer.remaining() > 0) {
				int next = buffer.getInt();
				buffer.getInt();
				short id = buffer.getShort();
				long time = buffer.getLong();
				String value = SessionLogUtils.readString(buffer);
				Channel channel = channels.get(id);
				if (channel != null) {
					Millisecond ms = new Millisecond(new Date(time));
					if (channel.isNumeric())
						channel.addData(ms, Double.parseDouble(value));
					else if (channel.isBoolean())
						channel.addData(ms, value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") //$NON-NLS-1$ //$NON-NLS-2$
								|| value.equalsIgnoreCase("on")); //$NON-NLS-1$
					else
						channel.addData(ms, value);
				}
				buffer.position(next);
			}
			return devices;
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			errorMessage = "File " + file + " is damaged: " + e;
			return null;
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
