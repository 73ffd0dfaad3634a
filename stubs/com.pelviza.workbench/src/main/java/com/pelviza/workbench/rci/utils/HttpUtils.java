/* Stand-in helper for the workbench framework's RCI/SCI classes (written for DPDev): plain HTTP with basic auth. */
package com.pelviza.workbench.rci.utils;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request and returns the answer body as text. Device URLs get the devices' HTTP
 * port from the workbench preference {@value #P_DEVICE_HTTP_PORT} (default 80).
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/** Preference (in the workbench bundle's preference store) with the devices' HTTP port. */
	public static final String P_DEVICE_HTTP_PORT = "device.http.port";
	/** System property giving the devices' HTTP port when the preference is not set. */
	public static final String PROPERTY_DEVICE_HTTP_PORT = "com.pelviza.workbench.device.http.port";
	/** The port of the devices' web server and RCI when nothing else is set. */
	public static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * @return the HTTP port of the devices: the preference {@link #P_DEVICE_HTTP_PORT} of the
	 *         workbench bundle, else the system property {@link #PROPERTY_DEVICE_HTTP_PORT}, else 80
	 */
	public static int getDeviceHttpPort() {
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		if (plugin != null) {
			int port = plugin.getPreferenceStore().getInt(P_DEVICE_HTTP_PORT);
			if (port > 0 && port < 65536)
				return port;
		}
		Integer port = Integer.getInteger(PROPERTY_DEVICE_HTTP_PORT);
		if (port != null && port.intValue() > 0 && port.intValue() < 65536)
			return port.intValue();
		return DEFAULT_HTTP_PORT;
	}

	/**
	 * The base URL of a device's web server. A host without an explicit port gets the devices'
	 * HTTP port ({@link #getDeviceHttpPort()}).
	 *
	 * @param host a host name or address (optionally with ":port"), or a full "http(s)://..." base
	 * @return the base URL without a trailing slash, e.g. "http://127.0.0.1:8080"
	 */
	public static String baseURL(String host) {
		return baseURL(host, getDeviceHttpPort());
	}

	/**
	 * The base URL of a server that is not a device (the cloud server): a host without an
	 * explicit port keeps the HTTP default.
	 */
	public static String serverURL(String host) {
		return baseURL(host, DEFAULT_HTTP_PORT);
	}

	/**
	 * @param host a host name or address (optionally with ":port"), or a full "http(s)://..." base
	 * @param defaultPort the port to use when the host names none
	 * @return the base URL without a trailing slash
	 */
	public static String baseURL(String host, int defaultPort) {
		String base = host == null ? "" : host.trim();
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		if (base.contains("://"))
			return base;
		if (base.indexOf(':') != base.lastIndexOf(':') && !base.startsWith("["))
			base = "[" + base + "]"; // a bare IPv6 address
		if (!hasPort(base) && defaultPort > 0 && defaultPort != DEFAULT_HTTP_PORT)
			base += ":" + defaultPort;
		return "http://" + base;
	}

	/**
	 * @return true if the host ("name:port", "[v6]:port") names a port
	 */
	private static boolean hasPort(String host) {
		int colon = host.lastIndexOf(':');
		return colon > 0 && colon > host.lastIndexOf(']') && colon < host.length() - 1;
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
