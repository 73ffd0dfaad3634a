<<ELEMENT_HEADER>>
"""
<<ELEMENT_DESCRIPTION>>"""

# imports
<<ELEMENT_BASE>>
from settings.settings_base import SettingsBase, Setting
<<THREAD_IMPORT>>
<<XBEE_IMPORT>>
<<SLEEP_SAMPLE_IMPORT>>


# classes
class <<ELEMENT_NAME>>(<<ELEMENT_BASE_DECLARATION>><<THREAD_INHERIT>>):
    """
<<ELEMENT_DESCRIPTION>>    """
<<XBEE_DECLARATIONS>>

    def __init__(self, name, core_services):
        self.__name = name
        self.__core = core_services
<<XBEE_XBEE_BASE>>

        settings_list = [
<<XBEE_SETTINGS>>
<<SLEEP_SAMPLE_SETTINGS_DESC>>
<<SLEEP_SAMPLE_SETTINGS>>
        ]

        property_list = [
        ]

        <<ELEMENT_BASE_DECLARATION>>.__init__(self, self.__name, self.__core, settings_list, property_list)
<<THREAD_DECLARATION>>
<<XBEE_PROBE_METHOD>>

    def apply_settings(self):
        SettingsBase.merge_settings(self)
        accepted, rejected, not_found = SettingsBase.verify_settings(self)
        SettingsBase.commit_settings(self, accepted)
        return (accepted, rejected, not_found)

    def start(self):
<<XBEE_CONFIGURATION>>
<<SLEEP_SAMPLE_CONFIGURATION>>
<<XBEE_DDO_CONFIGURATION_FINISHED>>
<<XBEE_CONFIGURATION_FINISHED>>
<<THREAD_START>>
        return True

    def stop(self):
<<THREAD_STOP>>
        return True
<<XBEE_RUNNING>>
<<XBEE_SAMPLE>>
<<THREAD_RUN>>
