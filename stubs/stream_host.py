#!/usr/bin/env python3
"""Stand-in for the internet hosts of the bundled remote track and live stream, which can't be
had here. It serves, on this machine, the URLs that src/main/res/values/arrays.xml names:

  /files/<name>  a shipped tone from src/main/assets/audio, as audio/wav;
  /live          the low tone repeated, as one endless audio/wav stream to each listener;
  /7.html        the live server's statistics, SHOUTcast style:
                 <body>current,status,peak,max,unique,bitrate,title</body>

Start it before the app: python3 stubs/stream_host.py
"""

import os
import re
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
AUDIO = os.path.join(ROOT, "src", "main", "assets", "audio")
LIVE_FILE = os.path.join(AUDIO, "low_tone.wav")
MAX_LISTENERS = 32


def read_port():
    """The port of the host entity in arrays.xml, the one setting that the app reads too."""
    with open(os.path.join(ROOT, "src", "main", "res", "values", "arrays.xml"), encoding="utf-8") as f:
        return int(re.search(r'<!ENTITY host "http://localhost:(\d+)">', f.read()).group(1))


def read_wav(path):
    """The format chunk and the samples of a PCM WAV file."""
    with open(path, "rb") as f:
        data = f.read()
    fmt = samples = None
    pos = 12
    while pos + 8 <= len(data):
        chunk_id, size = struct.unpack("<4sI", data[pos:pos + 8])
        body = data[pos + 8:pos + 8 + size]
        if chunk_id == b"fmt ":
            fmt = body
        elif chunk_id == b"data":
            samples = body
        pos += 8 + size + (size & 1)
    return fmt, samples


class Live:
    """The live stream: its audio and the listener figures that 7.html reports."""

    def __init__(self, path):
        self.fmt, self.samples = read_wav(path)
        self.byte_rate = struct.unpack("<I", self.fmt[8:12])[0]
        self.title = os.path.splitext(os.path.basename(path))[0].replace("_", " ").capitalize()
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = set()

    def header(self):
        """A WAV header whose sizes say 'as long as it goes', as streaming WAV servers send it."""
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE" + b"fmt " + struct.pack("<I", len(self.fmt))
                + self.fmt + b"data" + struct.pack("<I", 0xFFFFFFFF))

    def join(self, address):
        with self.lock:
            if self.current >= MAX_LISTENERS:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def statistics(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.current, self.peak, MAX_LISTENERS, len(self.addresses),
                                            self.byte_rate * 8 // 1000, self.title)


class Handler(BaseHTTPRequestHandler):
    live = None

    def send(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/7.html":
            page = "<html><body>%s</body></html>" % self.live.statistics()
            self.send(200, "text/html; charset=utf-8", page.encode("utf-8"))
        elif path == "/live":
            self.stream()
        elif path.startswith("/files/") and os.path.isfile(os.path.join(AUDIO, os.path.basename(path))):
            with open(os.path.join(AUDIO, os.path.basename(path)), "rb") as f:
                self.send(200, "audio/wav", f.read())
        else:
            self.send(404, "text/plain", b"Not found")

    def stream(self):
        """Sends the tone over and over at its own pace until the listener goes."""
        if not self.live.join(self.client_address[0]):
            self.send(503, "text/plain", b"Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.end_headers()
            self.wfile.write(self.live.header())
            samples = self.live.samples
            second = self.live.byte_rate
            while True:
                for start in range(0, len(samples), second):
                    self.wfile.write(samples[start:start + second])
                    self.wfile.flush()
                    time.sleep(min(second, len(samples) - start) / second)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.live.leave()


def main():
    port = read_port()
    Handler.live = Live(LIVE_FILE)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Serving the remote track and the live stream on http://localhost:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
