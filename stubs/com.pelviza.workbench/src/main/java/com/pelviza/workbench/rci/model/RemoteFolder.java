/* Stand-in written for DPDev for the vendor framework class com.pelviza.workbench.rci.model.RemoteFolder. */
package com.pelviza.workbench.rci.model;

import java.util.ArrayList;

/**
 * A folder in a device's file system, as listed by
 * {@link com.pelviza.device.core.model.IDevice#getFileList(String, int)}: its name, the path of
 * the folder holding it (its location, e.g. "/WEB/python" for "/WEB/python/lib"), its parent
 * once known and the children a caller has stored in it.
 */
public class RemoteFolder {
	protected String name;
	protected String location;
	private RemoteFolder parent;
	private ArrayList<Object> children = new ArrayList<Object>();

	public RemoteFolder(String name) {
		this(name, null);
	}

	/**
	 * @param location the path of the folder holding this one, e.g. "/WEB/python"
	 */
	public RemoteFolder(String name, String location) {
		this.name = name == null ? "" : name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the path of the folder holding this one (without a trailing '/'), taken from the
	 *         parent when none was given; "" for a folder with neither
	 */
	public String getLocation() {
		if (location != null)
			return location;
		if (parent != null)
			return parent.getCompletePath();
		return "";
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the folder's own path, e.g. "/WEB/python/lib"
	 */
	public String getCompletePath() {
		return RemoteFile.join(getLocation(), name);
	}

	public RemoteFolder getParent() {
		return parent;
	}

	public void setParent(RemoteFolder parent) {
		this.parent = parent;
	}

	/**
	 * @return the stored children (the list itself, in the order they were added)
	 */
	public ArrayList<Object> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<Object> children) {
		this.children = children == null ? new ArrayList<Object>() : children;
	}

	public void addChildren(Object child) {
		if (child != null)
			children.add(child);
	}

	public void clearChildren() {
		children.clear();
	}

	@Override
	public String toString() {
		return getCompletePath() + "/";
	}
}
