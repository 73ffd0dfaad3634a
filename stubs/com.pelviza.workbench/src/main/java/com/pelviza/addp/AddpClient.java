/* Stand-in for the ADDP library's discovery client, written for DPDev; the wire format is the stand-in's own. */
package com.pelviza.addp;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds gateways over UDP: sends one discovery request to an address (the multicast group of
 * the LAN, or a single host) at each of a list of ports, and collects the replies that arrive
 * before the timeout, one {@link Device} per answering socket.
 * <p>
 * Wire format (all numbers big-endian): a 10-byte header, the ASCII magic {@code DPDA}, the
 * version (1), the opcode (1 request, 2 reply) and a 4-byte transaction number that the reply
 * repeats; then fields, each a type byte, a 2-byte length and the value. Reply fields: 1 MAC
 * (6 bytes), 2 IPv4 address (4 bytes), 3 hardware name, 4 device ID, 5 firmware version,
 * 6 device name (UTF-8 text), 7 family mark (4 ASCII letters, e.g. DIGI). Unknown fields are
 * skipped. A request carries no fields.
 */
public class AddpClient {
	/** The ADDP multicast group of a LAN. */
	public static final String DEFAULT_ADDRESS = "224.0.5.128";
	public static final int DEFAULT_PORT = 2362;

	static final byte[] MAGIC = "DPDA".getBytes(StandardCharsets.US_ASCII);
	static final int VERSION = 1;
	static final int OP_DISCOVERY_REQUEST = 1;
	static final int OP_DISCOVERY_REPLY = 2;
	static final int FIELD_MAC = 1;
	static final int FIELD_IP = 2;
	static final int FIELD_HARDWARE = 3;
	static final int FIELD_DEVICE_ID = 4;
	static final int FIELD_FIRMWARE = 5;
	static final int FIELD_NAME = 6;
	static final int FIELD_COOKIE = 7;
	private static final int HEADER_LENGTH = 10;
	private static final int MAX_PACKET = 1500;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final InetAddress address;
	private final int[] ports;
	private volatile DatagramSocket socket;
	private volatile boolean cancelled;
	private String errorMessage = "";

	/**
	 * @param address where the request goes: a multicast group, a broadcast or a host address
	 * @param ports the ports to send it to, usually just {@link #DEFAULT_PORT}
	 * @throws UnknownHostException if the address cannot be resolved
	 */
	public AddpClient(String address, int... ports) throws UnknownHostException {
		this.address = InetAddress.getByName(address);
		this.ports = ports == null || ports.length == 0 ? new int[] { DEFAULT_PORT } : ports.clone();
	}

	/**
	 * Sends the request and waits the whole timeout for replies (the request is sent a second time
	 * halfway, in case one was lost).
	 *
	 * @param timeout milliseconds to listen
	 * @return the devices that answered, in the order of their replies; null if the request could
	 *         not be sent anywhere (see {@link #getErrorMessage()})
	 */
	public List<Device> discover(int timeout) {
		errorMessage = "";
		cancelled = false;
		int transaction = RANDOM.nextInt();
		byte[] request = buildRequest(transaction);
		Map<SocketAddress, Device> found = new LinkedHashMap<SocketAddress, Device>();
		try (DatagramSocket s = new DatagramSocket()) {
			socket = s;
			// Lets the address also be a broadcast address; no effect on the others.
			s.setBroadcast(true);
			if (!send(s, request))
				return null;
			long start = System.currentTimeMillis();
			long resendAt = start + timeout / 2;
			long deadline = start + Math.max(timeout, 1);
			boolean resent = false;
			byte[] buffer = new byte[MAX_PACKET];
			while (!cancelled) {
				long now = System.currentTimeMillis();
				if (now >= deadline)
					break;
				if (!resent && now >= resendAt) {
					send(s, request);
					resent = true;
				}
				s.setSoTimeout((int) Math.max((resent ? deadline : resendAt) - now, 1));
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					s.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				Device device = parseReply(packet.getData(), packet.getLength(), transaction, packet.getAddress());
				if (device != null && !found.containsKey(packet.getSocketAddress()))
					found.put(packet.getSocketAddress(), device);
			}
		} catch (IOException e) {
			if (!cancelled) {
				errorMessage = "Device discovery failed: " + e.getMessage();
				return found.isEmpty() ? null : new ArrayList<Device>(found.values());
			}
		} finally {
			socket = null;
		}
		return new ArrayList<Device>(found.values());
	}

	/**
	 * Ends a running {@link #discover(int)} at once; it returns what it found so far.
	 */
	public void cancel() {
		cancelled = true;
		DatagramSocket s = socket;
		if (s != null)
			s.close();
	}

	/**
	 * @return why the last discovery failed, "" if it did not
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Sends the request to every port; false (with the error message set) if no send worked. */
	private boolean send(DatagramSocket s, byte[] request) {
		boolean sent = false;
		StringBuilder errors = new StringBuilder();
		for (int port : ports) {
			try {
				s.send(new DatagramPacket(request, request.length, address, port));
				sent = true;
			} catch (IOException e) {
				if (cancelled || s.isClosed())
					return sent;
				errors.append(errors.length() == 0 ? "" : "; ").append(address.getHostAddress()).append(':').append(port)
						.append(": ").append(e.getMessage());
			}
		}
		if (!sent)
			errorMessage = "Cannot send the discovery request to " + errors;
		return sent;
	}

	static byte[] buildRequest(int transaction) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(MAGIC);
		out.write(VERSION);
		out.write(OP_DISCOVERY_REQUEST);
		out.writeBytes(ByteBuffer.allocate(4).putInt(transaction).array());
		return out.toByteArray();
	}

	/**
	 * @param source where the reply came from; its address stands in for a missing IP field
	 * @return the device the reply describes, or null if it is not a reply to this transaction
	 */
	static Device parseReply(byte[] data, int length, int transaction, InetAddress source) {
		if (length < HEADER_LENGTH)
			return null;
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
		byte[] magic = new byte[MAGIC.length];
		buffer.get(magic);
		if (!Arrays.equals(magic, MAGIC) || buffer.get() != VERSION || buffer.get() != OP_DISCOVERY_REPLY
				|| buffer.getInt() != transaction)
			return null;
		String mac = null, ip = null, hardware = null, deviceId = null, firmware = null, name = null;
		MagicCookie cookie = MagicCookie.NONE;
		while (buffer.remaining() >= 3) {
			int type = buffer.get() & 0xff;
			int size = buffer.getShort() & 0xffff;
			if (size > buffer.remaining())
				return null;
			byte[] value = new byte[size];
			buffer.get(value);
			switch (type) {
			case FIELD_MAC:
				mac = formatMac(value);
				break;
			case FIELD_IP:
				if (size == 4)
					ip = (value[0] & 0xff) + "." + (value[1] & 0xff) + "." + (value[2] & 0xff) + "." + (value[3] & 0xff);
				break;
			case FIELD_HARDWARE:
				hardware = text(value);
				break;
			case FIELD_DEVICE_ID:
				deviceId = text(value);
				break;
			case FIELD_FIRMWARE:
				firmware = text(value);
				break;
			case FIELD_NAME:
				name = text(value);
				break;
			case FIELD_COOKIE:
				cookie = new MagicCookie(value);
				break;
			default:
				// A field of a later version: skipped.
			}
		}
		if (ip == null || ip.equals("0.0.0.0"))
			ip = source == null ? null : source.getHostAddress();
		return new Device(ip, mac, hardware, deviceId, name, firmware, cookie);
	}

	private static String text(byte[] value) {
		String s = new String(value, StandardCharsets.UTF_8).trim();
		return s.isEmpty() ? null : s;
	}

	private static String formatMac(byte[] value) {
		StringBuilder mac = new StringBuilder();
		for (byte b : value) {
			if (mac.length() > 0)
				mac.append(':');
			mac.append(String.format("%02X", b & 0xff));
		}
		return mac.toString();
	}
}
