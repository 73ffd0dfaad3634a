package com.pelviza.dpdev.ui.views.files.internal;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class extends RemoteFolder to add/override some methods needed to be implemented to show
 * the device on the Remote Files view.
 * 
 */
public class RemoteDevice extends RemoteFolder {
	
	/**
	 * Host defaults to empty, so a device made with an empty host shows just its name.
	 */
	String host = "";
	IDevice device = null;
	
	public RemoteDevice(String name, String host, IDevice device) {
		super(name);
		this.host = host;
		this.device = device;
	}
	
	public IDevice getDevice() {
		return device;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.rci.model.RemoteFolder#getName()
	 */
	@Override
	public String getName() {
		// Host and name are joined with no separator: host "dev-" and name "A" give "dev-A".
		return host + name;
	}

	/*
	 * Adds the given children and sets this device as their parent.
	 */
	public void setChildren(HashMap<String, Object> children) {
		
		// A null map adds no children.
		if (children != null) {
			// Children are added in HashMap iteration order, not by insertion or by name.
			Iterator<String> iter = children.keySet().iterator();
			while (iter.hasNext()) {
				Object myChild = children.get(iter.next());
				this.addChildren(myChild);
				// Every value that is not a RemoteFolder is cast to RemoteFile; any other type
				// fails the cast.
				if (myChild instanceof RemoteFolder)
					((RemoteFolder)myChild).setParent(this);
				else // Instanceof RemoteFile
					((RemoteFile)myChild).setParent(this);
			}
		}
	}

}
