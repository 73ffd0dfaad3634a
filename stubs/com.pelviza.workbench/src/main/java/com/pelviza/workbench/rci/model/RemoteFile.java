/* Stand-in written for DPDev for the vendor framework class com.pelviza.workbench.rci.model.RemoteFile. */
package com.pelviza.workbench.rci.model;

/**
 * A file in a device's file system, as listed by
 * {@link com.pelviza.device.core.model.IDevice#getFileList(String, int)}: its name, the path of
 * the folder holding it (its location), its size and its modification time.
 */
public class RemoteFile {
	private final String name;
	private String location;
	private long size;
	private long lastModified;
	private RemoteFolder parent;

	/**
	 * @param location the path of the folder holding the file, e.g. "/WEB/python"
	 */
	public RemoteFile(String name, String location) {
		this(name, location, 0, 0);
	}

	/**
	 * @param size the size in bytes
	 * @param lastModified the modification time in seconds since 1970 (0 if unknown)
	 */
	public RemoteFile(String name, String location, long size, long lastModified) {
		this.name = name == null ? "" : name;
		this.location = location;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the path of the folder holding the file (without a trailing '/'), taken from the
	 *         parent when none was given
	 */
	public String getLocation() {
		if (location != null)
			return location;
		if (parent != null)
			return parent.getCompletePath();
		return "";
	}

	/**
	 * @return the file's path, e.g. "/WEB/python/main.py"
	 */
	public String getCompletePath() {
		return join(getLocation(), name);
	}

	/**
	 * @return the size in bytes
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the modification time in seconds since 1970, 0 if unknown
	 */
	public long getLastModified() {
		return lastModified;
	}

	public RemoteFolder getParent() {
		return parent;
	}

	public void setParent(RemoteFolder parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return getCompletePath();
	}

	/**
	 * Joins a folder path and a name with one '/' ("/WEB/python/" and "a.py" give "/WEB/python/a.py";
	 * "" and "a.py" give "a.py").
	 */
	static String join(String folder, String name) {
		String f = folder == null ? "" : folder;
		while (f.endsWith("/") && f.length() > 1)
			f = f.substring(0, f.length() - 1);
		if (f.length() == 0)
			return name;
		return f.endsWith("/") ? f + name : f + "/" + name;
	}
}
