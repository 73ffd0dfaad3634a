/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.TransferHttpPostFile. */
package com.pelviza.device.core;

import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uploads files and firmware to a gateway through the forms of its web interface.
 * <ul>
 * <li>Files: multipart/form-data POST to {@code http://<ip>/Forms/python_files_1} with the fields
 * {@code currentdirectory} (destination folder without leading or trailing '/', e.g.
 * "WEB/python"), {@code overwrite} ("true" or "false") and {@code file} (the content; its
 * filename is the name to store it under).</li>
 * <li>Firmware: multipart/form-data POST to {@code http://<ip>/Forms/upgrade_firmware_new_1}
 * with the fields {@code storage} ("firmware") and {@code firmware} (the image).</li>
 * <li>Login (when the web interface has a login form): POST
 * {@code application/x-www-form-urlencoded} {@code username=...&password=...} to
 * {@code http://<ip>/Forms/login_1}; the session is the cookie the device sets.</li>
 * </ul>
 * Every request carries basic authentication when the device requires a login. An upload
 * succeeds when the answer is 2xx (a redirect is followed once) and its page holds no element
 * marked {@code error-message}; the text of that element is the reason of a failure. A redirect
 * to a login page means the session was refused.
 */
public class TransferHttpPostFile {
	/** The web interface has no login form: post directly. */
	public static final int FORM_UPLOAD = 0;
	/** The web interface has a login form: log in first and post with the session cookie. */
	public static final int FORM_UPLOAD_WITH_LOGIN = 1;

	public static final String LOGIN_FORM_PATH = "/Forms/login_1";
	public static final String FILES_FORM_PATH = "/Forms/python_files_1";
	public static final String FIRMWARE_FORM_PATH = "/Forms/upgrade_firmware_new_1";

	private static final String CRLF = "\r\n";
	private static final String ERROR_MARK = "error-message";

	private final RCIDevice device;
	private final String destPath;
	private final int timeout;

	/**
	 * @param destPath the folder on the device to store files in, e.g. "WEB/python/"
	 * @param timeout seconds to wait for the device's answers
	 */
	public TransferHttpPostFile(RCIDevice device, String destPath, int timeout) {
		this.device = device;
		this.destPath = folder(destPath);
		this.timeout = timeout > 0 ? timeout : 10;
	}

	/**
	 * Looks at the device's web interface ({@code GET http://<ip>/}) to choose how to upload.
	 *
	 * @return {@link #FORM_UPLOAD_WITH_LOGIN} if the page is or leads to a login form,
	 *         {@link #FORM_UPLOAD} otherwise
	 * @throws IOException if the web interface cannot be reached
	 */
	public int getUploadType() throws MalformedURLException, IOException {
		HttpURLConnection connection = open("GET", "/", "", timeout);
		try {
			int code = connection.getResponseCode();
			if (code >= 300 && code < 400)
				return isLoginPage(connection.getHeaderField("Location")) ? FORM_UPLOAD_WITH_LOGIN : FORM_UPLOAD;
			if (code >= 200 && code < 300 && offersLogin(read(connection.getInputStream())))
				return FORM_UPLOAD_WITH_LOGIN;
			return FORM_UPLOAD;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Logs in to the web interface when the upload type needs it.
	 *
	 * @return the session cookie ("name=value[; name=value]"), or "" when no login is needed
	 * @throws IOException if the device cannot be reached or refuses the login
	 */
	public String preliminarTranferActions(int type) throws MalformedURLException, IOException {
		if (type != FORM_UPLOAD_WITH_LOGIN)
			return "";
		byte[] body = ("username=" + encode(device.getLogin()) + "&password=" + encode(device.getPassword()))
				.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = open("POST", LOGIN_FORM_PATH, "", timeout);
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("Login to the web interface of " + device.getIp(false) + " failed: HTTP " + code);
			if (code >= 300 && isLoginPage(connection.getHeaderField("Location")))
				throw new IOException("Invalid username or password");
			if (code < 300 && offersLogin(read(connection.getInputStream())))
				throw new IOException("Invalid username or password");
			return cookies(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Uploads a file under its own name (or a firmware image).
	 *
	 * @see #startTransfer(File, String, int, String, boolean, boolean, int)
	 */
	public String startTransfer(File file, int type, String cookie, boolean overwrite, boolean firmware, int timeout) {
		return startTransfer(file, null, type, cookie, overwrite, firmware, timeout);
	}

	/**
	 * Posts a file to the device's file upload form, or an image to its firmware form.
	 *
	 * @param remoteName the name to store the file under (null for the file's own name)
	 * @param type the upload type from {@link #getUploadType()}
	 * @param cookie the session cookie from {@link #preliminarTranferActions(int)}
	 * @param overwrite true to replace a file of the same name
	 * @param firmware true to post to the firmware form
	 * @param timeout seconds allowed for the upload and the answer
	 * @return "" on success, otherwise what went wrong
	 */
	public String startTransfer(File file, String remoteName, int type, String cookie, boolean overwrite, boolean firmware,
			int timeout) {
		String name = remoteName != null && remoteName.length() > 0 ? remoteName : file.getName();
		if (!file.isFile())
			return "File " + file + " does not exist.";
		String boundary = "----DPDevFormBoundary" + Long.toHexString(System.nanoTime());
		StringBuilder head = new StringBuilder();
		if (firmware) {
			field(head, boundary, "storage", "firmware");
			fileHeader(head, boundary, "firmware", name);
		} else {
			field(head, boundary, "currentdirectory", destPath);
			field(head, boundary, "overwrite", String.valueOf(overwrite));
			fileHeader(head, boundary, "file", name);
		}
		byte[] before = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] after = (CRLF + "--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
		String what = (firmware ? "firmware " : "file ") + file.getName();
		int seconds = Math.max(timeout, 1);
		try {
			HttpURLConnection connection = open("POST", firmware ? FIRMWARE_FORM_PATH : FILES_FORM_PATH, cookie, seconds);
			String page;
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				connection.setFixedLengthStreamingMode(before.length + file.length() + after.length);
				try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
					out.write(before);
					in.transferTo(out);
					out.write(after);
				}
				int code = connection.getResponseCode();
				if (code >= 400) {
					String detail = pageError(read(connection.getErrorStream()));
					return "Could not upload " + what + " to " + device.getIp(false) + ": HTTP " + code
							+ (detail.length() > 0 ? " (" + detail + ")" : "");
				}
				if (code >= 300) {
					String location = connection.getHeaderField("Location");
					if (isLoginPage(location))
						return "Could not upload " + what + ": the web interface of " + device.getIp(false)
								+ " asked to log in (invalid username or password).";
					page = location == null ? "" : follow(location, cookie, seconds);
				} else {
					page = read(connection.getInputStream());
				}
			} finally {
				connection.disconnect();
			}
			String error = pageError(page);
			if (error.length() > 0)
				return "Could not upload " + what + ": " + error;
			return "";
		} catch (IOException e) {
			return "Could not upload " + what + " to " + device.getIp(false) + ": " + e.getMessage();
		}
	}

	private String follow(String location, String cookie, int seconds) throws IOException {
		String path = location;
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash >= 0 ? path.substring(slash) : "/";
		}
		if (!path.startsWith("/"))
			path = "/" + path;
		HttpURLConnection connection = open("GET", path, cookie, seconds);
		try {
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " on " + path);
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection open(String method, String path, String cookie, int seconds) throws IOException {
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) URI.create(HttpUtils.baseURL(device.getIp(false)) + path).toURL().openConnection();
		} catch (IllegalArgumentException e) {
			throw new MalformedURLException("Invalid device address: " + device.getIp(false));
		}
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(Math.max(1, device.getTCPTimeout()) * 1000);
		connection.setReadTimeout(Math.max(1, seconds) * 1000);
		connection.setRequestMethod(method);
		if (device.requiresLoginPassword() && device.getLogin().length() > 0)
			connection.setRequestProperty("Authorization",
					"Basic " + Base64Utils.encodeString(device.getLogin() + ":" + device.getPassword()));
		if (cookie != null && cookie.length() > 0)
			connection.setRequestProperty("Cookie", cookie);
		return connection;
	}

	private static void field(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(CRLF).append(CRLF);
		sb.append(value).append(CRLF);
	}

	private static void fileHeader(StringBuilder sb, String boundary, String name, String fileName) {
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"")
				.append(fileName.replace("\"", "")).append('"').append(CRLF);
		sb.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
	}

	/**
	 * @return the folder without leading or trailing '/' ("/WEB/python/" gives "WEB/python")
	 */
	private static String folder(String path) {
		String p = path == null ? "" : path.trim().replace('\\', '/');
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	private static boolean isLoginPage(String location) {
		return location != null && location.toLowerCase(Locale.ROOT).contains("login");
	}

	private static boolean offersLogin(String page) {
		String lower = page.toLowerCase(Locale.ROOT);
		return lower.contains(LOGIN_FORM_PATH.toLowerCase(Locale.ROOT)) || lower.contains("type=\"password\"")
				|| lower.contains("type='password'") || lower.contains("type=password");
	}

	/**
	 * @return the text of the first non-empty element marked error-message in the page, or ""
	 */
	private static String pageError(String page) {
		int mark = page.indexOf(ERROR_MARK);
		while (mark >= 0) {
			int start = page.indexOf('>', mark);
			if (start < 0)
				return "";
			int end = page.indexOf("</", start);
			String text = page.substring(start + 1, end < 0 ? page.length() : end);
			text = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			if (text.length() > 0)
				return text;
			mark = page.indexOf(ERROR_MARK, start);
		}
		return "";
	}

	private static String cookies(HttpURLConnection connection) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
				continue;
			for (String value : header.getValue()) {
				int semi = value.indexOf(';');
				String pair = (semi >= 0 ? value.substring(0, semi) : value).trim();
				if (pair.length() == 0)
					continue;
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(pair);
			}
		}
		return sb.toString();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private static String read(InputStream stream) throws IOException {
		if (stream == null)
			return "";
		try (InputStream in = stream) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			in.transferTo(buffer);
			return buffer.toString(StandardCharsets.UTF_8);
		}
	}
}
