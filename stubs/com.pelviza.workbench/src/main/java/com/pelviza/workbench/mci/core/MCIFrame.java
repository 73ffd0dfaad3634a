/* Stand-in for the workbench framework's MCIFrame, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.mci.core;

/**
 * One frame of the multiplexed serial protocol (MCI) between DPDev and a gateway on a COM port:
 * a channel number (0-255), a kind (data or control) and a payload of at most 65535 bytes.
 * <p>
 * Wire format (the stand-in's own): {@code 0x7E}, channel, kind (0 data, 1 control), payload
 * length (2 bytes, big-endian), payload, checksum ({@code 0xFF} minus the low byte of the sum of
 * all bytes from the channel to the end of the payload).
 */
public class MCIFrame {

	/** Frame kind of ordinary channel data. */
	public static final int DATA = 0;
	/** Frame kind of a command to the channel's service on the device. */
	public static final int CONTROL = 1;

	private final int channel;
	private final int kind;
	private final byte[] payload;

	/**
	 * A data frame.
	 */
	public MCIFrame(int channel, byte[] payload) {
		this(channel, DATA, payload);
	}

	protected MCIFrame(int channel, int kind, byte[] payload) {
		if (channel < 0 || channel > 255)
			throw new IllegalArgumentException("Channel out of range: " + channel);
		if (payload == null)
			payload = new byte[0];
		if (payload.length > 0xFFFF)
			throw new IllegalArgumentException("Payload too long: " + payload.length);
		this.channel = channel;
		this.kind = kind;
		this.payload = payload;
	}

	public int getChannel() {
		return channel;
	}

	/**
	 * @return {@link #DATA} or {@link #CONTROL}
	 */
	public int getKind() {
		return kind;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @return the frame as sent on the wire
	 */
	byte[] encode() {
		byte[] out = new byte[payload.length + 6];
		out[0] = MCISession.FRAME_START;
		out[1] = (byte) channel;
		out[2] = (byte) kind;
		out[3] = (byte) (payload.length >> 8);
		out[4] = (byte) payload.length;
		System.arraycopy(payload, 0, out, 5, payload.length);
		out[out.length - 1] = checksum(out, 1, out.length - 2);
		return out;
	}

	/**
	 * @return 0xFF minus the low byte of the sum of data[from..to]
	 */
	static byte checksum(byte[] data, int from, int to) {
		int sum = 0;
		for (int i = from; i <= to; i++)
			sum += data[i] & 0xFF;
		return (byte) (0xFF - (sum & 0xFF));
	}
}
