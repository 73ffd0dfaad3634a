/* Stand-in helper for the workbench framework's RCI/SCI classes (written for DPDev): plain HTTP with basic auth. */
package com.pelviza.workbench.rci.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request and returns the answer body as text.
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * @param host a host name or address (optionally with ":port"), or a full "http(s)://..." base
	 * @return the base URL without a trailing slash
	 */
	public static String baseURL(String host) {
		String base = host == null ? "" : host.trim();
		if (!base.contains("://"))
			base = "http://" + base;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/**
	 * Sends a request.
	 *
	 * @param method "GET" or "POST"
	 * @param url the full URL
	 * @param user the basic auth user; null or empty sends no credentials
	 * @param password the basic auth password
	 * @param body the XML body to send, or null for none
	 * @param timeOut the connect and read timeout in seconds
	 * @return the answer body
	 * @throws IOException on a connection problem or an HTTP error status
	 */
	public static String send(String method, String url, String user, String password, String body, int timeOut) throws IOException {
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid URL: " + url, e);
		}
		try {
			int millis = Math.max(1, timeOut) * 1000;
			connection.setConnectTimeout(millis);
			connection.setReadTimeout(millis);
			connection.setRequestMethod(method);
			connection.setUseCaches(false);
			if (user != null && user.length() > 0)
				connection.setRequestProperty("Authorization",
						"Basic " + Base64Utils.encodeString(user + ":" + (password == null ? "" : password)));
			if (body != null) {
				byte[] data = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				connection.setFixedLengthStreamingMode(data.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(data);
				}
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				String detail = read(connection.getErrorStream()).trim();
				String message = "HTTP " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "");
				if (detail.length() > 0 && detail.length() < 300)
					message += ": " + detail;
				throw new IOException(message);
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream stream) throws IOException {
		if (stream == null)
			return "";
		try (InputStream in = stream) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0)
				buffer.write(chunk, 0, n);
			return buffer.toString(StandardCharsets.UTF_8);
		}
	}
}
