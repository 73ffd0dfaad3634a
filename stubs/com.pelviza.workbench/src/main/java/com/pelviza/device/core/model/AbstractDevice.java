/* Stand-in written for DPDev for the vendor framework's device model (common part of the device classes). */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.requests.RequestQueryState;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * What all devices share: the product name and description (read from the device and kept),
 * the symbolic name, the reboot timeout, and the RCI requests they send.
 */
public abstract class AbstractDevice implements IDevice {
	/** RCI group holding the product name ({@code product}) and firmware version. */
	protected static final String DEVICE_INFO_GROUP = "device_info";
	/** RCI device_info command holding the product name. */
	protected static final String PRODUCT_COMMAND = "product";
	/** RCI settings group holding the description ({@code description}). */
	protected static final String SYSTEM_GROUP = "system";
	protected static final String DESCRIPTION_COMMAND = "description";
	/** Default folder for Python files on the gateways. */
	protected static final String DEFAULT_PYTHON_PATH = "WEB/python/";

	private String deviceType;
	private String description;
	private String symbolicName;
	private int rebootTimeout;

	protected AbstractDevice(String deviceType) {
		this.deviceType = deviceType == null ? "" : deviceType.trim();
	}

	/**
	 * Asks the device for its product name.
	 *
	 * @throws DeviceException if it does not tell it
	 */
	protected abstract String readProductName() throws DeviceException;

	/**
	 * Asks the device for its description.
	 *
	 * @throws DeviceException if it cannot be read
	 */
	protected abstract String readDescription() throws DeviceException;

	@Override
	public String getDeviceType(boolean refresh, int retries) throws DeviceException {
		if (!refresh && deviceType.length() > 0)
			return deviceType;
		DeviceException last = null;
		for (int i = 0; i < Math.max(1, retries); i++) {
			try {
				String product = readProductName();
				if (product != null && product.trim().length() > 0) {
					deviceType = product.trim();
					return deviceType;
				}
				last = new DeviceException("Device " + getDeviceInfo() + " did not report its product name.");
			} catch (DeviceException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public String getDeviceDescription(boolean refresh) {
		if (!refresh && description != null)
			return description;
		try {
			String text = readDescription();
			description = text == null ? "" : text.trim();
		} catch (DeviceException e) {
			if (description == null)
				return "";
		}
		return description;
	}

	@Override
	public String getSymbolicName() {
		return symbolicName != null ? symbolicName : getDeviceInfo();
	}

	@Override
	public void setSymbolicName(String name) {
		symbolicName = name;
	}

	@Override
	public int getRebootTimeout() {
		return rebootTimeout;
	}

	public void setRebootTimeout(int rebootTimeout) {
		this.rebootTimeout = rebootTimeout;
	}

	@Override
	public String getPythonPath() {
		return DEFAULT_PYTHON_PATH;
	}

	@Override
	public String toString() {
		return getSymbolicName() + "@" + getDeviceInfo();
	}

	/**
	 * @param indent tabs before the request
	 * @return {@code <query_state><device_info/></query_state>}
	 */
	protected static String deviceInfoRequest(int indent) {
		RequestQueryState query = new RequestQueryState();
		query.addGroup(RCIModels.cloneGroup(DEVICE_INFO_GROUP));
		return query.generateRequest(indent);
	}

	/**
	 * @return {@code <query_setting><system/></query_setting>}
	 */
	protected static String systemSettingsRequest(int indent) {
		return XMLUtils.tabs(indent) + "<query_setting>\n" + XMLUtils.tabs(indent + 1) + "<" + SYSTEM_GROUP + "/>\n"
				+ XMLUtils.tabs(indent) + "</query_setting>\n";
	}

	/**
	 * An RCI request storing a file on the device:
	 * {@code <file_system><command><put_file path="..." truncate="true"><data>BASE64</data></put_file></command></file_system>}.
	 */
	protected static String putFileRequest(File file, String remotePath, int indent) throws DeviceException {
		byte[] data;
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new DeviceException("Could not read file " + file + ": " + e.getMessage(), e);
		}
		String t = XMLUtils.tabs(indent);
		return t + "<file_system>\n" + t + "\t<command>\n" + t + "\t\t<put_file path=\"" + XMLUtils.escape(remotePath)
				+ "\" truncate=\"true\">\n" + t + "\t\t\t<data>" + Base64Utils.encode(data) + "</data>\n" + t + "\t\t</put_file>\n"
				+ t + "\t</command>\n" + t + "</file_system>\n";
	}

	/**
	 * @return the value of a command in a group of an RCI answer, or null if absent
	 */
	protected static String commandValue(Map<String, AbstractRCICommandGroup> groups, String group, String command) {
		if (groups == null)
			return null;
		AbstractRCICommandGroup g = groups.get(group);
		if (g == null)
			return null;
		RCICommand c = g.getCommand(command);
		return c == null ? null : c.getValue();
	}
}
