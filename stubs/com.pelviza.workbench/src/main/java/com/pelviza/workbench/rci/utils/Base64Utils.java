/* Stand-in for the workbench framework's Base64Utils: only the members DPDev calls. */
package com.pelviza.workbench.rci.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of text (as UTF-8) and of raw bytes.
 */
public final class Base64Utils {

	private Base64Utils() {
	}

	public static String encodeString(String text) {
		return encode((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
