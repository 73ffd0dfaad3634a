/* Stand-in for the workbench framework's IDigiDevice: only the members DPDev calls. */
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.util.Hashtable;
import java.util.Map;

/**
 * A device known to the iDigi (Device Cloud) server, and the RCI groups it answered, if any.
 */
public class IDigiDevice {
	private String id = "";
	private boolean connected;
	private String ip = "";
	private String macAddress = "";
	private String description = "";
	private String product = "";
	private String host = "";
	private String user = "";
	private String password = "";
	private Map<String, AbstractRCICommandGroup> responseGroups = new Hashtable<String, AbstractRCICommandGroup>();

	public IDigiDevice(String id) {
		setID(id);
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id == null ? "" : id;
	}

	/** The cloud server the device was found on, and the account that found it. */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host == null ? "" : host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user == null ? "" : user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip == null ? "" : ip;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress == null ? "" : macAddress;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product == null ? "" : product;
	}

	/**
	 * @return the RCI groups of the device's answer to an SCI request, by name
	 */
	public Map<String, AbstractRCICommandGroup> getResponseGroups() {
		return responseGroups;
	}

	public void setResponseGroups(Map<String, AbstractRCICommandGroup> groups) {
		this.responseGroups = groups == null ? new Hashtable<String, AbstractRCICommandGroup>() : groups;
	}

	@Override
	public String toString() {
		return id;
	}
}
