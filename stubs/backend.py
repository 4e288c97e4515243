#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here.

It answers, for whatever host a request names, what the app calls: GET /bootstrap.json (the
seed file, bootstrap.json beside this file), POST /api/app_version.php (the newest release of
the caller's channel in releases.json) and POST /api/app_report_{install,active,event}.php
(each report checked, appended to a file and printed). Anything else is 404.
The app reaches it through the JVM's http.proxyHost/http.proxyPort, so request paths arrive
as absolute URLs.

Usage: python3 stubs/backend.py PORT [REPORTS_FILE]
"""
import json
import os
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
REPORT_PATHS = {
    "/api/app_report_install.php",
    "/api/app_report_active.php",
    "/api/app_report_event.php",
}


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def newest_release(channel_code):
    releases = [r for r in load("releases.json") if r.get("channel_code") == channel_code]
    return max(releases, key=lambda r: r["version_code"], default=None)


class Handler(BaseHTTPRequestHandler):
    reports_file = ""

    def do_GET(self):
        if self.route() == "/bootstrap.json":
            self.reply(200, load("bootstrap.json"))
        else:
            self.reply(404, {"ok": False})

    def do_POST(self):
        path = self.route()
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            self.reply(400, {"ok": False})
        elif path == "/api/app_version.php":
            self.reply(200, {"data": newest_release(body.get("channel_code"))})
        elif path in REPORT_PATHS:
            if not body.get("device_hash") or not body.get("channel_code"):
                self.reply(400, {"ok": False})
                return
            report = {"host": self.headers.get("Host"), "path": path, "report": body}
            with open(self.reports_file, "a", encoding="utf-8") as f:
                f.write(json.dumps(report) + "\n")
            print("report:", json.dumps(report), flush=True)
            self.reply(200, {"ok": True})
        else:
            self.reply(404, {"ok": False})

    def route(self):
        return urlsplit(self.path).path

    def reply(self, status, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.headers.get("Host") if self.headers else "-", fmt % args), flush=True)


def main():
    port = int(sys.argv[1])
    Handler.reports_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(
        tempfile.gettempdir(), "backend-reports.jsonl")
    print("backend stand-in on 127.0.0.1:%d, reports kept in %s" % (port, Handler.reports_file), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
