#!/usr/bin/env python3
"""STAND-IN for the device platform and the EasyDarwin transcoding servers that hiktool talks to.

- POST on any path: a signed platform call (HttpUtils.httpSend). The header sign must be the
  HMAC-SHA1 hex of "<path>|<sentAt header>||<body>" with the shared secret, else 401. Each accepted
  record is printed, and answered with a JSON success.
- GET /api/v1/stream/start?url=...&customPath=...: EasyDarwin's stream start; 200 when both are
  given, else 400.

    python3 stubs/platform.py [--port 18080] [--secret hiktool-secret]
"""
import argparse, hashlib, hmac, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


class Handler(BaseHTTPRequestHandler):
    secret = b""

    def answer(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        signed = (path + "|" + self.headers.get("sentAt", "") + "||").encode("utf-8") + body
        expected = hmac.new(self.secret, signed, hashlib.sha1).hexdigest()
        if not hmac.compare_digest(expected, self.headers.get("sign", "")):
            print("REJECTED (bad sign) %s" % path, flush=True)
            return self.answer(401, {"code": 401, "message": "sign mismatch"})
        print("RECEIVED %s %s" % (path, body.decode("utf-8")), flush=True)
        self.answer(200, {"code": 200, "message": "SUCCESS"})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/v1/stream/start":
            return self.answer(404, {"code": 404, "message": "not found"})
        query = parse_qs(url.query)
        if not query.get("url") or not query.get("customPath"):
            return self.answer(400, {"code": 400, "message": "url and customPath are required"})
        print("STREAM START %s" % query["customPath"][0], flush=True)
        self.answer(200, {"code": 200, "message": "SUCCESS", "path": "/" + query["customPath"][0]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--secret", default="hiktool-secret")
    a = ap.parse_args()
    Handler.secret = a.secret.encode("utf-8")
    print("platform/EasyDarwin stand-in on 127.0.0.1:%d" % a.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
