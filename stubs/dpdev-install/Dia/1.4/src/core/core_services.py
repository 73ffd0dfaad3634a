# Stand-in for the DIA core, written for DPDev's tests and start: reads the YML configuration,
# names the elements it declares, reports the start and keeps running until stopped.
import os
import sys
import time
import zipfile

from common.dia_version import DIA_VERSION

CATEGORIES = ("devices", "loggers", "presentations", "services", "tracing")


class CoreServices(object):

    def __init__(self, config=None):
        self.config = config
        self.elements = {}

    def read_config(self):
        text = ""
        if self.config:
            with open(self.config) as f:
                text = f.read()
        else:
            for entry in sys.path:
                if entry.endswith(".zip") and os.path.isfile(entry):
                    with zipfile.ZipFile(entry) as zf:
                        if "dia.yml" in zf.namelist():
                            text = zf.read("dia.yml").decode()
        category = None
        for line in text.splitlines():
            stripped = line.strip()
            if not stripped or stripped.startswith("#"):
                continue
            if not line[0].isspace() and stripped.endswith(":"):
                category = stripped[:-1] if stripped[:-1] in CATEGORIES else None
            elif category and stripped.startswith("- name:"):
                self.elements.setdefault(category, []).append(stripped.split(":", 1)[1].strip())

    def run(self):
        print("iDigi Dia version %s" % DIA_VERSION)
        self.read_config()
        for category in CATEGORIES:
            for name in self.elements.get(category, []):
                print("Starting %s: %s" % (category[:-1], name))
        print("Core services started.")
        sys.stdout.flush()
        while True:
            time.sleep(1)
