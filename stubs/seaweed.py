#!/usr/bin/env python3
"""STAND-IN for a SeaweedFS master and volume server in one process, on a loopback port.

Speaks the calls SeaweedUploader makes: GET / (health), GET /dir/assign (collection, ttl),
POST /<fid> (multipart, the part named "file"), GET /dir/lookup?volumeId=<fid or volume id>,
GET /<fid>. Each collection/ttl pair gets its own volume, as on the real master; files are kept
under the data folder, so they outlive a restart.

    python3 stubs/seaweed.py [--port 19333] [--data /tmp/seaweed-data]
"""
import argparse, email.parser, email.policy, json, os, re, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

TTL = re.compile(r"^\d+[mhdwMy]$")


def read_body(req):
    """The request body, plain or chunked (a streamed upload has no Content-Length)."""
    if req.headers.get("Transfer-Encoding", "").lower() != "chunked":
        return req.rfile.read(int(req.headers.get("Content-Length", 0)))
    content = b""
    while True:
        size = int(req.rfile.readline().strip().split(b";")[0], 16)
        if size == 0:
            req.rfile.readline()
            return content
        content += req.rfile.read(size)
        req.rfile.readline()


class Handler(BaseHTTPRequestHandler):
    data = ""
    address = ""

    def answer(self, status, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def volumes(self):
        path = os.path.join(self.data, "volumes.json")
        return json.load(open(path)) if os.path.exists(path) else {}

    def volume_for(self, collection, ttl):
        vols = self.volumes()
        key = collection + "|" + ttl
        if key not in vols:
            vols[key] = str(len(vols) + 1)
            json.dump(vols, open(os.path.join(self.data, "volumes.json"), "w"))
        return vols[key]

    def blob(self, fid):
        if not re.match(r"^\d+,[0-9a-f]+$", fid):
            return None
        return os.path.join(self.data, fid.replace(",", "_"))

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == "/":
            return self.answer(200, {"Version": "stand-in"})
        if url.path == "/dir/assign":
            ttl = query.get("ttl", [""])[0]
            if ttl and not TTL.match(ttl):
                return self.answer(200, {"error": "invalid ttl " + ttl})
            vid = self.volume_for(query.get("collection", [""])[0], ttl)
            fid = "%s,%s" % (vid, secrets.token_hex(6))
            return self.answer(200, {"fid": fid, "url": self.address, "publicUrl": self.address, "count": 1})
        if url.path == "/dir/lookup":
            vid = query.get("volumeId", [""])[0].split(",")[0]
            if vid not in self.volumes().values():
                return self.answer(404, {"volumeId": vid, "error": "volume id %s not found" % vid})
            return self.answer(200, {"volumeId": vid, "locations": [{"url": self.address, "publicUrl": self.address}]})
        path = self.blob(url.path[1:])
        if path is None or not os.path.exists(path):
            return self.answer(404, b"", "text/plain")
        self.answer(200, open(path, "rb").read(), "application/octet-stream")

    def do_POST(self):
        path = self.blob(urlsplit(self.path).path[1:])
        raw = read_body(self)
        if path is None or path.split(os.sep)[-1].split("_")[0] not in self.volumes().values():
            return self.answer(404, {"error": "no such volume"})
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + raw)
        part = next((p for p in msg.iter_parts() if p.get_param("name", header="content-disposition") == "file"), None)
        if part is None:
            return self.answer(400, {"error": "no file part"})
        content = part.get_payload(decode=True)
        with open(path, "wb") as f:
            f.write(content)
        self.answer(201, {"name": part.get_filename(), "size": len(content)})

    def log_message(self, fmt, *args):
        print("seaweed: " + fmt % args, flush=True)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=19333)
    ap.add_argument("--data", default="/tmp/seaweed-data")
    a = ap.parse_args()
    os.makedirs(a.data, exist_ok=True)
    Handler.data, Handler.address = a.data, "127.0.0.1:%d" % a.port
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
