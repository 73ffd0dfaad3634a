/* Stand-in for the workbench framework's ClientHttpRequest, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Posts a file as a multipart/form-data request.
 */
public class ClientHttpRequest {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return a short random string of letters and digits, for multipart boundaries
	 */
	public static String randomString() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/**
	 * Copies the input to the output and closes the input.
	 */
	public static void pipe(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * Posts the file as the form field {@code param}.
	 *
	 * @param timeout seconds allowed for connecting and for the answer
	 * @return the answer's body
	 * @throws IOException when the server can't be reached or answers with an error status
	 */
	public static InputStream post(URL url, String param, File file, int timeout) throws IOException {
		return post(url, null, param, file, timeout);
	}

	/**
	 * Posts the file as the form field {@code param} with basic authentication.
	 *
	 * @param credentials "user:password" already in base 64, or null for none
	 */
	public static InputStream post(URL url, String credentials, String param, File file, int timeout) throws IOException {
		String boundary = "---------------------------" + randomString() + randomString();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (credentials != null)
			connection.setRequestProperty("Authorization", "Basic " + credentials);
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		String head = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + param + "\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n";
		try (OutputStream out = connection.getOutputStream()) {
			out.write(head.getBytes(StandardCharsets.UTF_8));
			pipe(new FileInputStream(file), out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		if (code >= 400)
			throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
		return connection.getInputStream();
	}
}
