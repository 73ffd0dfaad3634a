/* Stand-in for the workbench framework's DeviceComparator, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.addp;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts a device table by the column last clicked; direction 1 is descending. Subclasses compare
 * their device type with the helpers below.
 */
public abstract class DeviceComparator extends ViewerComparator implements Comparator<Object> {
	protected int column;
	protected int direction;

	public void setColumn(int column) {
		this.column = column;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void reverseDirection() {
		direction = 1 - direction;
	}

	public abstract int compare(Object e1, Object e2);

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return compare(e1, e2);
	}

	protected int compareStrings(String s1, String s2) {
		return (s1 == null ? "" : s1).compareToIgnoreCase(s2 == null ? "" : s2);
	}

	/** Compares dotted IPv4 addresses number by number. */
	protected int compareIP(String ip1, String ip2) {
		String[] a = (ip1 == null ? "" : ip1).split("\\.");
		String[] b = (ip2 == null ? "" : ip2).split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			try {
				int result = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
				if (result != 0)
					return result;
			} catch (NumberFormatException e) {
				return compareStrings(ip1, ip2);
			}
		}
		return Integer.compare(a.length, b.length);
	}

	protected int compareMac(String mac1, String mac2) {
		return compareStrings(mac1 == null ? null : mac1.replace(":", ""), mac2 == null ? null : mac2.replace(":", ""));
	}
}
