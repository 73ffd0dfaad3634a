# Stand-in DIA logger, written for DPDev's tests and start.
from loggers.logger_base import LoggerBase


class FileLogger(LoggerBase):
    """Keeps the channel samples in a file."""

    def __init__(self, name, core_services):
        LoggerBase.__init__(self, name=name, settings_list=[])

    def start(self):
        return True

    def stop(self):
        return True
