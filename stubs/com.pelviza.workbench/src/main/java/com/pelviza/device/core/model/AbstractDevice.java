/* Stand-in written for DPDev for the vendor framework's device model (common part of the device classes). */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;
import com.pelviza.workbench.rci.model.DiaChannel;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;
import com.pelviza.workbench.rci.requests.RequestQueryState;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * What all devices share: the product name and description (read from the device and kept),
 * the symbolic name, the reboot timeout, and the RCI requests they send. The file system
 * (RCI {@code file_system}), the ZigBee discovery and the DIA channel dump (RCI
 * {@code do_command}) need the whole RCI answer ({@link #rciReply(String, int)}); the settings
 * (Python auto-start) need only its groups ({@link #rciGroups(String, int)}).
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
	/** RCI settings group of the Python auto-start entries (indexed from 1). */
	protected static final String PYTHON_GROUP = "python";
	/** RCI do_command target of the ZigBee network. */
	protected static final String ZIGBEE_TARGET = "zigbee";
	/** Prefix that the web server of the gateways puts before file system paths. */
	private static final String WEB_FILE_SYSTEM_PREFIX = "/FS/";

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

	/**
	 * Sends an RCI request body (not yet wrapped in {@code <rci_request>}) and returns the whole
	 * answer. This implementation refuses: the connection cannot carry it.
	 *
	 * @param timeout seconds to wait for the answer
	 * @return the {@code <rci_reply>} element, which may hold {@code <error>} elements
	 * @throws DeviceException if the device cannot be reached or gives no valid answer
	 */
	protected Element rciReply(String body, int timeout) throws DeviceException {
		throw new DeviceException("Device " + getDeviceInfo() + ": this needs the whole RCI answer, which the "
				+ (getConnectionType() == CONNECTION_SERIAL ? "serial" : "device's") + " connection does not give.");
	}

	/**
	 * Sends an RCI request body and returns the groups of the answer.
	 *
	 * @return the groups by name
	 * @throws DeviceException if the device cannot be reached or reports an error
	 */
	protected Map<String, AbstractRCICommandGroup> rciGroups(String body, int timeout) throws DeviceException {
		Element reply = rciReply(body, timeout);
		StringBuilder errors = new StringBuilder();
		Map<String, AbstractRCICommandGroup> groups = RCIResponseParser.parseReply(reply, errors);
		if (errors.length() > 0)
			throw new DeviceException("Device " + getDeviceInfo() + " reported an error: " + errors);
		return groups;
	}

	/**
	 * Reads an {@code <rci_reply>} document (anything before it is skipped).
	 *
	 * @throws DeviceException if the text is not one
	 */
	protected Element parseRCIReply(String answer) throws DeviceException {
		String xml = answer == null ? "" : answer;
		int start = xml.indexOf("<rci_reply");
		if (start > 0)
			xml = xml.substring(start);
		Element root;
		try {
			root = XMLUtils.parse(xml).getDocumentElement();
		} catch (IOException e) {
			throw new DeviceException("Device " + getDeviceInfo() + " did not give a valid RCI answer: " + e.getMessage(), e);
		}
		if (!"rci_reply".equals(root.getTagName()))
			throw new DeviceException("Device " + getDeviceInfo() + " did not give a valid RCI answer: <" + root.getTagName() + ">");
		return root;
	}

	/**
	 * Sends an RCI request body and returns the answer, which must hold no error.
	 */
	private Element checkedReply(String body, int timeout, String what) throws DeviceException {
		Element reply = rciReply(body, timeout);
		String errors = XMLUtils.allErrors(reply);
		if (errors.length() > 0)
			throw new DeviceException(what + " failed on device " + getDeviceInfo() + ": " + errors);
		return reply;
	}

	/**
	 * @return the request with its {@code <rci_request>} wrapper removed, if it has one
	 */
	private static String unwrap(String request) {
		String body = request == null ? "" : request.trim();
		if (body.startsWith("<rci_request")) {
			int open = body.indexOf('>');
			int close = body.lastIndexOf("</rci_request>");
			if (open < 0)
				return body;
			if (body.charAt(open - 1) == '/')
				return "";
			body = close > open ? body.substring(open + 1, close) : body.substring(open + 1);
		}
		return body;
	}

	@Override
	public String sendRCIRequest(String request, int timeout) throws DeviceException {
		Element reply = checkedReply(unwrap(request), timeout, "RCI request");
		try {
			return XMLUtils.toXML(reply);
		} catch (IOException e) {
			throw new DeviceException(e.getMessage(), e);
		}
	}

	@Override
	public int getConnectionType() {
		return CONNECTION_LAN;
	}

	@Override
	public boolean supportsDebug() {
		return true;
	}

	/**
	 * Refuses: this connection has no command line to start programs on.
	 */
	@Override
	public void executePythonScript(String path, String[] args, boolean wait, int timeout) throws DeviceException {
		throw new DeviceException("Device " + getDeviceInfo() + ": Python programs cannot be started over this connection.");
	}

	// --- File system (RCI file_system) ---

	/**
	 * @return the path as the device's file system names it: '/' separators, no doubled '/',
	 *         without the web server's "/FS" prefix
	 */
	protected static String fileSystemPath(String path) {
		String p = path == null ? "" : path.trim().replace('\\', '/');
		while (p.contains("//"))
			p = p.replace("//", "/");
		if (p.startsWith(WEB_FILE_SYSTEM_PREFIX))
			p = p.substring(WEB_FILE_SYSTEM_PREFIX.length() - 1);
		else if (p.equals("/FS"))
			p = "/";
		return p;
	}

	/**
	 * Runs one file_system command, e.g. {@code <ls path="WEB/python"/>}.
	 *
	 * @return the device's answer to the command (the element of the same name)
	 */
	private Element fileCommand(String command, String path, String content, int timeout) throws DeviceException {
		String body = "\t<file_system>\n\t\t<command>\n\t\t\t<" + command + " path=\"" + XMLUtils.escape(path) + "\""
				+ (content == null ? "/>\n" : ">" + content + "</" + command + ">\n") + "\t\t</command>\n\t</file_system>\n";
		Element reply = checkedReply(body, timeout, command + " " + path);
		Element fileSystem = XMLUtils.child(reply, "file_system");
		Element answer = fileSystem == null ? null : XMLUtils.child(fileSystem, "command");
		answer = answer == null ? null : XMLUtils.child(answer, command);
		if (answer == null)
			throw new DeviceException(command + " " + path + ": device " + getDeviceInfo() + " gave no answer to the file system request.");
		return answer;
	}

	@Override
	public HashMap<String, Object> getFileList(String path, int timeout) throws DeviceException {
		String folder = fileSystemPath(path);
		Element list = fileCommand("ls", folder, null, timeout);
		HashMap<String, Object> entries = new HashMap<String, Object>();
		for (Element entry : XMLUtils.children(list)) {
			String entryPath = entry.getAttribute("path");
			if (entryPath.length() == 0)
				entryPath = folder + "/" + entry.getAttribute("name");
			entryPath = fileSystemPath(entryPath);
			while (entryPath.length() > 1 && entryPath.endsWith("/"))
				entryPath = entryPath.substring(0, entryPath.length() - 1);
			int slash = entryPath.lastIndexOf('/');
			String name = entryPath.substring(slash + 1);
			String location = slash > 0 ? entryPath.substring(0, slash) : slash == 0 ? "/" : folder;
			if (name.length() == 0)
				continue;
			if ("dir".equals(entry.getTagName()))
				entries.put(name, new RemoteFolder(name, location));
			else if ("file".equals(entry.getTagName()))
				entries.put(name, new RemoteFile(name, location, number(entry.getAttribute("size")),
						number(entry.getAttribute("last_modified"))));
		}
		return entries;
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean downloadFile(String remotePath, File localFile, int timeout) throws DeviceException {
		String path = fileSystemPath(remotePath);
		Element answer = fileCommand("get_file", path, null, timeout);
		Element data = XMLUtils.child(answer, "data");
		if (data == null)
			throw new DeviceException("get_file " + path + ": device " + getDeviceInfo() + " sent no data.");
		byte[] content;
		try {
			content = Base64.getMimeDecoder().decode(data.getTextContent().trim());
		} catch (IllegalArgumentException e) {
			throw new DeviceException("get_file " + path + ": device " + getDeviceInfo() + " sent invalid data: " + e.getMessage(), e);
		}
		try {
			File parent = localFile.getAbsoluteFile().getParentFile();
			if (parent != null)
				Files.createDirectories(parent.toPath());
			Files.write(localFile.toPath(), content);
		} catch (IOException e) {
			throw new DeviceException("Could not write " + localFile + ": " + e.getMessage(), e);
		}
		return true;
	}

	@Override
	public boolean downloadFolder(RemoteFolder folder, File localFolder, int timeout) {
		if (folder == null || localFolder == null)
			return false;
		String path = folder.getLocation() + "/" + folder.getName();
		long deadline = System.currentTimeMillis() + Math.max(1, timeout) * 1000L;
		try {
			copyFolder(fileSystemPath(path), new File(localFolder, folder.getName()), deadline);
			return true;
		} catch (DeviceException e) {
			return false;
		}
	}

	/**
	 * Copies a folder of the device to a local folder, listing it again (the children a
	 * RemoteFolder holds may be anything its caller stored).
	 */
	private void copyFolder(String remotePath, File target, long deadline) throws DeviceException {
		if (!target.isDirectory() && !target.mkdirs())
			throw new DeviceException("Could not create folder " + target);
		HashMap<String, Object> entries = getFileList(remotePath, secondsLeft(deadline));
		for (Object entry : entries.values()) {
			if (entry instanceof RemoteFile) {
				RemoteFile file = (RemoteFile) entry;
				downloadFile(file.getCompletePath(), new File(target, file.getName()), secondsLeft(deadline));
			} else if (entry instanceof RemoteFolder) {
				RemoteFolder sub = (RemoteFolder) entry;
				copyFolder(sub.getCompletePath(), new File(target, sub.getName()), deadline);
			}
		}
	}

	private int secondsLeft(long deadline) throws DeviceException {
		long left = deadline - System.currentTimeMillis();
		if (left <= 0)
			throw new DeviceException("Device " + getDeviceInfo() + ": the transfer took too long.");
		return (int) Math.max(1, Math.min(Integer.MAX_VALUE, (left + 999) / 1000));
	}

	@Override
	public boolean deleteFile(String remotePath, int timeout) throws DeviceException {
		fileCommand("rm", fileSystemPath(remotePath), null, timeout);
		return true;
	}

	@Override
	public boolean deleteFolder(String remotePath, int timeout) {
		long deadline = System.currentTimeMillis() + Math.max(1, timeout) * 1000L;
		try {
			removeFolder(fileSystemPath(remotePath), deadline);
			return true;
		} catch (DeviceException e) {
			return false;
		}
	}

	private void removeFolder(String path, long deadline) throws DeviceException {
		for (Object entry : getFileList(path, secondsLeft(deadline)).values()) {
			if (entry instanceof RemoteFile)
				fileCommand("rm", ((RemoteFile) entry).getCompletePath(), null, secondsLeft(deadline));
			else if (entry instanceof RemoteFolder)
				removeFolder(((RemoteFolder) entry).getCompletePath(), deadline);
		}
		fileCommand("rm", path, null, secondsLeft(deadline));
	}

	@Override
	public boolean createFolder(String remotePath, int timeout) {
		try {
			fileCommand("mkdir", fileSystemPath(remotePath), null, timeout);
			return true;
		} catch (DeviceException e) {
			return false;
		}
	}

	// --- ZigBee and DIA (RCI do_command) ---

	/**
	 * @return the content of the do_command answer (the element named after the command)
	 */
	private Element doCommand(String target, String command, String attributes, int timeout, String what) throws DeviceException {
		String body = "\t<do_command target=\"" + XMLUtils.escape(target) + "\">\n\t\t<" + command + attributes
				+ "/>\n\t</do_command>\n";
		Element reply = checkedReply(body, timeout, what);
		Element answer = XMLUtils.child(reply, "do_command");
		answer = answer == null ? null : XMLUtils.child(answer, command);
		if (answer == null)
			throw new DeviceException(what + ": device " + getDeviceInfo() + " gave no answer to " + command + ".");
		return answer;
	}

	private static String attribute(String name, String value) {
		if (value == null || value.trim().length() == 0)
			return "";
		return " " + name + "=\"" + XMLUtils.escape(value.trim()) + "\"";
	}

	@Override
	public ArrayList<MeshElement> discoverXBeeDevices(String start, String size, String option, int timeout) throws DeviceException {
		Element discover = doCommand(ZIGBEE_TARGET, "discover",
				attribute("start", start) + attribute("size", size) + attribute("option", option), timeout, "ZigBee discovery");
		ArrayList<MeshElement> nodes = new ArrayList<MeshElement>();
		for (Element node : XMLUtils.children(discover)) {
			if (!"device".equals(node.getTagName()))
				continue;
			nodes.add(new MeshElement(text(node, "ext_addr"), text(node, "net_addr"), text(node, "node_id"),
					MeshElement.parseType(text(node, "type")), text(node, "product_type")));
		}
		return nodes;
	}

	private static String text(Element parent, String name) {
		Element child = XMLUtils.child(parent, name);
		return child == null ? "" : child.getTextContent().trim();
	}

	@Override
	public HashMap<String, DiaDevice> channelDump(String target, int flags) throws DeviceException {
		if (target == null || target.trim().length() == 0)
			throw new DeviceException("No RCI target given for the DIA channel dump.");
		Element dump = doCommand(target.trim(), "channel_dump", attribute("flags", "0x" + Integer.toHexString(flags)), 30,
				"DIA channel dump (target " + target.trim() + ")");
		HashMap<String, DiaDevice> devices = new HashMap<String, DiaDevice>();
		for (Element deviceElement : XMLUtils.children(dump)) {
			if (!"device".equals(deviceElement.getTagName()))
				continue;
			DiaDevice device = new DiaDevice(deviceElement.getAttribute("name"));
			for (Element channel : XMLUtils.children(deviceElement)) {
				if ("channel".equals(channel.getTagName()))
					device.addChannel(new DiaChannel(channel.getAttribute("name"), DiaChannel.parseType(channel.getAttribute("type")),
							channel.getAttribute("units"), channel.getAttribute("value")));
			}
			devices.put(device.getName(), device);
		}
		return devices;
	}

	// --- Python auto-start (RCI settings group "python", indexed from 1) ---

	private Map<String, AbstractRCICommandGroup> pythonSettings(int index, int timeout) throws DeviceException {
		return rciGroups("\t<query_setting>\n\t\t<" + PYTHON_GROUP + " index=\"" + (index + 1) + "\"/>\n\t</query_setting>\n", timeout);
	}

	private void setPythonSettings(int index, String values, int timeout) throws DeviceException {
		rciGroups("\t<set_setting>\n\t\t<" + PYTHON_GROUP + " index=\"" + (index + 1) + "\">" + values + "</" + PYTHON_GROUP
				+ ">\n\t</set_setting>\n", timeout);
	}

	private static String value(String name, String value) {
		return "<" + name + ">" + XMLUtils.escape(value == null ? "" : value) + "</" + name + ">";
	}

	@Override
	public String getPythonAutostartCommand(int index, int timeout) throws DeviceException {
		String command = commandValue(pythonSettings(index, timeout), PYTHON_GROUP, "command");
		return command == null ? "" : command;
	}

	@Override
	public String isPythonAutostartEnabled(int index, int timeout) throws DeviceException {
		String state = commandValue(pythonSettings(index, timeout), PYTHON_GROUP, "state");
		return state != null && state.trim().equalsIgnoreCase("on") ? "on" : "off";
	}

	@Override
	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout) throws DeviceException {
		setPythonSettings(index, value("state", enable ? "on" : "off"), timeout);
		return true;
	}

	@Override
	public void setAutoStartScript(int index, boolean enabled, String command, String onExit, int timeout) throws DeviceException {
		setPythonSettings(index, value("command", command) + value("state", enabled ? "on" : "off")
				+ value("onexit", onExit == null || onExit.length() == 0 ? "none" : onExit), timeout);
	}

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
