# Stand-in MCI side of the gateway written for DPDev's tests and start (used by device.py); its wire format is the stand-in's own.
"""The device's end of the serial line that the workbench stand-in's MCISession talks on.

With --mci-port PATH, socat makes a pseudo-terminal with a link at PATH (the device's serial port
as DPDev opens it) and passes its bytes to and from this program through a pipe.

Frames: 0x7E, channel, kind (0 data, 1 control), payload length (2 bytes, big-endian), payload,
checksum (0xFF minus the low byte of the sum of the bytes from the channel to the end of the payload).
The file service (MCIDevice) is on channel 3: control requests "put SIZE PATH" (then data frames with
the SIZE bytes of the file) and "ls PATH", each answered by one control frame, "ok" (for ls followed
by lines "file SIZE MTIME NAME" and "dir MTIME NAME") or "error MESSAGE". Each request is printed as
"mci N: REQUEST".
"""
import os
import subprocess
import threading
import time

FRAME_START = 0x7E
DATA = 0
CONTROL = 1
FILE_CHANNEL = 3


def add_arguments(parser):
    parser.add_argument("--mci-port", help="make a pseudo-terminal (socat) with a link at this path: the device's "
                                           "serial port, answering MCI")


def checksum(data):
    return 0xFF - (sum(data) & 0xFF)


def frame(channel, kind, payload):
    body = bytes([channel, kind, len(payload) >> 8, len(payload) & 0xFF]) + payload
    return bytes([FRAME_START]) + body + bytes([checksum(body)])


class Port:
    def __init__(self, device, path):
        self.device = device
        self.socat = subprocess.Popen(["socat", "PTY,link=%s,raw,echo=0" % path, "STDIO"],
                                      stdin=subprocess.PIPE, stdout=subprocess.PIPE, bufsize=0)
        self.upload = None  # [open file, bytes still to come]
        self.requests = 0
        end = time.time() + 10
        while not os.path.exists(path) and time.time() < end:
            time.sleep(0.05)

    def read(self, n):
        data = b""
        while len(data) < n:
            chunk = self.socat.stdout.read(n - len(data))
            if not chunk:
                return None
            data += chunk
        return data

    def answer(self, text):
        self.socat.stdin.write(frame(FILE_CHANNEL, CONTROL, text.encode("utf-8")))

    def serve(self):
        while True:
            start = self.read(1)
            if start is None:
                return
            if start[0] != FRAME_START:
                continue
            header = self.read(4)
            rest = header and self.read((header[2] << 8 | header[3]) + 1)
            if rest is None:
                return
            if checksum(header + rest[:-1]) == rest[-1] and header[0] == FILE_CHANNEL:
                self.received(header[1], rest[:-1])

    def received(self, kind, payload):
        if kind == DATA:
            if self.upload:
                self.upload[0].write(payload)
                self.upload[1] -= len(payload)
                if self.upload[1] <= 0:
                    self.finish_upload()
            return
        text = payload.decode("utf-8", "replace")
        self.requests += 1
        print("mci %d: %s" % (self.requests, text), flush=True)
        command, _, rest = text.partition(" ")
        try:
            if command == "put":
                size, _, remote = rest.partition(" ")
                full = self.device.path(remote)
                os.makedirs(os.path.dirname(full), exist_ok=True)
                self.upload = [open(full, "wb"), int(size)]
                if self.upload[1] <= 0:
                    self.finish_upload()
            elif command == "ls":
                full = self.device.path(rest)
                lines = ["ok"]
                for name in sorted(os.listdir(full)):
                    st = os.stat(os.path.join(full, name))
                    if os.path.isdir(os.path.join(full, name)):
                        lines.append("dir %d %s" % (st.st_mtime, name))
                    else:
                        lines.append("file %d %d %s" % (st.st_size, st.st_mtime, name))
                self.answer("\n".join(lines))
            else:
                self.answer("error unknown request: " + command)
        except (OSError, ValueError) as e:
            self.answer("error %s %s: %s" % (command, rest, getattr(e, "strerror", None) or e))

    def finish_upload(self):
        self.upload[0].close()
        self.upload = None
        self.answer("ok")


def start(device):
    """Starts the MCI side when --mci-port is given; prints "mci ready: PATH"."""
    path = device.args.mci_port
    if not path:
        return
    port = Port(device, os.path.abspath(path))
    threading.Thread(target=port.serve, daemon=True).start()
    print("mci ready: %s" % os.path.abspath(path), flush=True)
