# Stand-in DIA device base, written for DPDev's tests and start.
from settings.settings_base import SettingsBase


class DeviceBase(SettingsBase):

    def __init__(self, name, core_services, settings_list, property_list):
        SettingsBase.__init__(self, name=name, settings_list=settings_list)
        self.properties = dict((p.name, p) for p in property_list)
