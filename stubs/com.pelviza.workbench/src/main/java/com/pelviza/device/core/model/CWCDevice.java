/* Stand-in written for DPDev for the vendor framework class com.pelviza.device.core.model.CWCDevice. */
package com.pelviza.device.core.model;

import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.ports.CWCPort;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.util.Map;

/**
 * A device on a serial (COM) port, reached by RCI through {@link X3DataRouter}. The port is
 * shared through {@link CWCPortManager}. The router gives only the groups of an RCI answer, so
 * what needs the whole answer (file listing and download, ZigBee discovery, DIA channel dump,
 * {@link #sendRCIRequest(String, int)}) is refused with a {@link DeviceException}, or false.
 */
public abstract class CWCDevice extends AbstractDevice {
	/** Seconds to keep trying to open the port before a request. */
	private static final int OPEN_TIMEOUT = 2;

	private final String comPort;

	protected CWCDevice(String comPort, String type) {
		super(type);
		this.comPort = comPort == null ? "" : comPort.trim();
	}

	@Override
	public int getType() {
		return TYPE_SERIAL;
	}

	public String getComPort() {
		return comPort;
	}

	@Override
	public String getDeviceInfo() {
		return comPort;
	}

	/**
	 * @return "" (a serial device has no network address)
	 */
	@Override
	public String getIp(boolean refresh) {
		return "";
	}

	/**
	 * @param openTimeout seconds to keep trying to open the port
	 * @return the router of the open port
	 * @throws DeviceException if the port cannot be opened
	 */
	protected X3DataRouter router(int openTimeout) throws DeviceException {
		CWCPort port = CWCPortManager.getCWCPort(comPort, CWCFinder.getConnectionParams(comPort), Math.max(0, openTimeout));
		if (!port.isOpen())
			throw new DeviceException("Could not open COM port " + comPort + ": " + port.getErrorMessage());
		return port.getRouter();
	}

	/**
	 * @return {@link IDevice#CONNECTION_SERIAL}
	 */
	@Override
	public int getConnectionType() {
		return CONNECTION_SERIAL;
	}

	/**
	 * Sends an RCI request body over the port (the port's own timeouts apply).
	 *
	 * @return the groups the device answered
	 * @throws DeviceException if the device does not answer or reports an error
	 */
	@Override
	protected Map<String, AbstractRCICommandGroup> rciGroups(String body, int timeout) throws DeviceException {
		X3DataRouter router = router(OPEN_TIMEOUT);
		Map<String, AbstractRCICommandGroup> groups = router.getRCIAnswer(body);
		if (groups == null)
			throw new DeviceException(router.getErrorMessage());
		if (router.getErrorMessage().length() > 0)
			throw new DeviceException("Device on " + comPort + " reported an error: " + router.getErrorMessage());
		return groups;
	}

	@Override
	protected String readProductName() throws DeviceException {
		return commandValue(rciGroups(deviceInfoRequest(0), OPEN_TIMEOUT), DEVICE_INFO_GROUP, PRODUCT_COMMAND);
	}

	@Override
	protected String readDescription() throws DeviceException {
		return commandValue(rciGroups(systemSettingsRequest(0), OPEN_TIMEOUT), SYSTEM_GROUP, DESCRIPTION_COMMAND);
	}

	/**
	 * @param timeout seconds to keep trying to open the port
	 * @return true if the device answers on the port
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		CWCPort port = CWCPortManager.getCWCPort(comPort, CWCFinder.getConnectionParams(comPort), Math.max(0, timeout));
		if (!port.isOpen())
			return false;
		boolean alive = port.getRouter().sendDummyCommand(false);
		if (!alive)
			port.close();
		return alive;
	}

	/**
	 * Sends RCI {@code <reboot/>}. A device that restarts before answering counts as rebooting.
	 */
	@Override
	public void reboot(int timeout) throws DeviceException {
		X3DataRouter router = router(OPEN_TIMEOUT);
		Map<String, AbstractRCICommandGroup> groups = router.getRCIAnswer("<reboot/>");
		if (groups == null && !router.getErrorMessage().startsWith("No reply"))
			throw new DeviceException("Could not reboot the device on " + comPort + ": " + router.getErrorMessage());
		if (groups != null && router.getErrorMessage().length() > 0)
			throw new DeviceException("Device on " + comPort + " refused to reboot: " + router.getErrorMessage());
	}

	@Override
	public boolean uploadFirmware(File firmware, int timeout) throws DeviceException {
		X3DataRouter router = router(OPEN_TIMEOUT);
		if (!router.uploadFirmware(firmware))
			throw new DeviceException(router.getErrorMessage());
		return true;
	}

	/**
	 * Stores the file with an RCI {@code file_system put_file} request over the port.
	 */
	@Override
	public boolean uploadFile(File file, String remotePath, int timeout) throws DeviceException {
		rciGroups(putFileRequest(file, remotePath, 0), timeout);
		return true;
	}
}
