# Stand-in DIA presentation, written for DPDev's tests and start.
import threading

from presentations.presentation_base import PresentationBase


class Console(PresentationBase, threading.Thread):
    """A command line over TCP."""

    def __init__(self, name, core_services):
        PresentationBase.__init__(self, name=name, settings_list=[])
        threading.Thread.__init__(self, name=name)

    def stop(self):
        return True
