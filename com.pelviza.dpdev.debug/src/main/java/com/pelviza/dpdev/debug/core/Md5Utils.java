/*
 * Computes MD5 checksums of files and keeps them in a project's build/.md5 file, one line per
 * entry in the form entry:md5. getMd5Sum produces a lowercase 32-digit hex string.
 * compareFileMd5Chain looks up an entry's stored sum and compares it with a given one.
 * replaceFileMd5Chain rewrites the file through getMD5Contents and a temporary file. Errors are
 * logged through the build plugin and become null or false results, except CoreException from the
 * workspace file operations in replaceFileMd5Chain.
 */
package com.pelviza.dpdev.debug.core;

import com.pelviza.dpdev.build.DpDevBuildPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class Md5Utils {

	public static final String ZIP_MODULES_FILE_ENTRY = "zipModulesFile";
	
	/**
	 * Streams the file into the digest in 8 KB chunks and returns the hex sum. It returns null
	 * when the algorithm is unavailable or the file cannot be opened, read or closed.
	 */
	public static String getMd5Sum(File file) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			DpDevBuildPlugin.logError("Error generating MD5 SUM of "+file.toString(), e1);
			return null;
		}
		try {
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				while ((read = is.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
				byte[] md5sum = digest.digest();
				// Signum 1 keeps the value non-negative so no minus sign appears, but toString
				// drops leading zeros.
				BigInteger bigInt = new BigInteger(1, md5sum);
				String output = bigInt.toString(16);
				// Pad with leading zeros up to the full 32 hex digits
				if (output.length() < 32) {
					int numAdditions = 32-output.length();
					for (int i =0; i< numAdditions; i++) {
						output = "0"+output;
					}
				}
				return output;
			} catch (IOException e) {
				DpDevBuildPlugin.logError("Error generating MD5 SUM of "+file.toString(), e);
				return null;
			} finally {
				// The return inside this finally block replaces the value returned above, so a
				// failed close yields null even after a successful digest.
				try {
					is.close();
				} catch (IOException e) {
					DpDevBuildPlugin.logError("Error generating MD5 SUM of "+file.toString(), e);
					return null;
				}
			}
		} catch (IOException e) {
			DpDevBuildPlugin.logError("Error generating MD5 SUM of "+file.toString(), e);
			return null;
		}
	}
	
	/**
	 * Returns true only when build/.md5 exists and the first line starting with fileEntry holds
	 * the same sum, ignoring case. A missing file, no matching line or a read error gives false.
	 */
	public static boolean compareFileMd5Chain(IProject project, String md5sum, String fileEntry){
		boolean sameMd5 = false;
		IFile md5File = project.getFile("/build/.md5");
		if (!md5File.exists()){
			return false;
		}
		try {
			InputStream is = md5File.getContents();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			boolean done = false;
			String read = "";
			while (!done){
				String line = reader.readLine();
				if (line == null) {
					done = true;
					reader.close();
					continue;
				}
				// Matching is by prefix, so an entry whose name is a prefix of another entry's
				// name can match that other line. The search stops at the first hit either way.
				if (line.startsWith(fileEntry)) {
					StringTokenizer tokenizer = new StringTokenizer(line, ":");
					// For a line such as name:abc123 the second token is abc123; any text after a
					// further colon is ignored.
					tokenizer.nextToken(); //discard first token, file name
					String other = tokenizer.nextToken();
					if (other.toLowerCase().equals(md5sum.toLowerCase())) {
						sameMd5 = true;
					} 
					done = true;
					reader.close();
				}
			}
		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error reading md5 file "+md5File.getLocation().toOSString(), e);
			return false;
		} catch (IOException e) {
			DpDevBuildPlugin.logError("Error reading md5 file "+md5File.getLocation().toOSString(), e);
			return false;
		}
		return sameMd5;
	}
	
	
	/**
	 * Builds the new contents first and returns without touching build/.md5 if that fails. The old
	 * temp file is deleted first because creating a file that already exists fails. The new file
	 * is written completely before the old one is deleted and the temp file is moved into its
	 * place.
	 */
	public static void replaceFileMd5Chain(IProject project, String md5, String filePath) throws CoreException {
		IFile md5File = project.getFile("/build/.md5");
		IFile md5FileTemp = project.getFile("/build/.md5temp");
		if (md5FileTemp.exists()) md5FileTemp.delete(true, new NullProgressMonitor());
		InputStream contents = getMD5Contents(md5File, md5, filePath);
		if (contents == null) return;
		md5FileTemp.create(contents, true, new NullProgressMonitor());
		if (md5File.exists()) md5File.delete(true, new NullProgressMonitor());
		md5FileTemp.move(md5File.getFullPath(), true, new NullProgressMonitor());
	}
	
	/**
	 * If the file is missing, the contents are a single line for fileEntry. Otherwise every line
	 * is copied, and lines starting with fileEntry are rewritten with the new md5, or a line for
	 * it is added at the end when none starts with it. Lines use the
	 * platform separator and the parent folder's default charset. The result is null on error.
	 */
	private static InputStream getMD5Contents(IFile file, String md5, String fileEntry) {
		InputStream is = null;
		String lineSep = System.getProperty("line.separator");
		String read = "";
		if (!file.exists()) {
			read = fileEntry+":"+md5+lineSep;
			try {
				is = new ByteArrayInputStream(read.getBytes(file.getParent().getDefaultCharset()));
				return is;
			} catch (CoreException e) {
				DpDevBuildPlugin.logError("Error getting md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
				return null;
			} catch (UnsupportedEncodingException e) {
				DpDevBuildPlugin.logError("Error getting md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
				return null;
			}
		}
		try {
			// Lines are read with the reader's default charset and rebuilt with the platform
			// separator, so the original line endings are not kept.
			BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents()));
			boolean done = false;
			String line = "";
			boolean found = false;
			while (!done){
				String currentLine = reader.readLine();
				if (currentLine == null) {
					// Example: contents a:111 and b:222 with entry c and sum 333 give a:111,
					// b:222, c:333; with entry b they give a:111, b:333.
					if (!found) read += fileEntry+":"+md5+lineSep;
					done = true;
					reader.close();
					continue;
				}
				if (currentLine.startsWith(fileEntry)){
					read += fileEntry+":"+md5+lineSep;
					found = true;
				} else {
					read += currentLine+lineSep;
				}
			}
		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error reading md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
			return null;
		} catch (IOException e) {
			DpDevBuildPlugin.logError("Error reading md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
			return null;
		}
		try {
			// The full new contents are also echoed to standard error.
			System.err.println("Contents read: "+read);
			is = new ByteArrayInputStream(read.getBytes(file.getParent().getDefaultCharset()));
			return is;
		} catch (CoreException e) {
			DpDevBuildPlugin.logError("Error getting md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
			return null;
		} catch (UnsupportedEncodingException e) {
			DpDevBuildPlugin.logError("Error getting md5 contents of "+file.getLocation().toOSString()+" to write new md5 file", e);
			return null;
		}
	}
	
}
