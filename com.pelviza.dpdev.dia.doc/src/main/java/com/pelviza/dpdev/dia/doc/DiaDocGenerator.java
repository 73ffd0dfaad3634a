package com.pelviza.dpdev.dia.doc;

import com.pelviza.dpdev.DPDevPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Plug-in generator for the dynamic documentation content, which depends on the
 * Dias that have been installed in the workspace.
 * 
 */
public class DiaDocGenerator implements IStartup {

	private static final String DIA_DOC_PLUGIN_ID = "com.pelviza.dpdev.dia.doc"; //$NON-NLS-1$

	private static final String MAIN_DOC_PLUGIN_ID = "com.pelviza.dpdev.doc"; //$NON-NLS-1$

	private static final String REFRESH_FILE = "/RefreshDoc"; //$NON-NLS-1$

	private static final String DIA_TOC_FILE = "/idigidiatoc.xml"; //$NON-NLS-1$

	private static final String DIA_INDEX_FILE = "/html/index.html"; //$NON-NLS-1$

	private static final String DIA_TOC_TEMPLATE_FILE = "/templates/idigidiatoc.xml"; //$NON-NLS-1$

	private static final String DIA_INDEX_TEMPLATE_FILE = "/templates/index.html"; //$NON-NLS-1$

	private static final String REFERENCES_TOC_FILE = "/html/xml/referencestoc.xml"; //$NON-NLS-1$

	private static final String REFERENCES_TOC_TEMPLATE_FILE = "/templates/referencestoc.xml"; //$NON-NLS-1$

	private static final String INFO_FILE = "info.txt"; //$NON-NLS-1$

	private static final String DOC_FOLDER = "Doc"; //$NON-NLS-1$

	private static final String DIA_DOC_LINK = "<li class=\"toctree-l1\"><a class=\"reference external\" href=\"%s/index.html\">iDigi Dia %s documentation</a></li>"; //$NON-NLS-1$

	private static final String MAIN_DOC_LINK = "<topic label='%s' href='%s' id='%s'/>"; //$NON-NLS-1$

	private static final String XML_HEADER = "<?xml"; //$NON-NLS-1$

	private static final String NLS_HEADER = "<?NLS"; //$NON-NLS-1$

	private static final String TOC_PREFIX = "toc_"; //$NON-NLS-1$

	private static final String TOC_TAG_PREFIX = "<toc "; //$NON-NLS-1$

	private static final String TOC_TAG_SUFIX = "</toc>"; //$NON-NLS-1$

	private static final String DOC_LINKS_TAG = "%DocLinks%"; //$NON-NLS-1$

	private static final String DIA_TOCS_TAG = "%DiaTocs%"; //$NON-NLS-1$

	private static final String REFERENCES_TOCS_TAG = "%ReferencesTocs%"; //$NON-NLS-1$

	private static final String PROPERTY_TITLE = "TITLE"; //$NON-NLS-1$

	private static final String PROPERTY_HREF = "HREF"; //$NON-NLS-1$

	private static final String PROPERTY_ID = "ID"; //$NON-NLS-1$

	private ArrayList<String> diaTocs = null;

	private ArrayList<File> referencesInfos = null;

	public DiaDocGenerator() {
		super();
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		// Get Dia refresh file.
		File refreshDiaFile = null;
		try {
			// Both refresh files are resolved before anything is generated; if either bundle
			// location cannot be determined, nothing is generated.
			refreshDiaFile = getAbsoluteFile(DIA_DOC_PLUGIN_ID, REFRESH_FILE);
		} catch (IOException e) {
			return;
		}
		// Get general refresh file.
		File refreshFile = null;
		try {
			refreshFile = getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFRESH_FILE);
		} catch (IOException e) {
			return;
		}
		// Process Dia documentation.
		if (refreshDiaFile.isFile()) {
			// The toc is generated before the index; both read the same cached toc list. The
			// refresh file is deleted only after both succeed, so after an IOException it stays
			// and the references step is skipped too.
			try {
				// Generate the Dia toc.
				generateDiaToc();
				// Generate the Dia index.
				generateDiaIndex();
			} catch (IOException e) {
				return;
			}
			// Delete the Dia refresh file.
			refreshDiaFile.delete();
		}
		// Process general references.
		if (refreshFile.isFile()) {
			try {
				// Generate the references toc.
				generateReferencesToc();
			} catch (IOException e) {
				return;
			}
			// Delete the general refresh file.
			refreshFile.delete();
		}
	}

	/**
	 * Generates the Dia's documentation index file.
	 * 
	 * @throws IOException
	 *             if file cannot be accessed or created.
	 */
	private void generateDiaIndex() throws IOException {
		// Get the "index.html" template file.
		File diaIndexTemplate = getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_INDEX_TEMPLATE_FILE);
		// Get the file contents.
		StringBuffer diaIndexFileContents = getFileContents(diaIndexTemplate, false);
		// Create the writer.
		FileWriter writer = new FileWriter(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_INDEX_FILE));
		StringBuffer documentationLinks = new StringBuffer();
		// Each version appears twice in the link, as the folder in the href and in the label, e.g.
		// "toc_2_1.xml" gives href "2.1/index.html" and label "iDigi Dia 2.1 documentation".
		for (String diaToc: getDiaTocs())
			documentationLinks.append(String.format(DIA_DOC_LINK, getDiaVersion(diaToc), getDiaVersion(diaToc)) + "\r\n"); //$NON-NLS-1$
		// Replace the documentation links in the template.
		diaIndexFileContents = new StringBuffer(diaIndexFileContents.toString().replace(DOC_LINKS_TAG, documentationLinks.toString()));
		writer.write(diaIndexFileContents.toString());
		writer.close();
	}

	/**
	 * Generates the Dia's documentation toc file.
	 * 
	 * @throws IOException
	 *             if file cannot be accessed or created.
	 */
	private void generateDiaToc() throws IOException {
		// Get the main "idigidiatoc.xml" file.
		File diaTocTemplate = getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_TOC_TEMPLATE_FILE);
		// Get the file contents.
		StringBuffer diaTocFileContents = getFileContents(diaTocTemplate, false);
		// Create the writer.
		FileWriter writer = new FileWriter(getAbsoluteFile(DIA_DOC_PLUGIN_ID, DIA_TOC_FILE));
		StringBuffer tocLinks = new StringBuffer();
		for (String diaToc: getDiaTocs())
			tocLinks.append(getFileContents(getAbsoluteFile(DIA_DOC_PLUGIN_ID, File.separator + diaToc), true).toString());
		// Replace the toc links in the template.
		diaTocFileContents = new StringBuffer(diaTocFileContents.toString().replace(DIA_TOCS_TAG, tocLinks.toString()));
		writer.write(diaTocFileContents.toString());
		writer.close();
	}

	/**
	 * Generates the References toc file.
	 * 
	 * @throws IOException
	 *             if file cannot be accessed or created.
	 */
	private void generateReferencesToc() throws IOException {
		// Get the "referencestoc.xml" template file.
		File diaTocTemplate = getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFERENCES_TOC_TEMPLATE_FILE);
		// Get the file contents.
		StringBuffer tocFileContents = getFileContents(diaTocTemplate, false);
		// Create the writer.
		FileWriter writer = new FileWriter(getAbsoluteFile(MAIN_DOC_PLUGIN_ID, REFERENCES_TOC_FILE));
		StringBuffer tocLinks = new StringBuffer();
		// Numbering starts at 2, so the first reference is labelled "2. <TITLE>", the next "3.
		// <TITLE>", in the order getReferencesInfos returns the info files.
		int index = 2;
		for (File refTocInfo: getReferencesInfos()) {
			tocLinks.append(String.format(MAIN_DOC_LINK, index + ". " + getInfoProperty(refTocInfo, PROPERTY_TITLE), getInfoProperty(refTocInfo, PROPERTY_HREF), getInfoProperty(refTocInfo, PROPERTY_ID)) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			index++;
		}
		// Replace the toc links in the template.
		tocFileContents = new StringBuffer(tocFileContents.toString().replace(REFERENCES_TOCS_TAG, tocLinks.toString()));
		writer.write(tocFileContents.toString());
		writer.close();
	}

	/**
	 * Returns the list of toc files found in the Dia documentation plug-in.
	 * 
	 * @return the names of the toc files found in the Dia documentation
	 *         plug-in.
	 * 
	 * @throws IOException
	 *             if any file cannot be accessed.
	 */
	private ArrayList<String> getDiaTocs() throws IOException {
		// The list is built on the first call and reused, so files added later are not seen by
		// this instance.
		if (diaTocs == null) {
			diaTocs = new ArrayList<String>();
			// Find the files named like "toc_version.xml" in the Dia
			// documentation plug-in folder.
			File diaDocFolder = getAbsoluteFile(DIA_DOC_PLUGIN_ID, ""); //$NON-NLS-1$
			File[] content = diaDocFolder.listFiles();
			for (File file: content)
				if (file.getName().startsWith(TOC_PREFIX))
					diaTocs.add(file.getName());
		}
		return diaTocs;
	}

	/**
	 * Returns the list of references info files found in the subfolders of
	 * the documentation folder within the dpdev folder.
	 * 
	 * @return the list of references info files.
	 * @throws IOException
	 *             if any file cannot be accessed.
	 */
	private ArrayList<File> getReferencesInfos() throws IOException {
		if (referencesInfos == null) {
			referencesInfos = new ArrayList<File>();
			File refsDocFolder = getEnvironmentFile(DOC_FOLDER, ""); //$NON-NLS-1$
			File[] content = refsDocFolder.listFiles();
			// Only subfolders that hold an info file contribute a reference; plain files in the
			// Doc folder are ignored.
			for (File file: content != null ? content : new File[0])
				if (file.isDirectory()) {
					File infoFile = getInfoFile(file);
					if (infoFile != null)
						referencesInfos.add(infoFile);
				}
		}
		return referencesInfos;
	}

	/**
	 * Returns the information file "info.txt" inside the given folder if exists.
	 * 
	 * @param folder
	 *            the folder to search the information file inside.
	 * @return the information file inside the given folder. <code>null</code>
	 *         if the folder does not have an information file.
	 */
	private File getInfoFile(File folder) {
		for(File file: folder.listFiles()) {
			// The name match ignores case, so "INFO.TXT" also counts; the first match is returned.
			if(file.getName().toLowerCase().equals(INFO_FILE)) return file;
		}
		return null;
	}
	
	/**
	 * Returns the Dia version that belongs to the given toc file.
	 * 
	 * @param toc
	 *            the toc file.
	 * @return the Dia version that belongs to the given toc file.
	 */
	private String getDiaVersion(String toc) {
		String aux = ""; //$NON-NLS-1$
		// Takes the text between "toc_" and ".xml" and turns underscores into dots, e.g.
		// "toc_1_7_2.xml" gives "1.7.2". A name without ".xml" after the prefix throws
		// StringIndexOutOfBoundsException.
		aux = toc.substring(toc.indexOf(TOC_PREFIX) + TOC_PREFIX.length(), toc.indexOf(".xml")); //$NON-NLS-1$
		return aux.replace("_", "."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the <code>File</code> object for a given plugin id and path.
	 * 
	 * @param pluginID
	 *            the plug-in ID.
	 * @param path
	 *            the relative path within the plug-in.
	 * @return the <code>File</code> mapped to the plugin ID and path.
	 * 
	 * @throws IOException
	 *             if the bundle file of the plug-in cannot be determined.
	 */
	private File getAbsoluteFile(String pluginID, String path) throws IOException {
		File bundleFile = FileLocator.getBundleFile(Platform.getBundle(pluginID));
		// The path is appended as is, so it must begin with a separator; an empty path yields the
		// bundle location itself.
		return new File(bundleFile.getPath() + path);
	}

	/**
	 * Returns the <code>File</code> object for a given folder and path
	 * within the dpdev folder.
	 * 
	 * @param folder
	 *            the folder.
	 * @param path
	 *            the relative path within the dpdev folder.
	 * @return the <code>File</code> mapped to the folder and path within the
	 *         dpdev folder.
	 * 
	 * @throws IOException
	 *             declared for callers; not thrown by this method itself.
	 */
	private File getEnvironmentFile(String folder, String path) throws IOException {
		// With an empty path the result ends in a separator, which File drops.
		String configPath = DPDevPlugin.getDefault().getDPDevDirPreference() + File.separator + folder
				+ File.separator + path;
		return new File(configPath);
	}

	/**
	 * Returns the contents of the info file as a properties object queried by
	 * the give key.
	 * 
	 * @param infoFile
	 *            the information file.
	 * @param key
	 *            the property key.
	 * @return the contents of the info file as a properties object queried by
	 *         the given key, <code>null</code> if the property is not found.
	 *         {@code Empty string ("")} if the file cannot be read.
	 */
	private String getInfoProperty(File infoFile, String key) {
		Properties infoProperties = new Properties();
		try {
			InputStream in = new FileInputStream(infoFile);
			try {
				infoProperties.load(in);
			} finally {
				in.close();
			}
			// A missing key gives null, which String.format writes as "null".
			return infoProperties.getProperty(key);
		} catch (IOException e) {
			// A read failure gives "" for every key, so the entry is still written with empty
			// values.
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Gets the contents of the given file, skipping the XML and NLS headers
	 * and the toc tags if {@code skipHeaders} is true.
	 * 
	 * @param file
	 *            the file to get the contents from.
	 * @param skipHeaders
	 *            {@code true} to skip the standard XML and NLS headers and
	 *            the toc tags, {@code false} otherwise.
	 * 
	 * @throws IOException
	 *             if there is any problem reading the file.
	 */
	private StringBuffer getFileContents(File file, boolean skipHeaders) throws IOException {
		StringBuffer contents = new StringBuffer();
		String line = null;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		line = reader.readLine();
		while (line != null) {
			// With skipHeaders, a line is dropped when, trimmed, it starts with the XML
			// declaration, the NLS header, "<toc " or "</toc>". This keeps only the body of a
			// version toc so it can be spliced into the template's own toc. Every kept line ends
			// with "\r\n", whatever the file used.
			if (!skipHeaders)
				contents.append(line + "\r\n"); //$NON-NLS-1$
			else if (!(line.trim().startsWith(XML_HEADER) || line.trim().startsWith(NLS_HEADER)
					|| line.trim().startsWith(TOC_TAG_PREFIX) || line.trim().startsWith(TOC_TAG_SUFIX)))
				contents.append(line + "\r\n"); //$NON-NLS-1$
			line = reader.readLine();
		}
		reader.close();
		return contents;
	}
}
