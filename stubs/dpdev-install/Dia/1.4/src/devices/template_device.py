# Stand-in DIA device, written for DPDev's tests and start.
from devices.device_base import DeviceBase


class TemplateDevice(DeviceBase):
    """A device that publishes no channels."""

    def __init__(self, name, core_services):
        DeviceBase.__init__(self, name, core_services, [], [])

    def start(self):
        return True

    def stop(self):
        return True
