<<ELEMENT_HEADER>>
"""
<<ELEMENT_DESCRIPTION>>"""

# imports
from services.service_base import ServiceBase
from settings.settings_base import SettingsBase, Setting
<<THREAD_IMPORT>>


# classes
class <<ELEMENT_NAME>>(ServiceBase<<THREAD_INHERIT>>):
    """
<<ELEMENT_DESCRIPTION>>    """

    def __init__(self, name, core_services):
        self.__name = name
        self.__core = core_services

        settings_list = [
        ]

        ServiceBase.__init__(self, name=self.__name, settings_list=settings_list)
<<THREAD_DECLARATION>>

    def apply_settings(self):
        SettingsBase.merge_settings(self)
        accepted, rejected, not_found = SettingsBase.verify_settings(self)
        SettingsBase.commit_settings(self, accepted)
        return (accepted, rejected, not_found)

    def start(self):
<<THREAD_START>>
        return True

    def stop(self):
<<THREAD_STOP>>
        return True
<<THREAD_RUN>>
