# Stand-in DIA presentation base, written for DPDev's tests and start.
from settings.settings_base import SettingsBase


class PresentationBase(SettingsBase):
    pass
