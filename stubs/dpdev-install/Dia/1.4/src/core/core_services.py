# Stand-in for the DIA core, written for DPDev's tests and start: reads the YML configuration,
# names the elements it declares, starts its presentations (their driver classes with the YML
# settings), reports the start and keeps running until stopped.
import importlib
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
        self.settings = {}  # element name -> its YML settings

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
        category = element = None
        for line in text.splitlines():
            stripped = line.strip()
            if not stripped or stripped.startswith("#"):
                continue
            if not line[0].isspace() and stripped.endswith(":"):
                category = stripped[:-1] if stripped[:-1] in CATEGORIES else None
                element = None
            elif category and stripped.startswith("- name:"):
                element = [stripped.split(":", 1)[1].strip(), None]
                self.elements.setdefault(category, []).append(element)
            elif element and stripped.startswith("driver:"):
                element[1] = stripped.split(":", 1)[1].strip()
            elif element and ":" in stripped and not stripped.endswith(":"):
                key, value = [part.strip() for part in stripped.split(":", 1)]
                self.settings.setdefault(element[0], {})[key] = value.strip("'\"")

    def start_presentation(self, name, driver):
        try:
            module, cls = driver.split(":")
            getattr(importlib.import_module(module), cls)(name, self).start()
        except Exception as e:
            print("Presentation %s not started: %s" % (name, e))

    def run(self):
        print("iDigi Dia version %s" % DIA_VERSION)
        self.read_config()
        for category in CATEGORIES:
            for name, driver in self.elements.get(category, []):
                print("Starting %s: %s" % (category[:-1], name))
                if category == "presentations" and driver:
                    self.start_presentation(name, driver)
        print("Core services started.")
        sys.stdout.flush()
        while True:
            time.sleep(1)
