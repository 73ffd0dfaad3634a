# Stand-in DIA presentation, written for DPDev's tests and start.
import socketserver
import threading

from presentations.presentation_base import PresentationBase
from settings.settings_base import Setting


class Console(PresentationBase, threading.Thread):
    """A command line over TCP on 127.0.0.1 at the "port" setting (type tcp)."""

    def __init__(self, name, core_services):
        PresentationBase.__init__(self, name=name, settings_list=[
            Setting(name="type", default_value="tcp"), Setting(name="port", type=int, default_value=4146)])
        self.commit_settings(core_services.settings.get(name, {}))
        threading.Thread.__init__(self, name=name, daemon=True)
        self.server = None
        if self.get_setting("type") == "tcp":
            socketserver.ThreadingTCPServer.allow_reuse_address = True
            self.server = socketserver.ThreadingTCPServer(("127.0.0.1", int(self.get_setting("port"))), ConsoleHandler)
            self.server.daemon_threads = True

    def run(self):
        if self.server:
            self.server.serve_forever()

    def stop(self):
        if self.server:
            self.server.shutdown()
        return True


class ConsoleHandler(socketserver.StreamRequestHandler):
    """Greets, then answers each line after the "=> " prompt until quit."""

    def handle(self):
        self.wfile.write(b"Welcome to the iDigi Dia CLI.\r\n=> ")
        for line in self.rfile:
            command = line.decode("utf-8", "replace").strip()
            if command in ("quit", "exit"):
                break
            if command == "help":
                self.wfile.write(b"Commands: help, quit\r\n")
            elif command:
                self.wfile.write(("Unknown command: %s\r\n" % command).encode("utf-8"))
            self.wfile.write(b"=> ")
