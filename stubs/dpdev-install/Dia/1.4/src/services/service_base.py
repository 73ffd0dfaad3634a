# Stand-in DIA service base, written for DPDev's tests and start.
from settings.settings_base import SettingsBase


class ServiceBase(SettingsBase):
    pass
