#!/usr/bin/env python3
"""STAND-IN for Aliyun OSS, on a loopback endpoint, for the calls OssUploader makes through
aliyun-sdk-oss: doesBucketExist (GET /<bucket>/?acl), putObject (PUT /<bucket>/<key>) and getObject
(GET /<bucket>/<key>), path style as the SDK sends them to an IP endpoint. It serves the buckets
named at start, answers the SDK's XML error for an unknown bucket or key, checks that requests are
signed with the configured access key, and keeps objects under the data folder.

    python3 stubs/oss.py [--port 19000] [--bucket nbms] [--key ossKey] [--data /tmp/oss-data]
"""
import argparse, base64, hashlib, os, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, unquote
from email.utils import formatdate
from seaweed import read_body

ERROR = ('<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>%s</Code><Message>%s</Message>'
         '<RequestId>%s</RequestId><HostId>%s</HostId>%s</Error>')
ACL = ('<?xml version="1.0" encoding="UTF-8"?>\n<AccessControlPolicy><Owner><ID>stand-in</ID>'
       '<DisplayName>stand-in</DisplayName></Owner><AccessControlList><Grant>private</Grant>'
       '</AccessControlList></AccessControlPolicy>')


class Handler(BaseHTTPRequestHandler):
    buckets, key, data = (), "", ""

    def reply(self, status, body=b"", ctype="application/xml", headers=()):
        rid = secrets.token_hex(12).upper()
        self.send_response(status)
        self.send_header("x-oss-request-id", rid)
        self.send_header("Date", formatdate(usegmt=True))
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def error(self, status, code, message, extra=""):
        body = ERROR % (code, message, secrets.token_hex(12).upper(), self.headers.get("Host", ""), extra)
        self.reply(status, body.encode("utf-8"))

    def target(self):
        parts = unquote(urlsplit(self.path).path).lstrip("/").split("/", 1)
        bucket, obj = parts[0], (parts[1] if len(parts) > 1 else "")
        auth = self.headers.get("Authorization", "")
        if not (auth.startswith("OSS " + self.key + ":") or ("AccessKeyId=" + self.key) in auth
                or auth.startswith("OSS4-HMAC-SHA256 Credential=" + self.key + "/")):
            self.error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.")
            return None
        if bucket not in self.buckets:
            self.error(404, "NoSuchBucket", "The specified bucket does not exist.", "<BucketName>%s</BucketName>" % bucket)
            return None
        return bucket, obj, os.path.join(self.data, bucket, hashlib.sha1(obj.encode("utf-8")).hexdigest())

    def do_GET(self):
        t = self.target()
        if t is None:
            return
        bucket, obj, path = t
        if not obj:
            return self.reply(200, ACL.encode("utf-8"))
        if not os.path.exists(path):
            return self.error(404, "NoSuchKey", "The specified key does not exist.", "<Key>%s</Key>" % obj)
        content = open(path, "rb").read()
        self.reply(200, content, "application/octet-stream",
                   [("ETag", '"%s"' % hashlib.md5(content).hexdigest().upper()),
                    ("Last-Modified", formatdate(os.path.getmtime(path), usegmt=True))])

    def do_PUT(self):
        t = self.target()
        if t is None:
            return
        bucket, obj, path = t
        content = read_body(self)
        md5 = self.headers.get("Content-MD5")
        if md5 and base64.b64encode(hashlib.md5(content).digest()).decode() != md5:
            return self.error(400, "InvalidDigest", "The Content-MD5 you specified was invalid.")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(content)
        self.reply(200, headers=[("ETag", '"%s"' % hashlib.md5(content).hexdigest().upper())])

    def log_message(self, fmt, *args):
        print("oss: " + fmt % args, flush=True)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=19000)
    ap.add_argument("--bucket", action="append")
    ap.add_argument("--key", default="ossKey")
    ap.add_argument("--data", default="/tmp/oss-data")
    a = ap.parse_args()
    Handler.buckets, Handler.key, Handler.data = tuple(a.bucket or ["nbms"]), a.key, a.data
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
