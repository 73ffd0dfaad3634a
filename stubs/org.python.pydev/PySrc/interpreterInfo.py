# Stand-in for PyDev's interpreterInfo.py, written for DPDev.
#
# Prints the running interpreter and its sys.path, one "key=value" item per line:
#   executable=<sys.executable>
#   version=<major.minor.micro>
#   path=<sys.path entry>        (one line per entry, in sys.path order)
# The folder of this script and empty entries are left out.
# org.python.pydev.ui.pythonpathconf.InterpreterInfo.fromString parses this output.
# Written for Python 2.4 and later, including Python 3.
import os
import sys


def main():
    here = os.path.normcase(os.path.abspath(os.path.dirname(sys.argv[0])))
    lines = ['executable=' + (sys.executable or ''),
             'version=' + '.'.join([str(part) for part in sys.version_info[:3]])]
    for entry in sys.path:
        if not entry:
            continue
        if os.path.normcase(os.path.abspath(entry)) == here:
            continue
        lines.append('path=' + entry)
    sys.stdout.write('\n'.join(lines) + '\n')
    sys.stdout.flush()


if __name__ == '__main__':
    main()
