# Stand-in gateway device written for DPDev's tests and start: it is not the real device, only a
# small Python 3 program (standard library only) that answers what DPDev's client code sends:
# RCI over HTTP (POST /UE/rci), the web upload forms (/Forms/...) and a telnet command line.
# Run: python3 device.py [--http-port 8080] [--telnet-port 2323] [--root FOLDER] [--user U --password P]
#      [--xbee ADDR,TYPE,PRODUCT[,NODE_ID] ...] [--dia-target idigi_dia] [--mci-port PATH]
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

import addp  # ADDP discovery responder, beside this file
import mci  # MCI on a pseudo-terminal (socat), beside this file

PROMPT = "#> "
PYTHON_FOLDER = "WEB/python"
# The device runs Python 2: programs run through the translating stand-in interpreter.
PYTHON2 = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "python2", "python")
PYTHON_AUTOSTART_ENTRIES = 4
XBEE_FILE = "xbee_nodes.txt"        # ZigBee nodes, read at each fresh discovery
DIA_CHANNELS_FILE = "dia_channels.txt"  # DIA channels, read at each channel dump
XBEE_TYPES = ("coordinator", "router", "end")


class Device:
    """The device state shared by the HTTP and telnet sides."""

    def __init__(self, args):
        self.args = args
        self.root = os.path.abspath(args.root or tempfile.mkdtemp(prefix="dpdev-device-"))
        os.makedirs(os.path.join(self.root, PYTHON_FOLDER), exist_ok=True)
        # RCI settings by group name, or by (group, index) for groups with several instances.
        self.settings = {"system": {"description": args.description, "contact": "", "location": ""}}
        for i in range(1, PYTHON_AUTOSTART_ENTRIES + 1):
            self.settings[("python", str(i))] = {"command": "", "state": "off", "onexit": "none"}
        self.xbee_cache = None     # nodes of the last ZigBee discovery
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
        self.autostart()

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
        if getattr(self, "pending_firmware", None):
            self.args.firmware, self.pending_firmware = self.pending_firmware, None
        self.rebooting = False
        print("up again", flush=True)

    # --- programs --------------------------------------------------------------------------------

    def script(self, name):
        """Finds a program as given, else in the python folder (the gateways' search path)."""
        for candidate in (name, PYTHON_FOLDER + "/" + name):
            try:
                full = self.path(candidate)
            except ValueError:
                continue
            if os.path.isfile(full):
                return full
        return None

    def run(self, full, args, command_line, **streams):
        """Starts a Python program of the device file system; ps lists it by its command line."""
        env = dict(os.environ, PYTHONUNBUFFERED="1")
        proc = subprocess.Popen([sys.executable, PYTHON2, full] + args, cwd=os.path.dirname(full), env=env, **streams)
        proc.command_line = command_line
        proc.started = time.time()
        with self.lock:
            self.processes.add(proc)
        return proc

    def running(self):
        """The programs that still run, oldest first."""
        with self.lock:
            return sorted((p for p in self.processes if p.poll() is None), key=lambda p: p.started)

    def forget(self, proc):
        with self.lock:
            self.processes.discard(proc)

    def autostart(self):
        """At boot, runs the Python auto-start entries that are on; output goes to autostart.log."""
        for group, index in groups_keys(self.settings):
            values = group_values(self.settings, (group, index))
            if group != "python" or values.get("state", "off") != "on" or not values.get("command", "").strip():
                continue
            log = open(os.path.join(self.root, "autostart.log"), "ab")
            try:
                words = shlex.split(values["command"])
                if words and words[0] == "python":
                    words = words[1:]
                full = self.script(words[0]) if words else None
                if full is None:
                    raise ValueError("file not found: %s" % (words[0] if words else ""))
                log.write(("python %s\n" % " ".join(words)).encode("utf-8"))
                log.flush()
                proc = self.run(full, words[1:], "python " + " ".join(words),
                                stdin=subprocess.DEVNULL, stdout=log, stderr=subprocess.STDOUT)
                threading.Thread(target=lambda p=proc: (p.wait(), self.forget(p)), daemon=True).start()
            except ValueError as e:
                log.write(("auto-start %s: %s\n" % (index, e)).encode("utf-8"))
            finally:
                log.close()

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
            elif op.tag == "do_command":
                answers.append(self.do_command(op))
            else:
                answers.append(error_element("Unknown request: <%s>" % op.tag))
        return answers

    def device_info(self):
        a = self.args
        return {"product": a.product, "model": a.product, "mac": a.mac, "firmwaresoftrevstr": a.firmware}

    def query(self, op, groups):
        """Answers the groups asked (all when none is): <python index="1"/> one instance,
        <python/> all of them."""
        reply = ET.Element(op.tag)
        asked = [(g.tag, g.get("index")) for g in op] or [(name, None) for name in
                                                         dict.fromkeys(key[0] for key in groups_keys(groups))]
        for name, index in asked:
            keys = [k for k in groups_keys(groups) if k[0] == name and (index is None or k[1] == index)]
            if not keys:
                reply.append(error_element("Unknown group: <%s%s>" % (name, ' index="%s"' % index if index else "")))
                continue
            for key in keys:
                group = ET.SubElement(reply, name, {"index": key[1]} if key[1] else {})
                for item, value in group_values(groups, key).items():
                    ET.SubElement(group, item).text = value
        return reply

    def set_setting(self, op):
        reply = ET.Element(op.tag)
        for group in op:
            index = group.get("index")
            if index is None and group.tag not in self.settings and (group.tag, "1") in self.settings:
                index = "1"
            values = self.settings.setdefault(group.tag if index is None else (group.tag, index), {})
            for item in group:
                values[item.tag] = (item.text or "").strip()
            ET.SubElement(reply, group.tag, group.attrib)
        return reply

    # --- do_command: ZigBee network and DIA ------------------------------------------------------

    def do_command(self, op):
        target = op.get("target", "")
        reply = ET.Element("do_command", {"target": target})
        if target == "zigbee":
            handler = self.zigbee
        elif target == self.args.dia_target and os.path.exists(os.path.join(self.root, DIA_CHANNELS_FILE)):
            handler = self.dia
        elif target == self.args.dia_target:
            reply.append(error_element("DIA is not running (target %s)" % target))
            return reply
        else:
            reply.append(error_element("Unknown do_command target: %s" % target))
            return reply
        for command in op:
            try:
                reply.append(handler(command))
            except (OSError, ValueError) as e:
                reply.append(error_element("%s: %s" % (command.tag, getattr(e, "strerror", None) or e)))
        return reply

    def xbee_nodes(self):
        """The ZigBee nodes: the --xbee options, then the lines of <root>/xbee_nodes.txt; if both
        are empty, a small network around this gateway's coordinator (derived from --mac)."""
        nodes = list(self.args.xbee or [])
        path = os.path.join(self.root, XBEE_FILE)
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                for number, line in enumerate(f, 1):
                    if line.strip() and not line.strip().startswith("#"):
                        try:
                            nodes.append(xbee_spec(line.strip()))
                        except argparse.ArgumentTypeError as e:
                            raise ValueError("%s line %d: %s" % (XBEE_FILE, number, e))
        if not nodes:
            tail = [int(b, 16) for b in self.args.mac.split(":")[-4:]]
            def address(n):
                last = tail[:3] + [(tail[3] + n) & 0xFF]
                return "00:13:a2:00:" + ":".join("%02x" % b for b in last) + "!"
            nodes = [xbee_spec("%s,coordinator,XBee ZB,%s" % (address(0), "gateway")),
                     xbee_spec("%s,router,XBee ZB,ROUTER1" % address(1)),
                     xbee_spec("%s,end,XBee Sensor,SENSOR1" % address(2))]
        return nodes

    def zigbee(self, command):
        """<discover start="1" size="N" option="clear"/>: the nodes from index start on; "clear"
        discovers again, otherwise the last discovery is answered."""
        if command.tag != "discover":
            raise ValueError("unknown zigbee command")
        if command.get("option", "") == "clear" or self.xbee_cache is None:
            self.xbee_cache = self.xbee_nodes()
        start = int(command.get("start") or "1")
        size = command.get("size")
        if start < 1:
            raise ValueError("start must be 1 or more")
        end = None if not size else start - 1 + int(size)
        answer = ET.Element("discover")
        for index, node in enumerate(self.xbee_cache[start - 1:end], start):
            device = ET.SubElement(answer, "device", {"index": str(index)})
            for key in ("type", "ext_addr", "net_addr", "node_id", "product_type"):
                ET.SubElement(device, key).text = node[key]
        return answer

    def dia(self, command):
        """<channel_dump flags="0x14"/>: the channels of <root>/dia_channels.txt, one a line:
        DEVICE.CHANNEL TYPE UNITS VALUE (UNITS "-" for none; VALUE is the rest of the line).
        Flag 0x04 gives the values, 0x10 the units."""
        if command.tag != "channel_dump":
            raise ValueError("unknown DIA command")
        flags = int(command.get("flags") or "0", 0)
        answer = ET.Element("channel_dump")
        devices = {}
        with open(os.path.join(self.root, DIA_CHANNELS_FILE), encoding="utf-8") as f:
            for number, line in enumerate(f, 1):
                line = line.strip()
                if not line or line.startswith("#"):
                    continue
                fields = line.split(None, 3)
                if len(fields) < 3 or "." not in fields[0]:
                    raise ValueError("%s line %d: expected DEVICE.CHANNEL TYPE UNITS VALUE" % (DIA_CHANNELS_FILE, number))
                device_name, channel_name = fields[0].split(".", 1)
                if device_name not in devices:
                    devices[device_name] = ET.SubElement(answer, "device", {"name": device_name})
                attrs = {"name": channel_name, "type": fields[1]}
                if flags & 0x10:
                    attrs["units"] = "" if fields[2] == "-" else fields[2]
                if flags & 0x04:
                    attrs["value"] = fields[3] if len(fields) > 3 else ""
                ET.SubElement(devices[device_name], "channel", attrs)
        return answer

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


def cpu_time(pid):
    """The CPU time a program used, as ps shows it (HH:MM:SS)."""
    try:
        with open("/proc/%d/stat" % pid) as f:
            fields = f.read().rsplit(")", 1)[1].split()
        seconds = (int(fields[11]) + int(fields[12])) // os.sysconf("SC_CLK_TCK")
    except (OSError, IndexError, ValueError):
        seconds = 0
    return "%02d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)


def groups_keys(groups):
    """The (group, index) keys of a settings or state table (plain names count as index None)."""
    return sorted(((k, None) if isinstance(k, str) else k for k in groups), key=lambda k: (k[0], k[1] or ""))


def group_values(groups, key):
    return groups[key] if key in groups else groups[key[0]]


def xbee_spec(text):
    """ADDR,TYPE,PRODUCT[,NODE_ID] with TYPE coordinator, router or end."""
    fields = [f.strip() for f in text.split(",")]
    if len(fields) < 3 or len(fields) > 4 or fields[1].lower() not in XBEE_TYPES:
        raise argparse.ArgumentTypeError("expected ADDR,TYPE,PRODUCT[,NODE_ID] with TYPE one of %s: %r"
                                         % ("/".join(XBEE_TYPES), text))
    address = fields[0].lower().rstrip("!")
    digits = address.replace(":", "")
    if len(digits) != 16 or any(c not in "0123456789abcdef" for c in digits):
        raise argparse.ArgumentTypeError("not a 64-bit address: %r" % fields[0])
    kind = fields[1].lower()
    return {"type": kind, "ext_addr": ":".join(digits[i:i + 2] for i in range(0, 16, 2)) + "!",
            "net_addr": "0x0000" if kind == "coordinator" else "0x%04x" % (int(digits[-4:], 16) or 1),
            "node_id": fields[3] if len(fields) > 3 else "", "product_type": fields[2]}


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
    """A web page; a failed form's answer carries its reason in an error-message paragraph."""
    return ("<html><head><title>%s</title></head><body><h1>%s</h1>%s%s</body></html>"
            % (title, title, body, outcome("error-message", error) if error else ""))


def outcome(mark, text):
    """A form's outcome as DPDev reads a device's answer: the marked line, then the text on the next line."""
    return "<p class=\"%s\">\n%s</p>\n" % (mark, html.escape(text, quote=False))


LOGIN_PAGE = page("Login", "<form method=\"post\" action=\"/Forms/login_1\">"
                  "<input name=\"username\"/><input type=\"password\" name=\"password\"/></form>")


# The web pages the upload forms live on (and the home page shown after a login).
WEB_PAGES = ("/", "/home.htm", "/admin/upgrade_firmware_new.htm", "/config/applications/python_files.htm")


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

    def url(self, path):
        """The absolute address of a page of this device, as redirects give it."""
        return "http://%s%s" % (self.headers.get("Host") or "127.0.0.1", path)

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
        path = self.path.split("?")[0]
        if path == "/login.htm":
            if not self.device.args.user:  # a device without a login has no login page
                return self.send(404, page("Not found", ""))
            # The browser session starts here; the login form makes it a logged-in one.
            return self.send(200, LOGIN_PAGE, headers=[("Set-Cookie", "session=%s; Path=/" % secrets.token_hex(8))])
        if path not in WEB_PAGES and not path.startswith("/index"):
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
                return self.send(303, "", headers=[("Location", self.url("/login.htm"))])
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
            return self.send(303, "", headers=[("Location", self.url("/login.htm"))])
        session = secrets.token_hex(8)
        self.device.sessions.add(session)
        self.send(303, "", headers=[("Location", self.url("/home.htm")), ("Set-Cookie", "session=%s; Path=/" % session)])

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
        self.send(200, page("Python files", outcome("status-message", "%s uploaded (%d bytes)" % (name, len(content)))))

    def upload_firmware(self):
        try:
            fields = self.multipart()
            filename, content = fields["firmware"]
            name = os.path.basename((filename or "firmware.bin").replace("\\", "/")) or "firmware.bin"
            folder = os.path.join(self.device.root, "firmware")
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, name), "wb") as f:
                f.write(content)
            # An image holding a line "version=X" installs firmware X at the next reboot.
            for line in content.decode("latin-1").splitlines():
                if line.startswith("version="):
                    self.device.pending_firmware = line[len("version="):].strip()
        except (KeyError, ValueError, OSError) as e:
            return self.send(200, page("Update firmware", "", "Upload failed: %s" % (e,)))
        self.send(200, page("Update firmware", outcome("status-message", "%s stored (%d bytes)" % (name, len(content)))))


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
        self.write(user + "\n")  # the login is echoed as typed, the password is not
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
        elif name == "ps":
            running = self.device.running()
            if args == ["-f"]:  # full format, as a Linux gateway's ps -f
                self.write("UID        PID  PPID  C STIME TTY          TIME CMD\n")
                for p in running:
                    self.write("%-8s %5d %5d  0 %s ?        %s %s\n" % (self.device.args.user or "root", p.pid, os.getpid(),
                               time.strftime("%H:%M", time.localtime(p.started)), cpu_time(p.pid), p.command_line))
            else:
                self.write("  PID COMMAND\n")
                for p in running:
                    self.write("%5d %s\n" % (p.pid, p.command_line))
        elif name == "pidof":  # the programs started under these names, newest first
            pids = [str(p.pid) for p in reversed(self.device.running()) if p.command_line.split()[0] in args]
            if pids:
                self.write(" ".join(pids) + "\n")
        elif name == "kill":
            self.kill(args)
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

    def kill(self, args):
        """kill PID: stops a program that ps lists."""
        if len(args) != 1 or not args[0].isdigit():
            self.write("Error: usage: kill <pid>\n")
            return
        with self.device.lock:
            found = [p for p in self.device.processes if p.pid == int(args[0]) and p.poll() is None]
        if not found:
            self.write("Error: kill: no such process: %s\n" % args[0])
            return
        found[0].kill()
        found[0].wait()  # like a shell's kill, nothing is printed

    def run_python(self, name, args):
        full = self.device.script(name)
        if full is None:
            self.write("Error: python: file not found: %s\n" % name)
            return
        proc = self.device.run(full, args, " ".join(["python", name] + args),
                               stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)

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
            self.device.forget(proc)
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
    parser.add_argument("--xbee", action="append", type=xbee_spec, metavar="ADDR,TYPE,PRODUCT[,NODE_ID]",
                        help="a node of the ZigBee network (repeatable; TYPE coordinator, router or end); "
                             "lines of <root>/%s add more; with neither, a small default network" % XBEE_FILE)
    parser.add_argument("--dia-target", default="idigi_dia",
                        help="RCI do_command target of DIA; it answers channel dumps from <root>/%s" % DIA_CHANNELS_FILE)
    addp.add_arguments(parser)
    mci.add_arguments(parser)
    device = Device(parser.parse_args())
    device.start()
    addp.start(device)
    mci.start(device)
    print("device ready: http 127.0.0.1:%d telnet 127.0.0.1:%d root %s" % (device.ports + (device.root,)), flush=True)
    signal.signal(signal.SIGINT, signal.default_int_handler)  # Ctrl-C, even when started in the background
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            time.sleep(1)  # short: a SIGTERM the kernel hands to a server thread is handled here once the sleep ends
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        device.stop()


if __name__ == "__main__":
    main()
