# Stand-in DIA service, written for DPDev's tests and start.
import threading

from services.service_base import ServiceBase


class WatchdogService(ServiceBase, threading.Thread):
    """Restarts the device when the memory runs low."""

    def __init__(self, name, core_services):
        ServiceBase.__init__(self, name=name, settings_list=[])
        threading.Thread.__init__(self, name=name)

    def stop(self):
        return True
