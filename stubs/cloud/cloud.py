# Stand-in cloud server (Device Cloud / iDigi) written for DPDev's tests and start; not the real server.
# A small Python 3 program (standard library only) that keeps one account and its devices and
# answers what DPDev's cloud client (the workbench stand-in's SCIHandler) sends:
#   GET  /ws/DeviceCore  the account's device list
#   POST /ws/sci         SCI requests: <send_message> (RCI passed on to the device stand-in) and
#                        <update_firmware> (passed on to the device's firmware upload form, then a reboot)
# The devices are device stand-ins (../device/device.py) reached over HTTP on 127.0.0.1.
# Run: python3 cloud.py [--port 8090] [--user dpdev --password dpdev]
#      --device DEVICEID,HTTPPORT[,USER,PASSWORD][,connected|disconnected] ...
import argparse
import base64
import http.client
import re
import secrets
import signal
import socket
import sys
import threading
import time
import xml.etree.ElementTree as ET
from html import unescape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATES = ("connected", "disconnected")
RCI_PATH = "/UE/rci"
FIRMWARE_FORM = "/Forms/upgrade_firmware_new_1"
FIRMWARE_FIELD = "firmware"


class CloudDevice:
    """One device of the account: where its stand-in listens, and what the server last learnt of it."""

    def __init__(self, number, device_id, port, user, password, state):
        self.number = number
        self.device_id = device_id
        self.port = port
        self.user = user
        self.password = password
        self.state = state
        # Last known values, read from the device whenever it answers.
        self.info = {"product": "", "mac": "", "firmware": "", "description": ""}
        self.online = False
        self.last_connect = ""
        self.last_disconnect = ""


def device_spec(text):
    """DEVICEID,HTTPPORT[,USER,PASSWORD][,connected|disconnected]"""
    fields = [f.strip() for f in text.split(",")]
    state = "connected"
    if len(fields) > 2 and fields[-1].lower() in STATES:
        state = fields.pop().lower()
    if len(fields) < 2 or len(fields) > 4 or not fields[0]:
        raise argparse.ArgumentTypeError("expected DEVICEID,HTTPPORT[,USER,PASSWORD][,connected|disconnected]: %r" % text)
    try:
        port = int(fields[1])
    except ValueError:
        raise argparse.ArgumentTypeError("not a port number: %r" % fields[1])
    if not 0 < port < 65536:
        raise argparse.ArgumentTypeError("not a port number: %r" % fields[1])
    user = fields[2] if len(fields) > 2 else ""
    password = fields[3] if len(fields) > 3 else ""
    return fields[0], port, user, password, state


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def error_element(text, error_id="1"):
    error = ET.Element("error", {"id": error_id})
    ET.SubElement(error, "desc").text = text
    return error


class DeviceError(Exception):
    """A device could not be reached or refused the request; the text goes into the SCI reply."""

    def __init__(self, text, error_id="2"):
        super().__init__(text)
        self.error_id = error_id


class Cloud:
    def __init__(self, args):
        self.args = args
        self.devices = []
        for number, (device_id, port, user, password, state) in enumerate(args.device or [], 1):
            if self.find(device_id):
                raise SystemExit("cloud.py: device %s given twice" % device_id)
            self.devices.append(CloudDevice(number, device_id, port, user, password, state))
        self.lock = threading.Lock()

    def find(self, device_id):
        wanted = (device_id or "").strip().upper()
        for device in self.devices:
            if device.device_id.upper() == wanted:
                return device
        return None

    def credentials_ok(self, user, password):
        return user == self.args.user and password == self.args.password

    # --- talking to the device stand-ins -------------------------------------------------------

    def post(self, device, path, body, content_type, timeout):
        """POSTs to the device stand-in; returns (status, body text). Unreachable -> DeviceError."""
        connection = http.client.HTTPConnection(self.args.device_host, device.port, timeout=timeout)
        headers = {"Content-Type": content_type, "Content-Length": str(len(body))}
        if device.user:
            token = base64.b64encode(("%s:%s" % (device.user, device.password)).encode("utf-8")).decode("ascii")
            headers["Authorization"] = "Basic " + token
        try:
            connection.request("POST", path, body=body, headers=headers)
            response = connection.getresponse()
            return response.status, response.read().decode("utf-8", "replace")
        except socket.timeout:
            self.seen(device, False)
            raise DeviceError("Device did not answer in time.", "3")
        except OSError:
            self.seen(device, False)
            raise DeviceError("Device is not connected.", "2")
        finally:
            connection.close()

    def rci(self, device, request, timeout):
        """Sends an <rci_request> (element or text) to the device; returns its <rci_reply> element."""
        if isinstance(request, ET.Element):
            request = ET.tostring(request, encoding="unicode")
        status, answer = self.post(device, RCI_PATH, request.encode("utf-8"), "text/xml; charset=UTF-8", timeout)
        if status != 200:
            raise DeviceError("Device refused the request (HTTP %d)." % status, "4")
        try:
            reply = ET.fromstring(answer[answer.find("<rci_reply"):] if "<rci_reply" in answer else answer)
        except ET.ParseError as e:
            raise DeviceError("Device gave an invalid answer: %s" % e, "5")
        if reply.tag != "rci_reply":
            raise DeviceError("Device gave no RCI answer: <%s>" % reply.tag, "5")
        self.seen(device, True)
        return reply

    def seen(self, device, online):
        """Tracks whether the device stand-in answers; only a connected device gets connect times."""
        with self.lock:
            if device.state != "connected":
                device.online = online
                return
            if online and not device.online:
                device.last_connect = now()
            elif not online and device.online:
                device.last_disconnect = now()
            device.online = online

    def refresh(self, device):
        """Reads the device's product, MAC, firmware and description (kept as its last known values)."""
        request = ('<rci_request version="1.1"><query_state><device_info/></query_state>'
                   '<query_setting><system/></query_setting></rci_request>')
        try:
            reply = self.rci(device, request, self.args.probe_timeout)
        except DeviceError:
            return
        values = {}
        for group in reply.iter("device_info"):
            for item in group:
                values[item.tag] = (item.text or "").strip()
        for group in reply.iter("system"):
            for item in group:
                if item.tag == "description":
                    values["description"] = (item.text or "").strip()
        with self.lock:
            for key, name in (("product", "product"), ("mac", "mac"), ("firmware", "firmwaresoftrevstr"),
                              ("description", "description")):
                if name in values:
                    device.info[key] = values[name]

    def connected(self, device):
        return device.state == "connected" and device.online

    # --- web services ----------------------------------------------------------------------------

    def device_list(self, only=None):
        devices = [d for d in self.devices if only is None or d.device_id.upper() == only.upper()]
        threads = [threading.Thread(target=self.refresh, args=(d,), daemon=True) for d in devices]
        for thread in threads:
            thread.start()
        for thread in threads:
            thread.join()
        result = ET.Element("result", {"resultTotalRows": str(len(devices)), "requestedStartRow": "0",
                                       "resultSize": str(len(devices)), "requestedSize": "1000",
                                       "remainingSize": "0"})
        with self.lock:
            for d in devices:
                core = ET.SubElement(result, "DeviceCore")
                ident = ET.SubElement(core, "id")
                ET.SubElement(ident, "devId").text = str(d.number)
                ET.SubElement(ident, "devVersion").text = "0"
                for name, value in (("devConnectwareId", d.device_id),
                                    ("devMac", d.info["mac"]),
                                    ("dpDeviceType", d.info["product"]),
                                    ("dpFirmwareLevelDesc", d.info["firmware"]),
                                    ("dpDescription", d.info["description"]),
                                    ("dpLastKnownIp", self.args.device_host if d.info["product"] else ""),
                                    ("dpConnectionStatus", "1" if self.connected(d) else "0"),
                                    ("dpLastConnectTime", d.last_connect),
                                    ("dpLastDisconnectTime", d.last_disconnect)):
                    ET.SubElement(core, name).text = value
        return ET.tostring(result, encoding="unicode")

    def sci(self, text):
        """Answers an <sci_request>; raises ValueError for a request that is not one."""
        try:
            request = ET.fromstring(text)
        except ET.ParseError as e:
            raise ValueError("Invalid XML request: %s" % e)
        if request.tag != "sci_request":
            raise ValueError("Not an sci_request: <%s>" % request.tag)
        reply = ET.Element("sci_reply", {"version": "1.0"})
        for operation in request:
            answer = ET.SubElement(reply, operation.tag)
            targets = operation.find("targets")
            ids = [t.get("id", "") for t in targets.findall("device")] if targets is not None else []
            handler = {"send_message": self.send_message, "update_firmware": self.update_firmware}.get(operation.tag)
            if handler is None:
                answer.append(error_element("Unsupported operation: <%s>" % operation.tag, "1"))
                continue
            if not ids:
                answer.append(error_element("No target devices given.", "1"))
                continue
            for device_id in ids:
                element = ET.SubElement(answer, "device", {"id": device_id})
                device = self.find(device_id)
                try:
                    if device is None:
                        raise DeviceError("Device not found in account %s." % self.args.user, "6")
                    element.set("id", device.device_id)
                    if device.state != "connected":
                        raise DeviceError("Device is not connected.", "2")
                    element.extend(handler(device, operation))
                except DeviceError as e:
                    element.append(error_element(str(e), e.error_id))
        return ET.tostring(reply, encoding="unicode")

    def send_message(self, device, operation):
        requests = [child for child in operation if child.tag == "rci_request"]
        if not requests:
            raise DeviceError("send_message holds no rci_request.", "1")
        return [self.rci(device, r, self.args.device_timeout) for r in requests]

    def update_firmware(self, device, operation):
        data = operation.find("data")
        try:
            content = base64.b64decode("".join((data.text or "").split()), validate=True) if data is not None else b""
        except ValueError as e:
            raise DeviceError("Firmware data is not base64: %s" % e, "1")
        if not content:
            raise DeviceError("update_firmware holds no firmware data.", "1")
        name = operation.get("filename") or "firmware.bin"
        name = re.sub(r'["\r\n\\/]', "_", name)
        boundary = "----dpdevcloud" + secrets.token_hex(8)
        body = (("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                 "Content-Type: application/octet-stream\r\n\r\n" % (boundary, FIRMWARE_FIELD, name)).encode("utf-8")
                + content + ("\r\n--%s--\r\n" % boundary).encode("utf-8"))
        status, page = self.post(device, FIRMWARE_FORM, body, "multipart/form-data; boundary=" + boundary,
                                 self.args.firmware_timeout)
        if status in (301, 302, 303, 401):
            raise DeviceError("Device refused the login for the firmware upload.", "4")
        if status != 200:
            raise DeviceError("Device refused the firmware (HTTP %d)." % status, "4")
        found = re.search(r'<p class="error-message">(.*?)</p>', page, re.S)
        if found and found.group(1).strip():
            raise DeviceError("The device refused the firmware: %s" % unescape(found.group(1).strip()), "7")
        # A new firmware takes effect at the next boot: restart the device.
        reply = self.rci(device, '<rci_request version="1.1"><reboot/></rci_request>', self.args.device_timeout)
        errors = reply.findall(".//error")
        if errors:
            desc = errors[0].findtext("desc") or "error"
            raise DeviceError("Device stored the firmware but refused to reboot: %s" % desc, "8")
        submitted = ET.Element("submitted")
        submitted.text = "%d bytes sent to the device, device rebooting" % len(content)
        return [submitted]


class CloudHandler(BaseHTTPRequestHandler):
    server_version = "DPDevStandInCloud/1.0"

    def log_message(self, fmt, *args):
        if self.server.cloud.args.verbose:
            sys.stderr.write("cloud: %s\n" % (fmt % args))

    @property
    def cloud(self):
        return self.server.cloud

    def send(self, code, text, content_type="text/xml; charset=UTF-8", headers=()):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Basic "):
            return False
        try:
            user, _, password = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
        except ValueError:
            return False
        return self.cloud.credentials_ok(user, password)

    def route(self, method):
        path = self.path.split("?")[0].rstrip("/")
        if method == "POST":
            self.body()
        if not path.startswith("/ws/"):
            return self.send(404, "Not found", "text/plain")
        if not self.authorized():
            return self.send(401, "Invalid user name or password", "text/plain",
                             [("WWW-Authenticate", 'Basic realm="DPDev stand-in cloud"')])
        if method == "GET" and (path == "/ws/DeviceCore" or path.startswith("/ws/DeviceCore/")):
            only = path[len("/ws/DeviceCore/"):] or None
            return self.send(200, self.cloud.device_list(only))
        self.send(405 if path in ("/ws/DeviceCore", "/ws/sci") else 404, "Not supported", "text/plain")

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        if path != "/ws/sci":
            return self.route("POST")
        text = self.body().decode("utf-8", "replace")
        if not self.authorized():
            return self.send(401, "Invalid user name or password", "text/plain",
                             [("WWW-Authenticate", 'Basic realm="DPDev stand-in cloud"')])
        try:
            answer = self.cloud.sci(text)
        except ValueError as e:
            return self.send(400, str(e), "text/plain")
        self.send(200, answer)


def main():
    parser = argparse.ArgumentParser(description="Stand-in cloud server (Device Cloud / iDigi) for DPDev.")
    parser.add_argument("--port", type=int, default=8090, help="HTTP port on 127.0.0.1 (0 picks a free one)")
    parser.add_argument("--user", default="dpdev", help="the account's user name (default dpdev)")
    parser.add_argument("--password", default="dpdev", help="the account's password (default dpdev)")
    parser.add_argument("--device", action="append", type=device_spec,
                        metavar="DEVICEID,HTTPPORT[,USER,PASSWORD][,connected|disconnected]",
                        help="a device of the account: its ID, the HTTP port of its stand-in, the stand-in's "
                             "login, and whether it is connected to the server (default connected); repeatable")
    parser.add_argument("--device-host", default="127.0.0.1", help="where the device stand-ins listen")
    parser.add_argument("--probe-timeout", type=float, default=2, help="seconds to wait for a device when listing")
    parser.add_argument("--device-timeout", type=float, default=8, help="seconds to wait for a device's RCI answer")
    parser.add_argument("--firmware-timeout", type=float, default=100, help="seconds to wait for a firmware upload")
    parser.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = parser.parse_args()
    cloud = Cloud(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), CloudHandler)
    server.cloud = cloud
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("cloud ready: http 127.0.0.1:%d user %s devices %d"
          % (server.server_address[1], args.user, len(cloud.devices)), flush=True)
    signal.signal(signal.SIGINT, signal.default_int_handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            time.sleep(3600)
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.shutdown()
        server.server_close()


if __name__ == "__main__":
    main()
