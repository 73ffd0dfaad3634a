# Stand-in ADDP discovery responder written for DPDev's tests and start (used by device.py); its wire format is the stand-in's own.
"""Answers the discovery requests of the workbench stand-in's AddpClient over UDP.

Wire format (numbers big-endian): a 10-byte header -- the ASCII magic b"DPDA", version 1, opcode
(1 request, 2 reply), a 4-byte transaction number the reply repeats -- then fields of a type byte,
a 2-byte length and the value. Reply fields: 1 MAC (6 bytes), 2 IPv4 address (4 bytes),
3 hardware name, 4 device ID, 5 firmware version, 6 device name (UTF-8), 7 family mark (4 ASCII).

Each device listens on its own port (--addp-port); the client sends its request to a list of ports,
so several stand-in devices on one machine all answer (see README.md).
"""
import re
import socket
import struct
import sys
import threading

MAGIC = b"DPDA"
VERSION = 1
OP_REQUEST = 1
OP_REPLY = 2
FIELD_MAC = 1
FIELD_IP = 2
FIELD_HARDWARE = 3
FIELD_DEVICE_ID = 4
FIELD_FIRMWARE = 5
FIELD_NAME = 6
FIELD_COOKIE = 7
HEADER = struct.Struct(">4sBBI")


def add_arguments(parser):
    parser.add_argument("--addp-port", type=int, default=2362,
                        help="UDP port of the discovery responder (0: a free one, -1: no responder)")
    parser.add_argument("--addp-host", default="127.0.0.1", help="address the responder listens on")
    parser.add_argument("--addp-device-id", help="device ID reported (default: made from --mac)")
    parser.add_argument("--addp-cookie", default="DIGI", help="family mark reported (4 letters)")


def mac_bytes(mac):
    digits = re.sub(r"[^0-9A-Fa-f]", "", mac or "")
    if len(digits) != 12:
        raise ValueError("not a MAC address: %r" % mac)
    return bytes.fromhex(digits)


def device_id_from_mac(mac):
    """00:40:9D:12:34:56 -> 00000000-00000000-00409DFF-FF123456"""
    h = mac_bytes(mac).hex().upper()
    return "00000000-00000000-%sFF-FF%s" % (h[:6], h[6:])


def field(kind, value):
    if isinstance(value, str):
        value = value.encode("utf-8")
    return struct.pack(">BH", kind, len(value)) + value


class Responder:
    def __init__(self, device):
        self.device = device
        args = device.args
        self.host = args.addp_host
        self.mac = mac_bytes(args.mac)
        self.device_id = args.addp_device_id or device_id_from_mac(args.mac)
        self.cookie = args.addp_cookie.encode("ascii")[:4].ljust(4, b" ")
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((self.host, args.addp_port))
        self.port = self.sock.getsockname()[1]
        self.thread = threading.Thread(target=self.serve, name="addp", daemon=True)

    def name(self):
        """The current system description (RCI set_setting may change it)."""
        settings = getattr(self.device, "settings", {}) or {}
        return (settings.get("system") or {}).get("description") or self.device.args.description or ""

    def ip_for(self, requester):
        if self.host not in ("", "0.0.0.0"):
            return self.host
        probe = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        try:
            probe.connect(requester)      # no packet is sent; picks the address that reaches the requester
            return probe.getsockname()[0]
        except OSError:
            return "0.0.0.0"
        finally:
            probe.close()

    def reply(self, transaction, requester):
        args = self.device.args
        return (HEADER.pack(MAGIC, VERSION, OP_REPLY, transaction)
                + field(FIELD_MAC, self.mac)
                + field(FIELD_IP, socket.inet_aton(self.ip_for(requester)))
                + field(FIELD_HARDWARE, args.product)
                + field(FIELD_DEVICE_ID, self.device_id)
                + field(FIELD_FIRMWARE, args.firmware)
                + field(FIELD_NAME, self.name())
                + field(FIELD_COOKIE, self.cookie))

    def serve(self):
        while True:
            try:
                data, requester = self.sock.recvfrom(2048)
            except OSError:
                return                    # closed
            if len(data) < HEADER.size:
                continue
            magic, version, opcode, transaction = HEADER.unpack_from(data)
            if magic != MAGIC or version != VERSION or opcode != OP_REQUEST:
                continue
            if getattr(self.device, "rebooting", False):
                continue                  # a rebooting device does not answer
            try:
                self.sock.sendto(self.reply(transaction, requester), requester)
            except OSError as e:
                print("addp: cannot answer %s:%d: %s" % (requester + (e,)), file=sys.stderr, flush=True)

    def close(self):
        self.sock.close()


def start(device):
    """Starts the responder for the device; returns it, or None if it is off or its port is taken."""
    if device.args.addp_port < 0:
        return None
    try:
        responder = Responder(device)
    except (OSError, ValueError) as e:
        print("addp: no discovery responder on %s:%d: %s" % (device.args.addp_host, device.args.addp_port, e),
              file=sys.stderr, flush=True)
        return None
    responder.thread.start()
    print("addp ready: udp %s:%d" % (responder.host, responder.port), flush=True)
    return responder
