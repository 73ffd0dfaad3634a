/* Stand-in for the ADDP library's MagicCookie, written for DPDev: only the members DPDev calls. */
package com.pelviza.addp.devices;

import java.nio.charset.StandardCharsets;

/**
 * The four-letter family mark a device puts in its discovery reply. Only devices of the family
 * {@link #DIGI} run DPDev's Python applications; other values are kept as they came.
 */
public final class MagicCookie {
	/** The gateways DPDev works with. */
	public static final MagicCookie DIGI = new MagicCookie("DIGI");
	/** A reply that carried no cookie. */
	public static final MagicCookie NONE = new MagicCookie("");

	private final String value;

	public MagicCookie(String value) {
		this.value = value == null ? "" : value;
	}

	/**
	 * @param bytes the cookie as sent, ASCII
	 */
	public MagicCookie(byte[] bytes) {
		this(bytes == null ? "" : new String(bytes, StandardCharsets.US_ASCII));
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MagicCookie && ((MagicCookie) other).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
