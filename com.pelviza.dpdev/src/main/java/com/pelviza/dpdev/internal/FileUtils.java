package com.pelviza.dpdev.internal;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class contains file related methods.
 */
public class FileUtils {

	/**
	 * Not final, so a change affects every later copy.
	 */
	public static int BUFFER_SIZE  = 10*1024; // 10Kb buffer.

	/**
	 * Copies the specified source file into the specified destination file.
	 * 
	 * @param sourceFile      The source file to be copied.
	 * @param destinationFile The destination file to be copied.
	 * @param progressMonitor An IProgressMonitor to show feedback to the user.
	 * 
	 * @return 0 if the file was copied successfully, 1 if an error occurred 
	 *         copying the file, 2 if the affected file doesn't exist.
	 */
	public static int makeSingleCopy(File sourceFile, File destinationFile, IProgressMonitor progressMonitor) {
		// Return codes: 0 ok, 1 I/O error (already logged), 2 missing source.
		if (!sourceFile.exists())
			return 2;
		try{
			if (progressMonitor!=null)
				progressMonitor.subTask("Copying... "+destinationFile.getName());
			// The delete result is ignored; FileOutputStream truncates an existing file anyway.
			if (destinationFile.exists())
				destinationFile.delete();

			BufferedInputStream bIn  = new BufferedInputStream(new FileInputStream(sourceFile));
			BufferedOutputStream bOut = new BufferedOutputStream(new FileOutputStream(destinationFile));

			byte [] srcBuffer = new byte[BUFFER_SIZE];
			
			int c;
			try{
				// Each pass copies one byte, then up to BUFFER_SIZE more, and stops at -1. A
				// 5-byte file takes 1+4 bytes, then the single read returns -1. An empty source
				// still leaves an empty destination.
				while ((c = bIn.read()) != -1){
					bOut.write(c);
					c = bIn.read(srcBuffer);
					if (c < 0)
						break;
					bOut.write(srcBuffer, 0, c);
				}
				bOut.flush();
				bIn.close();
				bOut.close();
			}catch (IOException ioe){
				DPDevPlugin.logError("Error copying file "+sourceFile.getName(), ioe);
				return 1;
			}
		}catch (FileNotFoundException fnfe){
			DPDevPlugin.logError("Error copying file "+sourceFile.getName(), fnfe);
			return 1;
		}
		// Adds one unit of work per file copied successfully; failures add none.
		if (progressMonitor!=null)
			progressMonitor.worked(1);
		return 0;
	}

	/**
	 * Copies the specified source folder (with its files and subfolders) into 
	 * the specified destination folder.
	 * 
	 * @param sourceFolder    The source folder to be copied.
	 * @param destinationFolder The destination folder to be copied.
	 * @param progressMonitor An IProgressMonitor to show feedback to the user.
	 */
	public static void copyFolder(File sourceFolder, File destinationFolder, IProgressMonitor progressMonitor) {
		// The top-level destination folder is not created here. Copies into a missing folder fail
		// with code 1.
		if (!sourceFolder.exists())
			return;
		File [] files = sourceFolder.listFiles();
		for (int i = 0; i < files.length; i++){
			if (files[i].isFile()){
				File newFile = new File(destinationFolder.toString()+"/"+files[i].getName());
				// Per-file results are ignored, so one failed file does not stop the rest.
				makeSingleCopy(files[i], newFile, progressMonitor);
			} else{
				File newFolder = new File(destinationFolder.toString()+"/"+files[i].getName());
				if (!newFolder.exists())
					newFolder.mkdirs();
				copyFolder(files[i], newFolder, progressMonitor);
			}
		}
	}

	/**
	 * Returns the number of files in the specified folder.
	 * 
	 * @param folder    The folder to retrieve the number of files.
	 * @param inclSubfolders If true, files that are contained in subfolders will
	 *                 also be counted.
	 * 
	 * @return The number of files in the specified folder.
	 */
	public static int countFiles(File folder, boolean inclSubfolders) {
		int numFiles = 0;
		// A plain file or a missing path counts as 0. Folders themselves are never counted.
		if (folder.isFile() || !folder.exists())
			return 0;
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++){
			if (files[i].isFile())
				numFiles++;
			else
				if (inclSubfolders)
					numFiles += countFiles(files[i], inclSubfolders);
		}
		return numFiles;
	}
}
