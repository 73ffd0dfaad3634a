package com.pelviza.dpdev.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.workbench.core.ClientHttpRequest;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class TransferHttpPostFile {
	
	private static final int CLASSIC_UPLOAD = 1;
	private static final int FORM_UPLOAD = 2;
	private static final int FORM_UPLOAD_WITH_PASSWORD = 3;

	private static final String GET = "GET"; //$NON-NLS-1$
	private static final String POST = "POST"; //$NON-NLS-1$
	
	private static final String HTTP_STRING = "http://"; //$NON-NLS-1$
	private static final String LOGIN_PAGE = "login.htm";  //$NON-NLS-1$
	private static final String HOME_PAGE = "home.htm";  //$NON-NLS-1$
	private static final String PYTHON_FILES_PAGE = "/config/applications/python_files.htm";  //$NON-NLS-1$
	private static final String FIRMWARE_UPDATE_PAGE = "/admin/upgrade_firmware_new.htm"; //$NON-NLS-1$
	private static final String PYTHON_FILES_FORM_PATH = "/Forms/python_files_1";  //$NON-NLS-1$
	private static final String FIRMWARE_UPDAT_FORM_PATH = "/Forms/upgrade_firmware_new_1"; //$NON-NLS-1$
	private static final String LOGIN_FORM_PATH = "/Forms/login_1";  //$NON-NLS-1$

	private static final String LOCATION_HEADER = "Location"; //$NON-NLS-1$
	private static final String COOKIE_HEADER = "Cookie"; //$NON-NLS-1$
	private static final String SET_COOKIE_HEADER = "Set-Cookie"; //$NON-NLS-1$
	private static final String REFERER_HEADER = "Referer"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_HEADER = "Content-Type"; //$NON-NLS-1$
	private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language"; //$NON-NLS-1$
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding"; //$NON-NLS-1$
	private static final String KEEP_ALIVE_HEADER = "Keep-Alive"; //$NON-NLS-1$
	private static final String ENGLISH_LANGUAGE = "en-us,en";  //$NON-NLS-1$
	private static final String GZIP_ENCODING = "gzip,deflate"; //$NON-NLS-1$
	private static final String KEEP_ALIVE_VALUE = "300";  //$NON-NLS-1$
	private static final String LINE_FEED = "\r\n";  //$NON-NLS-1$
	private static final String ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"; //$NON-NLS-1$

	private static final String SUCCESS_STATUS = "\"status-message\""; //$NON-NLS-1$
	private static final String ERROR_STATUS = "\"error-message\""; //$NON-NLS-1$

	/* Remote download path for Python uploads. */
	public static final String PYTHON_PATH = "WEB/python"; //$NON-NLS-1$
	public static final String REMOTE_DOWNLOAD_PATH = "/FS/" + PYTHON_PATH + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final int RETRIES_PER_FILE = 500;

	private String host;
	private String path;
	private String param;
	private String login;
	private String password;
	private String refreshPath;
	private String errorMessage = ""; //$NON-NLS-1$
	
	private boolean requiresLoginPass;
	
	private int timeOut = 10;
	
	public TransferHttpPostFile(String host, boolean requiresLoginPass, String username, String password, String uploadPath, String uploadParam, String refreshPath, int timeOut) {
		// The device's web server port comes from the workbench setting (80 unless set).
		this.host = HttpUtils.baseURL(host).substring(HTTP_STRING.length());
		this.requiresLoginPass = requiresLoginPass;
		this.login = username;
		this.password = password;		
		this.param = uploadParam;
		this.path = uploadPath;
		this.refreshPath = refreshPath;
		this.timeOut = timeOut;
		
		Authenticator.setDefault(null);
		if (requiresLoginPass)
			Authenticator.setDefault(new HttpAuthenticator(login, password));
	}

	public TransferHttpPostFile(String host, boolean requiresLoginPass, String username, String password, String uploadPath, String uploadParam, String refreshPath) {
		this(host, requiresLoginPass, username, password, uploadPath, uploadParam, refreshPath, 10);
	}
	
	/**
	 * Starts the file transfer by an HTTP post transaction.
	 * 
	 * @param srcPath the file to upload
	 * @param fixedFile whether the existing remote file is removed first
	 * @return true if the upload succeeded
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public boolean startTransfer(File srcPath, boolean fixedFile) throws MalformedURLException, IOException {
		ArrayList<File> files = new ArrayList<File>();
		files.add(srcPath);
		
		String error = startTransfer(files, fixedFile, false, null);
		
		return (error == null? true : false);
	}

	public boolean startFirmwareTransfer(File srcPath) throws MalformedURLException, IOException {
		ArrayList<File> files = new ArrayList<File>();
		files.add(srcPath);
		
		String error = startTransfer(files, false, true, null);
		
		return (error == null? true : false);
	}
	
	public String startTransfer(ArrayList<File> srcPaths, boolean fixedFile, boolean isFirmware, IProgressMonitor monitor) throws MalformedURLException, IOException {
		String cookie = null;
		int uploadType;
		boolean success = false;
		int retries = RETRIES_PER_FILE;
		
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		errorMessage = ""; //$NON-NLS-1$
		
		/* Might throw an IOException. */
		uploadType = getUploadType();
		
		switch (uploadType) {
		case CLASSIC_UPLOAD:
			if (refreshPath != null)
				refreshURL(refreshPath);
			break;
		case FORM_UPLOAD_WITH_PASSWORD:
			/* It means we have to authenticate to upload files. */
			if (requiresLoginPass) {
				/* Login on the device form. */
				cookie = loginForm();
				if (cookie.length() == 0)
					cookie = null;
			}
			else
				throw new IOException("Connection requires authentication. Configure user and password.");
			break;
		}
		
		for (int i = 0; i < srcPaths.size(); i++) {
			monitor.subTask("Transferring file " + srcPaths.get(i).toString() + " ...");
			success = false;
			/* Remove existing file only if requested. */
			if (fixedFile)
				removeFile(srcPaths.get(i));
	
			retries = RETRIES_PER_FILE;
			while (!success && retries > 0) {
				if (monitor.isCanceled())
					return "Transfer cancelled by user.";
				
				switch (uploadType) {
				case CLASSIC_UPLOAD:
					if (refreshPath != null)
						refreshURL(refreshPath);
					success = transferWithCredentials(srcPaths.get(i));
					break;
				case FORM_UPLOAD:
				case FORM_UPLOAD_WITH_PASSWORD:
					if (!isFirmware) 
						success = transferWithLoginForm(srcPaths.get(i), cookie);
					else
						success = transferFirmwareWithLoginForm(srcPaths.get(i), cookie);
					break;
				}
					
				/* Wait before checking the uploaded file. */
				sleep(100);
				retries--;

				/* Force to not consider the upload successful if the python file is not
				 * present in the destination folder.
				 */
				if (success && !isFirmware) {
					success = fileExists(host, REMOTE_DOWNLOAD_PATH, srcPaths.get(i).getName());
				}
				if (errorMessage != null && errorMessage.length() > 0) {
					success = false;
					break;
				}
			}
			
			if (!success) {
				if (errorMessage != null && errorMessage.length() > 0)
					return errorMessage;
				else
					return "Could not upload file " + srcPaths.get(i).toString();
			}
			monitor.worked(1);
		}
		
		return null;
	}
	
	/**
	 * Removes a file via RCI utils.
	 * @param file the file whose remote copy is removed
	 */
	private boolean removeFile(File file) {
		RCIHandler handler;
		
		if (requiresLoginPass)
			handler = new RCIHandler(host, login, password);
		else
			handler = new RCIHandler(host, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		return handler.removeFile(PYTHON_PATH + "/" + file.getName(), 7); //$NON-NLS-1$
	}
	
	/**
	 * Logs in the device through a form and sends a GET request for sessionId.
	 * 
	 * @return The sessionId string when logging in ok.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private String loginForm() throws MalformedURLException, IOException {
		String urlStr = HTTP_STRING + host + "/" + LOGIN_PAGE; //$NON-NLS-1$
		String cookie = "";   //$NON-NLS-1$
		String auth = ""; //$NON-NLS-1$
		String location = ""; //$NON-NLS-1$
		HttpURLConnection connection;
		String header;
		int responseCode;
        
		connection = (HttpURLConnection) new URL(urlStr).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(timeOut * 1000);
		connection.setRequestMethod(GET);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		responseCode = connection.getResponseCode();
		if (responseCode >= 301 && responseCode <= 303 || responseCode == 302) {
			location = connection.getHeaderField(LOCATION_HEADER);
			urlStr = location;
		}
		
		header = connection.getHeaderField(SET_COOKIE_HEADER);
		if (header == null)
			cookie = ""; //$NON-NLS-1$
		else {
			/* Get the name of the cookie value. It has the name and value separated by ';'. */
			cookie = header.lastIndexOf(';') < 0 ? header : header.substring(0, header.lastIndexOf(';'));
			/* Request is redirected to a page with a form, send post method to login. */
			urlStr = HTTP_STRING + host + LOGIN_FORM_PATH;
		}
		connection.disconnect();
		
		/* Now send a post to login. */
		connection = (HttpURLConnection) new URL(urlStr).openConnection();
		/* Init the connection. */
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(timeOut * 1000);
		connection.setRequestMethod(POST);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		
		/* Set the cookie from response as header cookie. */
		if (cookie != null && cookie.length() > 0)
			connection.setRequestProperty(COOKIE_HEADER, cookie);
	
		/* Now set the properties we need. */
		connection.setRequestProperty(CONTENT_TYPE_HEADER, ENCODED_CONTENT_TYPE);
		connection.setRequestProperty(REFERER_HEADER, HTTP_STRING + host + "/" + LOGIN_PAGE); //$NON-NLS-1$

		/* Get output stream to send post body. */
		OutputStream outs = connection.getOutputStream();

		/* Set the post body for username and password. It looks like this:
		 * 
		 * cache=&protocol=http&username=<user>&password=<password>&btLogin=Login
		 */
		String message = "cache=&protocol=http&username=" + encodeFormValue(this.login) + "&password=" + encodeFormValue(this.password) + "&btLogin=Login";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		/* Write body into output stream and flush. */
		outs.write(message.getBytes());
		outs.flush();
		outs.close();

		/* Get the response code to check if there was any error. */
		responseCode = connection.getResponseCode();
		if (responseCode >= 301 && responseCode <= 303 || responseCode == 302) {
			location = connection.getHeaderField(LOCATION_HEADER);
			urlStr = location;
			/* Check url to verify if login was successful or not. */
			if (urlStr.contains(LOGIN_PAGE)) {
				connection.disconnect();
				throw new IOException("Invalid username or password");
			}
		}

		header = connection.getHeaderField(SET_COOKIE_HEADER);
		if (header == null)
			auth = ""; //$NON-NLS-1$
		else {
			/* Get the name of the cookie value. It has the name and value separated by ';'. */
			auth = header.lastIndexOf(';') < 0 ? header : header.substring(0, header.lastIndexOf(';'));
		}
		connection.disconnect();

		/* Send request to home page with login info so it doesn't redirect us to any logging page. */
		connection = (HttpURLConnection) new URL(urlStr).openConnection();
		/* Init the connection. */
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(timeOut * 1000);
		connection.setRequestMethod(GET);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		if (auth != null && auth.length() > 0)
			connection.setRequestProperty(COOKIE_HEADER, auth);
	
		/* Now set the properties we need. */
		connection.setRequestProperty(REFERER_HEADER, HTTP_STRING + host + "/" + HOME_PAGE); //$NON-NLS-1$

		responseCode = connection.getResponseCode();
		if (responseCode >= 301 && responseCode <= 303 || responseCode == 302) {
			location = connection.getHeaderField(LOCATION_HEADER);
			urlStr = location;
		}
		else {
			urlStr = HTTP_STRING + host + PYTHON_FILES_FORM_PATH;
		}
		connection.disconnect();
		
		return auth;
	}
	
	/**
	 * Encodes a value for an application/x-www-form-urlencoded body.
	 */
	private static String encodeFormValue(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8"); //$NON-NLS-1$
	}
	
	/**
	 * Stalls the thread for the given number of milliseconds.
	 * @param deltaTime the time to wait in milliseconds
	 */
	private void sleep(long deltaTime) {
		try {
			Thread.sleep(deltaTime);
		} catch (InterruptedException e) {
			/* Do nothing. */
		}
	}
	
	/**
	 * Checks whether the given file can be read from the device over HTTP.
	 * */ 
	public static boolean fileExists(String host, String devicePath, String fileName) {
		URL url;
		
		try {
		    url = new URL(HTTP_STRING + host + devicePath + fileName);
		    if(url == null)
		        return false;
		} catch (MalformedURLException e) {
		    return false; 
		} 
	
		URLConnection connection;
        InputStream is;
        try {
                connection = url.openConnection();
                is = connection.getInputStream();                
                is.close();
        } catch(IOException e) {
                return false;
        }
        return true;
	}
	
	/**
	 * Sends an empty request to determine the type of upload to the
	 * device.
	 * 
	 * @return 1 to use regular credentials, 2 to use logging form, or 3 to
	 *         use logging form with password.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private int getUploadType() throws MalformedURLException, IOException {
		String urlStr = HTTP_STRING + host + "/" + LOGIN_PAGE; //$NON-NLS-1$
        int responseCode;
        int uploadType = CLASSIC_UPLOAD;
		
		/* Open the connection URL. */
		HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(timeOut * 1000);
		connection.setRequestMethod(GET);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		responseCode = connection.getResponseCode();
		connection.disconnect();
		switch (responseCode) {
		case HttpURLConnection.HTTP_SEE_OTHER: // 303 code - Upload with form
			uploadType = FORM_UPLOAD;
			break;
		case HttpURLConnection.HTTP_OK: // 200 code - Upload with form that necessitates password
			uploadType = FORM_UPLOAD_WITH_PASSWORD;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND: // 404 code - Upload with credentials
			uploadType = CLASSIC_UPLOAD;
			break;
		default:
			break;
		}
		return uploadType;
	}

	/**
	 * Sends the HTTP post request for file transfer using Digi format with BASIC authentication
	 * directly on the headers.
	 * 
	 * @param srcPath the file to upload
	 * @return true if the device reported success
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private boolean transferWithCredentials(File srcPath) throws MalformedURLException, IOException {
		InputStream response = null;
	
		if (!requiresLoginPass) {
			try {
				response = ClientHttpRequest.post(new URL(HTTP_STRING + host + "/" + path + "?" + "id=" + (new Date()).getTime()), param, srcPath, timeOut);  //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				throw e;
			}
		}
		else {
			try {
				response = ClientHttpRequest.post(
						new URL(HTTP_STRING + host + "/" + path + "?" + "id=" + (new Date()).getTime()),
						Base64Utils.encodeString(login + ":" + password), param, srcPath, timeOut);
			} catch (IOException e) {
				if (e.getMessage().toLowerCase().contains("connection reset") ||	 //$NON-NLS-1$
					e.getMessage().toLowerCase().contains("error writing to server")) //$NON-NLS-1$
					throw new IOException("Connection requires authentication. User or password not valid.");
				else
					throw e;
			}
		}

		return searchError(response);
	}
	
	/**
	 * Sends the HTTP post request for file transfer using the form authentication.
	 * 
	 * @param srcPath the file to upload
	 * @param token the session cookie, or null
	 * @return true if the device reported success
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private boolean transferWithLoginForm(File srcPath, String token) throws MalformedURLException, IOException {
		int responseCode;
		HttpURLConnection connection;
		String location = ""; //$NON-NLS-1$
		
		String urlStr = HTTP_STRING + host + "/" + path; //$NON-NLS-1$
		
		final String boundary = "---------------------------" + ClientHttpRequest.randomString() + ClientHttpRequest.randomString() + ClientHttpRequest.randomString(); //$NON-NLS-1$
        
		connection = (HttpURLConnection) (new URL(urlStr)).openConnection();
		try {
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(timeOut * 1000);
			connection.setRequestMethod(POST);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			/* Set the cookie from response as header cookie. */
			if (token != null && token.length() > 0)
				connection.setRequestProperty(COOKIE_HEADER, token);
		
			/* Now set the properties we need. */
			connection.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);
			connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);
			connection.setRequestProperty(KEEP_ALIVE_HEADER, KEEP_ALIVE_VALUE);
			connection.setRequestProperty(CONTENT_TYPE_HEADER, "multipart/form-data;" + " " + "boundary=" + boundary);  //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty(REFERER_HEADER, HTTP_STRING + host + PYTHON_FILES_PAGE);
	
			/* Get output stream for the body section. */
			OutputStream outs = connection.getOutputStream();
	
			/* Write body into output stream and flush. */
			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("Content-Disposition: form-data; name=\"" + "currentdirectory" + "\"").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
			outs.write(LINE_FEED.getBytes());
			outs.write(LINE_FEED.getBytes());
			outs.write(PYTHON_PATH.getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("Content-Disposition: form-data; name=\"" + "file" + "\"").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
			outs.write(("; filename=\"").getBytes());
			outs.write((srcPath.getPath()).getBytes());
			outs.write('\"');
			outs.write(LINE_FEED.getBytes());
			outs.write("Content-Type: ".getBytes());
			String contentType = URLConnection.guessContentTypeFromName(srcPath.getPath());
			if (contentType == null)
				contentType = "text/plain";
			outs.write(contentType.getBytes());
			outs.write(LINE_FEED.getBytes());
			outs.write(LINE_FEED.getBytes());

			ClientHttpRequest.pipe(new FileInputStream(srcPath), outs);

			outs.write(LINE_FEED.getBytes());
			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(("--").getBytes()); //$NON-NLS-1$
			
			outs.write(LINE_FEED.getBytes());

			outs.flush();
			outs.close();
			
			/* Get the response code to check if there was any error. */
			responseCode = connection.getResponseCode();
			if (responseCode >= 301 && responseCode <= 303 || responseCode == 302) {
				location = connection.getHeaderField(LOCATION_HEADER);
				urlStr = location;
				/* Check url to verify if login was successful or not. */
				if (urlStr.contains(LOGIN_PAGE)) {
					connection.disconnect();
					throw new IOException("Invalid username or password");
				}
			}
		}
		finally {
			connection.disconnect();
		}

		/* Request the result page. */
		connection = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			/* Init the connection. */
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(timeOut * 1000);
			connection.setRequestMethod(GET);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			/* Set the cookie from response as header cookie. */
			if (token != null && token.length() > 0)
				connection.setRequestProperty(COOKIE_HEADER, token);
		
			/* Now set the properties we need. */
			connection.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);
			connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);
			connection.setRequestProperty(KEEP_ALIVE_HEADER, KEEP_ALIVE_VALUE);
			connection.setRequestProperty(CONTENT_TYPE_HEADER, "multipart/form-data;" + " " + "boundary=" + boundary);  //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty(REFERER_HEADER, HTTP_STRING + host + PYTHON_FILES_PAGE);

			InputStream response = connection.getInputStream();
			
			return searchError(response);
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Sends the HTTP post request for firmware transfer using the form authentication.
	 * 
	 * @param srcPath the firmware file to upload
	 * @param token the session cookie, or null
	 * @return true once the response has been read
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private boolean transferFirmwareWithLoginForm(File srcPath, String token) throws MalformedURLException, IOException {
		HttpURLConnection connection;
		String urlStr = HTTP_STRING + host + "/" + path; //$NON-NLS-1$	
		final String boundary = "---------------------------" + ClientHttpRequest.randomString() + ClientHttpRequest.randomString() + ClientHttpRequest.randomString(); //$NON-NLS-1$
        
		connection = (HttpURLConnection) (new URL(urlStr)).openConnection();
		try {
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(timeOut * 1000);
			connection.setRequestMethod(POST);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			/* Set the cookie from response as header cookie. */
			if (token != null && token.length() > 0)
				connection.setRequestProperty(COOKIE_HEADER, token);
		
			/* Now set the properties we need. */
			connection.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);
			connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);
			connection.setRequestProperty(CONTENT_TYPE_HEADER, "multipart/form-data;" + " " + "boundary=" + boundary);  //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty(REFERER_HEADER, HTTP_STRING + host + FIRMWARE_UPDATE_PAGE);
	
			/* Get output stream for the body section. */
			OutputStream outs = connection.getOutputStream();
	
			/* Write body into output stream and flush. */
			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("Content-Disposition: form-data; name=\"" + "storage" + "\"").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
			outs.write(LINE_FEED.getBytes());
			outs.write(LINE_FEED.getBytes());
			outs.write("firmware".getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(LINE_FEED.getBytes());

			outs.write(("Content-Disposition: form-data; name=\"" + "firmware" + "\"").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
			outs.write(("; filename=\"").getBytes());
			outs.write((srcPath.getPath()).getBytes());
			outs.write('\"');
			outs.write(LINE_FEED.getBytes());
			outs.write("Content-Type: ".getBytes());
			String contentType = URLConnection.guessContentTypeFromName(srcPath.getPath());
			if (contentType == null)
				contentType = "application/octet-stream";
			outs.write(contentType.getBytes());
			outs.write(LINE_FEED.getBytes());
			outs.write(LINE_FEED.getBytes());

			ClientHttpRequest.pipe(new FileInputStream(srcPath), outs);

			outs.write(LINE_FEED.getBytes());
			outs.write(("--").getBytes()); //$NON-NLS-1$
			outs.write(boundary.getBytes());
			outs.write(("--").getBytes()); //$NON-NLS-1$
			
			outs.write(LINE_FEED.getBytes());

			outs.flush();
			outs.close();
			
			InputStream response = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(response));
			String line;

			while ((line = rd.readLine()) != null) {
				if (DPDevPlugin.getDefault().isDebugging())
					System.out.println(line);
			}
			
			response.close();
		}
		finally {
			connection.disconnect();
		}
		return true;
	}
	
	/**
	 * Gets the input stream from the server and search for a particular 
	 * status message indicating the success of the operation.
	 * 
	 * @param stream the server response
	 * @return true if a success status was found
	 * @throws IOException
	 */
	private boolean searchError(InputStream stream) throws IOException {
		boolean successful = false;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		boolean search = true;
		boolean isError = false;
		boolean searchStart = false;

		while (search && ((line = reader.readLine()) != null)) {
			if (searchStart == false && line.contains(SUCCESS_STATUS)) {
				isError = false;
				searchStart = true;
			} else if (searchStart == false && line.contains(ERROR_STATUS)) {
				isError = true;
				searchStart = true;
			} else if (searchStart == true) {
				searchStart = false;
				search = false;
				successful = (!isError ? true : false);
				if (!successful) {
					int end = line.indexOf("<"); //$NON-NLS-1$
					errorMessage = (end >= 0 ? line.substring(0, end) : line);
				}
			}
		}

		stream.close();
		return successful;
	}	
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	private void refreshURL(String path) throws IOException {
		String urlStr = HTTP_STRING + host + "/" + path; //$NON-NLS-1$
		
		URL url = new URL(urlStr);
		URLConnection con = url.openConnection();
		con.setUseCaches(false);
		
		InputStream in = con.getInputStream();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		
		while (br.readLine() != null);
		
		br.close();
		isr.close();
		in.close();
	}
	
	public static class HttpAuthenticator extends Authenticator {
		private String user, password;

		public HttpAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}
}
