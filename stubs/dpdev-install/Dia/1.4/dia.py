# Stand-in for the DIA framework's launcher, written for DPDev's tests and start: runs the DIA
# core from dia.zip (or the src folder beside it) with the given YML configuration.
# usage: python dia.py [CONFIG.yml]
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
for entry in ("dia.zip", "src", "lib"):
    path = os.path.join(HERE, entry)
    if os.path.exists(path):
        sys.path.insert(0, path)

from core.core_services import CoreServices  # noqa: E402

if __name__ == "__main__":
    CoreServices(sys.argv[1] if len(sys.argv) > 1 else None).run()
