package com.pelviza.dpdev.dia.doc;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

/**
 * <b>DIA Documentation generator</b>
 *
 */
public class DiaDocGenerator implements IStartup{
	
	private static final String DIA_DOC_PLUGIN_ID = "com.pelviza.dpdev.dia.doc";
	private static final String MAIN_DOC_PLUGIN_ID = "com.pelviza.dpdev.doc";
	
	/**
	 * The presence of this marker file in a plugin triggers regeneration. It is deleted only after
	 * generation succeeds, so a failed run is retried on the next startup.
	 */
	private static final String REFRESH_FILE = "/RefreshDoc";
	private static final String DIA_TOC_FILE = "/idigidiatoc.xml";
	private static final String DIA_INDEX_FILE = "/html/index.html";
	private static final String DIA_TOC_TEMPLATE_FILE = "/templates/idigidiatoc.xml";
	private static final String DIA_INDEX_TEMPLATE_FILE = "/templates/index.html";
	private static final String REFERENCES_TOC_FILE = "/html/xml/referencestoc.xml";
	private static final String REFERENCES_TOC_TEMPLATE_FILE = "/templates/referencestoc.xml";
	private static final String INFO_FILE = "info.txt";
	
	private static final String DOC_FOLDER = "Doc";
	
	private static final String DIA_DOC_LINK = "<li class=\"toctree-l1\"><a class=\"reference external\" href=\"%s/index.html\">DIA %s documentation</a></li>";
	private static final String MAIN_DOC_LINK = "<topic label='%s' href='%s' id='%s'/>";
	
	private static final String XML_HEADER = "<?xml";
	private static final String NLS_HEADER = "<?NLS";
	private static final String TOC_PREFIX = "toc_";
	private static final String TOC_TAG_PREFIX = "<toc ";
	private static final String TOC_TAG_SUFIX = "</toc>";
	
	private static final String DOC_LINKS_TAG = "%DocLinks%";
	private static final String DIA_TOCS_TAG = "%DiaTocs%";
	private static final String REFERENCES_TOCS_TAG = "%ReferencesTocs%";
	
	private static final String PROPERTY_TITLE = "TITLE";
	private static final String PROPERTY_HREF = "HREF";
	private static final String PROPERTY_ID = "ID";
	
	// List of DIA Tocs files.
	private ArrayList<String> diaTocs = null;
	
	// List of reference documentation INFO files.
	private ArrayList<File> referencesInfos = null;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		
		File diaRefreshFile = null;
		File refReferencesFile = null;
		
		// Get DIA plugin refresh file absolute Path.
		try {
			diaRefreshFile = getAbsoluteFile(DIA_DOC_PLUGIN_ID, REFRESH_FILE);
		} catch (IOException e) {
			// Any failure aborts the whole startup step. A DIA failure therefore also skips the
			// references TOC for this run.
			return;
		}
		
		// Get REF plugin refresh file absolute Path.
		try {
			refReferencesFile = getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFRESH_FILE);
		} catch (IOException e) {
			return;
		}
		
		if (diaRefreshFile.isFile()) {
			try {
				// Both the TOC and the index use the same cached getDiaTocs() list, so TOC entries
				// and index links come out in the same order.
				generateDiaToc();
				generateDiaIndex();
			} catch (IOException e) {
				return;
			}
			diaRefreshFile.delete();
		}
		
		if (refReferencesFile.isFile()) {
			try {
				generateReferencesToc();
			} catch (IOException e) {
				return;
			}
			refReferencesFile.delete();
		}
		
	}
	
	/**
	 * Generates DIA documentation index.html file with proper links.
	 * 
	 * @throws IOException if there is any error creating the file.
	 */
	private void generateDiaIndex() throws IOException {
		StringBuffer fileContents = getFileContents(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_INDEX_TEMPLATE_FILE), false);
		FileWriter toc = new FileWriter(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_INDEX_FILE));
		StringBuffer docLinks = new StringBuffer();
		
		for (String diaToc : getDiaTocs()) {
			// Both %s placeholders get the same version. For example, "toc_1_2.xml" yields the
			// href "1.2/index.html" and the label "DIA 1.2 documentation".
			docLinks.append(String.format(DIA_DOC_LINK, getDiaVersion(diaToc), getDiaVersion(diaToc)) + "\r\n");
		}
		
		// String.replace substitutes every occurrence of the tag, not just the first.
		toc.write(fileContents.toString().replace(DOC_LINKS_TAG, docLinks.toString()));
		toc.close();
	}
	
	/**
	 * Generates DIA TOC file with proper links.
	 * 
	 * @throws IOException if there is any error creating the file.
	 */
	private void generateDiaToc() throws IOException {
		StringBuffer fileContents = getFileContents(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_TOC_TEMPLATE_FILE), false);
		FileWriter toc = new FileWriter(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_TOC_FILE));
		StringBuffer tocs = new StringBuffer();
		
		for (String diaToc : getDiaTocs()) {
			// Inner TOCs are read filtered, dropping their own XML, NLS and toc wrapper lines, so
			// only their topics are spliced into the single template toc.
			tocs.append(getFileContents(getAbsoluteFile(DIA_DOC_PLUGIN_ID, File.separator + diaToc), true).toString());
		}
		
		toc.write(fileContents.toString().replace(DIA_TOCS_TAG, tocs.toString()));
		toc.close();
	}
	
	/**
	 * Generates documentation references TOC file with proper links.
	 * 
	 * @throws IOException if there is any error creating the file.
	 */
	private void generateReferencesToc() throws IOException {
		StringBuffer fileContents = getFileContents(getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFERENCES_TOC_TEMPLATE_FILE), false);
		FileWriter toc = new FileWriter(getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFERENCES_TOC_FILE));
		StringBuffer references = new StringBuffer();
		// Numbering of generated references starts at 2. The first INFO file gets the label "2. "
		// followed by its TITLE.
		int referenceNumber = 2;
		
		for (File reference : getReferencesInfos()) {
			// A key missing from an INFO file yields null, which String.format writes as the text
			// "null". An unreadable file yields empty strings instead.
			references.append(String.format(MAIN_DOC_LINK, referenceNumber + ". " + getInfoProperty(reference, PROPERTY_TITLE), getInfoProperty(reference, PROPERTY_HREF), getInfoProperty(reference, PROPERTY_ID)) + "\r\n");
			referenceNumber++;
		}
		toc.write(fileContents.toString().replace(REFERENCES_TOCS_TAG, references.toString()));
		toc.close();
	}
	
	/**
	 * Retrieves a list with all the DIA TOC files.
	 * 
	 * @return The list of DIA TOC files.
	 * 
	 * @throws IOException if there is an error accesing those files.
	 */
	private ArrayList<String> getDiaTocs() throws IOException {
		// The list is built once per instance and then reused. Entries keep the order returned by
		// listFiles, which the platform does not define.
		if (diaTocs == null) {
			diaTocs = new ArrayList<String>();
			// An empty relative path resolves to the plugin's root folder.
			File[] files = getAbsoluteFile(DIA_DOC_PLUGIN_ID, "").listFiles();
			
			for (File f : files) {
				// Only files whose names start with "toc_" count. getDiaVersion relies on the same
				// prefix.
				if (f.getName().startsWith(TOC_PREFIX)) {
					diaTocs.add(f.getName());
				}
			}
		}
		return diaTocs;
	}
	
	/**
	 * Retrieves a list with all the reference documentation files.
	 * 
	 * @return The list of reference documentation files.
	 * 
	 * @throws IOException if there is an error accesing those files.
	 */
	private ArrayList<File> getReferencesInfos() throws IOException {
		if (referencesInfos == null) {
			referencesInfos = new ArrayList<File>();
			
			// Each subfolder of the Doc folder under the DPDev directory preference is one
			// reference. Subfolders without an INFO file are ignored.
			File[] files = getEnvironmentFile(DOC_FOLDER, "").listFiles();
			if (files == null) {
				return referencesInfos;
			}
			
			for (File f : files) {
				if (f.isDirectory()) {
					File info = getInfoFile(f);
					
					if (info != null) {
						referencesInfos.add(info);
					}
				}
			}
		}
		
		return referencesInfos;
	}
	
	/**
	 * Retrieves the INFO file corresponding to a given folder.
	 * 
	 * @param folder The folder in which the info file must be found.
	 * 
	 * @return The INFO file if such file is found in the folder, 
	 * 		   null otherwise.
	 */
	private File getInfoFile(File folder) {
		for (File f : folder.listFiles()) {
			// The name match ignores case, so "INFO.TXT" also counts. The first match in listing
			// order wins.
			if (f.getName().toLowerCase().equals(INFO_FILE)) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * Retrieves DIA version for a given DIA TOC File.
	 * 
	 * @param tocFile The DIA TOC File.
	 * 
	 * @return The DIA version for the given DIA TOC File.
	 */
	private String getDiaVersion(String tocFile) {
		String diaVersion = "";
		
		// The offset 4 is the length of "toc_" and must change if TOC_PREFIX does. The version is
		// the text between the prefix and ".xml", with underscores turned into dots.
		diaVersion += tocFile.substring(tocFile.indexOf(TOC_PREFIX) + 4, tocFile.indexOf(".xml"));
		diaVersion = diaVersion.replace("_", ".");
		
		return diaVersion;
	}
	
	/**
	 * Retrieves the absolute file representation for a relative file.
	 * 
	 * @param pluginID The Plugin ID.
	 * @param file The relative file path (from the root of the plugin).
	 * 
	 * @return The absolute file representation of the relative file path.
	 * 
	 * @throws IOException if there is an error retrieving the absolute file.
	 */
	private File getAbsoluteFile(String pluginID, String file) throws IOException {
		Bundle bundle = Platform.getBundle(pluginID);
		File bundleFile = FileLocator.getBundleFile(bundle);
		
		// Paths are joined by plain concatenation, so a non-empty relative path must begin with a
		// separator.
		return new File(bundleFile.getPath() +  file);
	}
	
	/**
	 * Retrieves a file from the user's environment.
	 * 
	 * @param folder The folder in which the file is located.
	 * @param file The relative file path (from the folder).
	 * 
	 * @return The absolute file representation from user's environment.
	 * 
	 * @throws IOException if there is an error retrieving the file.
	 */
	private File getEnvironmentFile(String folder, String file) throws IOException {
		String filePath = DPDevPlugin.getDefault().getDPDevDirPreference()
				+ File.separator + folder + File.separator + file;
		return new File(filePath);
	}
	
    /**
     * Retrieves the property from a given INFO File.
     * 
     * @param file The INFO file.
     * @param property The property to retrieve.
     * 
     * @return The property if such property exists in the info file, 
     * 		   null if it does not exist, "" if the file cannot be read.
     */
	private String getInfoProperty (File file, String property) {
		Properties props = new Properties();
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(file);
			props.load(in);
			
			return props.getProperty(property);
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Nothing to do.
				}
			}
		}
    }
    
    /**
     * Retrieves the full file contents represented by its absolute path.
     * 
     * @param file The absolute file representation
     * @param filter The boolean to delete <?xml>, <?NLS> and <toc> tags from the content.
     * 
     * @return The full file contents.
     * 
     * @throws IOException if the file cannot be found.
     */
	private StringBuffer getFileContents(File file, boolean filter) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
 
		br = new BufferedReader(new FileReader(file));
 
		String line = br.readLine();
 
		while (line != null) {
			
			if (!filter) {
				// Every line is rewritten with a "\r\n" ending, whatever the source file used.
				sb.append(line + "\r\n");
			} else {
				// Lines are compared after trimming, so indented header and toc tags are also
				// dropped. Only lines that start with these markers are removed.
				if (!line.trim().startsWith(XML_HEADER) && !line.trim().startsWith(NLS_HEADER) &&
						!line.trim().startsWith(TOC_TAG_PREFIX) && !line.trim().startsWith(TOC_TAG_SUFIX)) {
					sb.append(line + "\r\n");
				}
			}
			line = br.readLine();
		}
		
		br.close();
 
		return sb;
	}
}
