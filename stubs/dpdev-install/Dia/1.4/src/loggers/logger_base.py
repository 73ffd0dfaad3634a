# Stand-in DIA logger base, written for DPDev's tests and start.
from settings.settings_base import SettingsBase


class LoggerBase(SettingsBase):
    pass
