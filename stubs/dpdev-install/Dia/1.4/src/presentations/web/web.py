# Stand-in DIA presentation, written for DPDev's tests and start.
from presentations.presentation_base import PresentationBase


class Web(PresentationBase):
    """A web page with the channels."""

    def __init__(self, name, core_services):
        PresentationBase.__init__(self, name=name, settings_list=[])

    def start(self):
        return True

    def stop(self):
        return True
