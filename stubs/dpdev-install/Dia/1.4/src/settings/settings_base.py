# Stand-in DIA settings base, written for DPDev's tests and start.


class Setting(object):

    def __init__(self, name, type=str, required=False, default_value=None, verify_function=None):
        self.name = name
        self.type = type
        self.required = required
        self.default_value = default_value


class SettingsBase(object):

    def __init__(self, name="", settings_list=()):
        self.__name = name
        self.__settings = dict((s.name, s.default_value) for s in settings_list)

    def get_setting(self, name):
        return self.__settings.get(name)

    def merge_settings(self):
        pass

    def verify_settings(self):
        return dict(self.__settings), {}, {}

    def commit_settings(self, accepted):
        self.__settings.update(accepted)
