package com.pelviza.dpdev.internal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class contains ZIP related methods.  
 */
public class ZipUtils {

	// Variables.
	public static final String ZIP_EXTENSION = ".zip";

	/**
	 * Indicates whether a given zip file is empty or not.
	 * 
	 * @param zipFile zip file to process.
	 */
	public static boolean isZipFileEmpty(File zipFile) {
		// Returns true when there are no file entries (directory-only archives count as empty) or
		// when the file cannot be read as a zip.
		boolean isZipEmpty = true;

		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (!entry.isDirectory()) {
					isZipEmpty = false;
					break;
				}					
			}
		} catch (IOException e) {
			isZipEmpty = true;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}

		return isZipEmpty;
	}

	/**
	 * Un-zip the contents of the given file and output this content in the 
	 * location specify by the directory <code>outDir</code> 
	 * 
	 * @param zipFile File to be unzip.
	 * @param outDir  Directory where to put the unzipped data.
	 */
	public static boolean unZip(File zipFile, File outDir) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// mkdirs also creates any missing parent folders, so entries need not come
				// after their folders.
				if (entry.isDirectory())
					entryFile(outDir, entry.getName()).mkdirs();
				else {
					File outFile = entryFile(outDir, entry.getName());
					outFile.getParentFile().mkdirs();
					copyInputStream(zip.getInputStream(entry), 
							new BufferedOutputStream(new FileOutputStream(outFile)));
				}
			}
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		
		return true;
	}

	/**
	 * Resolves a zip entry name against the output directory, making sure the
	 * resulting file lies within that directory.
	 */
	private static File entryFile(File outDir, String name) throws IOException {
		// Rejects names that escape outDir. With outDir "/tmp/out", base becomes "/tmp/out/".
		// "../x" resolves to "/tmp/x" and is rejected, and the trailing separator keeps
		// "/tmp/outside" from matching. An empty name resolves to outDir itself and passes through
		// the second test.
		File file = new File(outDir, name);
		String base = outDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		String target = file.getCanonicalPath();
		if (!target.startsWith(base) && !(target + File.separator).equals(base))
			throw new IOException("Zip entry is outside of the target directory: " + name);
		return file;
	}
	
	/**
	 * Copy data from the given input stream to the given output stream.
	 * 
	 * @param in  Read from.
	 * @param out Write to.
	 */
	public final static void copyInputStream(InputStream in, OutputStream out)
	throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		try {
			while((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		} finally {
			// Both streams are closed here, so callers must not reuse them.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Zip the contents of the given folder output this content in the
	 * location specify by the parameter 'destZipFile' full path
	 * 
	 * @param srcFolder File to be zipped
	 * @param destZipFile  Full path of the zipped file
	 * @param filesExcluList Array of files to be excluded in the process
	 */
	public static void zipFolder(String srcFolder, String destZipFile, String[] filesExcluList) throws Exception {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		fileWriter = new FileOutputStream(destZipFile);
		zip = new ZipOutputStream(fileWriter);

		// Entries are rooted at the source folder's own name. Zipping "/w/proj" stores "a.py" as
		// "proj/a.py" and "sub/b.py" as "proj/sub/b.py". Empty folders produce no entries.
		addFolderToZip("", srcFolder, zip, filesExcluList);
		zip.flush();
		zip.close();
	}
	
	/**
	 * Zip a specified file 
	 * 
	 * @param path - Current path of the file
	 * @param srcFile - File to be zipped
	 * @param zip - Zip object used this method indirectly from zipfolder
	 * @param filesExcluList Array of files to be excluded in the process
	 * @throws Exception
	 */
	public static void addFileToZip(String path, String srcFile, ZipOutputStream zip, String[] filesExcluList) throws Exception {

		File folder = new File(srcFile);
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, zip, filesExcluList);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = new FileInputStream(srcFile);
			// The entry name is path + "/" + file name, so an empty path gives a leading "/". The
			// entry is left open; the next putNextEntry or closeEntry closes it.
			try {
				zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		}		
	}


	/**
	 * Called by addFileToZip
	 * 
	 * @param path  - Current path of the folder
	 * @param srcFolder - Folder to be zipped
	 * @param zip - Zip object used this method indirectly from zipfolder
	 * @param filesExcluList Array of files to be excluded in the process
	 * @throws Exception
	 */
	public static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, String[] filesExcluList)
	throws Exception {
		File folder = new File(srcFolder);

		boolean valid;
		String entry;
		int i;
		for (String fileName : folder.list()){
			valid=true;
			// Iterate through the array of excluded files, if its an empty array, no part will run
			for(i=0; i<filesExcluList.length;i++){
				entry = filesExcluList[i];
				// Making exclude entry in the same format as the entries in path parameter
				if(entry.equals(path+"/"+fileName)){										
					valid = false;
					break;
				}
			}
			if (valid){
				if (path.equals("")) {
					addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip, filesExcluList);
				} else {
					addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip, filesExcluList);
				}
			}			
		}
	}

	/**
	 * Method that adds a set of files/folders to an existing zip
	 * 
	 * @param zipFile original zip file where contents must be added
	 * @param addFiles folders/files to add to the existing set of elements in the zip file
	 * @param parentInZip Name of the parent folder of the zip folder
	 */
	public static void addFilesToExistingZip(File zipFile, File[] addFiles, String parentInZip) throws Exception   {
		// Get a temp file
		File tempFile = File.createTempFile(zipFile.getName(), null);
		// Delete temp file
		tempFile.delete();
		// The temp file was deleted so only its unique name is kept. A rename failure throws
		// before any stream is opened, leaving the original zip untouched.
		boolean renameOk=zipFile.renameTo(tempFile);
		if (!renameOk)
		{
			throw new RuntimeException("Could not rename the file "+zipFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];

		ZipInputStream zin = new ZipInputStream (new FileInputStream(tempFile));
		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream(new FileOutputStream(zipFile));

			ZipEntry entry = zin.getNextEntry();
			String name;
			while (entry != null) {
				name = entry.getName();
				boolean noAddEntry=false;
				// Skip entries that will be replaced by the added files
				for(File addFile:addFiles){
					// Matches an entry whose full name equals the added file's name, e.g. "main.py",
					// or that name under parentInZip, e.g. "src/main.py" when parentInZip is "src".
					if (addFile.getName().equals(name) || name.equals(parentInZip + "/" + addFile.getName())) {
						noAddEntry = true;
						break;
					}

				}
				if(!noAddEntry){
					// Only the name is carried over; other entry metadata is not copied.
					zout.putNextEntry(new ZipEntry(name));
				}else{
					entry = zin.getNextEntry();
					continue;
				}

				// Transfer bytes from the ZIP file to the output file
				int len;				
				while ((len = zin.read(buf)) > 0) 
					if(!noAddEntry)
						zout.write(buf, 0, len);

				entry = zin.getNextEntry();
			}
			// Close the streams        
			zin.close();

			// Add the desired files to the zip file
			for(int i=0; i<addFiles.length;i++){
				if(addFiles[i].isDirectory()){
					addFolderToZip(parentInZip, addFiles[i].toString(), zout, new String[0]);
				}
				else{
					addFileToZip(parentInZip, addFiles[i].toString(), zout, new String[0]);
				}
				// Closes the last entry written for this item before the next one starts.
				zout.closeEntry();
			}
			// Complete the ZIP file
			zout.close();
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException e) {
				}
			}
			zin.close();
		}
		// Reached only on success; if an exception is thrown earlier, the original contents remain
		// only in the temp file.
		tempFile.delete();
	}
}
