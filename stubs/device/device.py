# Stand-in gateway device written for DPDev's tests and start: it is not the real device, only a
# small Python 3 program (standard library only) that answers what DPDev's client code sends:
# RCI over HTTP (POST /UE/rci), the web upload forms (/Forms/...) and a telnet command line.
# Run: python3 device.py [--http-port 8080] [--telnet-port 2323] [--root FOLDER] [--user U --password P]
import argparse
import base64
import html
import os
import secrets
import shlex
import signal
import socket
import socketserver
import subprocess
import sys
import tempfile
import threading
import time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PROMPT = "#> "
PYTHON_FOLDER = "WEB/python"


class Device:
    """The device state shared by the HTTP and telnet sides."""

    def __init__(self, args):
        self.args = args
        self.root = os.path.abspath(args.root or tempfile.mkdtemp(prefix="dpdev-device-"))
        os.makedirs(os.path.join(self.root, PYTHON_FOLDER), exist_ok=True)
        self.settings = {"system": {"description": args.description, "contact": "", "location": ""}}
        self.sessions = set()      # web session cookies
        self.connections = set()   # open telnet sockets
        self.processes = set()     # running python programs
        self.lock = threading.Lock()
        self.servers = []
        self.ports = (args.http_port, args.telnet_port)
        self.rebooting = False

    # --- file system -------------------------------------------------------------------------

    def path(self, remote):
        """Maps a device path such as /WEB/python/x.py to a path under the root folder."""
        rel = os.path.normpath("/" + (remote or "").replace("\\", "/")).lstrip("/")
        full = os.path.join(self.root, rel) if rel not in ("", ".") else self.root
        if os.path.commonpath([self.root, os.path.abspath(full)]) != self.root:
            raise ValueError("path outside the device file system: " + remote)
        return full

    def remote(self, full):
        rel = os.path.relpath(full, self.root).replace(os.sep, "/")
        return "/" if rel == "." else "/" + rel

    def credentials_ok(self, user, password):
        return user == self.args.user and password == (self.args.password or "")

    # --- start, stop, reboot -------------------------------------------------------------------

    def start(self):
        http = ThreadingHTTPServer(("127.0.0.1", self.ports[0]), HttpHandler)
        telnet = TelnetServer(("127.0.0.1", self.ports[1]), TelnetHandler)
        for server in (http, telnet):
            server.device = self
            server.daemon_threads = True
            threading.Thread(target=server.serve_forever, daemon=True).start()
        self.servers = [http, telnet]
        # Keep the ports actually bound (port 0 picks free ones) so a reboot reuses them.
        self.ports = (http.server_address[1], telnet.server_address[1])

    def stop(self):
        for server in self.servers:
            server.shutdown()
            server.server_close()
        self.servers = []
        with self.lock:
            for conn in list(self.connections):
                try:
                    conn.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
            for proc in list(self.processes):
                proc.kill()

    def reboot(self, how):
        """Logs the reboot, answers first, then goes down for --reboot-seconds."""
        with self.lock:
            if self.rebooting:
                return
            self.rebooting = True
        with open(os.path.join(self.root, "reboots.log"), "a") as log:
            log.write("%s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), how))
        threading.Thread(target=self._reboot, daemon=True).start()

    def _reboot(self):
        time.sleep(0.5)  # let the answer to the reboot request reach the client
        self.stop()
        print("rebooting: down for %s s" % self.args.reboot_seconds, flush=True)
        time.sleep(self.args.reboot_seconds)
        while True:
            try:
                self.start()
                break
            except OSError:  # a port still held by the system: try again
                time.sleep(0.5)
        self.rebooting = False
        print("up again", flush=True)

    # --- RCI -----------------------------------------------------------------------------------

    def rci(self, body):
        try:
            request = ET.fromstring(body)
        except ET.ParseError as e:
            return rci_reply([error_element("Invalid XML request: %s" % e)])
        if request.tag != "rci_request":
            return rci_reply([error_element("Not an rci_request: <%s>" % request.tag)])
        return rci_reply(self.operations(request))

    def operations(self, request):
        answers = []
        for op in request:
            if op.tag == "rci_request":  # a request wrapped twice: answer its content
                answers.extend(self.operations(op))
            elif op.tag == "query_state":
                answers.append(self.query(op, {"device_info": self.device_info()}))
            elif op.tag == "query_setting":
                answers.append(self.query(op, self.settings))
            elif op.tag == "set_setting":
                answers.append(self.set_setting(op))
            elif op.tag == "reboot":
                self.reboot("rci reboot")
                answers.append(ET.Element("reboot"))
            elif op.tag == "file_system":
                answers.append(self.file_system(op))
            else:
                answers.append(error_element("Unknown request: <%s>" % op.tag))
        return answers

    def device_info(self):
        a = self.args
        return {"product": a.product, "model": a.product, "mac": a.mac, "firmwaresoftrevstr": a.firmware}

    def query(self, op, groups):
        reply = ET.Element(op.tag)
        names = [g.tag for g in op] or list(groups)
        for name in names:
            if name not in groups:
                reply.append(error_element("Unknown group: <%s>" % name))
                continue
            group = ET.SubElement(reply, name)
            for key, value in groups[name].items():
                ET.SubElement(group, key).text = value
        return reply

    def set_setting(self, op):
        reply = ET.Element(op.tag)
        for group in op:
            values = self.settings.setdefault(group.tag, {})
            for item in group:
                values[item.tag] = (item.text or "").strip()
            ET.SubElement(reply, group.tag, group.attrib)
        return reply

    def file_system(self, op):
        reply = ET.Element("file_system")
        for command in op:
            out = ET.SubElement(reply, command.tag)
            if command.tag != "command":
                out.append(error_element("Unknown file_system element: <%s>" % command.tag))
                continue
            for action in command:
                try:
                    out.append(self.file_action(action))
                except (OSError, ValueError, TypeError) as e:
                    reason = getattr(e, "strerror", None) or e  # without the host path
                    out.append(error_element("%s %s: %s" % (action.tag, action.get("path", ""), reason)))
        return reply

    def file_action(self, action):
        full = self.path(action.get("path", ""))
        answer = ET.Element(action.tag, {"path": action.get("path", "")})
        if action.tag == "ls":
            del answer.attrib["path"]
            answer.set("dir", action.get("path", ""))
            for name in sorted(os.listdir(full)):
                item = os.path.join(full, name)
                st = os.stat(item)
                attrs = {"path": self.remote(item), "last_modified": str(int(st.st_mtime))}
                if os.path.isdir(item):
                    ET.SubElement(answer, "dir", attrs)
                else:
                    attrs["size"] = str(st.st_size)
                    ET.SubElement(answer, "file", attrs)
        elif action.tag == "get_file":
            with open(full, "rb") as f:
                ET.SubElement(answer, "data").text = base64.b64encode(f.read()).decode("ascii")
        elif action.tag == "put_file":
            data = base64.b64decode(action.findtext("data") or "", validate=False)
            os.makedirs(os.path.dirname(full), exist_ok=True)
            offset = int(action.get("offset", "0"))
            truncate = action.get("truncate", "false").lower() == "true"
            mode = "r+b" if os.path.exists(full) and not truncate else "wb"
            with open(full, mode) as f:
                f.seek(offset)
                f.write(data)
        elif action.tag == "rm":
            if os.path.isdir(full):
                os.rmdir(full)
            else:
                os.remove(full)
        elif action.tag == "mkdir":
            os.makedirs(full)
        else:
            raise ValueError("unknown file_system command")
        return answer


def error_element(text, error_id="1"):
    error = ET.Element("error", {"id": error_id})
    ET.SubElement(error, "desc").text = text
    return error


def rci_reply(children):
    reply = ET.Element("rci_reply", {"version": "1.1"})
    reply.extend(children)
    return ET.tostring(reply, encoding="unicode")


# --- HTTP: RCI and the web forms -----------------------------------------------------------------

def page(title, body, error=""):
    return ("<html><head><title>%s</title></head><body><h1>%s</h1>%s"
            "<p class=\"error-message\">%s</p></body></html>"
            % (title, title, body, html.escape(error)))


LOGIN_PAGE = page("Login", "<form method=\"post\" action=\"/Forms/login_1\">"
                  "<input name=\"username\"/><input type=\"password\" name=\"password\"/></form>")


class HttpHandler(BaseHTTPRequestHandler):
    server_version = "DPDevStandInDevice/1.0"

    def log_message(self, fmt, *args):
        pass

    @property
    def device(self):
        return self.server.device

    def send(self, code, text, content_type="text/html", headers=()):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def basic_auth_ok(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Basic "):
            return False
        try:
            user, _, password = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
        except ValueError:
            return False
        return self.device.credentials_ok(user, password)

    def session_ok(self):
        cookies = self.headers.get("Cookie", "")
        pairs = [c.strip().partition("=") for c in cookies.split(";")]
        return any(name == "session" and value in self.device.sessions for name, _, value in pairs)

    def authorized(self):
        return not self.device.args.user or self.basic_auth_ok() or self.session_ok()

    def refuse(self):
        self.body()
        self.send(401, "Authentication required", "text/plain",
                  [("WWW-Authenticate", 'Basic realm="device"')])

    def do_GET(self):
        if self.path != "/" and not self.path.startswith("/index"):
            return self.send(404, page("Not found", ""))
        if self.device.args.user and not self.session_ok():
            return self.send(200, LOGIN_PAGE)
        self.send(200, page(self.device.args.product, "<p>%s</p>" % html.escape(self.device.args.firmware)))

    def do_POST(self):
        path = self.path.split("?")[0]
        if path == "/Forms/login_1":
            return self.login()
        if not self.authorized():
            if path.startswith("/Forms/"):
                self.body()
                return self.send(303, "", headers=[("Location", "/login.htm")])
            return self.refuse()
        if path == "/UE/rci":
            answer = self.device.rci(self.body().decode("utf-8", "replace"))
            return self.send(200, answer, "text/xml")
        if path == "/Forms/python_files_1":
            return self.upload_file()
        if path == "/Forms/upgrade_firmware_new_1":
            return self.upload_firmware()
        self.body()
        self.send(404, page("Not found", ""))

    def login(self):
        form = parse_qs(self.body().decode("utf-8", "replace"))
        user = form.get("username", [""])[0]
        password = form.get("password", [""])[0]
        if self.device.args.user and not self.device.credentials_ok(user, password):
            return self.send(303, "", headers=[("Location", "/login.htm")])
        session = secrets.token_hex(8)
        self.device.sessions.add(session)
        self.send(200, page("Logged in", ""), headers=[("Set-Cookie", "session=%s; Path=/" % session)])

    def multipart(self):
        content_type = self.headers.get("Content-Type", "")
        boundary = None
        for part in content_type.split(";"):
            name, _, value = part.strip().partition("=")
            if name.lower() == "boundary":
                boundary = value.strip('"')
        data = self.body()
        if not boundary:
            raise ValueError("not a multipart/form-data request")
        fields = {}
        for chunk in data.split(b"--" + boundary.encode("latin-1"))[1:]:
            if chunk.startswith(b"--"):
                break
            head, _, content = chunk.partition(b"\r\n\r\n")
            if content.endswith(b"\r\n"):
                content = content[:-2]
            name = filename = None
            for line in head.decode("utf-8", "replace").split("\r\n"):
                if line.lower().startswith("content-disposition:"):
                    for item in line.split(";")[1:]:
                        key, _, value = item.strip().partition("=")
                        if key == "name":
                            name = value.strip('"')
                        elif key == "filename":
                            filename = value.strip('"')
            if name is not None:
                fields[name] = (filename, content)
        return fields

    def upload_file(self):
        try:
            fields = self.multipart()
            folder = fields.get("currentdirectory", (None, b""))[1].decode("utf-8").strip("/")
            overwrite = fields.get("overwrite", (None, b"true"))[1].decode("utf-8").lower() != "false"
            filename, content = fields["file"]
            name = os.path.basename((filename or "").replace("\\", "/"))
            if not name:
                raise ValueError("no file name")
            target = os.path.join(self.device.path(folder), name)
            if os.path.exists(target) and not overwrite:
                raise ValueError("File %s already exists" % name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(content)
        except (KeyError, ValueError, OSError) as e:
            return self.send(200, page("Python files", "", "Upload failed: %s" % (e,)))
        self.send(200, page("Python files", "<p>%s uploaded (%d bytes)</p>" % (html.escape(name), len(content))))

    def upload_firmware(self):
        try:
            fields = self.multipart()
            filename, content = fields["firmware"]
            name = os.path.basename((filename or "firmware.bin").replace("\\", "/")) or "firmware.bin"
            folder = os.path.join(self.device.root, "firmware")
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, name), "wb") as f:
                f.write(content)
        except (KeyError, ValueError, OSError) as e:
            return self.send(200, page("Update firmware", "", "Upload failed: %s" % (e,)))
        self.send(200, page("Update firmware", "<p>%s stored (%d bytes)</p>" % (html.escape(name), len(content))))


# --- telnet ----------------------------------------------------------------------------------------

IAC, DONT, DO, WONT, WILL, SB, SE, IP = 255, 254, 253, 252, 251, 250, 240, 244


class TelnetServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True


class TelnetHandler(socketserver.BaseRequestHandler):
    def setup(self):
        self.device = self.server.device
        self.pending = b""
        self.chars = []  # the line being read (kept across read timeouts)
        self.interrupt = False
        with self.device.lock:
            self.device.connections.add(self.request)

    def finish(self):
        with self.device.lock:
            self.device.connections.discard(self.request)

    def write(self, text):
        self.request.sendall(text.replace("\r\n", "\n").replace("\n", "\r\n").encode("latin-1", "replace"))

    def read_byte(self):
        """The next data byte (None at the end), answering option requests on the way."""
        while True:
            b = self.request.recv(1)
            if not b:
                return None
            if b[0] != IAC:
                return b[0]
            cmd = self.request.recv(1)
            if not cmd:
                return None
            cmd = cmd[0]
            if cmd == IAC:
                return IAC
            if cmd in (DO, DONT, WILL, WONT):
                option = self.request.recv(1)
                if not option:
                    return None
                if cmd == DO:
                    self.request.sendall(bytes([IAC, WONT, option[0]]))
                elif cmd == WILL:
                    self.request.sendall(bytes([IAC, DONT, option[0]]))
            elif cmd == SB:
                last = 0
                while True:
                    x = self.request.recv(1)
                    if not x:
                        return None
                    if last == IAC and x[0] == SE:
                        break
                    last = x[0]
            elif cmd == IP:
                return 3  # interrupt: same as Ctrl-C

    def read_line(self):
        """A line without its end (CR, LF, CR LF or CR NUL), or None when the client left."""
        chars = self.chars
        while True:
            c = self.read_byte()
            if c is None:
                return None
            if c == 3:
                self.interrupt = True
                return self.take_line()
            if c == 10 and self.pending == b"\r":
                self.pending = b""
                continue
            self.pending = b""
            if c in (10, 13):
                self.pending = b"\r" if c == 13 else b""
                return self.take_line()
            if c == 0:
                continue
            chars.append(chr(c))

    def take_line(self):
        line = "".join(self.chars)
        self.chars = []
        return line

    def handle(self):
        try:
            if self.device.args.user and not self.login():
                return
            self.write(PROMPT)
            while True:
                line = self.read_line()
                if line is None:
                    return
                line = line.strip()
                if line:
                    self.write(line + "\n")  # the device echoes the command
                if line in ("exit", "quit", "logout", "bye"):
                    return
                if line and not self.command(line):
                    return
                self.write(PROMPT)
        except OSError:
            pass

    def login(self):
        """One try: a wrong login is refused and the connection closed, as DPDev expects."""
        self.write("login: ")
        user = self.read_line()
        if user is None:
            return False
        self.write("password: ")
        password = self.read_line()
        if password is None:
            return False
        self.write("\n")
        if self.device.credentials_ok(user.strip(), password):
            return True
        self.write("Login incorrect\n")
        return False

    def command(self, line):
        """Runs a command line; False ends the session."""
        try:
            words = shlex.split(line)
        except ValueError as e:
            self.write("Error: %s\n" % e)
            return True
        name, args = words[0], words[1:]
        if name == "boot" and args == ["action=reset"]:
            self.device.reboot("telnet boot action=reset")
            self.write("Rebooting...\n")
        elif name in ("ls", "dir"):
            self.list_folder(args[0] if args else PYTHON_FOLDER)
        elif name == "python":
            if not args:
                self.write("Error: usage: python <file> [args]\n")
            else:
                self.run_python(args[0], args[1:])
        else:
            self.write("Error: unknown command '%s'\n" % name)
        return True

    def list_folder(self, folder):
        try:
            full = self.device.path(folder)
            for name in sorted(os.listdir(full)):
                item = os.path.join(full, name)
                if os.path.isdir(item):
                    self.write("  %-32s  <DIR>\n" % (name + "/"))
                else:
                    self.write("  %-32s  %d\n" % (name, os.path.getsize(item)))
        except (OSError, ValueError) as e:
            self.write("Error: %s\n" % e)

    def script(self, name):
        """Finds a program as given, else in the python folder (the gateways' search path)."""
        for candidate in (name, PYTHON_FOLDER + "/" + name):
            try:
                full = self.device.path(candidate)
            except ValueError:
                continue
            if os.path.isfile(full):
                return full
        return None

    def run_python(self, name, args):
        full = self.script(name)
        if full is None:
            self.write("Error: python: file not found: %s\n" % name)
            return
        env = dict(os.environ, PYTHONUNBUFFERED="1")
        proc = subprocess.Popen([sys.executable, full] + args, cwd=os.path.dirname(full), env=env,
                                stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
        with self.device.lock:
            self.device.processes.add(proc)

        def pump():  # program output to the client, line by line
            for data in iter(proc.stdout.readline, b""):
                try:
                    self.write(data.decode("utf-8", "replace"))
                except OSError:
                    proc.kill()
                    break

        output = threading.Thread(target=pump, daemon=True)
        output.start()
        self.request.settimeout(0.2)
        try:
            while proc.poll() is None:  # client lines go to the program's input; Ctrl-C stops it
                try:
                    line = self.read_line()
                except socket.timeout:
                    continue
                if line is None or self.interrupt:
                    proc.kill()
                    break
                try:
                    proc.stdin.write((line + "\n").encode("utf-8"))
                    proc.stdin.flush()
                except OSError:
                    pass
        finally:
            self.request.settimeout(None)
            proc.wait()
            output.join()
            with self.device.lock:
                self.device.processes.discard(proc)
        if self.interrupt:
            self.interrupt = False
            self.write("\nInterrupted\n")


def main():
    parser = argparse.ArgumentParser(description="Stand-in gateway device for DPDev.")
    parser.add_argument("--http-port", type=int, default=8080)
    parser.add_argument("--telnet-port", type=int, default=2323)
    parser.add_argument("--root", help="folder holding the device file system (default: a new temp folder)")
    parser.add_argument("--product", default="ConnectPort X4")
    parser.add_argument("--firmware", default="2.17.0.1")
    parser.add_argument("--mac", default="00:40:9D:00:00:01")
    parser.add_argument("--description", default="DPDev stand-in gateway")
    parser.add_argument("--user", help="require HTTP basic auth and a telnet login with this user")
    parser.add_argument("--password", default="")
    parser.add_argument("--reboot-seconds", type=float, default=5)
    device = Device(parser.parse_args())
    device.start()
    print("device ready: http 127.0.0.1:%d telnet 127.0.0.1:%d root %s" % (device.ports + (device.root,)), flush=True)
    signal.signal(signal.SIGINT, signal.default_int_handler)  # Ctrl-C, even when started in the background
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            time.sleep(3600)
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        device.stop()


if __name__ == "__main__":
    main()
