#!/usr/bin/env python3
"""Stand-in for the SDK's servers, which can't be had here: the Arbiter admin server (action
events, config), Pandora (variations), and Moai (id sync and the log collector). One small HTTP
server on 127.0.0.1 that answers every path the SDK calls under its `arbiter.server` setting, from
the JSON data file given on the command line and from what was posted to it.

    python3 stubs/server.py [--port 8080] [stubs/data.json]
"""
import argparse
import json
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ADMIN = "/arbiter-admin/v1/"
COLLECTOR = "/collect/v1/vertebra-sdk/track/"


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        data = self.server.data
        parts = url.path[len(ADMIN):].split("/") if url.path.startswith(ADMIN) else []
        if len(parts) == 3 and parts[0] == "workspaces" and parts[2] == "action-events":
            if parts[1] not in data["workspaces"]:
                return self.answer(404, {"message": "unknown workspace"})
            self.answer(200, data["workspaces"][parts[1]])
        elif parts == ["config"]:
            host = f"http://127.0.0.1:{self.server.server_port}"
            self.answer(200, {"eventLogUrl": host + COLLECTOR, **data["config"]})
        elif url.path == "/variation":
            token = query.get("token", [""])[0]
            if token not in data["variations"]:
                return self.answer(404, {"message": "unknown token"})
            self.answer(200, data["variations"][token], [("x-kep-impression-log-id", f"{token}-{uuid.uuid4()}")])
        elif url.path == "/sync":
            ids = {name: uuid.uuid4().hex for name in ("cid", "did", "sid")}
            cookies = [("Set-Cookie", f"fa_{name}={value}; Path=/; Max-Age=1800") for name, value in ids.items()]
            self.answer(200, {"data": [ids], "status": {"code": 200, "message": "OK"}}, cookies)
        elif url.path == COLLECTOR:
            self.answer(200, self.server.logs)
        else:
            self.answer(404, {"message": "unknown path"})

    def do_POST(self):
        if urlsplit(self.path).path != COLLECTOR:
            return self.answer(404, {"message": "unknown path"})
        logs = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"[]")
        for log in logs:
            print("collected:", json.dumps(log), flush=True)
        self.server.logs.extend(logs)
        self.answer(200, {"received": len(logs)})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("data", nargs="?", default=__file__.rsplit("/", 1)[0] + "/data.json")
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.data) as f:
        server.data = json.load(f)
    server.logs = []
    print(f"serving {args.data} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
