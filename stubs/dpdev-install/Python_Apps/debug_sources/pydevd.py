# Stand-in for PyDev's debugger client (pydevd), written for DPDev's tests and start: settrace
# connects to the debugger server of the IDE and says who it is; it traces nothing, so the
# program goes on running.
import os
import socket

_debugger = None


class _Debugger(object):

    def __init__(self, connection):
        self.connection = connection

    def trace_dispatch(self, frame, event, arg):
        return None


def settrace(host="localhost", stdoutToServer=False, stderrToServer=False, port=5678, suspend=True,
             trace_only_current_thread=False):
    global _debugger
    if _debugger is None:
        connection = socket.create_connection((host or "localhost", port), 10)
        connection.sendall(("pydevd settrace pid %d\n" % os.getpid()).encode("ascii"))
        _debugger = _Debugger(connection)
        print("pydevd: connected to %s:%d" % (host, port))


def GetGlobalDebugger():
    return _debugger
