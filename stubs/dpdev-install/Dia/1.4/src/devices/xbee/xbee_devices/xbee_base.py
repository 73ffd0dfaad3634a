# Stand-in DIA XBee device base, written for DPDev's tests and start.
from devices.device_base import DeviceBase


class XBeeBase(DeviceBase):

    @staticmethod
    def probe():
        return {'address_table': [], 'supported_products': []}
