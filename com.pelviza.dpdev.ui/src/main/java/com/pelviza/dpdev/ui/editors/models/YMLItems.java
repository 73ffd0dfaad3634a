package com.pelviza.dpdev.ui.editors.models;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the devices, loggers, presentations and services lists and the tracing map. Tracing holds
 * untyped values keyed by string, unlike the four lists.
 */
public class YMLItems {
	private List<YMLElement> devices;
	private List<YMLElement> loggers;
	private List<YMLElement> presentations;
	private List<YMLElement> services;
	private HashMap<String, Object> tracing;
	
	/**
	 * Returns the list of devices of this YML items object.
	 * 
	 * @return The list of devices of this YML items object.
	 */
	public List<YMLElement> getDevices() {
		// Returns the stored reference itself, so callers share and can change the same list. It
		// is null until set.
		return devices;
	}
	
	/**
	 * Returns the list of loggers of this YML items object.
	 * 
	 * @return The list of loggers of this YML items object.
	 */
	public List<YMLElement> getLoggers() {
		return loggers;
	}

	/**
	 * Returns the list of presentations of this YML items object.
	 * 
	 * @return The list of presentations of this YML items object.
	 */
	public List<YMLElement> getPresentations() {
		return presentations;
	}

	/**
	 * Returns the services element of this YML items object.
	 * 
	 * @return The services element of this YML items object.
	 */
	public List<YMLElement> getServices() {
		return services;
	}

	/**
	 * Returns the tracing element of this YML items object.
	 * 
	 * @return The tracing element of this YML items object.
	 */
	public HashMap<String, Object> getTracing() {
		return tracing;
	}
	
	/**
	 * Sets the devices list of this YML items object.
	 * 
	 * @param devices The new devices list of this YML items object.
	 */
	public void setDevices(List<YMLElement> devices) {
		// Keeps the passed list reference without copying, so later changes by the caller show
		// through here.
		this.devices = devices;
	}
	
	/**
	 * Sets the loggers list of this YML items object.
	 * 
	 * @param loggers The new loggers list of this YML items object.
	 */
	public void setLoggers(List<YMLElement> loggers) {
		this.loggers = loggers;
	}

	/**
	 * Sets the presentations list of this YML items object.
	 * 
	 * @param presentations The new presentations list of this YML items object.
	 */
	public void setPresentations(List<YMLElement> presentations) {
		this.presentations = presentations;
	}

	/**
	 * Sets the services element of this YML items object.
	 * 
	 * @param services The new services element of this YML items object.
	 */
	public void setServices(List<YMLElement> services) {
		this.services = services;
	}

	/**
	 * Sets the tracing element of this YML items object.
	 * 
	 * @param tracing The new tracing element of this YML items object.
	 */
	public void setTracing(HashMap<String, Object> tracing) {
		this.tracing = tracing;
	}
}
