# Stand-in DIA XBee device, written for DPDev's tests and start.
from devices.xbee.xbee_devices.xbee_base import XBeeBase


class XBeeSensor(XBeeBase):
    """An XBee sensor that sleeps between samples."""

    def __init__(self, name, core_services):
        XBeeBase.__init__(self, name, core_services, [], [])

    def start(self):
        return True

    def stop(self):
        return True
